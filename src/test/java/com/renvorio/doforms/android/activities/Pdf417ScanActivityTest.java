/*
 * Checks that the PDF417 scan screen turns one camera preview frame into an activity result.
 * frame() paints a ZXing-encoded matrix as black pixels, centred on a white buffer. camera()
 * reports a matching preview size with that buffer. One test expects the decoded text back with
 * the screen finishing. The other feeds a buffer with no code and expects the screen to stay open.
 */
package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Pdf417ScanActivityTest {

	/** A preview frame (luminance plane, then the chroma half) showing the matrix on white. */
	private static byte[] frame(BitMatrix code, int width, int height) {
		// Luminance takes width*height bytes and the chroma half adds half as many, so 640x480
		// gives 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		// Every byte starts at 0xFF, so any pixel the loop below does not set reads as white in
		// the luminance plane.
		java.util.Arrays.fill(frame, (byte) 0xFF);
		// Centring: a matrix 400 wide in a 640 frame gives left = 120; the matrix must fit inside
		// the frame, or the index below leaves its row or the buffer.
		int left = (width - code.getWidth()) / 2;
		int top = (height - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					// Row-major index into the luminance plane; the chroma bytes after it are
					// never touched.
					frame[(top + y) * width + left + x] = 0;
				}
			}
		}
		return frame;
	}

	private static Camera camera(int width, int height) {
		// The Camera here is Robolectric's shadowed one, and its preview size is set so the camera
		// passed with a frame reports the size the buffer was built for.
		Camera camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(width, height);
		camera.setParameters(parameters);
		return camera;
	}

	@Test
	public void returnsTheCodeOfAPreviewFrameAsScanResult() throws Exception {
		Pdf417ScanActivity activity = Robolectric.buildActivity(Pdf417ScanActivity.class).create().get();
		// Encoded into a 400x160 area, which fits the 640x480 frame built below.
		BitMatrix code = new PDF417Writer().encode("DL12345678", BarcodeFormat.PDF_417, 400, 160);

		activity.onPreviewFrame(frame(code, 640, 480), camera(640, 480));

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The decoded text travels back in the result intent under the SCAN_RESULT extra.
		assertEquals("DL12345678", shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT"));
	}

	@Test
	public void keepsScanningWhenAFrameHoldsNoCode() {
		Pdf417ScanActivity activity = Robolectric.buildActivity(Pdf417ScanActivity.class).create().get();

		// A zeroed buffer is a uniformly black frame, so there is nothing to decode and the screen
		// must not finish.
		activity.onPreviewFrame(new byte[640 * 480 * 3 / 2], camera(640, 480));

		assertFalse(activity.isFinishing());
	}
}
