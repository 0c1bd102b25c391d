/*
 * Lists form rows from the file database in a two-line list and lets the user delete one.
 * refreshView runs on every resume and again after each deletion. It calls addOrphanForms, fetches
 * rows of type form, binds their display and meta columns and puts the row count in the local tab
 * header. A tap opens a yes/no dialog, and its yes button calls deleteForm. That method removes
 * the row, the form file and the matching .formdef file, then refreshes the list.
 */
package org.raltalor.collect.android.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.renvorio.powereqmobile.android.R;

import java.io.File;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * The forms stored on the device (FileManagerTabs' local tab); a tap offers to delete the form.
 */
public class LocalFileManagerList extends ListActivity {

	@Override
	protected void onResume() {
		super.onResume();
		refreshView();
	}

	private void refreshView() {
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.open();
		try {
			fda.addOrphanForms();
			Cursor c = fda.fetchFilesByType("form", null, null);
			// Hands the cursor's lifecycle to the activity, which closes it when the activity is
			// destroyed.
			startManagingCursor(c);
			setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, c,
					new String[] { "display", "meta" }, new int[] { android.R.id.text1, android.R.id.text2 }));
			// The count is read here, before the database is closed in the finally block.
			FileManagerTabs.setTabHeader(getString(R.string.local_files) + " (" + c.getCount() + ")", "local_tab");
		} finally {
			fda.close();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Cursor c = (Cursor) getListAdapter().getItem(position);
		// Copied into finals because the dialog's anonymous listener captures them and runs after
		// this method has returned.
		final long rowId = id;
		final String path = c.getString(c.getColumnIndex("path"));
		// Inside a tab the dialog is built on the parent activity's context.
		new AlertDialog.Builder(getParent() != null ? getParent() : this)
				.setTitle(R.string.delete_from_device)
				.setMessage(c.getString(c.getColumnIndex("display")))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteForm(rowId, path);
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}

	/** Removes the form's row, its file and the cached parse of it. */
	private void deleteForm(long rowId, String path) {
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.open();
		try {
			fda.deleteFile(rowId);
		} finally {
			fda.close();
		}
		File file = new File(path);
		String name = file.getName();
		// Strips the extension only when the dot is not the first character, so "survey.xml" gives
		// "survey" while ".hidden" stays whole.
		if (name.lastIndexOf('.') > 0) {
			name = name.substring(0, name.lastIndexOf('.'));
		}
		FileUtils.deleteFile(path);
		// The cached parse shares the form's base name, so survey.xml maps to FORMDEF_PATH
		// followed by survey.formdef.
		FileUtils.deleteFile(GlobalConstants.FORMDEF_PATH + name + ".formdef");
		// Rebuilds the list and header so the deleted form disappears.
		refreshView();
	}
}
