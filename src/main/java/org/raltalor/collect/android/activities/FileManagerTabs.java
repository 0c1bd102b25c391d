/*
 * Shows local and remote file lists as two tabs of one activity, each tab hosting its own
 * activity. onCreate builds the tabs, then reaches into the tab host's view tree to restyle each
 * header's text view and keep it in a static field. setTabHeader later changes a header's text
 * through those fields, so it works only after onCreate has run.
 */
package org.raltalor.collect.android.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.obvovan.sdk.lmprinter.R;

/**
 * Manage local and remote files in two tabs whose header names can be
 * changed at runtime.
 */
public class FileManagerTabs extends TabActivity {

	private static final String LOCAL_TAB="local_tab";
	private static final String REMOTE_TAB="remote_tab";
	/**
	 * Shared with the static setTabHeader and assigned only in onCreate, so they stay null until
	 * this activity has been created once.
	 */
	private static TextView mTVLF, mTVRF;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle( getString(R.string.app_name) + " > " + getString(com.renvorio.powereqmobile.android.R.string.manage_files));
		TabHost tabHost = getTabHost();
		tabHost.setBackgroundColor(Color.WHITE);	
		TabWidget tw = tabHost.getTabWidget();
		tw.setBackgroundColor(Color.BLACK);
		
		// Local tab
		Intent intent = new Intent(this, LocalFileManagerList.class);
		tabHost.addTab(tabHost.newTabSpec(LOCAL_TAB)
				.setIndicator(getString(com.renvorio.powereqmobile.android.R.string.local_files))
				.setContent(intent));
		// Remote tab
		Intent iServer = new Intent(this, RemoteFileManagerList.class);
		tabHost.addTab(tabHost.newTabSpec(REMOTE_TAB)
				.setIndicator(getString(com.renvorio.powereqmobile.android.R.string.remote_files))
				.setContent(iServer));
		
		// the tab headers' text views are reached through the tab host's view tree
		LinearLayout  tabrl = (LinearLayout) tabHost.getChildAt(0);
		// These casts and indexes assume the platform's default tab layout, with the TabWidget
		// first in a LinearLayout; another layout would throw ClassCastException here.
		TabWidget tabw = (TabWidget) tabrl.getChildAt(0);
		
		// Index 0 is the local tab because it was added first, and its indicator's text view sits
		// at child index 1.
		RelativeLayout lftl = (RelativeLayout) tabw.getChildAt(0) ;
		mTVLF = (TextView) lftl.getChildAt(1);
		mTVLF.setTextSize(21);
		mTVLF.setPadding(0, 0, 0, 6);
		
		RelativeLayout rftl = (RelativeLayout) tabw.getChildAt(1) ;
		mTVRF = (TextView) rftl.getChildAt(1);
		mTVRF.setTextSize(21);
		mTVRF.setPadding(0, 0, 0, 6);
	}
	
	/**
	 * Tags other than the two tab tags are ignored, and a null tag throws NullPointerException.
	 */
	public static void setTabHeader(String text, String tag) {
		if( tag.equals( LOCAL_TAB ) )
			mTVLF.setText(text);
		else if( tag.equals( REMOTE_TAB ) )
			mTVRF.setText(text);
	}
	
 
}
