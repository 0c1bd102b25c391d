/*
 * Shows the first-time setup welcome page in a WebView with back and next buttons, then finishes
 * with a result for the caller. Next returns RESULT_OK only when the device has connectivity.
 * Otherwise it opens a no-internet dialog whose text depends on whether the local database already
 * holds mobile records. The page comes from an asset URL for one package name and from a raw
 * resource for all others.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.raltalor.collect.android.database.FileDbAdapter;

public final class WelcomeActivity extends doFormsActivity{
	private final static int ALERT_NO_INTERNET_DIALOG = 0x0001;
	
	private AlertDialog mAlertNoInternetDialog;
	
	private static final String DEFAULT_URL = "file:///android_asset/html/welcome.html";
	private WebView webView;

	/**
	 * Back returns RESULT_CANCELED with no data.
	 */
	private final View.OnClickListener cancelListener = new View.OnClickListener() {
		public void onClick(View v) {
			WelcomeActivity.this.setResult(RESULT_CANCELED, null);
			WelcomeActivity.this.finish();
		}
	};

	/**
	 * The caller receives the extra "action" = "next_back" alongside RESULT_OK.
	 */
	private final View.OnClickListener nextListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			if (CommonUtils.getInstance().isInternetReady(WelcomeActivity.this)) {
				Intent intentResult = new Intent();
				intentResult.putExtra("action", "next_back");
				WelcomeActivity.this.setResult(RESULT_OK, intentResult);
				WelcomeActivity.this.finish();
	        } else {
	        	showDialog(ALERT_NO_INTERNET_DIALOG);
	        }
		}
	};
	
	/**
	 * Consumes the search key so it does nothing while the dialog is up; every other key gets
	 * default handling.
	 */
	DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener() {	
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				return true;
			}
			
			return false;
		}
	};
	
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case ALERT_NO_INTERNET_DIALOG:
			return createNoInternetDialog();
		default:
			break;
		}
		return null;
	}

	/**
	 * The database is opened read-only only to count mobile rows, which picks the dialog text.
	 */
	private Dialog createNoInternetDialog() {

		View view = View.inflate(WelcomeActivity.this, R.layout.no_internet_dialog, null);

		((ImageView) view.findViewById(R.id.image)).setImageResource(android.R.drawable.ic_dialog_info);
		mAlertNoInternetDialog = new AlertDialog.Builder(WelcomeActivity.this).create();
		mAlertNoInternetDialog.setCancelable(false);
		mAlertNoInternetDialog.setCustomTitle(view);
				
		FileDbAdapter databaseAdapter = new FileDbAdapter(WelcomeActivity.this);
		databaseAdapter.openReadOnly();
		Cursor cursorMobile = null;
		
		try {
			cursorMobile = databaseAdapter.fetchMobile();
		// With at least one row the ordinary no-internet message is used; with none, the
		// first-setup message.
		if (cursorMobile.getCount() > 0)
			((TextView) view.findViewById(R.id.text)).setText(getString(R.string.no_internet_msg)); 
		else
			((TextView) view.findViewById(R.id.text)).setText(getString(R.string.no_internet_start_setup_msg)); // for first time setup, so user need to use data service to setup for first time
		} finally {
		    // The nested finally closes the database even if closing the cursor throws.
		    try {
		        cursorMobile.close();
		    } finally {
		    	databaseAdapter.closeReadOnly();
		    }
		} 
		
		// The listener is empty because the dialog dismisses itself on click; the user stays on
		// the welcome page.
		mAlertNoInternetDialog.setButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {


					}
				});
		
		mAlertNoInternetDialog.setOnKeyListener(onKeyDialog);
		mAlertNoInternetDialog.setCancelable(false);

		return mAlertNoInternetDialog;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CommonUtils.getInstance().setdoFormsContentView(this, R.layout.welcome);
		CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.firsttimesetup));

		webView = (WebView) this.findViewById(R.id.welcome_contents);
		webView.setWebViewClient(new WebViewClient());
		
		Log.i("WelcomeActivity", "onCreate " + this.getPackageName());
		// One package loads the page from assets by URL; all others read the raw resource into a
		// string and load it with no base URL.
		if (this.getPackageName().equals("com.renvorio.majellamobile.android"))
			webView.loadUrl(DEFAULT_URL);
		else {
			String html = readTextFromResource(R.raw.welcome);
			webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		}
		
		((Button) this.findViewById(R.id.back_button))
				.setOnClickListener(cancelListener);
		// Bind the behavior of the next button
		((Button) this.findViewById(R.id.done_button)).setOnClickListener(nextListener);

	}
	
	/**
	 * Copies the resource byte by byte into a buffer and decodes it with the platform default
	 * charset; on any exception it returns an empty string, because myText is only set after the
	 * whole read.
	 */
	private String readTextFromResource(int resourceID)
	{
		String myText = "";

		InputStream raw = getResources().openRawResource(resourceID);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		int i;
		try
		{
			i = raw.read();
			while (i != -1)
			{
				stream.write(i);
				i = raw.read();
			}
			raw.close();
			myText = stream.toString();
			stream.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return myText;
	}

	@Override
	public void onResume() {
		super.onResume();
		 
	}
}
