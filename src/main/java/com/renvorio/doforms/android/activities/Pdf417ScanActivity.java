package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

/**
 * The camera barcode scanner CommonUtils.getBarcodeCaptureIntent names: preview frames are decoded
 * with zxing (PDF417 and the other formats it reads) until one holds a code, which is returned as
 * SCAN_RESULT. Without a usable camera the scan is cancelled.
 */
public class Pdf417ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final String TAG = "Pdf417ScanActivity";

	private final MultiFormatReader mReader = new MultiFormatReader();
	private Camera mCamera;
	private SurfaceHolder mHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		mReader.setHints(hints);
		SurfaceView preview = new SurfaceView(this);
		setContentView(preview);
		preview.getHolder().addCallback(this);
		mHolder = preview.getHolder();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// This is called both by the holder and from onResume; opening the camera twice would
		// fail.
		if (mCamera != null) {
			return;
		}
		try {
			mCamera = Camera.open();
			if (mCamera == null) {
				throw new IllegalStateException("no back camera");
			}
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
			// One frame at a time: the next one is asked for only after this one is decoded, so
			// frames never queue up on the main thread.
			mCamera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
			Log.e(TAG, "camera", e);
			releaseCamera();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	@Override
	protected void onPause() {
		releaseCamera();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the surface is still valid no surfaceCreated call will come, so the camera is
		// reopened here.
		if (mCamera == null && mHolder != null && mHolder.getSurface() != null && mHolder.getSurface().isValid()) {
			surfaceCreated(mHolder);
		}
	}

	/** Decodes one preview frame; without a code the next frame is asked for. */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		String text = decode(data, size.width, size.height);
		if (text != null) {
			setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
			finish();
		} else if (camera == mCamera) {
			camera.setOneShotPreviewCallback(this);
		}
	}

	/** The text of the code in a preview frame (its luminance plane comes first), or null. */
	private String decode(byte[] frame, int width, int height) {
		// Only the first width x height bytes, the luminance plane, are read. The whole frame is
		// used, not mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false);
		try {
			return mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			// decodeWithState keeps reader state between calls, so it is reset after every frame.
			mReader.reset();
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// This clears the one-shot callback too, so no frame is delivered after release.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}
