/*
 * Builds three tabs whose content is AdvancedInstanceChooserList, each started with a type extra
 * and, for the first two, a status extra. Every resume runs updateTabs. It opens the file database
 * read-only, counts the rows for each tab through count and writes those counts into the tab
 * captions. It then hides the Sent tab when the setting is off and asks a NavBarStyleMainActivity
 * parent to refresh its button count. The tab indices 0, 1 and SENT_TAB must match the order in
 * which onCreate adds the tabs.
 */
package org.raltalor.collect.android.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.renvorio.doforms.android.activities.AdvancedInstanceChooserList;
import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import com.renvorio.powereqmobile.android.R;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.preferences.ServerPreferences;

/**
 * The Review tab of the main menu: incomplete, complete and sent records, each in an
 * AdvancedInstanceChooserList, with the record count in each caption. The Sent tab follows the
 * "show sent tab" setting.
 */
public class InstanceChooserTabs extends TabActivity {

	/**
	 * Index of the Sent tab, matching its place as the third tab added in onCreate, so reordering
	 * the tabs there means changing this value.
	 */
	private static final int SENT_TAB = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost tabHost = getTabHost();
		addTab(tabHost, "incomplete", R.string.nav_bar_incomplete, "instance", "incomplete");
		addTab(tabHost, "complete", R.string.nav_bar_complete, "instance", "complete");
		// The Sent tab passes a null status, so addTab puts only the type extra on its intent.
		addTab(tabHost, "sent", R.string.nav_bar_sent, "backup", null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateTabs();
	}

	private void addTab(TabHost tabHost, String tag, int caption, String type, String status) {
		Intent intent = new Intent(this, AdvancedInstanceChooserList.class);
		intent.putExtra("type", type);
		if (status != null) {
			intent.putExtra("status", status);
		}
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(caption)).setContent(intent));
	}

	/** Recounts the records of each tab; the lists call it when records were sent or deleted. */
	public void updateTabs() {
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();
		try {
			// Each cursor is closed inside count before the database is closed in the finally
			// block.
			setCaption(0, R.string.nav_bar_incomplete, count(fda.fetchFilesByType("instance", "incomplete", null)));
			setCaption(1, R.string.nav_bar_complete, count(fda.fetchAvailableUploadFiles()));
			setCaption(SENT_TAB, R.string.nav_bar_sent, count(fda.fetchFilesByType("backup", null, null)));
		} finally {
			// Runs even if a fetch throws, so the read-only handle is always released.
			fda.closeReadOnly();
		}
		// The setting defaults to true, so the Sent tab is shown when the user has never set it.
		boolean showSent = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(ServerPreferences.KEY_BACKUP_SHOW_TAB, true);
		getTabWidget().getChildTabViewAt(SENT_TAB).setVisibility(showSent ? View.VISIBLE : View.GONE);
		// Hiding a tab does not change the current tab, so a user sitting on the hidden Sent tab
		// is moved to tab 0.
		if (!showSent && getTabHost().getCurrentTab() == SENT_TAB) {
			getTabHost().setCurrentTab(0);
		}
		// The navigation bar count is refreshed only when this activity is hosted inside
		// NavBarStyleMainActivity; otherwise the call is skipped.
		if (getParent() instanceof NavBarStyleMainActivity) {
			((NavBarStyleMainActivity) getParent()).updateNavBarButtonCount();
		}
	}

	private void setCaption(int tab, int caption, int count) {
		TextView title = (TextView) getTabWidget().getChildTabViewAt(tab).findViewById(android.R.id.title);
		// A tab view without the platform title id leaves its caption unchanged. Otherwise, a
		// count of 3 makes the text the caption followed by " (3)".
		if (title != null) {
			title.setText(getString(caption) + " (" + count + ")");
		}
	}

	/**
	 * Shared with InstanceUploaderTabs. It returns the row count, treats a null cursor as zero
	 * rows and closes the cursor even if getCount throws.
	 */
	static int count(Cursor c) {
		if (c == null) {
			return 0;
		}
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}
}
