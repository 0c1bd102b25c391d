/*
 * Checks that confirming a database restore shows a spinner while the restore runs in the
 * background and closes the screen once it ends. A paused executor holds the AsyncTask work, so
 * the test can look at the screen in between, while the restore is still pending. The confirm
 * dialog is the first dialog the screen shows.
 */
package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import com.renvorio.doforms.android.DismissingRemoveDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The screen that restores a corrupt database once the user confirms. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = DismissingRemoveDialog.class)
public class RestoreDatabaseActivityTest {

	@Test
	public void theSpinnerShowsWhileTheRestoreRunsAndTheScreenClosesWhenItIsDone() {
		// Background work waits in this executor until runAll(), which splits the test into a
		// before and after state.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		RestoreDatabaseActivity restore = Robolectric.buildActivity(RestoreDatabaseActivity.class).setup().get();

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the confirm click's posted work run so the spinner appears.
		ShadowLooper.idleMainLooper();
		// the UI thread is free while the restore runs: the spinner is up and the screen stays
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
		assertFalse(restore.isFinishing());

		// Runs the held restore, then idles the main looper so its completion can dismiss the
		// spinner and finish the screen.
		background.runAll();
		ShadowLooper.idleMainLooper();
		assertFalse(spinner.isShowing());
		assertTrue(restore.isFinishing());
	}
}
