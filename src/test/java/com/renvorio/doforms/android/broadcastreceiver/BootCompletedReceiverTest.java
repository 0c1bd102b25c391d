/*
 * Delivering the boot-completed broadcast to BootCompletedReceiver must start
 * StartUpSignUpActivity. The started intent must carry the boot action itself rather than a
 * launcher action.
 */
package com.renvorio.doforms.android.broadcastreceiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.renvorio.doforms.android.activities.StartUpSignUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {

	@Test
	public void bootStartsTheLauncherWithTheBootAction() {
		Application app = RuntimeEnvironment.getApplication();
		new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

		// getNextStartedActivity removes the first recorded start. If the receiver started
		// nothing, it returns null and the next line throws.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(StartUpSignUpActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(Intent.ACTION_BOOT_COMPLETED, started.getAction());
	}
}
