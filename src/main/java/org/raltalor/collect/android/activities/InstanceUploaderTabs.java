package org.raltalor.collect.android.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TextView;

import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import com.renvorio.doforms.android.activities.PendingInstanceChooserList;
import com.renvorio.powereqmobile.android.R;

import org.raltalor.collect.android.database.FileDbAdapter;

/**
 * The Send tab of the main menu: completed records waiting to be sent (InstanceUploaderList) and
 * pending records (PendingInstanceChooserList), with the record count in each caption.
 */
public class InstanceUploaderTabs extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost tabHost = getTabHost();
		// Tab 0 is complete and tab 1 is pending. updateTabs sets the captions by these indexes,
		// so the order matters.
		tabHost.addTab(tabHost.newTabSpec("complete").setIndicator(getString(R.string.nav_bar_complete))
				.setContent(new Intent(this, InstanceUploaderList.class)));
		tabHost.addTab(tabHost.newTabSpec("pending").setIndicator(getString(R.string.nav_bar_pending))
				.setContent(new Intent(this, PendingInstanceChooserList.class)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateTabs();
	}

	/** Recounts the records of both tabs; the lists call it when records were sent or deleted. */
	public void updateTabs() {
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();
		try {
			// This is the same query as the Complete tab of InstanceChooserTabs, so both captions
			// show the same number.
			setCaption(0, R.string.nav_bar_complete, InstanceChooserTabs.count(fda.fetchAvailableUploadFiles()));
			setCaption(1, R.string.nav_bar_pending, InstanceChooserTabs.count(fda.fetchPendingFiles(true, true, true)));
		} finally {
			fda.closeReadOnly();
		}
		// The nav bar button counts are refreshed only when this activity is hosted in
		// NavBarStyleMainActivity. Run on its own, that step is skipped.
		if (getParent() instanceof NavBarStyleMainActivity) {
			((NavBarStyleMainActivity) getParent()).updateNavBarButtonCount();
		}
	}

	private void setCaption(int tab, int caption, int count) {
		TextView title = (TextView) getTabWidget().getChildTabViewAt(tab).findViewById(android.R.id.title);
		// If the indicator has no standard title view, the caption is left unchanged.
		if (title != null) {
			title.setText(getString(caption) + " (" + count + ")");
		}
	}
}
