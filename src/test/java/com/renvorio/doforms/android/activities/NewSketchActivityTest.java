/*
 * Tests the sketch screen launched from image upload questions with sketch and signature
 * appearances. startSketch clicks the question's button, checks that the started intent targets
 * NewSketchActivity, and builds it visible. stroke draws by dispatching touch events to the
 * canvas. done presses the done button and feeds the OK result back to the form; it reads the
 * intent that startSketch stored, so each done must follow a startSketch. A drawing becomes an
 * image file in the instance folder whose name starts "D_f_". A blank signature leaves the
 * question unanswered, while a signed one is saved under a name starting "S_f_".
 */
package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.renvorio.doforms.android.activities.sketch.CanvasView;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.activities.FormEntryWidgetsTest;
import org.raltalor.collect.android.views.QuestionView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewSketchActivityTest {
    /**
     * Two image uploads under /f: "drawing" with the sketch appearance, then "sig" with the
     * signature appearance.
     */
    private static final String FORM = "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">"
            + "<h:head><h:title>Damage</h:title><model><instance><f id=\"f\"><drawing/><sig/></f></instance></model></h:head><h:body>"
            + "<upload ref=\"/f/drawing\" mediatype=\"image/*\" appearance=\"sketch\"><label>Drawing</label></upload>"
            + "<upload ref=\"/f/sig\" mediatype=\"image/*\" appearance=\"signature\"><label>Signature</label></upload></h:body></h:html>";

    /**
     * Takes x,y pairs and needs at least one pair. The first pair is the down event, every later
     * pair is a move, and the up event repeats the last pair. For 20,20,60,40,100,80 that gives
     * down (20,20), moves (60,40) and (100,80), and up (100,80), at times t, t+2, t+4 and t+6.
     */
    private static void stroke(View canvas, float... xy) {
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int k = 2; k < xy.length; k += 2) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + k, MotionEvent.ACTION_MOVE, xy[k], xy[k + 1], 0));
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + xy.length, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
    }

    /**
     * Set by startSketch and read by done to match the result to the request.
     */
    private Intent started;

    /** Clicks the button of the question on screen and starts the sketch screen it asks for. */
    private NewSketchActivity startSketch(FormEntryActivity form, QuestionView qv) {
        // Runs main-looper tasks due within the next second before the button is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        FormEntryWidgetsTest.find(qv, Button.class).performClick();
        started = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(NewSketchActivity.class.getName(), started.getComponent().getClassName());
        // The screen is made visible so its canvas is shown before strokes are dispatched to it.
        NewSketchActivity sketch = Robolectric.buildActivity(NewSketchActivity.class, started).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return sketch;
    }

    private void done(FormEntryActivity form, NewSketchActivity sketch) {
        sketch.findViewById(R.id.doneButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sketch.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sketch).getResultCode());
        shadowOf(form).receiveResult(started, Activity.RESULT_OK, shadowOf(sketch).getResultIntent());
    }

    /**
     * The drawing view is the first child of the sketch container.
     */
    private static CanvasView canvas(NewSketchActivity sketch) {
        return (CanvasView) ((FrameLayout) sketch.findViewById(R.id.sketch_container)).getChildAt(0);
    }

    @Test
    public void aDrawingIsSavedAsAnImageFileThatBecomesTheAnswer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FormEntryActivity form = FormEntryWidgetsTest.open(FormEntryActivity.class, FORM);
        NewSketchActivity sketch = startSketch(form, FormEntryWidgetsTest.next(form, "drawing"));
        stroke(canvas(sketch), 20, 20, 60, 40, 100, 80);
        assertFalse(canvas(sketch).isBlank());
        done(form, sketch);

        String answer = FormEntryWidgetsTest.answerOf(form, "drawing").getDisplayText();
        assertTrue(answer, answer.startsWith("D_f_"));
        // The answer is a file name relative to the form's instance folder.
        File saved = new File(FormEntryWidgetsTest.instanceFolder(form), answer);
        assertTrue(saved.getPath(), saved.exists());
        // A non-null decode shows the saved file is a readable image.
        assertNotNull(BitmapFactory.decodeFile(saved.getPath()));
    }

    @Test
    public void aBlankSignatureLeavesTheQuestionUnansweredAndASignedOneIsKept() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FormEntryActivity form = FormEntryWidgetsTest.open(FormEntryActivity.class, FORM);
        // Moves past the drawing question so the next question reached is the signature.
        FormEntryWidgetsTest.next(form, "drawing");
        QuestionView qv = FormEntryWidgetsTest.next(form, "sig");
        NewSketchActivity sketch = startSketch(form, qv);
        // Done without strokes still returns RESULT_OK, yet the signature question gets no answer.
        done(form, sketch);
        assertNull(FormEntryWidgetsTest.answerOf(form, "sig"));

        // The same question view is reused for the second attempt; a short stroke makes the canvas
        // non-blank.
        sketch = startSketch(form, qv);
        stroke(canvas(sketch), 30, 30, 90, 50);
        done(form, sketch);
        String answer = FormEntryWidgetsTest.answerOf(form, "sig").getDisplayText();
        assertTrue(answer, answer.startsWith("S_f_"));
        assertTrue(new File(FormEntryWidgetsTest.instanceFolder(form), answer).exists());
    }
}
