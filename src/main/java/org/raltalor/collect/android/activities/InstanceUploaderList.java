/*
 * Lists saved form instances waiting to be sent, lets the user check them, and hands their file
 * paths to an uploader activity. The checked row ids in mSelected are the single source of
 * selection; the list view's check marks and both buttons are rebuilt from it after every cursor
 * reload in refreshView. That reload runs on each resume, after an upload is started, after a
 * successful uploader result, and when the send broadcast arrives. The selection survives
 * recreation through the saved-instance bundle, and the broadcast receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package org.raltalor.collect.android.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import com.renvorio.doforms.android.activities.doFormsActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.ArrayList;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Responsible for displaying and sending the instances waiting to be sent.
 * 
 */
public class InstanceUploaderList extends ListActivity {
	/**
	 * Keys shared by onSaveInstanceState and onRestoreInstanceState; they must match or the
	 * selection is lost on recreation.
	 */
	private static final String BUNDLE_TOGGLED_KEY = "toggled";
	private static final String BUNDLE_SELECTED_ITEMS_KEY = "selected_items";

	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int INSTANCE_UPLOADER = 0;
	private static final int MENU_PREFERENCES = 1;

	private SimpleCursorAdapter mInstances;
	private Button mActionButton;
	private Button mToggleButton;

	/**
	 * Database "_id" values of the checked rows, in the order they were clicked; the list's
	 * checked state is derived from this list, not the other way round.
	 */
	private ArrayList<Long> mSelected = new ArrayList<Long>();

	private boolean mRestored = false;
	/**
	 * Reset after each upload and carried through the saved-instance bundle.
	 */
	private boolean mToggled = false;
	/**
	 * A single reused Toast, so a new message cancels the one already showing.
	 */
	private Toast customToast;
	private AlertDialog mInformDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		doFormsActivity.setLocalLanguage(this);
		if (CommonUtils.getInstance().isLargeScreen(this)) 
			setContentView(R.layout.instance_uploader_list_no_header);
		else
			setContentView(R.layout.instance_uploader_list);

		customToast = new Toast(this);

		mActionButton = (Button) findViewById(R.id.upload_button);

		mActionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Checks run in order: storage present, then free space, then connection policy;
				// upload starts only when all pass and at least one row is selected.
				if (!FileUtils.isStorageAvailable())
					showCustomToast(getString(R.string.sd_card_is_not_available));
				else if (!FileUtils.isAvailableSDCardSize())
					showCustomToast(getString(R.string.sdcard_full, 10));
				else {
					if (CommonUtils.getInstance().isConnectionAcceptedForSend(InstanceUploaderList.this)) {
						if (mSelected.size() > 0) {
							uploadSelectedFiles();
							// mSelected is kept here, so the reload re-checks the same rows until
							// a success result or the broadcast clears them.
							refreshData();
							mToggled = false;
						} else
							Toast.makeText(getApplicationContext(), getString(R.string.noselect_error), Toast.LENGTH_SHORT).show();
					} else {
						// When the connection is not accepted, a non-cancelable dialog lets the
						// user close it or start the same upload anyway, without re-checking the
						// connection.
						if (mSelected.size() > 0) {
							View view = View.inflate(InstanceUploaderList.this, R.layout.no_internet_dialog, null);
							((ImageView)view.findViewById(R.id.image)).setImageResource(android.R.drawable.ic_dialog_info);
							String msg = getString(R.string.send_no_internet_msg);
							((TextView)view.findViewById(R.id.text)).setText(CommonUtils.getInstance().isSendOverWifiOnly(InstanceUploaderList.this) ? getString(R.string.send_over_wifi_only_alert) : msg);
							// getContext returns the parent activity when this screen is embedded,
							// so the dialog is built on the host's context.
							mInformDialog = new AlertDialog.Builder(getContext()).create();
							mInformDialog.setCancelable(false);
							mInformDialog.setCustomTitle(view);
							mInformDialog.setButton(getString(R.string.close), closeListener);
							mInformDialog.setButton2(getString(R.string.try_again_now), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									uploadSelectedFiles();
									refreshData();
									mToggled = false;
								}
							});
							mInformDialog.show();
						} else
							Toast.makeText(getApplicationContext(), getString(R.string.noselect_error), Toast.LENGTH_SHORT).show();
					}
				}

			}
		});

		mToggleButton = (Button) findViewById(R.id.toggle_button);
		mToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The direction comes from the label that refreshActionButtons sets: with nothing
				// selected the label is toggle_selected and every row is checked. For example,
				// with three rows and none selected, the loop checks rows 0 to 2, mSelected
				// becomes their three ids, and the label then flips.
				boolean toggle = true;
				if (mToggleButton.getText().toString()
						.equals(getString(R.string.toggle_selected))) {
					toggle = true;
				} else {
					toggle = false;
				}
				ListView ls = getListView();
				// Clearing first keeps ids from being duplicated when selecting all after a
				// partial selection, and leaves the list empty when deselecting.
				mSelected.clear();
				for (int i = 0; i < ls.getCount(); i++) {
					ls.setItemChecked(i, toggle);
					if (toggle) {
						mSelected.add(ls.getItemIdAtPosition(i));
					}
				}

				refreshActionButtons();
			}
		});

		CustomLayoutUtils.getInstance().setWallpaper(this);
		registerReceiver(broadcastSendDataReceiver, new IntentFilter("com.renvorio.doforms.android.services.send.displayevent"));
	}

	/**
	 * Create the instance adapter using the cursor pointing to the desired
	 * file..
	 */
	private void refreshView() {
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly(); // open the database

		try {
			Cursor c = fda.fetchAvailableUploadFiles();
			// The cursor is managed only while the adapter is built, then released from activity
			// management; it is closed by hand on the next reload and in onDestroy.
			startManagingCursor(c);

			String[] data = new String[] { "form_name", "meta" };
			int[] view = new int[] { R.id.text1, R.id.text2 };

			// close the cursor of the previous adapter
			if (mInstances != null && mInstances.getCursor() != null)
				mInstances.getCursor().close();

			mInstances = new SimpleCursorAdapter(this, R.layout.two_item_multiple_choice, c, data, view);

			stopManagingCursor(c);
			setListAdapter(mInstances);

			getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			getListView().setItemsCanFocus(false);

			// Provisional state; refreshActionButtons at the end sets the upload button again from
			// mSelected.
			mActionButton.setEnabled(!(mInstances.getCount() == 0));
			setTitle(getString(com.renvorio.powereqmobile.android.R.string.app_name) + " > " + getString(R.string.send_data));

		} finally {
			// The database is closed in finally even if the query or adapter setup throws.
			fda.closeReadOnly();
		}
		// Well, it cleared the checkboxes... let's rebuild them...
		ListView lv = getListView();
		// For each remembered id, scan the rows for a matching item id. Ids whose rows are gone
		// are skipped but stay in mSelected.
		for (Long index : mSelected) {
			// setItemChecked() works properly with ListView.
			long id = index;
			for (int i = 0; i < lv.getCount(); i++) {
				if (id == lv.getItemIdAtPosition(i)) {
					lv.setItemChecked(i, true);
					break;
				}
			}
		}

		refreshActionButtons();
	}

	/**
	 * Takes the list of instances selected for upload and sends them for
	 * upload.
	 */
	private void uploadSelectedFiles() {
		// send an Intent to the InstanceUploaderActivity with the list of
		// files to be sent

		ArrayList<String> files = new ArrayList<String>();

		// Each selected id is looked up and its "path" column read. A row that fails is logged and
		// skipped, so the path list can be shorter than the selection. Each cursor is closed in
		// its own finally.
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly(); // open the database
		try {
			for (int i = 0; i < mSelected.size(); i++) {
				Cursor files_c = fda.fetchFile(mSelected.get(i));
				try {
					startManagingCursor(files_c);
					files.add(files_c.getString(files_c.getColumnIndex("path")));
					stopManagingCursor(files_c);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					files_c.close();
				}
			}
			// Paths travel under the "instances" extra; the outcome returns to onActivityResult
			// with INSTANCE_UPLOADER.
			Intent i = new Intent(this, InstanceUploaderActivity.class);
			i.putExtra("instances", files);
			startActivityForResult(i, INSTANCE_UPLOADER);
		} finally {
			fda.closeReadOnly();
		}
	}

	private void refreshData() {
		refreshView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_PREFERENCES, 0, getString(R.string.server_preferences)).setIcon(android.R.drawable.ic_menu_preferences);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case MENU_PREFERENCES:
			createPreferencesMenu();
			return true;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	private void createPreferencesMenu() {
		Intent i = new Intent(this, ServerPreferences.class);
		startActivity(i);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The adapter item is the cursor positioned on the clicked row. Its "_id" toggles
		// membership: clicking the row with id 7 twice adds 7 and then removes it.
		Cursor c = (Cursor) getListAdapter().getItem(position);
		long k = c.getLong(c.getColumnIndex("_id"));

		if (mSelected.contains(k)) {
			mSelected.remove(k);
		} else {
			mSelected.add(k);
		}
		refreshActionButtons();
	}

	@Override
	protected void onResume() {
		// The list is reloaded before super.onResume on every resume, so rows changed while the
		// screen was hidden are picked up, along with any ids restored from the bundle.
		refreshData();
		super.onResume();
		//Thong truong hop ep portrait
		if(!CommonUtils.getInstance().isPortraitMode(this) && !CommonUtils.getInstance().isSystemAutoLockScreen(this)) 
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.send_data));

	}

	@Override
	protected void onDestroy() {
		// The adapter's cursor is not managed by the activity, so it must be closed here.
		if (mInstances != null && mInstances.getCursor() != null)
			mInstances.getCursor().close();

		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(broadcastSendDataReceiver);
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Restored ids are appended to mSelected. Restore runs before onResume, whose reload turns
		// them back into check marks.
		long[] selectedOnes = savedInstanceState
				.getLongArray(BUNDLE_SELECTED_ITEMS_KEY);
		for (int i = 0; i < selectedOnes.length; i++) {
			mSelected.add(selectedOnes[i]);
		}

		mToggled = savedInstanceState.getBoolean(BUNDLE_TOGGLED_KEY);
		mRestored = true;
	}

	@Override
    protected void onSaveInstanceState(Bundle outState)
    {
		super.onSaveInstanceState(outState);
		
		// The Long list is unboxed into a long[] because the bundle stores primitive arrays.
		long[] selectedOnes = new long[mSelected.size()];
        for (int i = 0; i < mSelected.size(); ++i) {
            selectedOnes[i] = mSelected.get(i);
        }
        outState.putLongArray(BUNDLE_SELECTED_ITEMS_KEY, selectedOnes);
		outState.putBoolean(BUNDLE_TOGGLED_KEY, mToggled);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled upload is ignored, so the checked rows stay available for another try.
		if (resultCode == RESULT_CANCELED) {
			return;
		}

		switch (requestCode) {
		case INSTANCE_UPLOADER:
			// Only a reported success clears the selection; otherwise the rows stay checked.
			if (intent.getBooleanExtra("success", false)) {
				mSelected.clear();
				refreshData();
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Inflates the toast layout, cancels any toast still showing, and reuses the shared instance.
	 */
	private void showCustomToast(String message){
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.toast_view, null);

		TextView tv = (TextView) layout.findViewById(R.id.message);
		tv.setText(message);

		if(customToast != null)
			customToast.cancel();
		customToast.setView(layout);
		customToast.setDuration(Toast.LENGTH_SHORT);
		customToast.setGravity(Gravity.CENTER, 0, 0);
		customToast.show();
	}

	/**
	 * Configures the toggle button and the upload button depending on what has
	 * been selected.
	 */
	private void refreshActionButtons() {
		Button toggle = (Button) findViewById(R.id.toggle_button);
		Button upload = (Button) findViewById(R.id.upload_button);

		// The toggle label set here is what the toggle button reads to choose select-all or
		// deselect-all.
		if (mSelected.isEmpty()) {
			toggle.setText(getString(R.string.toggle_selected));
			upload.setEnabled(false);
		} else {
			toggle.setText(getString(R.string.toggle_de_selected));
			upload.setEnabled(true);
		}
	}

	//Bat su kien Onkey de xu ly menu
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When the screen sits two levels inside the host activity, Menu opens the host's menu
		// dialog and Back is consumed by returning true. In any other case, both keys fall through
		// to the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			if (getParent() != null && getParent().getParent() instanceof NavBarStyleMainActivity)
				((NavBarStyleMainActivity)getParent().getParent()).showMenuDialog();
			break;
		case KeyEvent.KEYCODE_BACK:
			if (getParent() != null && getParent().getParent() instanceof NavBarStyleMainActivity)
				return true;
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int i) {
			dialog.dismiss();
		}
	};
	
	/*-----------------------------------------------------------------------------------------------*/
	/**  Broadcast Receiver */
	/*-----------------------------------------------------------------------------------------------*/
	private BroadcastReceiver broadcastSendDataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context pContext, Intent pIntent) {
			// The "count" extra is only logged; the selection is cleared and the list reloaded so
			// sent rows drop out.
			Log.i("InstanceUploaderList", "broadcastSendDataReceiver....: " + pIntent.getIntExtra("count", 0) + " record(s) sent");
			mSelected.clear();
			refreshData();

		}
	};

	/**
	 * Falls back to this activity when it has no parent.
	 */
	private Context getContext() {		
		Context context = (getParent() != null) ? getParent() : this;
		return context;
	}
}
