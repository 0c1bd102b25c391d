/*
 * Runs the first-time setup wizard as a hub: each button or returned result starts the next step
 * activity with startActivityForResult. onActivityResult then reads that step's values back into
 * the m* fields and picks the next step from the returned "action" extra ("action_back",
 * "next_back", "cancel_back" or "retry"). The fields are the state shared by all steps: each show*
 * method copies them into the outgoing intent, so a step reopened after going back shows what was
 * entered before. The free-account button starts a sign-up flow (email, password, primary use).
 * The existing-account button starts a phone-number, PIN and test-account flow. finishSetup ends
 * the whole wizard with RESULT_OK, and any canceled step ends it too.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.renvorio.doforms.android.activities.signup.SignupEmailActivity;
import com.renvorio.doforms.android.activities.signup.SignupFirstLastNameActivity;
import com.renvorio.doforms.android.activities.signup.SignupLocationActivity;
import com.renvorio.doforms.android.activities.signup.SignupPasswordActivity;
import com.renvorio.doforms.android.activities.signup.SignupPrimaryUseActivity;
import com.renvorio.doforms.android.activities.signup.SignupProcessActivity;
import com.renvorio.doforms.android.activities.signup.SignupReviewSubmitActivity;
import com.renvorio.doforms.android.activities.signup.SignupWebsiteNameActivity;
import com.renvorio.doforms.android.config.Config;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;

public final class SetupOptionsActivity extends doFormsActivity{

	private final String logTag = "SetupOptionsActivity";

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to know
	 * which step returned, so each value must stay distinct. PHONENUMBER_ACTIVITY and
	 * PHONENUMBER_ACTIVITY_2 open the same activity, as do the two PIN codes, and only the code
	 * decides which handler runs.
	 */
	private static final int FIRSTLAST_NAME_ACTIVITY = 1;
	private static final int EMAIL_ACTIVITY = 2;
	private static final int PASSWORD_ACTIVITY = 3;
	private static final int LOCATION_ACTIVITY = 13;
	private static final int WEBSITE_NAME_ACTIVITY = 4;
	private static final int PRIMARY_USE_ACTIVITY = 5;
	private static final int PHONENUMBER_ACTIVITY = 6;
	private static final int PIN_ACTIVITY = 7;
	private static final int REVIEW_SUBMIT_ACTIVITY = 8;
	private static final int PHONENUMBER_ACTIVITY_2 = 9;
	private static final int PIN_ACTIVITY_2 = 10;
	private static final int NICKNAME__ACTIVITY_2 = 11;
	private static final int TEST_ACCOUNT_ACTIVITY = 12;
	private static final int DEMO_WELCOME_ACTIVITY = 14;
	private static final int SIGNUP_PROCESS_ACTIVITY = 15;

	private static final int TEXT_COLOR_BUTTON = Color.WHITE;
	
	/**
	 * Values collected by the steps; they start empty, so a step opened first gets empty extras,
	 * and resetValues returns them to these defaults.
	 */
	private String mFirstname = "", mLastname = "", mEmail = "", mEmailConfirm = "", mPassword = "", mPasswordConfirm = "";
	/**
	 * The -1 state index matches the default used when the location step's result lacks that
	 * extra, so an absent value reads back the same as the initial one.
	 */
	private int mCountryIndex = 0, mStateIndex = -1;
	private String mWebsiteName = "", mPrimaryUse = "";
	/**
	 * Starts true, and both resetValues and the review handler's default for a missing extra keep
	 * it true.
	 */
	private boolean mSubscribeCheck = true;
	private String mPhoneNumber = "";
	private String mPIN = "";
	private String mNickname = "";
	
	private boolean runFromDemoAccount = false;
	
   @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		CommonUtils.getInstance().setdoFormsContentView(this, R.layout.startup_options);
		CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.firsttimesetup));

		// Restores the values put in the bundle by onSaveInstanceState after the activity is
		// recreated; mNickname, mCountryIndex and mStateIndex are not in that bundle and keep
		// their field defaults.
		if (savedInstanceState != null) {
			Log.i(logTag, "onCreate - savedInstanceState != null");

			mFirstname = savedInstanceState.getString("firstname");
			mLastname = savedInstanceState.getString("lastname");
			mEmail = savedInstanceState.getString("emailaddress");
			mEmailConfirm = savedInstanceState.getString("emailaddressconfirm");
			mPassword = savedInstanceState.getString("password");
			mPasswordConfirm = savedInstanceState.getString("passwordconfirm");
			mWebsiteName = savedInstanceState.getString("websitename");
			mPrimaryUse = savedInstanceState.getString("primaryuse");
			mSubscribeCheck = savedInstanceState.getBoolean("subscribecheck");
			mPhoneNumber = savedInstanceState.getString("phonenumber");
			mPIN = savedInstanceState.getString("pin");
		}
		
		// The caller's "primaryuse" extra is used only when no value was restored; when it is
		// non-empty, the password step's next finishes setup directly instead of opening the
		// primary-use step.
		if (StringUtils.isNullOrEmpty(mPrimaryUse) && getIntent() != null) {
			mPrimaryUse = getIntent().getStringExtra("primaryuse");
			Log.d(logTag, "Load industries in progress: " + mPrimaryUse);
		}
		
		Button free = (Button) findViewById(R.id.signup_free_account);
		free.setTextColor(TEXT_COLOR_BUTTON);
		free.setTypeface(null, Typeface.BOLD);
		// Sign-up path: records the free-account choice in CommonUtils, then opens the email step
		// as the first step of this flow.
		free.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view){
				CommonUtils.getInstance().setSigningupFreeAccount(true);
				showEmailActivity();
			}
		});
		
		Button existingAccount = (Button) findViewById(R.id.signup_existing_account);
		existingAccount.setTextColor(TEXT_COLOR_BUTTON);
		existingAccount.setTypeface(null, Typeface.BOLD);
		// Existing-account path: clears the phone number so the phone step opens empty; because
		// the old number is then "", the PHONENUMBER_ACTIVITY_2 handler also clears the PIN once a
		// number is entered.
		existingAccount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mPhoneNumber = "";
				showPhoneNumberActivity2();
			}
		});
		
		OnClickListener cancelListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		};
        // The layout's next button is relabeled as cancel; it finishes without calling setResult,
        // so the caller receives RESULT_CANCELED.
        Button cancelButton = (Button) findViewById(R.id.next);
		cancelButton.setText(R.string.cancel);
		cancelButton.setOnClickListener(cancelListener);
        
       View back = findViewById(R.id.back);
       // Back, unlike cancel, returns RESULT_OK with action "action_back", so the caller can tell
       // stepping back from cancelling.
       back.setOnClickListener(new OnClickListener(){

           @Override
			public void onClick(View view){
    			setResult(RESULT_OK, new Intent().putExtra("action", "action_back"));
    			finish();
           }
       });
		
       // True unless the caller sets the DemoWelcomeActivity.TAG extra to true; when it is false,
       // the option and try-free views are hidden, a different title shows, and the welcome texts
       // switch to the upgrade strings.
       runFromDemoAccount = !getIntent().getBooleanExtra(DemoWelcomeActivity.TAG, false);
		if (!runFromDemoAccount) {
			findViewById(R.id.signup_select_option).setVisibility(View.GONE);

			findViewById(R.id.signin_select_option_title).setVisibility(View.VISIBLE);
			
			findViewById(R.id.no_signup_try_free).setVisibility(View.GONE);

			((TextView) findViewById(R.id.signup_welcome_title)).setText(R.string.signup_upgrade_title);
			((TextView) findViewById(R.id.signup_welcome_body)).setText(R.string.signup_upgrade_body);
			
		}
		
		// When SignupProcessActivity.NEW_PROCESS is set, the whole caller intent is forwarded to
		// SignupProcessActivity. Its result arrives in the SIGNUP_PROCESS_ACTIVITY case of
		// onActivityResult, and the buttons above stay wired either way.
		if (SignupProcessActivity.NEW_PROCESS) {
			Intent intent = new Intent(this, SignupProcessActivity.class);
			intent.putExtras(getIntent());
			startActivityForResult(intent, SIGNUP_PROCESS_ACTIVITY);
		}
    }
   
    @SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
        // Dialog id 1 is the indeterminate, cancelable progress dialog opened by
        // showTestAccountActivity and discarded with removeDialog(1) in the test-account result
        // handling.
        switch (id) {
            case 1: {
    			ProgressDialog progressDialog = new ProgressDialog(this);
    			progressDialog.setIndeterminate(true);
    			progressDialog.setCancelable(true);
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// A canceled step ends the whole wizard; returning here also keeps the code below from
		// reading the intent, which can be null with a canceled result.
		if (resultCode == RESULT_CANCELED) {
			finish();
			return;
		}
		
		// Each step reports its choice in the "action" extra; "cancel_back" from any step ends the
		// wizard just like a cancel.
		String action = intent.getStringExtra("action");
		if( "cancel_back".equals(action) ) {
			finish();
			return;
		}
		
		switch(requestCode) {
	        // Values are read before the action is checked, so they are kept even when the user
	        // goes back and the step later reopens pre-filled; back from the email step, the first
	        // sign-up step, clears all values and leaves the user on this screen.
	        case EMAIL_ACTIVITY: {
      	   		mEmail = intent.getStringExtra("emailaddress");
        		mEmailConfirm = intent.getStringExtra("emailaddressconfirm");
            	if( "action_back".equals(action) ) {
            		resetValues();
            	} else if( "next_back".equals(action) ) {
            		showPasswordActivity();
            	}
        	}
	        break;
	   		
	        case FIRSTLAST_NAME_ACTIVITY: {
       			mFirstname = intent.getStringExtra("firstname");
        		mLastname = intent.getStringExtra("lastname");
            	if( "action_back".equals(action) ) {
            		resetValues();
            	} else if( "next_back".equals(action) ) {
            		showEmailActivity();
            	}
        	}
        	break;
   		
        	// Next opens the primary-use step only when no primary use is known; for example, when
        	// the caller passed a non-empty "primaryuse", setup finishes here with an empty intent
        	// that finishSetup marks "next_back".
        	case PASSWORD_ACTIVITY: {
    			mPassword = intent.getStringExtra("password");
        		mPasswordConfirm = intent.getStringExtra("passwordconfirm");
        		if( "action_back".equals(action) ) {
        			showEmailActivity();
        		} else if( "next_back".equals(action) ) {
        			if(StringUtils.isNullOrEmpty(mPrimaryUse)){
        				showPrimaryUseActivity();
        			}
        			else{
        				finishSetup(new Intent());
        			}
        		}
        	}
        	break;
    		
   		
        	// Indexes are read with the same defaults as the fields (0 and -1); back returns to
        	// the password step, and next goes on to the website name.
        	case LOCATION_ACTIVITY: {
    			mCountryIndex = intent.getIntExtra("countryIndex", 0);
        		mStateIndex = intent.getIntExtra("state/province", -1);
        		if( "action_back".equals(action) ) {
        			showPasswordActivity();
        		} else if( "next_back".equals(action) ) {
        			showWebsiteNameActivity();
        		}
        	}
        	break;

        	case WEBSITE_NAME_ACTIVITY: {
    			mWebsiteName = intent.getStringExtra("websitename");
    			if( "action_back".equals(action) ) {
    				showLocationActivity();
    			} else if( "next_back".equals(action) ) {
                	showPrimaryUseActivity();
        		}
        	}
        	break;
    		
        	// The primary-use step returns no values this handler reads; its next ends setup, and
        	// its back reopens the password step.
        	case PRIMARY_USE_ACTIVITY: {
        		if( "action_back".equals(action) ) {
        			showPasswordActivity();
        		} else if( "next_back".equals(action) ) {
        			finishSetup(new Intent());
        		}
        	}
        	break;
    		
        	// Back from review reopens the PIN step; next ends setup.
        	case REVIEW_SUBMIT_ACTIVITY: {
    			mSubscribeCheck = intent.getBooleanExtra("subscribecheck", true);
		    	if("action_back".equals(action)) {
		    		showPinActivity();
		    	} else if("next_back".equals(action)) {
		    		finishSetup(new Intent());
		    	}
    		}
    		break;
   		
	    	case PHONENUMBER_ACTIVITY: {
	        	mPhoneNumber = intent.getStringExtra("phonenumber");
	    		if("action_back".equals(action)) {
	        		showPrimaryUseActivity();
	        	} else if("next_back".equals(action)) {
	        		showPinActivity();
	        	}
        	}
    		break;
   		
	    case PIN_ACTIVITY: {
        	mPIN = intent.getStringExtra("pin");
    		if("action_back".equals(action)) {
        		showPhoneNumberActivity();
        	} else if("next_back".equals(action)) {
        		showReviewSubmitActivity();
        	}
    	}
		break;
   		
   		case PHONENUMBER_ACTIVITY_2: {
   			// Keeps the old number so that a changed number invalidates the PIN: with old "" and
   			// new "123" the two differ, so mPIN becomes "" and the PIN step opens empty, while
   			// re-entering the same number keeps the PIN.
   			String previousPhoneNumber = mPhoneNumber;
			mPhoneNumber = intent.getStringExtra("phonenumber");
			if("action_back".equals(action)) {
        		resetValues();
        	} else if("next_back".equals(action)) {
				if (mPhoneNumber == null || !mPhoneNumber.equals(previousPhoneNumber)) {
					mPIN = "";
				}
				showPinActivity2();
        	}
		}
    	break;
   		
   		// Back returns to the phone step and leaves the switch; any other action falls through to
   		// the "next_back" check below, which leads to the shared handling.
   		case PIN_ACTIVITY_2: {
			mPIN = intent.getStringExtra("pin");
   			if("action_back".equals(action)) {
				showPhoneNumberActivity2();
				break;
			}
		}
   		// falls through to the shared handling below
   		case SIGNUP_PROCESS_ACTIVITY:
   			// Only "next_back" continues into the shared handling. So "action_back" and "retry"
   			// below are reached only from the demo-welcome and test-account results.
   			if (!"next_back".equals(action)) {
   				break;
   			}
   		// falls through
    		case DEMO_WELCOME_ACTIVITY:
    		case TEST_ACCOUNT_ACTIVITY: {
    			// Discards the progress dialog opened by showTestAccountActivity; this also runs
    			// for the other cases that fall into this group.
    			removeDialog(1);
    			if("action_back".equals(action)) {
    				// Back goes to the PIN step when Config.ACTIVE_VERSION is at least 1.3,
    				// otherwise to the nickname step.
    				if (Config.ACTIVE_VERSION >= 1.3f) {
    					showPinActivity2();
    				} else {
    					showNicknameActivity2();
    				}
    			} else if("next_back".equals(action)) {
    				// The returned intent is passed on to the caller with this activity's own
    				// "mobileupdate" extra added (true when absent); finishSetup then sets
    				// "action" to "next_back".
    				intent.putExtra("mobileupdate", getIntent().getBooleanExtra("mobileupdate", true));
    				finishSetup(intent);
    			} else if("retry".equals(action)) {
        			// Retry restarts the existing-account flow at the phone step, pre-filled with
        			// the last number.
        			showPhoneNumberActivity2();
				}
    		}
    		break;

    		// The nickname step is reached only by going back when Config.ACTIVE_VERSION is below
    		// 1.3; its next runs the test-account step.
    		case NICKNAME__ACTIVITY_2: {
    			mNickname = intent.getStringExtra("nickname");
    			if("action_back".equals(action)) {
    				showPinActivity2();
    			} else if("next_back".equals(action)) {
    				showTestAccountActivity();
    			}
    		}
    		break;
		}			
	}

	/**
	 * Overwrites "action" with "next_back" whatever the passed intent carried, so the caller
	 * always sees completion, together with RESULT_OK.
	 */
	private void finishSetup(final Intent intent) {
		intent.putExtra("action", "next_back");
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void startSlideShow(int requestCode) {
		final Intent intent = new Intent(this, WebSlideShow.class);
		boolean updated = WebSlideShow.isAppUpdated(this);
		Log.d(logTag, String.format("App first installation : %1$s - %2$s", runFromDemoAccount, updated));

		String message = "Getting Started";
		if (!runFromDemoAccount && updated) {
			message = "What's New";
		}
		
		intent.putExtra(WebSlideShow.TAG, message);
		startActivityForResult(intent, requestCode);
	}
	
    /**
     * Clears every sign-up and phone value back to its field default; mNickname, mCountryIndex and
     * mStateIndex are left unchanged.
     */
    private void resetValues() {
		mFirstname = mLastname = mEmail = mEmailConfirm = mPassword = mPasswordConfirm = mWebsiteName = mPrimaryUse = mPhoneNumber = mPIN = "";
		mSubscribeCheck = true;
    }
    
	private void showFirstLastNameActivity() {
		Intent intent = new Intent(getApplicationContext(), SignupFirstLastNameActivity.class);
		intent.putExtra("firstname", mFirstname);
		intent.putExtra("lastname", mLastname);
		startActivityForResult(intent, FIRSTLAST_NAME_ACTIVITY);
	}

	/**
	 * Each show method opens one step pre-filled from the fields under the same extra keys that
	 * onActivityResult reads back from that step's result.
	 */
	private void showEmailActivity() {
		Intent intent = new Intent(getApplicationContext(), SignupEmailActivity.class);
		intent.putExtra("emailaddress", mEmail);
		intent.putExtra("emailaddressconfirm", mEmailConfirm);
		startActivityForResult(intent, EMAIL_ACTIVITY);
	}
	
    /**
     * Besides its own values, the password step gets the shared sign-up extras from
     * addSignupInformation.
     */
    private void showPasswordActivity() {
        Intent intent = new Intent(getApplicationContext(), SignupPasswordActivity.class);
		intent.putExtra("password", mPassword);
		intent.putExtra("passwordconfirm", mPasswordConfirm);
		addSignupInformation(intent);
        startActivityForResult(intent, PASSWORD_ACTIVITY);
    }
    
	private void showLocationActivity() {
		Intent intent = new Intent(getApplicationContext(), SignupLocationActivity.class);
		intent.putExtra("countryIndex", mCountryIndex);
		intent.putExtra("state/province", mStateIndex);
		startActivityForResult(intent, LOCATION_ACTIVITY);
	}
	
    private void showWebsiteNameActivity() {
        Intent intent = new Intent(getApplicationContext(), SignupWebsiteNameActivity.class);
		intent.putExtra("websitename", mWebsiteName);
        startActivityForResult(intent, WEBSITE_NAME_ACTIVITY);
    }
    
    private void showPrimaryUseActivity() {
        Intent intent = new Intent(getApplicationContext(), SignupPrimaryUseActivity.class);
  		addSignupInformation(intent);
        startActivityForResult(intent, PRIMARY_USE_ACTIVITY);
    }
    
    /**
     * Sign-up variant of the phone step, flagged with "signup"; the *2 variant instead sets
     * "mobileupdate" and uses a different request code.
     */
    private void showPhoneNumberActivity() {
    	Intent intent = new Intent(getApplicationContext(), PhoneNumberEditActivity.class);
		intent.putExtra("phonenumber", mPhoneNumber);
		intent.putExtra("signup", true);
		startActivityForResult(intent, PHONENUMBER_ACTIVITY);
    }
    
    private void showPinActivity() {
    	Intent intent = new Intent(getApplicationContext(), PinEditActivity.class);
		intent.putExtra("pin", mPIN);
		intent.putExtra("signup", true);
		startActivityForResult(intent, PIN_ACTIVITY);
    }
    
    /**
     * Review receives every collected value, plus the caller's "mobileupdate" flag (true when
     * absent).
     */
    private void showReviewSubmitActivity() {
		Intent intent = new Intent(getApplicationContext(), SignupReviewSubmitActivity.class);
		intent.putExtra("firstname", mFirstname);
		intent.putExtra("lastname", mLastname);
		intent.putExtra("emailaddress", mEmail);
		intent.putExtra("password", mPassword);
		intent.putExtra("countryIndex", mCountryIndex);
		intent.putExtra("state/province", mStateIndex);
		intent.putExtra("primaryuse", mPrimaryUse);
		intent.putExtra("websitename", mWebsiteName);
		intent.putExtra("phonenumber", mPhoneNumber);
		intent.putExtra("pin", mPIN);
		intent.putExtra("subscribecheck", mSubscribeCheck);
		intent.putExtra("mobileupdate", getIntent().getBooleanExtra("mobileupdate", true));
		startActivityForResult(intent, REVIEW_SUBMIT_ACTIVITY);
	}
    
    /**
     * Existing-account variant, flagged with "mobileupdate" true and handled under
     * PHONENUMBER_ACTIVITY_2.
     */
    private void showPhoneNumberActivity2() {
    	Intent intent = new Intent(getApplicationContext(), PhoneNumberEditActivity.class);
		intent.putExtra("phonenumber", mPhoneNumber);
		intent.putExtra("mobileupdate", true);
		startActivityForResult(intent, PHONENUMBER_ACTIVITY_2);
    }

    /**
     * Passes the phone number along with the PIN, so the PIN step of this flow knows which number
     * it belongs to.
     */
    private void showPinActivity2() {
    	Intent intent = new Intent(getApplicationContext(), PinEditActivity.class);
		intent.putExtra("phonenumber", mPhoneNumber);
		intent.putExtra("pin", mPIN);
		intent.putExtra("mobileupdate", true);
		startActivityForResult(intent, PIN_ACTIVITY_2);
    }
    
    private void showNicknameActivity2() {
    	Intent intent = new Intent(getApplicationContext(), NicknameEditActivity.class);
		intent.putExtra("nickname", mNickname);
		intent.putExtra("mobileupdate", true);
		startActivityForResult(intent, NICKNAME__ACTIVITY_2);
    }
    
    private void showTestAccountActivity() {
		Intent intent = new Intent(getApplicationContext(), TestAccountActivity.class);
		intent.putExtra("phonenumber", mPhoneNumber);
		intent.putExtra("pin", mPIN);
		intent.putExtra("nickname", mNickname);
		intent.putExtra("mobileupdate", getIntent().getBooleanExtra("mobileupdate", true));
		startActivityForResult(intent, TEST_ACCOUNT_ACTIVITY);
		// The progress dialog belongs to this activity and stays until removeDialog(1) runs when a
		// test-account, demo or SignupProcessActivity "next_back" result arrives.
		showDialog(1);
    }
    
    /**
     * Shared extras for the password and primary-use steps; "mobileupdate" is copied from the
     * caller's intent and is true when absent.
     */
    private void addSignupInformation(Intent intent) {
		intent.putExtra("firstname", mFirstname);
		intent.putExtra("lastname", mLastname);
		intent.putExtra("emailaddress", mEmail);
		intent.putExtra("password", mPassword);
		intent.putExtra("primaryuse", mPrimaryUse);
		intent.putExtra("mobileupdate", getIntent().getBooleanExtra("mobileupdate", true));
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
		Log.i(logTag, "onSaveInstanceState");
		
        // Keys must match the ones read back in onCreate, or restored values come back null.
        super.onSaveInstanceState(outState);
		outState.putString("firstname", mFirstname);
		outState.putString("lastname", mLastname);
		outState.putString("emailaddress", mEmail);
		outState.putString("emailaddressconfirm", mEmailConfirm);
		outState.putString("password", mPassword);
		outState.putString("passwordconfirm", mPasswordConfirm);
		outState.putString("websitename", mWebsiteName);
		outState.putString("primaryuse", mPrimaryUse);
		outState.putBoolean("subscribecheck", mSubscribeCheck);
		outState.putString("phonenumber", mPhoneNumber);
		outState.putString("pin", mPIN);
    }

	/**
	 * Has the signature of a layout onClick handler; the demo result is handled with the
	 * test-account group in onActivityResult.
	 */
	public void startDemo(View view) {
		startActivityForResult(new Intent(this, DemoWelcomeActivity.class), DEMO_WELCOME_ACTIVITY);
	}

}
