/*
 * Lets the user scan an NFC tag and returns the text of its first NDEF message to the calling
 * activity. onCreate gets the NFC adapter and builds a PendingIntent that routes scans back to
 * this activity. onResume turns on foreground dispatch and onPause turns it off, so scans arrive
 * through onNewIntent only while the activity is in front. resolveIntent passes the NDEF messages
 * to buildTagViews, which sets the result and finishes. Three dialogs (waiting, NFC disabled,
 * unknown tag) are created in onCreateDialog. onPause records which one is up so onResume can show
 * it again.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;

import com.doforms.nfc.NdefMessageParser;
import com.doforms.nfc.record.ParsedNdefRecord;
import com.renvorio.powereqmobile.android.R;

import java.util.List;

public class NFCActivity extends doFormsActivity {
	public static final String TAG = "NFCActivity";

	/**
	 * Ids passed to showDialog and onCreateDialog; mCurrentDlg always holds one of them.
	 */
	private static final int PROGRESS_DIALOG = 1;
	private static final int INFORM_DIALOG = 2;
	private static final int NO_NFC_TAG_SUPPORT_DIALOG = 3;

	private NfcAdapter mAdapter;
	private PendingIntent mPendingIntent;
	private AlertDialog mDialog;
	private ProgressDialog mNFCDialog;
	private AlertDialog mInformDialog;
	private AlertDialog mNoNFCTagDialog;

	private int mCurrentDlg=0;
        /**
         * Together with mCurrentDlg, remembers across onPause and onResume whether a dialog should
         * be shown again.
         */
        private Boolean isShowingDialog = false;
	/**
	 * Set when the launching intent carries the auto-complete marker; buildTagViews then copies
	 * that marker into the result.
	 */
	private Boolean isStartActivityFromAutoWiget = false;

	// Consumes the search key so it cannot dismiss the dialogs
	DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			return keyCode == KeyEvent.KEYCODE_SEARCH;
		}
	};

        @Override
        protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		// Marking the waiting dialog as showing makes onResume show it again when NFC is enabled.
		mCurrentDlg = PROGRESS_DIALOG;
		showDialog(mCurrentDlg);
		isShowingDialog = true;

		// Shared by showMessage; the OK button has a null listener, so it only dismisses the
		// dialog.
		mDialog = new AlertDialog.Builder(this).setNeutralButton(R.string.ok, null).create();

		mAdapter = NfcAdapter.getDefaultAdapter(this);
		// Without NFC hardware, mAdapter stays null, so every later method skips its NFC work and
		// onCreateDialog builds nothing.
		if (mAdapter == null) {
			showMessage(R.string.error_nfc, R.string.no_nfc);
		} else {
			int flag = 0;

			// From API 31 a PendingIntent must declare mutability, and it has to be mutable so the
			// system can add the tag extras.
			if (Build.VERSION.SDK_INT >= 31)
				flag = PendingIntent.FLAG_MUTABLE;

			// SINGLE_TOP delivers each scan to onNewIntent of this same instance instead of
			// starting a new one.
			mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
						getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), flag);
			String sentFromNFCScan = getIntent().getStringExtra("IS_AUTO_COMPLETE_NFC_SCAN");
			if ("SEND_FROM_AUTO_COMPLETE_NFC_SCAN".equals(sentFromNFCScan)) {
				isStartActivityFromAutoWiget = true;
			}
		}

		super.onCreate(savedInstanceState);
        }

	@Override
	protected Dialog onCreateDialog(int id) {
		if (mAdapter != null) {
			if (id == PROGRESS_DIALOG) {
				mNFCDialog = new ProgressDialog(this);
				DialogInterface.OnClickListener ocListener = new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						// Finishing without setResult leaves the caller with the default
						// RESULT_CANCELED.
						if(which == DialogInterface.BUTTON_NEGATIVE)
							finish();
					}
				};

				// Not cancelable, and the key listener swallows the search key, so only the Cancel
				// button closes the waiting dialog.
				mNFCDialog.setCancelable(false);
				mNFCDialog.setIndeterminate(true);
				mNFCDialog.setTitle(getString(R.string.get_nfc));
				mNFCDialog.setMessage(getString(R.string.nfc_waiting_msg));
				mNFCDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						getString(R.string.cancel), ocListener);
				mNFCDialog.setOnKeyListener(onKeyDialog);
				return mNFCDialog;
			}
			else if (id == INFORM_DIALOG) {
				mInformDialog = new AlertDialog.Builder(this).create();
				mInformDialog.setTitle(getString(R.string.nfc_not_available));
				mInformDialog.setMessage(getString(R.string.nfc_disabled));
				DialogInterface.OnClickListener ocListener = new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE)
							finish();
					}
				};

				mInformDialog.setCancelable(false);
				mInformDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),ocListener);
				mInformDialog.setOnKeyListener(onKeyDialog);
				return mInformDialog;
			}
			else if (id == NO_NFC_TAG_SUPPORT_DIALOG) {
				mNoNFCTagDialog = new AlertDialog.Builder(this).create();
				mNoNFCTagDialog.setTitle(getString(R.string.error_nfc));
				mNoNFCTagDialog.setMessage(getString(R.string.error_nfc_unknow_tag_type));
				DialogInterface.OnClickListener ocListener = new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE)
							finish();
					}
				};
				mNoNFCTagDialog.setCancelable(false);
				mNoNFCTagDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),ocListener);
				mNoNFCTagDialog.setOnKeyListener(onKeyDialog);
				return mNoNFCTagDialog;
			}
		}
		return null;
	}

        @Override
        protected void onPause() {
		Log.i(TAG, "onPause mCurrentDlg: " + mCurrentDlg);

		// The first dialog found showing wins; if none is showing, mCurrentDlg keeps its old value
		// but the flag is cleared.
		if (mNFCDialog != null && mNFCDialog.isShowing()) {
			mCurrentDlg = PROGRESS_DIALOG;
			isShowingDialog = true;
		} else if (mInformDialog != null && mInformDialog.isShowing()) {
			mCurrentDlg = INFORM_DIALOG;
			isShowingDialog = true;
		} else if (mNoNFCTagDialog != null && mNoNFCTagDialog.isShowing()) {
			mCurrentDlg = NO_NFC_TAG_SUPPORT_DIALOG;
			isShowingDialog = true;
		} else {
			isShowingDialog = false;
        	}

		// Dropping the cached dialog makes onCreateDialog build a fresh one the next time it is
		// shown.
		removeDialog(mCurrentDlg);

		if (mAdapter != null) {
			// Foreground dispatch must be turned off before the activity leaves the foreground, so
			// this comes before super.onPause.
			mAdapter.disableForegroundDispatch(this);
			mAdapter.disableForegroundNdefPush(this);
		}

		super.onPause();
        }

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume mCurrentDlg: " + mCurrentDlg);
		if (mAdapter != null) {
			// With NFC turned off, the disabled-NFC dialog replaces whatever was showing, and its
			// OK button finishes the activity.
			if (!mAdapter.isEnabled()) {
				mCurrentDlg = INFORM_DIALOG;
				showDialog(mCurrentDlg);
			} else {
				if (isShowingDialog)
					showDialog(mCurrentDlg);
			}
			// Null filters and tech lists send every discovered tag to this activity while it is
			// in front.
			mAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
		}

		super.onResume();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (mAdapter != null) {
			// Replacing the intent makes getIntent return the latest scan.
			setIntent(intent);
			resolveIntent(intent);
		}
	}

	private void showMessage(int title, int message) {
		mDialog.setTitle(title);
		mDialog.setMessage(getText(message));
		mDialog.show();
	}

	private void resolveIntent(Intent intent) {
		try {
			String action = intent.getAction();
			if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
					|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
					|| NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
				Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
						NfcAdapter.EXTRA_NDEF_MESSAGES);

				if (rawMsgs != null) {
					NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
					for (int i = 0; i < rawMsgs.length; i++) {
						msgs[i] = (NdefMessage) rawMsgs[i];
					}
					buildTagViews(msgs);
				} else {
					mCurrentDlg = NO_NFC_TAG_SUPPORT_DIALOG;
					showDialog(mCurrentDlg);
				}
			}
		} catch (Exception e) {
			// Errors are only logged and the activity stays open; the tech list is still logged
			// below.
			Log.e(TAG, "Error resolveIntent: " + e.toString());
		}

		writeLogTechSupport(intent);
	}

	private void writeLogTechSupport(Intent intent) {
		String action = intent.getAction();
		Log.i(TAG, "WriteLogTechSupport action: " + action);

		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
				|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
				|| NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			try {
				// A missing tag extra throws here, and the catch below just logs it.
				Tag tag				 	= (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				String[] listSupportedTech 	= tag.getTechList();
			
				for(String item : listSupportedTech) {
					Log.i(TAG, "Tech Support: " + item);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error writeLogTechSupport: " + e.toString());
			}
		}
	}

	void buildTagViews(NdefMessage[] msgs) {
		// With no messages nothing is returned and the activity keeps waiting.
		if (msgs == null || msgs.length == 0)
			return;

		String text 			= "";
		// Only the first NDEF message is read; any later ones are ignored.
		List<ParsedNdefRecord> record   = NdefMessageParser.parse(msgs[0]);		
		final int size 			= record.size();

		for (int i = 0; i < size ; i++) {
			ParsedNdefRecord reNdefRecord = record.get(i);
			text += reNdefRecord.getText() + "\n";
		}

		// Records "A" and "B" build "A\nB\n", and trimming leaves "A\nB".
		text = text.trim();
		Intent intent = new Intent();
		intent.putExtra("SCAN_NFC_RESULT", text);
		if (isStartActivityFromAutoWiget)
			intent.putExtra("IS_AUTO_COMPLETE_NFC_SCAN",
					"SEND_FROM_AUTO_COMPLETE_NFC_SCAN");
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}

}
