/*
 * Shows the terms page bundled with the app in a WebView and returns the user's choice. Agree
 * finishes with RESULT_OK and an "action" extra of "next_back"; disagree finishes with
 * RESULT_CANCELED and no data. The gesture listener callbacks report downs, flings, scrolls and
 * taps as handled, and apart from a log line on scroll they do nothing.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

/**
 * Shows the terms and conditions and reports whether the user agreed to them.
 */
public final class TermConditionActivity extends doFormsActivity implements GestureDetector.OnGestureListener {

	private int mScrollY = 0;
	private WebView webView;
	/**
	 * An android_asset URL loads the page from the app's packaged assets/html folder, so no
	 * network is needed.
	 */
	private static final String DEFAULT_URL = "file:///android_asset/html/term_condition.html";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("TermConditionActivity", "onCreate");
		super.onCreate(savedInstanceState);

		CommonUtils.getInstance().setdoFormsContentView(this, R.layout.term_condition);
		CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.firsttimesetup));

        ((Button) findViewById(R.id.agree_button)).setEnabled(true);
        ((Button) findViewById(R.id.disagree_button)).setEnabled(true);
        
		webView = (WebView) findViewById(R.id.term_condition_contents);
		// Setting a plain WebViewClient keeps clicked links inside this WebView instead of passing
		// them to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(DEFAULT_URL);
		
		((Button) findViewById(R.id.agree_button)).setOnClickListener(agreeListener);
		((Button) findViewById(R.id.disagree_button)).setOnClickListener(disagreeListener);
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	private final View.OnClickListener agreeListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent resultIntent = new Intent();
			// "next_back" is the same action the setup steps use to signal moving forward.
			resultIntent.putExtra("action", "next_back");
			setResult(Activity.RESULT_OK, resultIntent);
			TermConditionActivity.this.finish();
		}
	};

	private final View.OnClickListener disagreeListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// No data intent is set, so the caller's onActivityResult gets the cancel code with a
			// null intent.
			setResult(Activity.RESULT_CANCELED, null);
			TermConditionActivity.this.finish();
		}
	};
	
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true from onDown claims the gesture, so the events that follow it are
		// delivered to the other callbacks.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		Log.i("TermConditionActivity", "onScroll");
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}
	
}
