/*
 * Hosts the signup flow as swipeable pages in a ViewPager, each page a SignupBaseFragment held by
 * SignupProcessAdapter. onCreate picks the first pages from the launching intent and configuration
 * checks. The fragments then drive navigation through showNext, showPrevious and the add, remove
 * and replace methods, and read or fill the shared SignupProcessModel from getSignupModel.
 * applyModel copies that model and two account flags into an outgoing intent. Each page change
 * tells the newly shown fragment which fragment was shown before, and any scroll hides the soft
 * keyboard.
 */
package com.renvorio.doforms.android.activities.signup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.renvorio.doforms.android.activities.doFormsFragmentActivity;
import com.renvorio.doforms.android.adapters.SignupProcessAdapter;
import com.renvorio.doforms.android.data.SignupProcessModel;
import com.renvorio.doforms.android.fragments.SignupBaseFragment;
import com.renvorio.doforms.android.fragments.SignupConnectByMobile;
import com.renvorio.doforms.android.fragments.SignupLangSelect;
import com.renvorio.doforms.android.fragments.SignupMenuSelect;
import com.renvorio.doforms.android.fragments.SignupPartnerInfo;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.ZipFileUtils;
import com.renvorio.powereqmobile.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.raltalor.collect.android.logic.GlobalConstants;

/**
 * Host all signup flow in tabbing way
 *  
 */

public class SignupProcessActivity extends doFormsFragmentActivity {
  public static final String TAG = SignupProcessActivity.class.getSimpleName(); 
  
