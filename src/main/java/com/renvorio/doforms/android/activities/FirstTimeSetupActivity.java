/*
 * Shows a bundled HTML introduction page in a WebView under a custom title bar, and returns the
 * user's choice to the caller as the activity result. Back and Next both finish with RESULT_OK and
 * an "action" extra of "action_back" or "next_back". Cancel finishes with RESULT_CANCELED and no
 * data. Next first asks CommonUtils whether the internet is ready. If it is not, no result is set
 * and the activity stays open, showing the info dialog built in onCreateDialog.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

/**
 * Activity to show a web page with the first time user introduction.
 */
public final class FirstTimeSetupActivity extends doFormsActivity {
    private static final String DEFAULT_URL = "file:///android_asset/html/first_time_setup.html";
    
	private static final int INFORM_DIALOG = 1;
	private AlertDialog mInformDialog;

	private final View.OnClickListener backListener = new View.OnClickListener() {
        public void onClick(View v) {
    		Intent intent = new Intent();    		
    		Bundle bundle = new Bundle();
    		bundle.putString("action", "action_back");
    		intent.putExtras(bundle);
    		FirstTimeSetupActivity.this.setResult(RESULT_OK, intent);
    		FirstTimeSetupActivity.this.finish();
        }
    };

	private final View.OnClickListener nextListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// Only Next needs a network. Without one, the user has to close the dialog and retry,
        	// or choose Back or Cancel.
        	if( !CommonUtils.getInstance().isInternetReady(FirstTimeSetupActivity.this) ){
        		showDialog(INFORM_DIALOG);
        	}else{
        		Intent intent = new Intent();    		
        		Bundle bundle = new Bundle();
        		bundle.putString("action", "next_back");
        		intent.putExtras(bundle);
        		FirstTimeSetupActivity.this.setResult(RESULT_OK, intent);
        		FirstTimeSetupActivity.this.finish();
        	}
        }
    };

	private final View.OnClickListener cancelListener = new View.OnClickListener() {
        public void onClick(View v) {
    		FirstTimeSetupActivity.this.setResult(RESULT_CANCELED, null);
    		FirstTimeSetupActivity.this.finish();        	
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // requestWindowFeature has to run before setContentView, and setFeatureInt after it, or
        // the custom title layout is not applied.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.first_time_setup_web);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_menu_title);
		((TextView)findViewById(R.id.title_text)).setText(getString(R.string.app_name) + " > " + getString(R.string.firsttimesetup));// new text for your custom title
		
        WebView mWebView = (WebView) findViewById(R.id.first_time_contents);
        // A plain WebViewClient keeps links that are clicked on the page inside this WebView
        // instead of opening them in an external browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(DEFAULT_URL);
		Button bt;
		bt = (Button)findViewById(R.id.back_button);
		bt.setOnClickListener(backListener);
		bt = (Button)findViewById(R.id.cancel_button);
		bt.setOnClickListener(cancelListener);
		bt = (Button)findViewById(R.id.next_button);
		bt.setOnClickListener(nextListener);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case INFORM_DIALOG:
			mInformDialog = new AlertDialog.Builder(this).create();
			mInformDialog.setCancelable(false);
			
			View cusLayout = View.inflate(this, R.layout.no_internet_dialog, null);
			((ImageView)cusLayout.findViewById(R.id.image)).setImageResource(android.R.drawable.ic_dialog_info);
			((TextView)cusLayout.findViewById(R.id.text)).setText(getString(R.string.no_internet_start_setup_msg));
			
			// Close only dismisses the dialog and leaves the activity on the setup page.
			DialogInterface.OnClickListener informListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			};
			mInformDialog = new AlertDialog.Builder(this).create();
			mInformDialog.setCancelable(false);
			// The icon-and-message layout is used as the dialog's custom title, and because the
			// dialog is not cancelable, the Close button is the only way out.
			mInformDialog.setCustomTitle(cusLayout);
			mInformDialog.setButton(getString(R.string.close), informListener);
			return mInformDialog;
		}
		// Any other id produces no dialog.
		return null;
	}
}
