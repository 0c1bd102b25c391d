/*
 * Lists stored forms from the file database, first adding orphan forms, and shows each row's
 * display and meta text. Tapping a row returns the form's path to the caller as the "formpath"
 * extra with RESULT_OK and finishes. openRecord checks storage and free space, then starts the
 * form entry activity with the instance's project and form details. Failed checks are reported
 * through showCustomToast, which replaces any toast still showing.
 */
package org.raltalor.collect.android.activities;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Chooser dialog activity for Forms. No special intent initiate arguments. Pass
 * 'formpath' as extra for return intent.
 */
public class FormChooserList extends ListActivity {

	/**
	 * Kept so that each new toast cancels the previous one instead of queueing behind it.
	 */
	private Toast customToast;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chooser_list_layout);
		setTitle(getString(com.obvovan.sdk.lmprinter.R.string.app_name) + " > " + getString(R.string.enter_data));
		refreshView();
	}

	/**
	 * Refreshes the current list view.
	 */
	private void refreshView() {

		// get all forms already on sdcard
		FileDbAdapter fda = new FileDbAdapter(this);
		// The adapter is opened before the try so that the finally block always closes it, even if
		// the query throws.
		fda.open();

		try {
			// add any orphan forms
			fda.addOrphanForms();

			Cursor filesCursor = fda.fetchFilesByType("form",
					null, null);

			// Hands the cursor's lifecycle to the activity, which deactivates and requeries it
			// along with its own state.
			startManagingCursor(filesCursor);

			// Maps the "display" column to the first line and "meta" to the second line of each
			// two-line row.
			String[] data = new String[] { "display",
					"meta" };
			int[] view = new int[] { android.R.id.text1, android.R.id.text2 };

			// render total instance view
			SimpleCursorAdapter fileNames = new SimpleCursorAdapter(this,
					android.R.layout.simple_list_item_2, filesCursor, data, view);
			setListAdapter(fileNames);
		} finally {
			fda.close();
		}
	}

	/**
	 * Returns the path of the selected form to the caller and finishes.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// For a SimpleCursorAdapter the item is the shared cursor moved to the clicked row, so the
		// "path" read here belongs to that row.
		Cursor c = (Cursor) getListAdapter().getItem(position);
		String path = c.getString(c.getColumnIndex("path"));
		
		Intent final_intent = new Intent();
		final_intent.putExtra("formpath", path);
		setResult(RESULT_OK, final_intent);
		finish();
	
	}
	
	public void openRecord(FormInstance instance) {

		// Storage availability is checked before free space; either failure shows a toast and
		// returns without starting anything.
		if (!FileUtils.isStorageAvailable()) {
			String message = getString(R.string.sd_card_is_not_available);
			showCustomToast(message);
			return;
		}
		
		if (!FileUtils.isAvailableSDCardSize()) {
			
			int SIZE = 10;
			// The number 10 is passed as the format argument of the sdcard_full message.
			String message = getString(R.string.sdcard_full, SIZE);
			showCustomToast(message);
			return;
		}	

		String formKey = instance.getInstancePath();
		// start activity
		Intent intent = new Intent(CommonUtils.getInstance().getFormEntryIntent(this));
		intent.putExtra("formpath", formKey);
		intent.putExtra("project_id", instance.getProjectId());
		intent.putExtra("project_name", instance.getProjectName());
		intent.putExtra("form_id", instance.getFormId());
		intent.putExtra("form_name", instance.getFormName());
		intent.putExtra("form_key", instance.getFormKey());
		startActivity(intent);
	}


	/**
	 * Shows a custom toast with the given message.
	 * 
	 * @param message
	 */
	private void showCustomToast(String message) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.toast_view, null);

		// set a message
		TextView text = (TextView) layout.findViewById(com.obvovan.sdk.lmprinter.R.id.message);
		text.setText(message);

		// Toast...
		if (customToast != null) {
			// Cancels a toast that may still be on screen so that messages do not stack.
			customToast.cancel();
		}
		customToast = new Toast(this);
		customToast.setView(layout);
		customToast.setDuration(Toast.LENGTH_SHORT);
		customToast.setGravity(Gravity.CENTER, 0, 0);
		customToast.show();
	}
}
