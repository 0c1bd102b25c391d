/*
 * Drives a barcode question end to end under Robolectric. The form is opened and the widget's scan
 * button is clicked. The scanner activity it launches is built from that launch intent and fed a
 * synthetic camera preview frame that holds a PDF417 code. The scanner's result is then handed
 * back to the form. The tests check the answer on the one-question phone screen and on the
 * all-questions tablet screen, and that without a camera the scan button is hidden.
 */
package org.raltalor.collect.android.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;
import com.renvorio.doforms.android.activities.Pdf417ScanActivity;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.powereqmobile.android.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.activities.FormEntryWidgetsTest;
import org.raltalor.collect.android.views.QuestionView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The scan button of a barcode question, the camera scanner it starts, and the code it returns. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeWidgetTest {
    /**
     * The barcode question under test is /p/code, bound with type barcode; an int question follows
     * it.
     */
    private static final String FORM = "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">"
            + "<h:head><h:title>Parts</h:title><model><instance><p id=\"p\"><code/><qty/></p></instance>"
            + "<bind nodeset=\"/p/code\" type=\"barcode\"/><bind nodeset=\"/p/qty\" type=\"int\"/></model></h:head><h:body>"
            + "<input ref=\"/p/code\"><label>Code</label></input><input ref=\"/p/qty\"><label>Qty</label></input></h:body></h:html>";

    /** A camera preview frame (luminance plane, then the chroma half) showing the code on white. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // The code is rendered at 400 by 160 and must fit inside the frame passed in, or the index
        // written below runs past a row or off the array.
        BitMatrix code = new PDF417Writer().encode(text, BarcodeFormat.PDF_417, 400, 160);
        // The frame holds width*height luminance bytes plus half as many chroma bytes; for 640 by
        // 480 that is 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // Every byte starts at 0xFF, so the picture is white and only the modules set to 0 below
        // stand out.
        Arrays.fill(frame, (byte) 0xFF);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // The offsets (height - code height)/2 rows and (width - code width)/2 columns
                    // center the code in the luminance plane; only set modules are written, as
                    // black.
                    frame[((height - code.getHeight()) / 2 + y) * width + (width - code.getWidth()) / 2 + x] = 0;
                }
            }
        }
        return frame;
    }

    /** Clicks scan, lets the scanner read a code from the camera and hands its result back. */
    private static void scan(FormEntryActivity form, BarcodeWidget widget, String text) throws Exception {
        // The camera permission is granted before the widget handles the click.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        widget.getCaptureButton().performClick();
        // The click must have started an activity for result, and its intent is checked and then
        // reused to build the scanner, so the scanner gets the widget's own extras.
        ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Pdf417ScanActivity.class.getName(), started.intent.getComponent().getClassName());

        Pdf417ScanActivity scanner = Robolectric.buildActivity(Pdf417ScanActivity.class, started.intent).create().get();
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // The frame bytes carry no size of their own, so the camera's preview size must match the
        // 640 by 480 passed to frame().
        parameters.setPreviewSize(640, 480);
        camera.setParameters(parameters);
        scanner.onPreviewFrame(frame(text, 640, 480), camera);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The scanner's result intent is delivered to the form as the reply to the started
        // request.
        shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
    }

    private static void camera(boolean present) {
        // The feature is set before each test opens its form.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, present);
    }

    @Test
    public void aScannedCodeBecomesTheAnswerOnThePhone() throws Exception {
        camera(true);
        FormEntryActivity form = FormEntryWidgetsTest.open(FormEntryActivity.class, FORM);
        QuestionView qv = FormEntryWidgetsTest.next(form, "code");
        scan(form, (BarcodeWidget) qv.getWidgetClass(), "PN-4711");

        assertEquals("PN-4711", FormEntryWidgetsTest.answerOf(form, "p", "code").getDisplayText());
        assertEquals("PN-4711", FormEntryWidgetsTest.shown(form).getAnswer().getDisplayText());
    }

    @Test
    public void aScannedCodeBecomesTheAnswerInTheFormView() throws Exception {
        camera(true);
        FormEntryTabletActivity form = FormEntryWidgetsTest.open(FormEntryTabletActivity.class, FORM);
        ViewGroup questions = (ViewGroup) form.findViewById(R.id.full_widget_container);
        // The tablet screen fills its question container asynchronously, so the test idles up to
        // 200 rounds until a child appears.
        for (int n = 0; n < 200 && questions.getChildCount() == 0; n++) {
            FormEntryWidgetsTest.idle();
        }
        BarcodeWidget widget = FormEntryWidgetsTest.find(questions, BarcodeWidget.class);
        scan(form, widget, "SN 0042");
        // One more idle lets the result reach the widget's text field before it is read.
        FormEntryWidgetsTest.idle();

        assertEquals("SN 0042", widget.getEditText().getText().toString());
        assertEquals("SN 0042", FormEntryWidgetsTest.answerOf(form, "p", "code").getDisplayText());
    }

    @Test
    public void withoutACameraTheQuestionSaysNoMediaAndHasNoScanButton() throws Exception {
        camera(false);
        FormEntryActivity form = FormEntryWidgetsTest.open(FormEntryActivity.class, FORM);
        BarcodeWidget widget = (BarcodeWidget) FormEntryWidgetsTest.next(form, "code").getWidgetClass();
        // Without a camera, the field shows "no media" and the scan button is GONE, not merely
        // disabled.
        assertEquals("no media", widget.getEditText().getText().toString());
        assertEquals(View.GONE, widget.getCaptureButton().getVisibility());
    }
}
