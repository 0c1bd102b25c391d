/*
 * Signs the user in to Geotab from a login form and returns RESULT_OK to the caller on success or
 * RESULT_CANCELED when they cancel. The login click reads the three fields and the MDT account
 * into fields, checks them, shows a blocking progress dialog and starts ConnectToGeoTabTask. The
 * task runs loginGeotab off the UI thread, and its returned string decides the outcome in
 * onPostExecute: empty means success and finishes the activity, non-empty is shown as an error
 * toast.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.GeotabUtils;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.IOException;

import org.json.JSONObject;

public class GeotabAuthActivity extends Activity {

	private static final String TAG = GeotabAuthActivity.class.getSimpleName();
	private String mUserName;
	private String mPassword;
	private String mDatabase;
	private String mAccount;
	private Button mCancelButton;
	private Button mLoginButton;
    private Dialog mProcessingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CommonUtils.getInstance().setdoFormsContentView(this,
				R.layout.activity_login_geotab);
		
		mCancelButton = (Button) findViewById(R.id.cancel_button);
		mLoginButton = (Button) findViewById(R.id.geotab_login_button);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED, null);
				finish();
			}
		});
		
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				mUserName = ((EditText) findViewById(R.id.geotab_user_name))
						.getText().toString();
				mPassword = ((EditText) findViewById(R.id.geotab_password))
						.getText().toString();
				mDatabase = ((EditText) findViewById(R.id.geotab_database))
						.getText().toString();
				mAccount = CommonUtils.getInstance().getMdtAccount(
						getApplicationContext());
				
				// Only user name and password are required, so an empty database field still goes
				// to the server.
				if (validateLoginData()) {
					// The dialog is shown before the task starts, so loginGeotab always finds it
					// when it dismisses the dialog from the worker thread.
					showProgressDialog();
					new ConnectToGeoTabTask().execute();
				}
			}
		});
	}

	private boolean validateLoginData() {
		if (StringUtils.isNullOrEmpty(mUserName)) {
			((EditText) findViewById(R.id.geotab_user_name)).requestFocus();
			CommonUtils
					.getInstance()
					.showCustomToast(
							this,
							getString(R.string.geotab_required_error_msg, getString(R.string.geotab_user_name)));
			return false;
		} else if (StringUtils.isNullOrEmpty(mPassword)) {
			((EditText) findViewById(R.id.geotab_password)).requestFocus();
			CommonUtils
					.getInstance()
					.showCustomToast(
							this,
							getString(R.string.geotab_required_error_msg, getString(R.string.geotab_password)));
			return false;
		}

		return true;
	}

	/**
	 * Returns the string from loginGeotab as its result, so success and failure travel through the
	 * one Object result.
	 */
	private class ConnectToGeoTabTask extends AsyncTask<Object, Void, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			Log.d(TAG, "ConnectToGeoTabTask: doInBackground");
			return loginGeotab();
		}

		@Override
		protected void onPostExecute(Object result) {
			Log.d(TAG, "ConnectToGeoTabTask: onPostExecute");
			
			// loginGeotab returns "" on success, so a non-empty string is the only failure case
			// and the activity stays open for another try.
			if(result instanceof String
					&& !StringUtils.isNullOrEmpty((String)result)){
			    String errorMsg = (String)result;
				// Longer messages stay up longer; for example a 25-character server message gets
				// 10000 ms and "Timeout" gets 5000 ms.
				int toastTime = (errorMsg.length() > 20) ? 10000 : 5000;
				CommonUtils
				.getInstance().showCustomToast(GeotabAuthActivity.this, (String)result, toastTime, null);
				
			}else{
                //Login successfully
				setResult(RESULT_OK, null);
				finish();
			}
		}	
	}
    
    /**
     * Consumes only the search key while the processing dialog is up and passes every other key
     * on.
     */
    public DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener()
    {         
         @Override
          public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
          {
              if(keyCode == KeyEvent.KEYCODE_SEARCH)
                   return true;
              else
                   return false;
          }
    };

	/**
	 * The dialog cannot be cancelled, so a long press on its progress bar is the manual way to
	 * close it if the request hangs.
	 */
	private void showProgressDialog()
    {       
    	mProcessingDialog = new Dialog(this, R.style.FullHeightDialog);
		mProcessingDialog.setContentView(R.layout.processing_dialog);
		mProcessingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
	                android.graphics.Color.TRANSPARENT));
		mProcessingDialog.setCancelable(false);
		mProcessingDialog.setOnKeyListener(onKeyDialog);
		
		ProgressBar progress_bar = (ProgressBar) mProcessingDialog.findViewById(R.id.progress_bar);
		
		progress_bar.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Log.d(TAG, "onLongClick remove PROCESSING_DIALOG");
				mProcessingDialog.dismiss();
				return true;
			}
		});
		
		mProcessingDialog.show();
	}
    
    private void removeProcessingDialog(){
    	if(mProcessingDialog != null && mProcessingDialog.isShowing()){
    		mProcessingDialog.dismiss();
    	}
    }
    
    // To login to Geotab
	private String loginGeotab() {
		String errorMsg = "";
		try {
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("userName", mUserName);
			jsonParams.put("password", mPassword);
			jsonParams.put("database", mDatabase);
			
			JSONObject jsonAccount = new JSONObject();			
			jsonAccount.put("code", mAccount);			
			jsonParams.put("account",jsonAccount);
			
			HttpConnUtil httpConnUtil = new HttpConnUtil(
					"https://forms-server.example/geotab/auth",
					"application/json", HttpConnUtil.METHOD.POST);
			
			httpConnUtil.addJsonPart(jsonParams.toString());
			
			httpConnUtil.excecute();

			int responseCode = httpConnUtil.getReponseCode();

			Log.d(TAG, "loginGeotab - responseCode : " + responseCode);
			Log.d(TAG, "loginGeotab - response : " + httpConnUtil.getOuputStr());
			
			if (responseCode == 200) {
				GeotabUtils.getInstance().saveGeotabAuth(this,
						httpConnUtil.getOuputStr());
			}else{
                JSONObject jsonResponse = new JSONObject(httpConnUtil.getOuputStr());
				
				if(jsonResponse.has("message")){                        
					errorMsg = jsonResponse.getString("message");	
				}else{
					errorMsg = getString(R.string.geotab_server_error_msg);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			errorMsg = getString(R.string.geotab_server_error_msg);
		} catch (Exception e) {
			e.printStackTrace();
			errorMsg = getString(R.string.geotab_server_error_msg);
		}
		
		// Runs after both success and failure paths, so the progress dialog is closed whatever the
		// request returned.
		removeProcessingDialog();

		return errorMsg;
	}
	
	
	
}
