/*
 * Shows a map page inside a WebView that is built in code. A mapAction of 0 loads a map search for
 * the "address" extra, or a plain map when no address is given. Any other value first starts
 * GeoPointActivity and, when a location comes back, loads directions from that point to the
 * address. Each loaded URL carries the key from CustomLayoutUtils, and a cancelled location result
 * closes the screen. Both client classes mostly log and defer to the WebView defaults; the chrome
 * client grants geolocation itself.
 */
package com.renvorio.doforms.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;

import java.net.URLEncoder;

import org.raltalor.collect.android.activities.GeoPointActivity;

public class MapInWebActivity<WebResourceResponse> extends doFormsActivity {

    private WebView maps;
    /**
     * Holds the destination text from the "address" extra; getStringExtra can set it to null, and
     * the search branch treats null like an empty address.
     */
    private String address = "";


    /**
     * 0, which is also the default when the extra is missing, shows a search map; any other value
     * runs the route flow.
     */
    private int mapAction = 0;

    public MapInWebActivity() {
        super ();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            address = intent.getStringExtra("address");
            mapAction = intent.getIntExtra("mapAction", 0);
            Log.i("MapInWebActivity", "mapAction:  " + mapAction);
        }
        // The WebView becomes the content view only after a URL has been loaded into it.
        maps = new WebView(this);
        MapsViewClient wvc = new MapsViewClient();
        maps.setWebViewClient(wvc);
        MapsChromeClient cc = new MapsChromeClient();
        maps.setWebChromeClient(cc);

        // Enable Javascript and apply other settings
        WebSettings settings = maps.getSettings();
        // Settings are applied before any URL is loaded, so the first page already runs with
        // JavaScript and web storage turned on.
        processSettings(settings);

        if (mapAction == 0) {
            String key = CustomLayoutUtils.getInstance().getGoogleMapKey(getApplicationContext());
            if (address == null || address.equals("")) {
                // URLEncoder.encode escapes values for the query string; for example, a space
                // becomes + and a comma becomes %2C.
                maps.loadUrl("https://maps.google.com/maps?key=" + URLEncoder.encode(key));
            } else {
                maps.loadUrl("https://maps.google.com/maps?q=" + URLEncoder.encode(address) + "&key=" + URLEncoder.encode(key));
            }
            setContentView(maps);
        } else {
            // capture the current location first, then show the route
            Intent i = new Intent(this, GeoPointActivity.class);
            // Request code 5 is the only one onActivityResult handles; until that result arrives,
            // no content view is set.
            startActivityForResult(i, 5);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelling the location capture also closes this screen, without showing a map.
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else {

            switch (requestCode) {
                case 5:
                    String sl = intent.getStringExtra("LOCATION_RESULT");
                    Log.d("MapInWebActivity", sl);
                    String sl1 = CommonUtils.getInstance().parseLocationString(sl);
                    // Only the first two space-separated parts become the start point; for
                    // example, "12.5 -3.25 100 4" gives "12.5,-3.25". With fewer than two parts,
                    // src stays empty and the URL has no start.
                    String[] parts = sl1.split(" ");
                    String src = "";
                    if (2 <= parts.length) {
                        src = parts[0] + "," + parts[1];
                    }
                    String key = CustomLayoutUtils.getInstance().getGoogleMapKey(getApplicationContext());
                    maps.loadUrl("https://maps.google.com/?saddr=" + URLEncoder.encode(src) +
                            "&daddr=" + URLEncoder.encode(address) + "&key=" + URLEncoder.encode(key));
                    // The logged URL leaves out the key parameter that the loaded one carries.
                    Log.i("MapInWebActivity", "MAP URL:  " +
                            "https://maps.google.com/?saddr=" + URLEncoder.encode(src) + "&daddr=" + URLEncoder.encode(address));
                    setContentView(maps);

                    break;
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // lift the menu creation from doFormsActivity
        return super.onCreateOptionsMenu(menu);
    }

    private void processSettings(WebSettings settings) {
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
    }

    /**
     * Logs page and resource events and otherwise keeps the default WebViewClient behavior.
     */
    private class MapsViewClient extends WebViewClient {

        private static final String TAG = "MapsViewClient";

        public MapsViewClient() {
            super();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "onPageStarted " + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            Log.d(TAG, "onReceivedError");
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view,
                                       SslErrorHandler handler, SslError error) {
            Log.d(TAG, "onReceivedSslError:" + error.toString());
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view,
                                                          String url) {
            Log.d(TAG, "shouldInterceptRequest " + url);
            // Returning null lets the WebView fetch each request itself; this hook only logs the
            // URL.
            return null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "shouldOverrideUrlLoading " + url);
            // The default result of false keeps link navigation inside this WebView.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }
    }

    /**
     * Logs browser callbacks and defers to WebChromeClient, except for geolocation prompts, which
     * it answers itself.
     */
    private class MapsChromeClient extends WebChromeClient {

        private static final String TAG = "MapsChromeClient";

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            Log.d(TAG, "onCreateWindow");
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }

        public boolean onConsoleMessage(ConsoleMessage cm) {
            Log.d(TAG, "onConsoleMessage");
            return super.onConsoleMessage(cm);
        }

        @Override
        public void onExceededDatabaseQuota(String url,
                                            String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            Log.d(TAG, "onExceededDatabaseQuota");
            super.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota,
                    estimatedSize, totalUsedQuota, quotaUpdater);
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            Log.d(TAG, "onGeolocationPermissionsHidePrompt");
            super.onGeolocationPermissionsHidePrompt();
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            // Always grant permission
            Log.d(TAG, "onGeolocationPermissionsShowPrompt " + origin);
            // Every origin that asks is allowed location access, and the grant is retained, with
            // no dialog shown to the user.
            callback.invoke(origin, true, true);
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 JsResult result) {
            Log.d(TAG, "onJsAlert");
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url,
                                        String message, JsResult result) {
            Log.d(TAG, "onJsBeforeUnload");
            return super.onJsBeforeUnload(view, url, message, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Log.d(TAG, "onProgressChanged");
            super.onProgressChanged(view, newProgress);
        }
    }
}
