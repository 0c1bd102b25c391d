/*
 * Fetches the server's form list on a background task once the activity is created, then shows
 * each entry's form name and project name. mForms holds the entries in list order, so a tapped
 * position indexes straight into it and that String[] is handed to DownloadTask. A progress dialog
 * kept in mProgress covers each download. It is dismissed when the task finishes, or in onDestroy
 * if the activity goes first, and a toast reports the result.
 */
package org.raltalor.collect.android.activities;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.renvorio.doforms.android.tasks.FormSynchronizerTask;
import com.renvorio.powereqmobile.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The forms of the server's form list (FileManagerTabs' remote tab); a tap downloads that form
 * and its lookups.
 */
public class RemoteFileManagerList extends ListActivity {

	/**
	 * Starts empty so it is non-null before ListTask finishes; it is replaced whole by that task's
	 * result.
	 */
	private List<String[]> mForms = new ArrayList<String[]>();
	private ProgressDialog mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list is loaded once per activity creation, not on each resume.
		new ListTask().execute();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		mProgress = ProgressDialog.show(getParent() != null ? getParent() : this,
				getString(R.string.update_form_data), getString(R.string.please_wait), true);
		// Depends on the adapter rows having been built from mForms in the same order.
		new DownloadTask().execute(mForms.get(position));
	}

	@Override
	protected void onDestroy() {
		// Keeps the dialog from outliving its window when the activity is destroyed mid-download.
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
		super.onDestroy();
	}

	private class ListTask extends AsyncTask<Void, Void, List<String[]>> {
		@Override
		protected List<String[]> doInBackground(Void... params) {
			FormSynchronizerTask task = new FormSynchronizerTask();
			task.setGlobalContext(RemoteFileManagerList.this);
			try {
				// Only a result of 200 leads to reading the list; any other result or any
				// exception yields an empty list, so the tab shows zero forms.
				if (task.downloadFormList() == 200) {
					return task.readFormList();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return new ArrayList<String[]>();
		}

		@Override
		protected void onPostExecute(List<String[]> forms) {
			mForms = forms;
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			// One map per form, keyed by the same names the adapter binds to the two text views.
			for (String[] form : forms) {
				Map<String, String> row = new HashMap<String, String>();
				row.put("name", form[FormSynchronizerTask.FORM_NAME]);
				row.put("project", form[FormSynchronizerTask.PROJECT_NAME]);
				rows.add(row);
			}
			setListAdapter(new SimpleAdapter(RemoteFileManagerList.this, rows, android.R.layout.simple_list_item_2,
					new String[] { "name", "project" }, new int[] { android.R.id.text1, android.R.id.text2 }));
			// For 5 forms the header is the remote caption followed by " (5)".
			FileManagerTabs.setTabHeader(getString(R.string.remote_files) + " (" + forms.size() + ")", "remote_tab");
		}
	}

	private class DownloadTask extends AsyncTask<String[], Void, Boolean> {
		@Override
		protected Boolean doInBackground(String[]... forms) {
			FormSynchronizerTask task = new FormSynchronizerTask();
			task.setGlobalContext(RemoteFileManagerList.this);
			return task.downloadOneForm(forms[0]);
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			if (mProgress != null && mProgress.isShowing()) {
				mProgress.dismiss();
			}
			// The string receives the succeeded count and the total: 1 and 1 on success, 0 and 1
			// on failure.
			Toast.makeText(RemoteFileManagerList.this, getString(R.string.successfully_update, ok ? 1 : 0, 1),
					Toast.LENGTH_SHORT).show();
		}
	}
}
