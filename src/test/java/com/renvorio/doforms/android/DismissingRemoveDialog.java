package com.renvorio.doforms.android;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Activity.removeDialog as Android has it: the managed dialog is dismissed, then forgotten (Robolectric's only forgets it). */
@Implements(Activity.class)
public class DismissingRemoveDialog extends ShadowActivity {
	@Implementation
	@Override
	protected void removeDialog(int id) {
		// Looked up before super forgets the id. It is null when no dialog was made for that id.
		Dialog dialog = getDialogById(id);
		if (dialog != null) dialog.dismiss();
		super.removeDialog(id);
	}
}
