/*
 * Checks that the report screen loads its lists from the local server behind a please-wait dialog,
 * and loads them again after a cancelled first load. Background tasks never run on their own: the
 * executor only queues them in downloads, and download() runs the queue and idles the main looper
 * so results reach the screen. A fresh server and store are set up before every test.
 */
package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.renvorio.doforms.android.DismissingRemoveDialog;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.Server;

/** The report screen: its lists come from the report server while a "please wait" dialog shows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DismissingRemoveDialog.class)
public class ReportActivityTest {
    /**
     * Background work queued by the overridden AsyncTask executor, so each test decides when a
     * download runs.
     */
    private final List<Runnable> downloads = new ArrayList<>();
    private Server backend;

    @Before
    public void startServer() throws Exception {
        File store = Registered.store("");
        // The form-hide list the server answers with is an empty JSON array.
        Registered.write(store, "static/api/DownloadApi/ProjectFormHide", "[]");
        backend = Server.start(store, 443);
        Registered.connect();
        // From here on, every AsyncTask is added to downloads instead of running.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
    }

    @After
    public void stopServer() {
        backend.stop();
    }

    /** Lets the downloads started so far run, and their results reach the screen. */
    private void download() {
        // Loops until the queue is empty because a finished download, once its result is handled
        // on the main looper, can queue the next one.
        while (!downloads.isEmpty()) {
            downloads.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The user cancels the first load, then taps Refresh: the screen loads its lists again. */
    @Test
    public void refreshAfterACancelledLoadLoadsTheListsAgain() {
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The neutral button of the progress dialog cancels the first load.
        loading.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Drains the cancelled load's queued work so it cannot affect the refresh below.
        download();

        report.findViewById(R.id.refresh_button).performClick();
        Dialog refreshing = ShadowDialog.getLatestDialog();
        assertTrue(refreshing.isShowing());
        download();
        // The refresh dialog only closes after the queued downloads have run.
        assertFalse(refreshing.isShowing());
        // The form-hide file is written once the refreshed lists arrive.
        assertTrue(new File(ReportActivity.FILE_FORM_HIDE_XML).exists());
    }
}