  public static boolean NEW_PROCESS =  true;
  private ViewPager mPager;
  /**
   * False only when the activity is opened for partner info; sent as the "mobileupdate" extra.
   */
  private boolean isTheFirstRun ;
  /**
   * Public and set from outside; applyModel sends its negation as the "signup" extra.
   */
  public boolean isExistedAccount = false;
  private SignupProcessModel signupModel = new SignupProcessModel();
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    
    
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.signup_main);
    mPager = (ViewPager) findViewById(R.id.pager);
    Intent i = this.getIntent();
    SignupProcessAdapter mProcessAdapter = new SignupProcessAdapter(this.getSupportFragmentManager());
    // Three setups. A partner-info launch gets a single page. White-label builds get language
    // select (unless single language) followed by connect-by-mobile. All others get language
    // select unless the logout check holds, then connect-by-mobile for hub-truck builds or menu
    // select otherwise.
    if (i.getBooleanExtra("SignupPartnerInfo", false)) {
      isTheFirstRun = false;
      signupModel.setPhoneNumber(i.getStringExtra("phonenumber"));
      signupModel.setPIN(i.getStringExtra("pin"));
      SignupPartnerInfo spi = new SignupPartnerInfo();
      try {
        // A missing or invalid "accountpartner" value lands in the catch, so the mobile key is set
        // only when the states cannot be parsed.
        JSONArray states = new JSONArray(i.getStringExtra("accountpartner"));
        spi.setStates(states);
      } catch(Exception e) {
        Log.d(TAG,"There is error on set states: " + e);
        spi.setMobileKey(i.getStringExtra("mobilekey"));
      }
      mProcessAdapter.add(spi);
    } else if (CommonUtils.getInstance().isWhiteLabel(this)) {
      isTheFirstRun = true;
      if(!CommonUtils.getInstance().isWhiteLabelSingleLanguage(this))
      mProcessAdapter.add(new SignupLangSelect());
      mProcessAdapter.add(new SignupConnectByMobile());
      
    } else {
      isTheFirstRun = true;
      
      if (!CommonUtils.getInstance().isLogout(this)) {
        mProcessAdapter.add(new SignupLangSelect());
      }
      
      if (CommonUtils.getInstance().isHubTruck(this)) {
        mProcessAdapter.add(new SignupConnectByMobile());
      } else {
        mProcessAdapter.add(new SignupMenuSelect());
      }
    }
    mPager.setAdapter(mProcessAdapter);
    mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      
      
      // -1 means no page has been selected yet, so the first onShowed call receives null.
      private int lastPos = -1;
      
      @Override
      public void onPageSelected(int arg) {
        SignupProcessAdapter mPageAdapter = (SignupProcessAdapter) mPager.getAdapter();
        SignupBaseFragment baseFragment = mPageAdapter.getItem(arg);
        // Moving from page 0 to page 1 calls page 1's onShowed with page 0; lastPos then becomes
        // 1.
        baseFragment.onShowed(lastPos == -1 ? null:mPageAdapter.getItem(lastPos));
        lastPos = arg;
      }
      
      @Override
      public void onPageScrolled(int arg0, float arg1, int arg2) {
        // Fires on every scroll frame, so the keyboard closes as soon as a swipe begins.
        hideKeyboard();
      }
      
      @Override
      public void onPageScrollStateChanged(int arg) {        
      }
    });
    
    
  }
  
  private void hideKeyboard() {
    Window w = getWindow();
    if (w != null) {
      View v = w.getCurrentFocus();
      if (v != null) {
        InputMethodManager imm = (InputMethodManager)getSystemService(
            Context.INPUT_METHOD_SERVICE);
        // Runs only when some view holds focus, because its window token identifies the input to
        // hide.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
      }
    }    
  }
  
  @Override
  public void onBackPressed() {
    // Swallows the back key, so the flow is left only through the fragments' own actions.
    Log.d(TAG,"Back pressed: Do nothing!!!");
  }

  /**
   * This override and removeIdleChecking replace the base class versions with empty bodies.
   */
  @Override
  protected void idleChecking() {
    // Do nothing
  }
  
  @Override
  protected void removeIdleChecking() {
    // Do nothing    
  }
  
  public void showNext() {
    try {
      hideKeyboard();    
      int pos = mPager.getCurrentItem();
      // On the last page the method returns here, so the support log below is skipped; after an
      // exception the stack trace is printed and the log is still bundled.
      if (pos >= (mPager.getAdapter().getCount() -1)) return;
      mPager.setCurrentItem(pos+1,true);
    } catch(Exception e) {
      e.printStackTrace();
    }
    
    // Bundle the log files for support
    sendSupportLog(TAG + " showNext");
  }
  
  /**
   * Zips the app's logcat file and error.txt into a new archive in LOGCAT_PATH whose name carries
   * the current time to the second (pattern yyyy-MM-dd_HH-mm-ss), so two calls within the same
   * second produce the same file name.
   */
  private void sendSupportLog( String tag) {
    String errorFilePath = GlobalConstants.APP_PATH
        + "error.txt";
        
    String logFilePath = GlobalConstants.LOGCAT_PATH + "" + getString(com.obvovan.sdk.lmprinter.R.string.app_name) + "_logcat.log";
    
    SimpleDateFormat mSimpleFormatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    String fileNameWithTimeStamp = mSimpleFormatter.format(new Date());
            
    String zipFile = GlobalConstants.LOGCAT_PATH + "copy_of_" + getString(com.obvovan.sdk.lmprinter.R.string.app_name) + "_logcat_" + fileNameWithTimeStamp + ".zip";
    
    ZipFileUtils.getInstance().zip(new String[] { logFilePath, errorFilePath}, zipFile);
     
    Log.i(TAG, "sendSupportLog zipFile:" + zipFile);
  }
  
  public void showPrevious() {
    hideKeyboard();    
    int pos = mPager.getCurrentItem();
    // Already on the first page, so nothing moves.
    if (pos <= 0) return;
    mPager.setCurrentItem(pos-1,true);    
  }
  
  public void addPage(SignupBaseFragment mFragment) {
    SignupProcessAdapter sAdapterAdapter = (SignupProcessAdapter)mPager.getAdapter();
    // Appends after the current last page.
    sAdapterAdapter.add(mFragment);
  }
  
  public boolean removePage(SignupBaseFragment mFragment) {
    // Lets the fragment prepare before the adapter drops it and returns the adapter's result; the
    // index overload below skips this step.
    mFragment.prepareRemoving();
    SignupProcessAdapter mPageAdapter = (SignupProcessAdapter)mPager.getAdapter();
    return mPageAdapter.remove(mFragment);     
  }
  
  public SignupBaseFragment removePage(int index) {
    SignupProcessAdapter mPageAdapter = (SignupProcessAdapter)mPager.getAdapter();
    return mPageAdapter.remove(index);     
  }
  
  
  public boolean replacePage(int pos, SignupBaseFragment mFragment) {
    SignupProcessAdapter mPageAdapter = (SignupProcessAdapter)mPager.getAdapter();
    // True only when the adapter reports a positive count for the replacement.
    return mPageAdapter.replace(pos, mFragment) > 0;     
  }
  
  public void refreshPages() {
    SignupProcessAdapter mPageAdapter = (SignupProcessAdapter)mPager.getAdapter();
    // Makes the pager query its pages again.
    mPageAdapter.notifyDataSetChanged();
  }
  
  /**
   * Fills the extras the downstream signup screens read; "action_from" identifies this activity by
   * its simple class name.
   */
  public void applyModel(Intent action) {
    action.putExtra("firstname", signupModel.getFirstName());
    action.putExtra("lastname", signupModel.getLastName());
    action.putExtra("emailaddress", signupModel.getEmail());
    action.putExtra("password", signupModel.getPassword());
    action.putExtra("passwordconfirm", signupModel.getPwdConfirm());
    action.putExtra("primaryuse", signupModel.getIndustry());
    action.putExtra("action_from", TAG);
    action.putExtra("phonenumber", signupModel.getPhoneNumber());
    action.putExtra("pin", signupModel.getPIN());
    action.putExtra("signup", !isExistedAccount);
    action.putExtra("mobileupdate", isTheFirstRun);
    action.putExtra("partner_email_address", signupModel.getPartnerEmail());
    action.putExtra("partner_phonenumber", signupModel.getPartnerPhone());
    action.putExtra("partner_state", signupModel.getPartnerState());
  }
  
  public SignupProcessModel getSignupModel() {
    return signupModel;
  }
}
