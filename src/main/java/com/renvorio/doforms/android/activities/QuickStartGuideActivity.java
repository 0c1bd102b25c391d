/*
 * Shows a bundled HTML quick start guide in a WebView under a custom title bar that reads the app
 * name, then " > ", then the guide title. It closes with a result code that tells the caller
 * whether the user chose back or done.
 */
package com.renvorio.doforms.android.activities;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.renvorio.powereqmobile.android.R;

public final class QuickStartGuideActivity extends doFormsActivity {

    private WebView webView;

    private static final String DEFAULT_URL = "file:///android_asset/html/quick_start_guide.html";

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView, because requesting it
        // afterwards throws, so this order cannot change.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.help);
        // setFeatureInt only takes effect once the content view is set, which is why it comes
        // after setContentView.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.main_menu_title);

        ((TextView) findViewById(R.id.title_text)).setText(this
                .getString(com.obvovan.sdk.lmprinter.R.string.app_name)
                + " > " + this.getString(R.string.quick_start_guide));

        this.webView = (WebView) findViewById(R.id.help_contents);
        // A plain WebViewClient keeps clicked links loading inside this WebView instead of handing
        // them to an external browser.
        this.webView.setWebViewClient(new WebViewClient());
        this.webView.loadUrl(DEFAULT_URL);

        ((Button) findViewById(R.id.back_button)).setOnClickListener(backListener);
        ((Button) findViewById(R.id.done_button)).setOnClickListener(doneListener);
    }

    /**
     * Back reports RESULT_CANCELED and done reports RESULT_OK, both with no data Intent, so the
     * caller can tell them apart only by the result code.
     */
    private final OnClickListener backListener = new OnClickListener() {
        public void onClick(View v) {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    };

    private final OnClickListener doneListener = new OnClickListener() {
        public void onClick(View v) {
            setResult(RESULT_OK, null);
            finish();
        }
    };

    public void onResume() {
        super.onResume();
    }

}
