/*
 * Shows the user manual bundled as an HTML asset in a WebView under a custom title bar. The Back
 * button closes with RESULT_CANCELED and the Done button with RESULT_OK.
 */
package com.renvorio.doforms.android.activities;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.renvorio.powereqmobile.android.R;

public final class UserManualActivity extends doFormsActivity {

  private static final String DEFAULT_URL = "file:///android_asset/html/user_manual.html";

  private WebView webView;

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    // The custom title feature must be requested before setContentView, and its layout set with
    // setFeatureInt after it.
    this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    setContentView(R.layout.help);
    
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_menu_title);

    TextView mTitle = (TextView) findViewById(com.renvorio.powereqmobile.android.R.id.title_text);
    mTitle.setText(getString(com.obvovan.sdk.lmprinter.R.string.app_name) + " > " + getString(R.string.user_manual));
    
    
    
    webView = (WebView) findViewById(R.id.help_contents);
    // Setting a WebViewClient makes links in the manual open inside this WebView rather than in a
    // separate browser.
    webView.setWebViewClient(new WebViewClient());
    webView.loadUrl(DEFAULT_URL);

    Button backButton = (Button) findViewById(R.id.back_button);
    backButton.setOnClickListener(backListener);
    Button doneButton = (Button) findViewById(R.id.done_button);
    doneButton.setOnClickListener(doneListener);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Both listeners pass no result data; only the result code tells the caller which button was
   * used.
   */
  private final View.OnClickListener backListener = new View.OnClickListener() {
    public void onClick(View v) {
      setResult(RESULT_CANCELED, null);
      finish();
    }
  };

  private final View.OnClickListener doneListener = new View.OnClickListener() {
    public void onClick(View v) {
      setResult(RESULT_OK, null);
      finish();
    }
  };

}
