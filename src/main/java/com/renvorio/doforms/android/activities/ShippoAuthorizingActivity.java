/*
 * Loads the URL passed in the SHIPPO_AUTHORIZATION_URL extra in a full-screen WebView with
 * JavaScript enabled, then waits for that page's script to call getAuthCodeFromJS on the object
 * registered as "ShippoJSClient". The received code becomes the RESULT_OK result under
 * SHIPPO_AUTHORIZATION_CODE and is stored through ShippoUtils.updateAuthorizationCode, and the
 * activity finishes. onDestroy then unregisters the interface and clears the WebView's history,
 * cache and form data.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvorio.doforms.android.shippo.ShippoUtils;

public class ShippoAuthorizingActivity extends Activity {

	public static final String SHIPPO_AUTHORIZATION_URL = "shippoAuthorizationURL";
	public static final String SHIPPO_AUTHORIZATION_CODE = "shippoAuthorizationCode";

	private static final String logTag = "ShippoAuthorizingActivity";

	private WebView webView = null;
	
	private static final String JAVASCRIPT_CLIENT = "ShippoJSClient";
	
	private String shippoAuthorizationUrl;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		final Intent callingIntent = getIntent();
		// Without a calling intent, the URL stays null and is still logged and loaded.
		if (callingIntent != null) {
			shippoAuthorizationUrl = callingIntent.getStringExtra(SHIPPO_AUTHORIZATION_URL);
		}
		Log.i(logTag, "Shippo authorization Url: " + shippoAuthorizationUrl);
		
		webView = new WebView(this); 
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient());
		processSettings(webView.getSettings());
		// Added before loadUrl, so the client object is present when the page's script runs.
		webView.addJavascriptInterface(new JavaScriptInterface(), JAVASCRIPT_CLIENT);
		webView.loadUrl(shippoAuthorizationUrl);
		setContentView(webView);
	}
	
	/**
	 * JavaScript is required for the page to call back; database, app cache and DOM storage let
	 * the page keep its own data while it runs.
	 */
	private void processSettings(WebSettings settings) {
		settings.setDatabaseEnabled(true);
		settings.setAppCacheEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setJavaScriptEnabled(true);
	}
	
	@Override
	protected void onDestroy() {
		Log.i(logTag, "onDestroy");
		
		webView.removeJavascriptInterface(JAVASCRIPT_CLIENT);
		webView.clearHistory();
		webView.clearCache(true);
		webView.clearFormData();
		
		super.onDestroy();
	}
	
	private final class JavaScriptInterface {

    	@SuppressWarnings("unused")
		@JavascriptInterface  
	    public void getAuthCodeFromJS(String value) {
    		Log.i(logTag, "getAuthCodeFromJS: Value from JS = " + value);
    		
			Intent resultIntent = new Intent();
    		resultIntent.putExtra(SHIPPO_AUTHORIZATION_CODE, value);
			setResult(Activity.RESULT_OK, resultIntent);
			
			ShippoUtils.updateAuthorizationCode(ShippoAuthorizingActivity.this, value);
			
			ShippoAuthorizingActivity.this.finish();
    	}
    }
	
}
