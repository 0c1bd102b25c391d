package com.renvorio.doforms.android.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvorio.doforms.android.activities.StartUpSignUpActivity;

/**
 * Hands the boot to the launcher: started with ACTION_BOOT_COMPLETED it skips the form update,
 * brings the main menu and its services up and returns to the home screen.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any action other than the boot broadcast is ignored.
		if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			return;
		}
		Intent start = new Intent(context, StartUpSignUpActivity.class);
		// The action tells StartUpSignUpActivity that this start comes from a boot.
		start.setAction(Intent.ACTION_BOOT_COMPLETED);
		// Needed to start an activity from a receiver's context.
		start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(start);
	}
}
