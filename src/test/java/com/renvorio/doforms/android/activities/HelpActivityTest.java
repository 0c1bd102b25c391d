/*
 * Tests the help screen against a local server seeded with link files. Clicking the video button
 * goes through the tutorial screen to a YouTube intent, and the quick start guide opens its link
 * directly. A manual with no link file shows a failure dialog, and its retry succeeds once the
 * file is written. Setup seeds the store, starts the server, runs async tasks inline, then builds
 * the activity; the server is stopped after each test.
 */
package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.renvorio.powereqmobile.android.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.Server;

/** The help screen: the getting-started video, quick start guide and user manual links the server gives. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    private File store;
    private Server backend;
    private HelpActivity help;

    @Before
    public void startServer() throws Exception {
        // Link files are written before the server starts and before the activity is built. The
        // second test relies on the manual's file being absent here.
        store = Registered.store("");
        Registered.write(store, "links/videogetstarted.txt", "youtu.be/start-here");
        Registered.write(store, "links/settinginfo-android-1.txt", "https://help.example/quick-start.pdf");
        backend = Server.start(store, 443);
        // Async task bodies run directly on the calling thread, so a click's background fetch has
        // finished by the time the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        help = Robolectric.buildActivity(HelpActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        backend.stop();
    }

    /**
     * Clicks the given button and drains the main looper so posted callbacks run. It then returns
     * the next activity the help screen started, or null if it started none.
     */
    private Intent click(int button) {
        help.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(help).getNextStartedActivity();
    }

    @Test
    public void theVideoAndTheQuickStartGuideOpenTheServersLinks() {
        Intent video = click(R.id.getting_started_video);
        VideoTutorialActivity tutorial = Robolectric.buildActivity(VideoTutorialActivity.class, video).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent play = shadowOf(tutorial).getNextStartedActivity();
        assertEquals("http://youtu.be/start-here", play.getDataString());
        assertEquals("com.google.android.youtube", play.getPackage());
        // The tutorial screen finishes itself once it has handed the link on.
        assertTrue(tutorial.isFinishing());

        Intent guide = click(R.id.quick_start_guide);
        assertEquals(Intent.ACTION_VIEW, guide.getAction());
        assertEquals("https://help.example/quick-start.pdf", guide.getDataString());
    }

    @Test
    public void aManualTheServerLacksOffersARetryThatFindsItLater() throws Exception {
        // No settinginfo-android-2 file exists yet, so this click ends in the failure dialog
        // checked below.
        click(R.id.user_manual);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(help.getString(R.string.load_user_manual_failed), shadowOf(failed).getTitle());
        assertEquals(help.getString(R.string.load_user_manual_timeout_msg), shadowOf(failed).getMessage());

        Registered.write(store, "links/settinginfo-android-2.txt", "help.example/manual.pdf");
        failed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://help.example/manual.pdf", shadowOf(help).getNextStartedActivity().getDataString());
    }
}
