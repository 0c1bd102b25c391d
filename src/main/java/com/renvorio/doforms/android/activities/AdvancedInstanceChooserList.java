/*
 * Lists the saved form records for one "type" and "status" taken from the launching intent,
 * reading them from FileDbAdapter into a checkable ListView, and acts on the checked ones. Rows
 * can be searched, sorted, selected, deleted, unlocked on the server, submitted together or signed
 * together with one captured signature. mSelected holds the key ids of the checked records and is
 * the shared state. refreshView rebuilds the rows, and refreshItemsChecked re-applies the ids and
 * prunes them. mCurrentDlg remembers the open dialog so onResume can show it again. Bulk signing
 * runs as a chain: the sketch result reaches onActivityResult, then processBulkSignature,
 * FormLoaderTask and loadingComplete, then CopySignatureTask and copyBulkSignatureFile, until
 * endBulkSignature.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.adapters.FormInstanceAdapter;
import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.fragments.PinChecker;
import com.renvorio.doforms.android.listeners.OnItemSpinnerChangeListener;
import com.renvorio.doforms.android.listeners.OnListItemClickListener;
import com.renvorio.doforms.android.listeners.UpdateStatusGetDataListener;
import com.renvorio.doforms.android.services.BayadaDeleteSaveSubmService;
import com.renvorio.doforms.android.tasks.UpdateGetDataStatusTask;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.EncryptionUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.FormInstanceSpinner;
import com.renvorio.powereqmobile.android.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.services.transport.payload.ByteArrayPayload;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.model.xform.XFormSerializingVisitor;
import org.elrovex.model.xform.XFormsModule;
import org.raltalor.collect.android.activities.InstanceChooserTabs;
import org.raltalor.collect.android.activities.InstanceUploaderActivity;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.listeners.FormLoaderListener;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.logic.PropertyManager;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.tasks.FormLoaderTask;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Implements UpdateStatusGetDataListener so UpdateGetDataStatusTask can report to progressUpdate
 * and updateStatusComplete. Implements FormLoaderListener so a FormLoaderTask started during bulk
 * signing calls back loadingComplete.
 */
public class AdvancedInstanceChooserList extends ListActivity implements UpdateStatusGetDataListener, FormLoaderListener {
	private static final String LOG_TAG = "AdvancedInstanceChooserList";

    /**
     * Request code for UpdateGetDataStatusActivity, started by unlockRecords2; its result adds to
     * totalCount in onActivityResult.
     */
    private static final int UPDATE_GETDATA_STATUS_ACTIVITY = 2;
    /**
     * Request code for SearchActivity; onActivityResult hands its result to the parent activity
     * and finishes.
     */
    private static final int SEARCH_ACTIVITY = 1;

    /**
     * Request code for the signature sketch activity; the result may come straight to
     * onActivityResult or through mBulkSignatureReceiver, which passes on the RequestCode extra.
     */
    public static final int SIGNATURE_ACTIVITY = 3;

    /**
     * Dialog ids passed to showDialog and built in onCreateDialog; mCurrentDlg holds one of them,
     * or 0 when no dialog is tracked.
     */
    private static final int UPDATE_STATUS_INFORM_DIALOG = 1;
    private static final int ALERT_UPDATE_STATUS_FAILED_DIALOG = 2;
    private static final int UPDATE_STATUS_PROGRESS_DIALOG = 3;
    private static final int DELETE_CONFIRM_DIALOG = 4;
    private static final int DELETE_PROGRESS_DIALOG = 5;
    private static final int OPEN_SENT_RECORD_DIALOG = 6;

    /**
     * Keys for the Bundle written in onSaveInstanceState; the counters, results and dialog id are
     * read back in onRestoreInstanceState.
     */
    private static final String SORT_STATE_KEY = "sort state";
    private static final String KEY_SELECTED_INSTANCE = "selectedinstance";
    private static final String KEY_CURRENT_DIALOG = "state_dialog";
    private static final String KEY_RESULT_DETAIL = "result_detail";
    private static final String KEY_TOTALCOUNT_SUCCESS = "totalcountsuccess";
    private static final String KEY_TOTALCOUNT_FAILED = "totalcountfailed";
    private static final String KEY_UPDATE_PROGRESS = "updatedprogress";

    /**
     * Result extra read in the UPDATE_GETDATA_STATUS_ACTIVITY case and added to totalCount.
     */
    public static final String KEY_TOTALCOUNT = "totalcount";
    public static final String KEY_INSTANCE_RECORDS = "instancerecord";
    /**
     * Key under which mCondition is kept in the saved state.
     */
    public static final String CONDITION_KEY = "condition";

    public static final String ARRAY_RECORD_KEY = "array record";
	/**
	 * Used as the saved-state key for mSelected and as the extra that carries record keys to
	 * UpdateGetDataStatusActivity.
	 */
	public static final String BUNDLE_SELECTED_ITEMS_KEY = "selected_items";

    /**
     * Appended to getPackageName() to form the broadcast action that mBulkSignatureReceiver
     * listens for.
     */
    public static final String BROADCAST_SIGNATURE_ACTIVITY = ".bulk.signature";

    /**
     * Dialog id for the spinner shown while a bulk signature is copied into records; dismissed by
     * endBulkSignature or on a cancelled sketch.
     */
    private static final int SAVING_BULK_SIGNATURE_PROGRESS_DIALOG = 7;

    private AlertDialog mAlertDialog;
    
    /**
     * True between onPause and onResume; showDialogInPause reads it to defer a dialog instead of
     * showing it on a paused activity.
     */
    boolean isPaused = false;
	/**
	 * Rows built by the latest refreshView; serialized by saveArrFormInstanceOrg and released in
	 * onDestroy.
	 */
	List<FormInstance> arrFormInstance;

	/**
	 * Current list adapter; replaced on every refreshView, filtered by mCondition and sorted by
	 * sort().
	 */
	private FormInstanceAdapter mInstances;
	/**
	 * Key ids of checked records. The ListView check state is by position, so this list carries
	 * the selection across rebuilds, sorting and recreation.
	 */
	private ArrayList<String> mSelected = new ArrayList<String>();
	/**
	 * True means the adapter's natural order, false means its reverse; flipped by the sort button.
	 */
	boolean mSort = true;
    /**
     * Filter text passed to the adapter's filter; taken from the "search_condition" extra or the
     * saved state, and "" when neither gives one.
     */
    String mCondition = "";
    /**
     * Id of the dialog that is open or waiting to be shown, 0 for none; onCreateDialog sets it and
     * each dialog's handler clears it.
     */
    private int mCurrentDlg = 0;
    /**
     * Last progress value received in progressUpdate, so a rebuilt progress dialog can show the
     * record count at once.
     */
    private int mProgress = 0;

    /**
     * Per-record failure lines from updateStatusComplete, each "- form : message"; starts as "\n"
     * so it can be appended after the error-details label.
     */
    private String results = "\n";
    /**
     * Shared by the delete and update-status flows: the deleted count in one and the number of
     * records sent to the server in the other.
     */
    private int totalCount = 0;
    private int totalCountSuccess = 0;
    private int totalCountFailed = 0;
    private String updatedProgress = "";

    /**
     * Failure data for createUpdateStatusFailedDialog: element 0 is a result code, and an optional
     * element 1 is a message shown instead of the code's text.
     */
    private ArrayList<String> mArrResult = null;
    /**
     * Record keys (getRecordKey) of the selected rows, filled by unlockRecords and unlockRecords2.
     */
    private ArrayList<String> selectedInstances;
    
    private ProgressDialog mDeleteRecordProgressDialog;
    private ProgressDialog mUnlockRecordProgressDialog;
    private AlertDialog mInformDialog;
    private AlertDialog mUpdateStatusFailedDialog;

    /**
     * Filter spinners set up only by initBayadaConditions; they stay null otherwise, which is why
     * the condition getters check for null.
     */
    FormInstanceSpinner mFormSpinner;
    FormInstanceSpinner mEmployeeSpinner;
    FormInstanceSpinner mDateRangeSpinner;
    
    /**
     * Review-status filter; "" means every status. saveScreenState and restoreScreenState keep it
     * per process, type and status.
     */
    private String mSelectedReviewStatus = "";

    /**
     * Server update task; kept across a configuration change through
     * onRetainNonConfigurationInstance and re-attached in onResume.
     */
    private UpdateGetDataStatusTask mGetDataStatusTask;

    /**
     * Reused by showCustomToast and deleteAndUnlockRecords so a new message replaces the old one
     * instead of queueing behind it.
     */
    private Toast customToast;

    /**
     * Preference file and keys used to keep the review-status filter for the life of the process
     * only.
     */
    public static final String SCREEN_STATE_PREFS_NAME = "SCREEN_STATE_PREFS_NAME";
    public static final String SCREEN_STATE_REVIEW_STATE = "SCREEN_STATE_REVIEW_STATE";
    public static final String SCREEN_STATE_PID = "SCREEN_STATE_PID";

    DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    /**
     * Restores screen state and any retained task, prepares the form library, picks the layout for
     * list or search mode, wires the buttons, then restores or reads the filter and selection. The
     * list is loaded later, in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "onCreate: ");

        super.onCreate(savedInstanceState);

        // Runs before any view is built so that mSelectedReviewStatus is ready when onResume
        // builds the review-status spinner; in search mode the intent value below replaces it.
        restoreScreenState();

        // Returns what onRetainNonConfigurationInstance gave the previous instance. It is a task
        // only when an update was still running; onResume then points its listener at this
        // instance.
        Object data = this.getLastNonConfigurationInstance();

        if (data instanceof UpdateGetDataStatusTask) {
			mGetDataStatusTask = (UpdateGetDataStatusTask) data;
        }

        // The XForms module and the property manager are set on the form library here, before
        // FormLoaderTask or XFormSerializingVisitor are used during bulk signing.
        new XFormsModule().registerModule();
        org.elrovex.core.services.PropertyManager.setPropertyManager(new PropertyManager(getApplicationContext()));

        // No "search_condition" extra means this activity is a normal list tab. With the extra it
        // shows search results and the search button just closes it.
        if (getIntent().getStringExtra("search_condition") == null) {
            if (CommonUtils.getInstance().isLargeScreen(this)) {
                // The large layout is inflated with the parent's inflater, so the parent must
                // exist in this mode.
                setContentView(LayoutInflater.from(getParent()).inflate(R.layout.adv_chooser_list_layout2, null));
                final String type = getIntent().getStringExtra("type");
                // Sent records ("backup") for such accounts get the form, caregiver and date-range
                // filter bar above the review-status bar.
                if (CommonUtils.getInstance().isBayadaAccount(getContext()) && "backup".equals((type))) {
                    this.findViewById(R.id.bayada_holder).setVisibility(View.VISIBLE);
                    // Moves the review-status bar below the filter bar and drops its top
                    // alignment; a rule value of 0 removes that rule.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.findViewById(R.id.review_status_holder).getLayoutParams();
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.bayada_holder);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                    initBayadaConditions();
                }
            } else {
                setContentView(R.layout.adv_chooser_list_layout);
            }

			TextView empty = (TextView) this.findViewById(android.R.id.empty);
			empty.setText(getString(R.string.no_items_display));
		} else {
            CommonUtils.getInstance().setdoFormsContentView(this, R.layout.adv_chooser_list_layout);
            String strTitle = getString(R.string.review_data) + " > " + getString(R.string.search_title) + " > " + getString(R.string.get_data_search_results);
            CommonUtils.getInstance().setdoFormsTitle(this, strTitle);
            this.mSelectedReviewStatus = getIntent().getStringExtra("review_status");
        }

        // In list mode, opens SearchActivity with the current type, status and filter. In search
        // mode it finishes, returning to the list.
        Button search_button = (Button) findViewById(R.id.search_button);
        search_button.setText(getString(R.string.search_button));;
        search_button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (getIntent().getStringExtra("search_condition") == null) {
                    Intent pIntent = new Intent(getApplicationContext(), SearchActivity.class);

                    String strStatus = getIntent().getStringExtra("status");
                    String strType = getIntent().getStringExtra("type");

                    // Sent records pass only the type. Other records also pass status and review
                    // status, and the remembertype key depends on whether the status is
                    // "incomplete".
                    if (strType.equals("backup")) {
                    	pIntent.putExtra("type", strType);
                    	pIntent.putExtra("remembertype", "rememberview_backup");
                    } else {
                    	if (strStatus.equals("incomplete")) {
                    		pIntent.putExtra("remembertype", "rememberview_incompleted");
                    	} else {
                    		pIntent.putExtra("remembertype", "rememberview_completed");
                    	}
                    	pIntent.putExtra("status", strStatus);
                    	pIntent.putExtra("type", strType);
                        pIntent.putExtra("review_status", mSelectedReviewStatus);
                    }
                    
                    // The result is handled in onActivityResult under SEARCH_ACTIVITY.
                    startActivityForResult(pIntent, SEARCH_ACTIVITY);
                } else {
                	finish();
                }
            }
        });

        // Each press flips mSort and re-sorts the existing adapter without querying again.
        Button sort_button = (Button) findViewById(R.id.sort_button);
        sort_button.setText(getString(R.string.sort_button));;
        sort_button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
				mSort = !mSort;
				sort();
            }
        });

        // The button label tells the action. With the select label, every row is checked and its
        // id recorded; with the deselect label, every row is unchecked and mSelected stays empty.
        // For three rows under the select label, mSelected ends with three ids and
        // refreshActionButtons changes the label to deselect.
        final Button toggleButton = (Button) findViewById(R.id.select_all_button);
        toggleButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// get current text, and invert it.
				boolean checked = toggleButton.getText().toString()
						.equals(getString(R.string.toggle_selected));
				ListView ls = getListView();
				// Cleared first so that after the loop mSelected holds either every row's id or
				// none.
				mSelected.clear();
				int i;
				for (i = 0; i < ls.getCount(); i++) {
                    FormInstance record = (FormInstance) ls.getItemAtPosition(i);
                    ls.setItemChecked(i, checked);
					// The row object's flag is set alongside the ListView state so the adapter's
					// checkbox shows the same value.
					record.setObjectViewData(new Boolean(checked));
					if (checked) {
						mSelected.add(record.getKeyId());
					}
				}
				refreshActionButtons();
			}
		});

        // Deletion happens only after the confirm dialog's yes button, in createDeleteDialog.
        Button deletefile_button = (Button) findViewById(R.id.delete_button);
        deletefile_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(DELETE_CONFIRM_DIALOG);				
			}
		});

        // Search results are read-only, so both button bars are hidden.
        if (getIntent().getStringExtra("search_condition") != null) {
        	findViewById(R.id.buttonholder).setVisibility(View.GONE);
        	findViewById(R.id.buttonholder2).setVisibility(View.GONE);
        }

        // After recreation, sort order, filter and selection come from the Bundle;
        // onSaveInstanceState always writes the selection array, so it is present here.
        if (savedInstanceState != null) {
			mSort = savedInstanceState.getBoolean(SORT_STATE_KEY);
			mCondition = savedInstanceState.getString(CONDITION_KEY);

			mSelected.clear();
			String[] selectItems = savedInstanceState.getStringArray(BUNDLE_SELECTED_ITEMS_KEY);
			for (int i = 0; i < selectItems.length; i++) {
				mSelected.add(selectItems[i]);
			}
		} else {
            // A missing extra becomes "" so the adapter filter always receives a string.
            mCondition = getIntent().getStringExtra("search_condition");
            if (mCondition == null) {
                mCondition = "";
            }
        }

        CustomLayoutUtils.getInstance().setWallpaper(this);
        // Created once and reused by showCustomToast.
        customToast = new Toast(this);

        // Such accounts get the button bar placed above bottom_container and a back button that
        // returns home through the parent. All others get the result receivers and the
        // bulk-signature button instead.
        if (CommonUtils.getInstance().isBayadaAccount(this)) {
            RelativeLayout.LayoutParams buttonHolderParams = (RelativeLayout.LayoutParams) ((LinearLayout) findViewById(R.id.buttonholder)).getLayoutParams();
            buttonHolderParams.addRule(RelativeLayout.ABOVE, R.id.bottom_container);
            Button backBtn = (Button) findViewById(R.id.back_button);
            if (backBtn != null) {
            	backBtn.setOnClickListener(new OnClickListener() {
            		@Override
            		public void onClick(View view) {
                        if (getParent() instanceof NavBarStyleMainActivity) {
                            (( NavBarStyleMainActivity) getParent()).backToHome();
                        }
            		}
            	});
            }
        } else {
            // Replays a result broadcast as an onActivityResult call. The broadcast carries the
            // real result Intent under "Intent", plus RequestCode and ResultCode; this covers
            // results that went to another activity.
            mBulkSignatureReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final Intent data = (Intent) intent.getExtras().getParcelable("Intent");
                    Runnable action = new Runnable() {
                        @Override
                        public void run() {
                            // Runs the same code path as a direct result, so bulk-signature
                            // handling does not depend on which activity got the result.
                            onActivityResult(intent.getIntExtra("RequestCode", 0), intent.getIntExtra("ResultCode", 0), data);
                            // On a cancelled sketch the saving dialog shown by startBulkSignature
                            // is closed, since no signature will be copied.
                            if (intent.getIntExtra("ResultCode", 0) == RESULT_CANCELED) {
                                dismissDialog(SAVING_BULK_SIGNATURE_PROGRESS_DIALOG);
                            }
                        }
                    };
                    // Posted to the UI thread because onActivityResult changes views and dialogs.
                    AdvancedInstanceChooserList.this.runOnUiThread(action);
                }
            };

            // Stays registered for the life of the activity and is unregistered in onDestroy.
            registerReceiver(mBulkSignatureReceiver, new IntentFilter(getPackageName() + AdvancedInstanceChooserList.BROADCAST_SIGNATURE_ACTIVITY));

            // Replays the upload result the same way; registered only in submitAll, and
            // unregistered by the SUBMIT_ALL case of onActivityResult or by onDestroy.
            mSubmitAllReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final Intent data = (Intent) intent.getExtras().getParcelable("Intent");
                    Runnable action = new Runnable() {
                        @Override
                        public void run() {
                            onActivityResult(intent.getIntExtra("RequestCode", 0), intent.getIntExtra("ResultCode", 0), data);
                        }
                    };
                    AdvancedInstanceChooserList.this.runOnUiThread(action);
                }
            };

            Button button;

            // The layouts differ, so each optional view is checked for null before use.
            if (findViewById(R.id.bottom_container) != null) {
                findViewById(R.id.bottom_container).setVisibility(View.GONE);
            }

            if (findViewById(R.id.bulk_signature_button) != null) {
                button = (Button) findViewById(R.id.bulk_signature_button);
                if (button != null) {
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // One fixed file holds the captured signature. Any earlier capture is
                            // removed so the sketch starts with no file at that path.
                            String path = GlobalConstants.INSTANCES_PATH + "UNKNOWN_FORM_ID$$bulk_signature.jpg";
                            if (new File(path).exists()) {
                                new File(path).delete();
                            }
                            Intent i = new Intent(AdvancedInstanceChooserList.this, SketchActivity.class);
                            i.putExtra("sketch_type", "sketch_type_signature");
                            i.putExtra("instancepath", path);

                            // The preference forces landscape; otherwise the current orientation
                            // is kept. An undefined orientation leaves screenOrientation at -1 and
                            // adds no extra.
                            boolean bAutoRotate = PreferenceManager.getDefaultSharedPreferences(AdvancedInstanceChooserList.this).getBoolean("signature_auto_rotate_landscape", false);
                            // -1 means no orientation is requested
                            int screenOrientation = -1;
                            if (bAutoRotate) {
                                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            } else {
                                int orientation = getResources().getConfiguration().orientation;
                                switch (orientation) {
                                    case Configuration.ORIENTATION_LANDSCAPE:
                                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                                        break;
                                    case Configuration.ORIENTATION_PORTRAIT:
                                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (screenOrientation != -1) {
                                i.putExtra("request_orientation", screenOrientation);
                            }

                            // When nested two levels under NavBarStyleMainActivity, that activity
                            // starts the sketch and its tab refresh is turned off. Its result then
                            // reaches this activity only through mBulkSignatureReceiver.
                            Activity activity = (Activity)AdvancedInstanceChooserList.this;
                            if (getParent().getParent() instanceof NavBarStyleMainActivity) {
                                Log.i(LOG_TAG, "onClick bulk:" + getParent().getParent().getClass().getSimpleName());
                                activity = getParent().getParent();
                                ((NavBarStyleMainActivity)activity).setNeedRefreshAllTab(false);
                            }
                            activity.startActivityForResult(i, AdvancedInstanceChooserList.SIGNATURE_ACTIVITY);

                            // Queues the selected records and shows the saving dialog now;
                            // processing waits for the SIGNATURE_ACTIVITY result.
                            startBulkSignature();
                        }
                    });
                }
            }
        }

        // Not every layout has a submit-all button, hence the null check.
        Button button = (Button) findViewById(R.id.submit_all_button);
        if (button != null) {
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(LOG_TAG, "onClick ");
                    submitAll();
                }
            });
        }
	}

    /**
     * Request code and broadcast suffix for the submit-all upload started in submitAll.
     */
    public static final int SUBMIT_ALL = 4;
    public static final String BROADCAST_SUBMIT_ALL_ACTIVITY = ".submit.all";
    BroadcastReceiver mSubmitAllReceiver;

    /**
     * Collects the instance paths of the selected rows that are ready to send and starts
     * InstanceUploaderActivity with them. Under "complete" every selected row counts. Under other
     * statuses a row counts only if its req_completed column is "true", or is null and
     * isCompletedRecord says true. A null value is then stored so the next call skips that check.
     * Example: selected rows holding "true", "false" and null (checked as complete) give two
     * paths.
     */
    private void submitAll() {
        Log.i(LOG_TAG, "submitAll");
        // Timing probe around the whole collection and launch, closed at the end of the method.
        CommonUtils.getInstance().mElapseTime.start("submitAll");
        ArrayList<String> slArr = new ArrayList<String>();
        FileDbAdapter dbAdapter = new FileDbAdapter(this);
        dbAdapter.openReadOnly();
        try {
            ListView ls = getListView();
            // Walks the visible rows so only selected records that pass the current filter are
            // sent.
            for (int i = 0; i < ls.getCount(); i++) {
                FormInstance item = (FormInstance) ls.getItemAtPosition(i);
                if (mSelected.contains(item.getKeyId())) {
                    if (getIntent().getStringExtra("status").equals("complete")) {
                        Log.i(LOG_TAG, "submitAll path:" + item.getInstancePath());
                        slArr.add(item.getInstancePath());
                    } else {
                        // Incomplete records are looked up by their numeric key id to read the
                        // stored path and completion flag.
                        Cursor recordList = dbAdapter.fetchFile(Long.parseLong(item.getKeyId()));
                        try {
                            String path = recordList.getString(
                                    recordList.getColumnIndex("path"));
                            String reqCompleted = recordList.getString(
                                    recordList.getColumnIndex("req_completed"));
                            Log.i(LOG_TAG, "submitAll path:" + path + ", reqComplete:" + reqCompleted);
                            // "false" is neither added nor rechecked; only a null flag triggers
                            // the costly isCompletedRecord check.
                            if ("true".equals(reqCompleted)) {
                                slArr.add(path);
                            } else if (reqCompleted == null) {
                                boolean bCompleted = CommonUtils.getInstance().isCompletedRecord(path);
                                if (bCompleted) {
                                    slArr.add(path);
                                }
                                // Stores "true" or "false" so later calls take the quick branch.
                                dbAdapter.updateRequiredCompleted(path, String.valueOf(bCompleted));
                                Log.i(LOG_TAG, "submitAll updateRequiredCompleted path:" + path + ", bCompleted:" + bCompleted);
                            }
                        } finally {
                            recordList.close();
                        }
                    }
                }
            }

            Log.i(LOG_TAG, "submitAll size:" + slArr.size());
            // Like the bulk-signature launch, the uploader is started from the grandparent when
            // present, and mSubmitAllReceiver is registered to receive its replayed result.
            if (slArr.size() > 0) {
                Activity activity = (Activity)AdvancedInstanceChooserList.this;
                if (getParent().getParent() instanceof NavBarStyleMainActivity) {
                    activity = getParent().getParent();
                    ((NavBarStyleMainActivity)activity).setNeedRefreshAllTab(false);
                }
                Intent intent = new Intent(activity, InstanceUploaderActivity.class);
                intent.putExtra("instances", slArr);
                intent.putExtra("KEY_IS_SUBMIT_ALL_RECORDS", true);
                activity.startActivityForResult(intent, SUBMIT_ALL);

                registerReceiver(mSubmitAllReceiver, new IntentFilter(getPackageName() + BROADCAST_SUBMIT_ALL_ACTIVITY));
            } else {
                // No ready records: the uploader is not started and a toast explains why.
                CommonUtils.getInstance().showCustomToast(this, new Toast(this), this.getString(R.string.submit_all_no_record_message));
            }
        } finally {
            // Closes the database even when a cursor read or parse fails.
            dbAdapter.closeReadOnly();
        }
        CommonUtils.getInstance().mElapseTime.end();
    }

    /**
     * Handles results from search, server update, sketch and upload, whether delivered directly or
     * replayed by the receivers. A cancel from any of them first refreshes the list and reports
     * deletions still counted in totalCount.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_CANCELED) {
            // A cancelled sketch closes the saving dialog opened by startBulkSignature.
            if (requestCode == SIGNATURE_ACTIVITY) {
                dismissDialog(SAVING_BULK_SIGNATURE_PROGRESS_DIALOG);
            }
            // totalCount is still the deleted count when deleteComplete handed leftovers to
            // unlockRecords2. Example: two rows deleted, then the unlock screen cancelled, gives a
            // toast for 2.
            if (totalCount > 0) {
                mSelected.clear();
                refreshView();

                refreshItemsChecked();
                updateParentCountTabs();

                Toast.makeText(getApplicationContext(),
                        getString(R.string.file_deleted_many_ok, Integer.valueOf(totalCount)),
                        Toast.LENGTH_SHORT).show();
            }
            return;
        }

        switch (requestCode) {
            case SEARCH_ACTIVITY:
                // The search result becomes the parent's result, and the parent receives it when
                // this child finishes.
                this.getParent().setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            // After a server update the selection is dropped and the list and tab counts reloaded.
            case UPDATE_GETDATA_STATUS_ACTIVITY:
				mSelected.clear();
				refreshView();
				refreshItemsChecked();
                updateParentCountTabs();

                // Adds the updated count to the deleted count from DeleteRecordsTask. Example: 2
                // deleted plus 3 updated gives a toast for 5.
                totalCount += intent.getIntExtra(KEY_TOTALCOUNT, 0);

				if (totalCount > 0) {
					Toast.makeText(
							getApplicationContext(),
									getString(R.string.file_deleted_many_ok,
											Integer.valueOf(totalCount)),
									Toast.LENGTH_SHORT).show();
				}
                break;
            case SIGNATURE_ACTIVITY:
                // Path of the captured signature image; every queued record gets a copy of it, and
                // endBulkSignature deletes it.
                mBulkFileName = intent.getStringExtra("sketching_result");
                Log.i(LOG_TAG, "onActivityResult bulk signature: " + mBulkFileName);
                processBulkSignature();
                break;
            case SUBMIT_ALL:
                // The upload is over, so the receiver registered in submitAll is released.
                if (mSubmitAllReceiver != null) {
                    unregisterReceiver(mSubmitAllReceiver);
                }

                int count = intent.getIntExtra("KEY_IS_SUBMIT_ALL_COUNT_SUCCESS", 0);
                // Reports sent records against the selection size. Example: 4 of 5 selected
                // records succeeded.
                CommonUtils.getInstance().showCustomToast(this, new Toast(this), getString(R.string.submit_all_message, count, mSelected.size()));
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onListItemClick(ListView ls, View v, int index, long id) {
        // Opens the tapped record, with the sent-record warning when it applies.
        FormInstance instance = (FormInstance) ls.getItemAtPosition(index);
        openRecord(instance);
	}

    /**
     * Marks the activity paused so showDialogInPause defers dialogs, stops the parent's tab
     * refresh and stops the idle PIN checker.
     */
    @Override
	protected void onPause() {
		Log.i(LOG_TAG, "onPause");
		isPaused = true;

        super.onPause();

        if (getParent() instanceof NavBarStyleMainActivity) {
            ((NavBarStyleMainActivity) getParent()).setNeedRefreshAllTab(false);
        }

        PinChecker.IdleChecker.stopIdleChecker();
	}

    /**
     * Restarts the idle checker, re-attaches a retained task and shows any pending dialog. It then
     * rebuilds the review-status spinner and list and updates the tab counts. isPaused is cleared
     * before the dialog is shown, so a result arriving from now on shows its dialog at once.
     */
    @Override
	protected void onResume() {
        super.onResume();

        PinChecker.IdleChecker.resetIdleChecker(this);

		TextView titleText = (TextView) this.findViewById(R.id.title_text);
		if (titleText != null) {
            String strTitle = getString(R.string.review_data) + " > " + getString(R.string.search_title) + " > " + getString(R.string.get_data_search_results);
            CommonUtils.getInstance().setdoFormsTitle(this, strTitle);
        }

        // A task retained from the previous instance still reports to that instance until its
        // listener is pointed here.
        if (mGetDataStatusTask != null) {
            mGetDataStatusTask.setUpdateStatusListener(this);
        }

        isPaused = false;

        // Shows again a dialog that was open before recreation or was deferred by
        // showDialogInPause.
        if (mCurrentDlg != 0) {
            Log.i(LOG_TAG, "onResume showDialog:" + mCurrentDlg);

            showDialog(mCurrentDlg);
        }

        refreshReviewStatus();
        refreshView();
        refreshItemsChecked();
		updateParentCountTabs();
	}

    /**
     * Wires three dependent filters: a form change reloads the caregiver and date-range choices, a
     * caregiver change reloads the date ranges, and a date-range change only reloads the list. The
     * initial fill runs in the same order because each list is filtered by the ones before it.
     */
    private void initBayadaConditions() {
        mFormSpinner = (FormInstanceSpinner)findViewById(R.id.search_form);
        mFormSpinner.setOnItemSpinnerChangeListener(new OnItemSpinnerChangeListener() {
            @Override
            public void OnChange(Object data) {
                refreshBayadaCaregiverList(getFormCondition());
                refreshBayadaDateRangeList(getFormCondition(), getEmployeeCondition());
                refreshView();
            }
        });
        mEmployeeSpinner = (FormInstanceSpinner)findViewById(R.id.search_employee);
        mEmployeeSpinner.setOnItemSpinnerChangeListener(new OnItemSpinnerChangeListener() {
            @Override
            public void OnChange(Object data) {
                refreshBayadaDateRangeList(getFormCondition(), getEmployeeCondition());
                refreshView();
            }
        });
        mDateRangeSpinner = (FormInstanceSpinner)findViewById(R.id.search_daterange);
        mDateRangeSpinner.setOnItemSpinnerChangeListener(new OnItemSpinnerChangeListener() {
            @Override
            public void OnChange(Object data) {
                getDateRangeCondition();
                refreshView();
            }
        });

        refreshBayadaFormList();
        refreshBayadaCaregiverList(getFormCondition());
        refreshBayadaDateRangeList(getFormCondition(), getEmployeeCondition());
    }

    /**
     * Returns the selected form name, or "" when there is no spinner or adapter or the "all" entry
     * is selected; "" means no form filter.
     */
    private String getFormCondition() {
        String condition = "";
        if (this.mFormSpinner != null && this.mFormSpinner.getApdater() != null && !getString(R.string.review_status_all).equals(this.mFormSpinner.getSelectedItem().getViewData())) {
            condition = this.mFormSpinner.getSelectedItem().getViewData();
        }

        Log.i(LOG_TAG, "getFormCondition " + condition);

        return condition;
    }

    /**
     * Returns the caregiver id kept in the selected item's form id. The "all" entry's form id is
     * "", so it also yields "" and means no caregiver filter.
     */
    private String getEmployeeCondition() {
        String condition = "";
        if (this.mEmployeeSpinner != null && this.mEmployeeSpinner.getApdater() != null && !getString(R.string.review_status_all).equals(this.mEmployeeSpinner.getSelectedItem().getFormId())) {
            condition = this.mEmployeeSpinner.getSelectedItem().getFormId();
        }

        Log.i(LOG_TAG, "getEmployeeCondition " + condition);

        return condition;
    }

    /**
     * Turns the selected label into a day count: last 24 hours gives 1, and the 10-, 30- and
     * 60-day labels give 10, 30 and 60. Any other label, such as "all", gives 0.
     */
    private int getDateRangeCondition() {
        int condition = 0;
        if (this.mDateRangeSpinner != null && this.mDateRangeSpinner.getApdater() != null) {
            String data = this.mDateRangeSpinner.getSelectedItem().getViewData();
            if (getResources().getString(R.string.bayada_last_24_hrs).equals(data)) {
                condition = 1;
            } else if (getResources().getString(R.string.bayada_last_10_days).equals(data)) {
                condition = 10;
            } else if (getResources().getString(R.string.bayada_last_30_days).equals(data)) {
                condition = 30;
            } else if (getResources().getString(R.string.bayada_last_60_days).equals(data)) {
                condition = 60;
            }
        }

        Log.i(LOG_TAG, "getDateRangeCondition ret:" + condition);

        return condition;
    }

    /**
     * Builds the form-filter choices from three fixed form names. A name is offered when any
     * stored form_name contains it, and it is added only once, however many rows match. Example:
     * rows "Home Health Aide A" and "Home Health Aide B" add one "Home Health Aide" entry. An
     * "all" entry with sort data "0" comes first in the list before sorting.
     */
    private void refreshBayadaFormList() {
        if (CommonUtils.getInstance().isBayadaAccount(this)) {
            Log.i(LOG_TAG, "refreshBayadaFormList");
            FileDbAdapter dbAdapter = null;
            Cursor cursor = null;
            try {
                dbAdapter = new FileDbAdapter(this);
                dbAdapter.openReadOnly();
                String[] formNames = {"Nurse's Shift Note", "Care Plan Addendum", "Home Health Aide"};
                cursor = dbAdapter.fetchBayadaFormName(formNames);
                Log.i(LOG_TAG, "refreshBayadaFormList count:" + cursor.getCount());
                List<FormInstance> arrList = new ArrayList<FormInstance>();
                List<String> arrStr = new ArrayList<String>();
                FormInstance list = new FormInstance();
                list.setViewData(getString(R.string.review_status_all));
                list.setSortData("0");
                arrList.add(list);
                // Reads from the cursor's current row until the end; no rows leaves only the "all"
                // entry.
                while (!cursor.isAfterLast()) {
                    String formName = cursor.getString(cursor.getColumnIndex("form_name"));
                    for (int i = 0; i < formNames.length; i++) {
                        String findName = formNames[i];
                        if (formName.contains(findName) && !arrStr.contains(findName)) {
                            arrStr.add(findName);
                            FormInstance record = new FormInstance();
                            record.setViewData(findName);
                            record.setSortData(findName.toLowerCase());
                            arrList.add(record);
                            Log.i(LOG_TAG, "refreshBayadaFormList add:" + findName);
                            if (findName.equals("Nurse's Shift Note")) {

                            }
                        }
                    }
                    cursor.moveToNext();
                }
                FormInstanceAdapter adapter = new FormInstanceAdapter(
                        this,
                        android.R.layout.simple_list_item_1,
                        android.R.id.text1,
                        arrList);
                adapter.sort(null);
                mFormSpinner.setSuggestionSource(getString(R.string.search_condition_select_form), adapter);
                // After sorting, index 0 is selected, so the list starts with that entry.
                mFormSpinner.setSelectedIndex(0);
            } finally {
                // Nested finally blocks close the database even if closing the cursor throws.
                try {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                } finally {
                    if (dbAdapter != null) {
                        dbAdapter.closeReadOnly();
                    }
                }
            }
        }
    }

    /**
     * Builds the caregiver choices for the chosen form; each entry shows the name and keeps
     * caregiver_id as its form id for getEmployeeCondition. Rows with a null name are skipped, and
     * names are not de-duplicated.
     */
    private void refreshBayadaCaregiverList(String formFilter) {
        if (CommonUtils.getInstance().isBayadaAccount(this)) {
            Log.i(LOG_TAG, "refreshBayadaCaregiverList");
            FileDbAdapter dbAdapter = null;
            Cursor cursor = null;
            try {
                dbAdapter = new FileDbAdapter(this);
                dbAdapter.openReadOnly();
                cursor = dbAdapter.fetchBayadaCaregiverName(formFilter);
                Log.i(LOG_TAG, "refreshBayadaCaregiverList count:" + cursor.getCount());
                List<FormInstance> arrList = new ArrayList<FormInstance>();
                List<String> arrStr = new ArrayList<String>();
                FormInstance list = new FormInstance();
                list.setViewData(getString(R.string.review_status_all));
                list.setSortData("0");
                list.setFormId("");
                arrList.add(list);
                while (!cursor.isAfterLast()) {
                    String name = cursor.getString(cursor.getColumnIndex("caregiver_name"));
                    if (name != null) {
                        arrStr.add(name);
                        FormInstance record = new FormInstance();
                        record.setViewData(name);
                        record.setSortData(name.toLowerCase());
                        record.setFormId(cursor.getString(cursor.getColumnIndex("caregiver_id")));
                        arrList.add(record);
                        Log.i(LOG_TAG, "refreshBayadaCaregiverList add:" + name);
                    }
                    cursor.moveToNext();
                }
                FormInstanceAdapter adapter = new FormInstanceAdapter(
                        this,
                        android.R.layout.simple_list_item_1,
                        android.R.id.text1,
                        arrList);
                adapter.sort(null);
                mEmployeeSpinner.setSuggestionSource(getString(R.string.report_client_caregiver), adapter);
                mEmployeeSpinner.setSelectedIndex(0);
            } finally {
                try {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                } finally {
                    if (dbAdapter != null) {
                        dbAdapter.closeReadOnly();
                    }
                }
            }
        }
    }

    /**
     * Offers only the date ranges that the database marks as present for the chosen form and
     * caregiver. Each dateRangeArr row holds a day count, the result column to test and the label
     * to show.
     */
    private void refreshBayadaDateRangeList(String formFilter, String clientIdFilter) {
        if (CommonUtils.getInstance().isBayadaAccount(this)) {
            Log.i(LOG_TAG, "refreshBayadaDateRangeList");
            FileDbAdapter dbAdapter = null;
            Cursor cursor = null;
            try {
                dbAdapter = new FileDbAdapter(this);
                dbAdapter.openReadOnly();
                Resources resource = getResources();
                String[][] dateRangeArr = new String[][]{
                        {"1", "F1", resource.getString(R.string.bayada_last_24_hrs)},
                        {"10", "F10", resource.getString(R.string.bayada_last_10_days)},
                        {"30", "F30", resource.getString(R.string.bayada_last_30_days)},
                        {"60", "F60", resource.getString(R.string.bayada_last_60_days)},
                };
                cursor = dbAdapter.fetchBayadaDateRange(formFilter, clientIdFilter, dateRangeArr);
                Log.i(LOG_TAG, "refreshBayadaDateRangeList count:" + ((cursor != null) ? cursor.getCount() : "null"));
                List<FormInstance> arrList = new ArrayList<FormInstance>();
                FormInstance list = new FormInstance();
                list.setViewData(getString(R.string.review_status_all));
                arrList.add(list);
                // A null or empty cursor leaves only the "all" entry.
                if (cursor != null && cursor.getCount() > 0) {
                    for (int i = 0; i < dateRangeArr.length; i++) {
                        String[] arr = dateRangeArr[i];
                        String flag = cursor.getString(cursor.getColumnIndex(arr[1]));
                        // Example: F1 "0" with F10, F30 and F60 "1" gives all, last 10, last 30
                        // and last 60 days.
                        if ("1".equals(flag)) {
                            FormInstance record = new FormInstance();
                            record.setViewData(arr[2]);
                            arrList.add(record);
                        }
                    }
                }
                FormInstanceAdapter adapter = new FormInstanceAdapter(
                        this,
                        android.R.layout.simple_list_item_1,
                        android.R.id.text1,
                        arrList);
                adapter.sort(null);
                mDateRangeSpinner.setSuggestionSource(getString(R.string.report_range), adapter);
                // An entry is selected only when a range exists besides "all".
                if (adapter.getCount() > 1) {
                    mDateRangeSpinner.setSelectedIndex(0);
                }
            } finally {
                try {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                } finally {
                    if (dbAdapter != null) {
                        dbAdapter.closeReadOnly();
                    }
                }
            }
        }
    }

    /**
     * Fills the review-status spinner with "all" plus each non-empty status stored for this type
     * and status, and selects mSelectedReviewStatus if it is still present. Search mode has its
     * own review status from the intent, so it returns early.
     */
    private void refreshReviewStatus() {
        if (getIntent().getStringExtra("search_condition") != null) {
            Log.i(LOG_TAG, "refreshReviewStatus exit due to called from Search");
            return;
        }
        Log.i(LOG_TAG, "refreshReviewStatus");
        FileDbAdapter dbAdapter = null;
        Cursor cursor = null;
        try {
            Intent intent = getIntent();
            String type = intent.getStringExtra("type");
            String status = intent.getStringExtra("status");
            dbAdapter = new FileDbAdapter(this);
            dbAdapter.openReadOnly();
            cursor = dbAdapter.fetchReviewStatus(type, status);
            ArrayList<String> stringList = new ArrayList<String>();
            stringList.add(getString(R.string.review_status_all));
            startManagingCursor(cursor);
            String reviewStatus;
            // index counts only the added entries so that it matches spinner positions. Example:
            // rows null, "A", "", "B" with "B" selected give all, A, B, and index 2.
            int selectIndex = 0;
            int index = 1;
            while (!cursor.isAfterLast()) {
                reviewStatus = cursor.getString(cursor.getColumnIndex("review_status"));
                if (reviewStatus != null && !reviewStatus.equals("")) {
                    stringList.add(reviewStatus);
                    if (reviewStatus.equals(mSelectedReviewStatus)) {
                        selectIndex = index;
                    }
                    index++;
                }
                cursor.moveToNext();
            }
            // Released from the activity's cursor management before the finally block closes it.
            stopManagingCursor(cursor);

            ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stringList);
            aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            Spinner s = (Spinner) findViewById(R.id.review_status);
            s.setAdapter(aa);

            // The selection is set before the listener is attached; a status that is gone leaves
            // index 0, "all".
            s.setSelection(selectIndex);
            s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    TextView textView = (TextView) view;
                    // Position 0 is the "all" entry, stored as "" so refreshView applies no status
                    // filter.
                    if (i == 0) {
                        mSelectedReviewStatus = "";
                    } else {
                        mSelectedReviewStatus = textView.getText().toString();
                    }
                    Log.i(LOG_TAG, "onItemSelected mSelectedReviewStatus:" + mSelectedReviewStatus);

                    refreshView();
                    refreshItemsChecked();
                    refreshActionButtons();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        } finally {
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } finally {
                if (dbAdapter != null) {
                    dbAdapter.closeReadOnly();
                }
            }
        }
    }

    /**
     * Stores the review-status filter under a key prefixed with this process's id, type and
     * status, along with the process id; called from onDestroy.
     */
    private void saveScreenState() {
        SharedPreferences.Editor editor = getSharedPreferences(SCREEN_STATE_PREFS_NAME, 0).edit();
        editor.putString(getPrefixScreenStateKey() + SCREEN_STATE_REVIEW_STATE, this.mSelectedReviewStatus);
        editor.putInt(SCREEN_STATE_PID, android.os.Process.myPid());
        editor.commit();
    }

    /**
     * Process ids decide freshness. A stored id that differs from the current one means the
     * process restarted, so every stored value is dropped and the filter stays "". Otherwise the
     * filter saved for this type and status is restored.
     */
    private void restoreScreenState() {
        SharedPreferences pre = getSharedPreferences(SCREEN_STATE_PREFS_NAME, 0);
        int pid = pre.getInt(SCREEN_STATE_PID, 0);

        // reset when the process has been restarted
        if (android.os.Process.myPid() != pid) {
            pre.edit().clear().commit();
        } else {
            this.mSelectedReviewStatus = pre.getString(getPrefixScreenStateKey() + SCREEN_STATE_REVIEW_STATE, "");
        }
    }

    /**
     * Example: process 1234 with type "backup" and status "complete" gives "1234_backup_complete";
     * a missing extra appears as "null" in the prefix.
     */
    private String getPrefixScreenStateKey() {
        String prefix = "";

        Intent intent = getIntent();
        String type = intent.getStringExtra("type");
        String status = intent.getStringExtra("status");
        prefix = android.os.Process.myPid() + "_" + type + "_" + status;

        return prefix;
    }

    /**
     * Queries the records for this type and status and copies them into fresh unchecked
     * FormInstance rows. It then filters them by mCondition on a new adapter; the filter callback
     * installs the adapter and re-applies sort order and checks. The cursor can close in finally
     * while filtering runs because the rows are already copied. Any exception is only logged,
     * leaving the current list in place.
     */
    private void refreshView() {
        FileDbAdapter dbAdapter = null;
        Cursor cursor = null;

        try {
            Intent intent = getIntent();
            String type = intent.getStringExtra("type");
            String status = intent.getStringExtra("status");
            int sortReviewBy = 0;

            dbAdapter = new FileDbAdapter(this);
            dbAdapter.openReadOnly();
            // A non-zero sort preference groups rows by form name, then date; 0 orders by date
            // only, and each query below is chosen to match.
            String strSortReviewBy = PreferenceManager.getDefaultSharedPreferences(this).getString(ServerPreferences.KEY_SORT_REVIEW_BY, "0");
            // A non-numeric stored value throws here; the catch below logs it and the list is not
            // rebuilt.
            sortReviewBy = Integer.valueOf(strSortReviewBy);
            boolean bSortReviewBy = (sortReviewBy != 0);
            if (bSortReviewBy) {
                if (CommonUtils.getInstance().isBayadaAccount(this)) {
                    // For such accounts this is called before each query.
                    BayadaDeleteSaveSubmService.deleteSavedSubm(this);

                    if ("backup".equals(type)) {
                        // Sent records for such accounts are filtered by form, caregiver and day
                        // range and listed newest first in both sort modes.
                        cursor = dbAdapter.fetchBayadaSentRecords(this.getFormCondition(), this.getEmployeeCondition(), this.getDateRangeCondition(), "createdate DESC", true);
                    } else {

                        cursor = dbAdapter.fetchBayadaFiles("form_name ASC, createdate ASC");
                    }

                } else if (this.mSelectedReviewStatus != null && !this.mSelectedReviewStatus.equals("")) {
                    // A chosen review status narrows the query to that status.
                    cursor = dbAdapter.fetchFilesByReviewStatusByGroup(type, status, this.mSelectedReviewStatus, "form_name ASC, createdate ASC", null);
                } else {
                    cursor = dbAdapter.fetchFilesByType(type, status, "form_name ASC, createdate ASC");
                }
            } else {
                if (CommonUtils.getInstance().isBayadaAccount(this)) {
                    BayadaDeleteSaveSubmService.deleteSavedSubm(this);

                    if ("backup".equals(type)) {
                        cursor = dbAdapter.fetchBayadaSentRecords(this.getFormCondition(), this.getEmployeeCondition(), this.getDateRangeCondition(), "createdate DESC", true);
                    } else {

                        cursor = dbAdapter.fetchBayadaFiles("createdate ASC");
                    }
                } else if (this.mSelectedReviewStatus != null && !this.mSelectedReviewStatus.equals("")) {
                    cursor = dbAdapter.fetchFilesByReviewStatusByGroup(type, status, this.mSelectedReviewStatus, "createdate ASC", null);
                } else {
                    cursor = dbAdapter.fetchFilesByType(type, status, "createdate ASC");
                }
            }

            startManagingCursor(cursor);

            arrFormInstance = new ArrayList<FormInstance>();

            while (!cursor.isAfterLast()) {
                FormInstance instanceItem = new FormInstance();

                // The column names given match the query's ORDER BY columns.
                if (bSortReviewBy) {
                    instanceItem.setDataByCursor(cursor, new String[]{"form_name", "createdate"}, false);
                } else {
                    instanceItem.setDataByCursor(cursor, new String[]{"createdate"}, false);
                }

                instanceItem.setViewData(instanceItem.getFormName());
                // Every rebuilt row starts unchecked; refreshItemsChecked later applies mSelected
                // to it.
                instanceItem.setObjectViewData(new Boolean(false));
                arrFormInstance.add(instanceItem);

                cursor.moveToNext();
            }
            stopManagingCursor(cursor);

            Log.i(LOG_TAG, "refreshView arrFormInstance.size: " + arrFormInstance.size());
            // Search results and such accounts use a plain two-line row with no checkbox; other
            // lists use the checkbox row layout.
            if (getIntent().getStringExtra("search_condition") != null) {
                mInstances = new FormInstanceAdapter(this, android.R.layout.simple_list_item_2, android.R.id.text1, arrFormInstance);
                findViewById(R.id.buttonholder).setVisibility(View.GONE);
            } else {
                if (CommonUtils.getInstance().isBayadaAccount(this)) {
                    mInstances = new FormInstanceAdapter(this, android.R.layout.simple_list_item_2, android.R.id.text1, arrFormInstance);
                } else {
                    mInstances = new FormInstanceAdapter(this, R.layout.two_item_multiple_choice2, R.id.text1, arrFormInstance);
                }
            }

            // The progress bar replaces the empty view while filtering runs, when the layout has
            // one.
            final View progressBar = findViewById(R.id.search_progress_bar);
            if (progressBar != null) {
                findViewById(android.R.id.empty).setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }
            // Filtering runs apart from this call, so the adapter is set and selection restored
            // only in the completion callback.
            mInstances.getFilter().filter(mCondition, new Filter.FilterListener() {
                    public void onFilterComplete(int count) {
                        setListAdapter(mInstances);
                        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                        getListView().setItemsCanFocus(false);
                        mInstances.setOnItemClickListener(mOnListItemClickListener);
                        mInstances.setOnCheckBoxItemClickListener(mOnListCheckboxClickListener);

						// The new adapter holds rows in query order, so a reversed sort has to be
						// applied again after each rebuild.
						if (!mSort) {
							sort();
						}

                        View progressView = findViewById(R.id.search_progress_bar);
                        if (progressView != null) {
                            // The empty view is shown again only when the filter kept no rows.
                            if (count == 0) {
                                findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(android.R.id.empty).setVisibility(View.GONE);
                            }

                            progressView.setVisibility(View.GONE);
                        }

                        // Re-applies mSelected to the rows now shown.
                        refreshItemsChecked();

                        Log.i(LOG_TAG, "onFilterComplete count:" + count );
                    }
                });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } finally {
                if (dbAdapter != null) {
                    dbAdapter.closeReadOnly();
                }
            }
        }
    }

    /**
     * First checks every row whose id is in mSelected and unchecks the others, then rebuilds
     * mSelected from the checked rows. Ids for records no longer shown are dropped. Example:
     * mSelected {5, 9} over rows 5 and 7 checks row 5 and leaves mSelected {5}.
     */
    private void refreshItemsChecked() {
        // Until the first filter completes there are no rows, and mSelected is kept as it is.
        if (getListAdapter() == null) {
            return;
        }
        ListView ls = getListView();
        for (int i = 0; i < ls.getCount(); i++) {
            FormInstance record = (FormInstance) ls.getItemAtPosition(i);
            if (mSelected.contains(record.getKeyId())) {
                ls.setItemChecked(i, true);
                record.setObjectViewData(new Boolean(true));
            } else {
                ls.setItemChecked(i, false);
                record.setObjectViewData(new Boolean(false));
            }
        }
        Log.i(LOG_TAG, "refreshItemsChecked ls.count:" + ls.getCount() + ", selected.size:" + mSelected.size());

        mSelected.clear();
        for (int i = 0; i < ls.getCount(); i++) {
            if (ls.isItemChecked(i)) {
                FormInstance record = (FormInstance) ls.getItemAtPosition(i);
                mSelected.add(record.getKeyId());
            }
        }
        refreshActionButtons();
    }

    /**
     * After storage and free-space checks, deletes the selected records that have no record key.
     * Selected rows that have one stay in mSelected, and deleteComplete sends them to
     * unlockRecords2. totalCount is reset here and counted up by the task.
     */
    private void deleteAndUnlockRecords() {
        if (!FileUtils.isStorageAvailable()) {
            CommonUtils.getInstance().showCustomToast(this, this.customToast, getString(R.string.sd_card_is_not_available));
        } else if (!FileUtils.isAvailableSDCardSize()) {
            CommonUtils.getInstance().showCustomToast(this, this.customToast, getString(R.string.sdcard_full, Integer.valueOf(10)));
        } else {

            ListView ls = getListView();

            totalCount = 0;
            List<FormInstance> lsRecordDelete = new ArrayList<FormInstance>();
            FormInstance record;
            int i;
            for (i = 0; i < ls.getCount(); i++) {
                record = (FormInstance) ls.getItemAtPosition(i);
                // An empty record key marks a record that can simply be deleted locally.
                if (mSelected.contains(record.getKeyId()) && record.getRecordKey().equals("")) {
                    lsRecordDelete.add(record);
                }
            }

            // The orientation is fixed while the task runs and the progress dialog is up.
            CommonUtils.getInstance().setSensorOrientation(this, false);
            showDialog(DELETE_PROGRESS_DIALOG);

            DeleteRecordsTask drt = new DeleteRecordsTask();
            // The task needs a Context for the database, so it is set before execute.
            drt.setActivity(this);
            drt.execute(lsRecordDelete.toArray(new FormInstance[lsRecordDelete.size()]));
        }
    }
    
    /**
     * Retry path from the update-failed dialog: collects the record keys of the selected rows and
     * sends them to the server with UpdateGetDataStatusTask. Progress and results come back
     * through progressUpdate and updateStatusComplete.
     */
    private void unlockRecords() {
    	showDialog(UPDATE_STATUS_PROGRESS_DIALOG);
    	selectedInstances = new ArrayList<String>();
		String instanceName;
		FormInstance record;
		ListView ls = getListView();
		for (int i = 0; i < ls.getCount(); i++) {
			record = (FormInstance) ls.getItemAtPosition(i);
			if (mSelected.contains(record.getKeyId()) && !record.getRecordKey().equals("")) {
				instanceName = record.getRecordKey();
				selectedInstances.add(instanceName);
			}
		}
		// The Y in the "record X of Y" progress message.
		totalCount = selectedInstances.size();

        mGetDataStatusTask = new UpdateGetDataStatusTask();
        mGetDataStatusTask.setUpdateStatusListener(this);
        mGetDataStatusTask.execute(selectedInstances.toArray(new String[selectedInstances.size()]));
	}
    
    /**
     * Collects the same record keys as unlockRecords but hands them to
     * UpdateGetDataStatusActivity. Its result arrives in onActivityResult under
     * UPDATE_GETDATA_STATUS_ACTIVITY.
     */
    private void unlockRecords2() {
    	selectedInstances = new ArrayList<String>();
		String instanceName;
		FormInstance record;
		ListView ls = getListView();
		for (int i = 0; i < ls.getCount(); i++) {
			record = (FormInstance) ls.getItemAtPosition(i);
			if (mSelected.contains(record.getKeyId()) && !record.getRecordKey().equals("")) {
				instanceName = record.getRecordKey();
				selectedInstances.add(instanceName);
			}
		}
		
		Intent intent = new Intent(getApplicationContext(), UpdateGetDataStatusActivity.class);
		intent.putStringArrayListExtra(BUNDLE_SELECTED_ITEMS_KEY, selectedInstances);
		startActivityForResult(intent, UPDATE_GETDATA_STATUS_ACTIVITY);
	}

    /**
     * Sets which buttons show and which are enabled for the current rows and selection. Empty
     * lists and search results hide every bar. Otherwise the toggle label, delete and submit
     * follow whether anything is selected. The bulk-signature button needs a selected row with a
     * bulk-signature value, a type other than "backup", and a status that allows it.
     */
    private void refreshActionButtons() {
        if (mInstances.getCount() == 0 || getIntent().getStringExtra("search_condition") != null) {
            findViewById(R.id.buttonholder).setVisibility(View.GONE);
            findViewById(R.id.buttonholder2).setVisibility(View.GONE);
            if (findViewById(R.id.submitall_bulksign_holder) != null) {
                findViewById(R.id.submitall_bulksign_holder).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.buttonholder).setVisibility(View.VISIBLE);
            findViewById(R.id.buttonholder2).setVisibility(View.VISIBLE);
            boolean haveBulkSignature = false;
            final Button toggleButton = (Button) findViewById(R.id.select_all_button);
            Button deleteButton = (Button) findViewById(R.id.delete_button);
            Button submitButton = (Button) findViewById(R.id.submit_all_button);
            if (mSelected.isEmpty()) {
                toggleButton.setText(getString(R.string.toggle_selected));
                deleteButton.setEnabled(false);
                submitButton.setEnabled(false);
            } else {
                toggleButton.setText(getString(R.string.toggle_de_selected));
                deleteButton.setEnabled(true);
                submitButton.setEnabled(true);
                if (!"backup".equals(getIntent().getStringExtra("type"))) {
                    ListView ls = getListView();
                    for (int i = 0; i < ls.getCount(); i++) {
                        FormInstance item = (FormInstance) ls.getItemAtPosition(i);
                        // Stops at the first selected row that has a bulk-signature value.
                        if (item.getBulkSignature() != null && !item.getBulkSignature().equals("")) {
                            if (mSelected.contains(item.getKeyId())) {
                                haveBulkSignature = true;
                                break;
                            }
                        }
                    }
                }
            }

            String status = getIntent().getStringExtra("status");

            // Sent records never get submit or bulk signature, so that bar is hidden and the main
            // bar moves down to the bottom line.
            if ("backup".equals(getIntent().getStringExtra("type"))) {
                findViewById(R.id.submitall_bulksign_holder).setVisibility(View.GONE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ((LinearLayout) findViewById(R.id.buttonholder)).getLayoutParams();
                layoutParams.addRule(RelativeLayout.ABOVE, R.id.making_bottom_line);
            } else {
                Button button = (Button) findViewById(R.id.bulk_signature_button);
                // && binds tighter than ||, so "incomplete" always qualifies and "complete"
                // qualifies only if isPreventBulkComplete is false. Example: "complete" with
                // prevention on hides the button even when selected rows need a signature.
                if (haveBulkSignature && ("incomplete".equals(status)
                        || "complete".equals(status) && !CommonUtils.getInstance().isPreventBulkComplete(this))) {
                    button.setVisibility(View.VISIBLE);
                    // When the save-and-send option is removed, submit is hidden and bulk
                    // signature takes the whole width between the spacers; otherwise the two share
                    // the bar.
                    if (CommonUtils.getInstance().isRemoveSaveAndSendOptionFromMenu(this)) {
                        submitButton.setVisibility(View.GONE);
                        ((LinearLayout.LayoutParams)button.getLayoutParams()).weight = 2;
                        findViewById(R.id.left_space).setVisibility(View.VISIBLE);
                        findViewById(R.id.right_space).setVisibility(View.VISIBLE);
                    } else {
                        ((LinearLayout.LayoutParams)submitButton.getLayoutParams()).weight = 1;
                        findViewById(R.id.left_space).setVisibility(View.GONE);
                        findViewById(R.id.right_space).setVisibility(View.GONE);
                    }
                } else if (CommonUtils.getInstance().isRemoveSaveAndSendOptionFromMenu(this)){
                    findViewById(R.id.submitall_bulksign_holder).setVisibility(View.GONE);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ((LinearLayout) findViewById(R.id.buttonholder)).getLayoutParams();
                    layoutParams.addRule(RelativeLayout.ABOVE, R.id.making_bottom_line);
                } else {
                    // Submit alone is centred between the spacers with double weight.
                    button.setVisibility(View.GONE);
                    ((LinearLayout.LayoutParams)submitButton.getLayoutParams()).weight = 2;
                    findViewById(R.id.left_space).setVisibility(View.VISIBLE);
                    findViewById(R.id.right_space).setVisibility(View.VISIBLE);
                }
            }
        }

        // Such accounts never see the second button bar.
        if (CommonUtils.getInstance().isBayadaAccount(this)) {
            findViewById(R.id.buttonholder2).setVisibility(View.GONE);
        }
    }
    
    /**
     * Orders the current adapter by its natural order or the reverse of it, then re-applies the
     * checks. ListView check state is by position, so the checks must move with the rows.
     */
    private void sort() {
		if (mSort) {
			mInstances.sort(null);
		} else {
			Comparator comparator = Collections.reverseOrder();
			mInstances.sort(comparator);
		}
		refreshItemsChecked();
    }

    /**
     * Callback for the end of DeleteRecordsTask.
     */
    private interface DeleteRecordsListener {
        void deleteComplete(ArrayList<String> result);
    }

    /**
     * Deletes the selected records from the database and the file system.
     */
    private class DeleteRecordsTask extends AsyncTask<FormInstance, Integer, ArrayList<String>> implements DeleteRecordsListener {
        /**
         * Set by setActivity before execute; used for the database and for tracing.
         */
        private Context mContext;

        /**
         * For each given record still in mSelected, deletes its database row, the folder holding
         * its instance file and the matching folder under INTERNAL_APP_PATH. It then drops its id
         * from mSelected and adds one to totalCount.
         */
        @Override
        protected ArrayList<String> doInBackground(FormInstance... formInstances) {
            Log.i("DeleteRecordsTask", "doInBackground: Number of records " + formInstances.length);
            CommonUtils.getInstance().traceInfoInAction(mContext, "Delete");
            ArrayList<String> result = new ArrayList<String>();
            String keyId;

            totalCount = 0;
            FileDbAdapter dba = new FileDbAdapter(mContext);
            dba.open();
            try {
                for (int i = 0; i < formInstances.length; i++) {
                    keyId = formInstances[i].getKeyId();
                    // Records that are no longer selected are skipped.
                    if (mSelected.contains(keyId)) {
                        dba.deleteFile(Long.valueOf(keyId));
                        // delete from the filesystem
                        File formitem = new File(formInstances[i].getInstancePath());
                        FileUtils.deleteFolder(formitem.getParent());
                        // The same folder under the internal app path is removed too. Example:
                        // APP_PATH + "instances/x" becomes INTERNAL_APP_PATH + "instances/x".
                        String orePath = formitem.getParent().replace(GlobalConstants.APP_PATH, GlobalConstants.INTERNAL_APP_PATH);
                        boolean status = FileUtils.deleteFolder(orePath);
                        Log.i("DeleteRecordsTask", "deleteFolder: " + "  " + orePath + ":" + status);
                        // Afterwards mSelected holds only the rows that were not deleted. Example:
                        // selected local row 3 and keyed row 8 leave {8}, which deleteComplete
                        // sends on to unlockRecords2.
                        mSelected.remove(keyId);
                        totalCount++;
                    }
                }
            } catch (Exception e) {
                // An exception ends the loop; records already handled stay deleted and counted.
                e.printStackTrace();
            } finally {
                dba.close();
            }

            return result;
        }

	    @Override
		protected void onPostExecute(ArrayList<String> result) {
			// Runs on the UI thread after doInBackground.
			synchronized (this) {
                deleteComplete(result);
			}
		}

        /**
         * Closes the delete progress dialog and stops onResume from showing it again. Records
         * still selected go on to unlockRecords2; otherwise the list is reloaded and the deleted
         * count reported.
         */
        @Override
        public void deleteComplete(ArrayList<String> result) {
            Log.i("DeleteRecordsTask", "deleteComplete: " + " " + result);

            if (mDeleteRecordProgressDialog != null) {
                if (mDeleteRecordProgressDialog.isShowing()) {
                    mDeleteRecordProgressDialog.dismiss();
                    Log.i("DeleteRecordsTask", "dismiss dialog");
                }
            }
            if (mCurrentDlg == DELETE_PROGRESS_DIALOG) {
                mCurrentDlg = 0;
            }

            if (mSelected.size() > 0) {
                Log.i("DeleteRecordsTask", "unlockRecords2");
                unlockRecords2();
            } else {
                refreshView();
                refreshActionButtons();
                updateParentCountTabs();
                // The count is reset after its toast. On the unlock branch it is kept, so
                // onActivityResult can add the updated count to it.
                if (totalCount > 0) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.file_deleted_many_ok, Integer.valueOf(totalCount)),
                            Toast.LENGTH_SHORT).show();
                    totalCount = 0;
                }
            }
        }

        /**
         * Must be called before execute because doInBackground uses the context.
         */
        public void setActivity(Context context) {
            mContext = context;
        }
	}

    /**
     * Updates the progress dialog with "record X of Y", using totalCount as Y, and enables its
     * cancel button only while the task allows cancelling. A value of -1, or no dialog yet, is
     * ignored, although a dialog rebuilt later shows mProgress.
     */
    @Override
    public void progressUpdate(int progress, int max) {
        if (progress != -1
                && max != -1
                && mUnlockRecordProgressDialog != null) {
            mProgress = progress;
            String message = getString(R.string.update_status_get_data_recordXofY, progress, totalCount);
            mUnlockRecordProgressDialog.setMessage(message);
            Log.i("InstanceUploaderActivity", "mInstanceUploaderTask.isCancellable: " + mGetDataStatusTask.isCancellable);
            mUnlockRecordProgressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).setEnabled(mGetDataStatusTask.isCancellable);
            mUnlockRecordProgressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).invalidate();
        }
    }

    /**
     * Each result entry holds a record key, a status and a message. Successes delete the local
     * record, and failures add a line to results. Example: three entries, one without a local
     * record, one failed with "timeout" and one success, give totalCount 3, one success, one
     * failure, and results "\n- FormA : timeout\n". The summary dialog opens only when something
     * was counted.
     */
    @Override
    public void updateStatusComplete(ArrayList<String[]> result) {
        Log.i(LOG_TAG, "updateStatusComplete");

        FileDbAdapter fda = null;
        try {
            // removeDialog discards the progress dialog so a later run builds a new one, and
            // mCurrentDlg is cleared so onResume does not show it.
            removeDialog(UPDATE_STATUS_PROGRESS_DIALOG);

            mCurrentDlg = 0;

            // Detached so the finished task holds no reference to this activity.
            if (mGetDataStatusTask != null) {
                mGetDataStatusTask.setUpdateStatusListener(null);
            }
            this.totalCountFailed = 0;
            this.totalCountSuccess = 0;
            totalCount = result.size();

            int count = result.size();
            fda = new FileDbAdapter(this);
            fda.open();

            results = "\n";

            for (int i = 0; i < count; i++) {
                Cursor recordList = fda.fetchInstanceBySmsKey(result.get(i)[0]);
                try {
                    // The column values are read only after the count check, since an empty
                    // cursor has no row to read.
                    if (recordList.getCount() > 0) {
                        String formName = recordList.getString(recordList.getColumnIndex("form_name"));
                        String keyId = recordList.getString(recordList.getColumnIndex("_id"));
                        // The task's failure constant marks a failed entry; any other status
                        // counts as success.
                        if (result.get(i)[1].equals(UpdateGetDataStatusTask.ACTION_UPDATA_STATUS_FAILDED)) {
                            totalCountFailed++;

                            results += "- " + formName + " : " + result.get(i)[2] + "\n";
                        } else {
                            totalCountSuccess++;
                            Log.i(LOG_TAG, "delete file with keyid: " + keyId);
                            // Also removes forms and instances left with no record.
                            fda.deleteFile(Long.valueOf(keyId));

                            // delete the orphan form
                            fda.removeOrphanForms();
                            fda.removeOrphanInstances();
                        }
                    }
                } finally {
                    if (recordList != null) {
                        recordList.close();
                    }
                }
            }

            if (totalCountFailed != 0 || totalCountSuccess != 0) {
                // showDialog reuses a dialog already built for the same id, so it is removed first
                // and onCreateDialog builds the message from the new counts.
                removeDialog(UPDATE_STATUS_INFORM_DIALOG);
                showDialogInPause(UPDATE_STATUS_INFORM_DIALOG);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fda != null) {
                fda.close();
            }
        }
    }

    /**
     * Only an InstanceChooserTabs parent shows per-tab counts; other parents are skipped.
     */
    private void updateParentCountTabs() {
        if (getParent() instanceof InstanceChooserTabs) {
			((InstanceChooserTabs) getParent()).updateTabs();
		}
    }

    /**
     * Builds the delete confirmation with the selection size fixed at build time. The click
     * handler removes the dialog, so the next delete builds it with the current count. BUTTON1 is
     * the "yes" button set by setButton, and BUTTON2 the "no" button set by setButton2.
     */
    private AlertDialog createDeleteDialog() {
        mAlertDialog = new AlertDialog.Builder(getContext()).create();
        mAlertDialog.setTitle(getString(R.string.delete_from_device));
        mAlertDialog.setMessage(getString(R.string.delete_confirm_many, mSelected.size()));

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                removeDialog(DELETE_CONFIRM_DIALOG);
                mCurrentDlg = 0;

                switch (i) {
                    case DialogInterface.BUTTON1: // delete
                        deleteAndUnlockRecords();
                        break;
                    case DialogInterface.BUTTON2: // do nothing
                        break;
                }
            }
        };

        mAlertDialog.setCancelable(false);
        mAlertDialog.setButton(getString(R.string.yes), dialogClickListener);
        mAlertDialog.setButton2(getString(R.string.no), dialogClickListener);

        return mAlertDialog;
    }

    /**
     * Builds the update-failed dialog from mArrResult; it returns null when there is no data.
     * "Cancel" finishes the activity, and "Retry" runs unlockRecords again. A second element is
     * shown as the message with retry offered; otherwise the code in element 0 picks the message,
     * and only codes "0" and "2" offer retry.
     */
    private Dialog createUpdateStatusFailedDialog() {
        if (mArrResult == null) {
            return null;
        }

        String result = mArrResult.get(0);
        mUpdateStatusFailedDialog = new AlertDialog.Builder(getContext()).create();
        mUpdateStatusFailedDialog.setTitle(getString(R.string.update_status_get_data_failed));
        DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mCurrentDlg = 0;

                dialog.dismiss();
                switch (which) {
                    case DialogInterface.BUTTON1:
                        finish();
                        break;
                    case DialogInterface.BUTTON2:
                        unlockRecords();
                        break;
                    default:
                        break;
                }
            }
        };

        mUpdateStatusFailedDialog.setButton(getString(R.string.cancel), dialogOnClickListener);
        if (mArrResult.size() > 1) {
            mUpdateStatusFailedDialog.setMessage(mArrResult.get(1));
            mUpdateStatusFailedDialog.setButton2(getString(R.string.retry), dialogOnClickListener);
        } else {
            // Unrecognised codes leave the dialog with no message.
            if ("0".equals(result)) {
                mUpdateStatusFailedDialog.setMessage(getString(R.string.update_status_get_data_no_internet_msg2));
                mUpdateStatusFailedDialog.setButton2(getString(R.string.retry), dialogOnClickListener);
            } else if ("2".equals(result)) {
                mUpdateStatusFailedDialog.setMessage(getString(R.string.update_status_get_data_connection_timeout_msg));
                mUpdateStatusFailedDialog.setButton2(getString(R.string.retry), dialogOnClickListener);
            } else if ("4".equals(result)) {
                mUpdateStatusFailedDialog.setMessage(getString(R.string.out_of_memory));
            } else if ("6".equals(result)) {
                mUpdateStatusFailedDialog.setMessage(getString(R.string.account_changed));
            } else if ("7".equals(result)) {
                mUpdateStatusFailedDialog.setMessage(getString(R.string.sd_card_full));
            } else if ("8".equals(result)) {
                mUpdateStatusFailedDialog.setMessage(getString(R.string.update_status_get_data_failed));
            }
        }

        return mUpdateStatusFailedDialog;
    }

    /**
     * Builds the server-update progress dialog. When it is rebuilt during a run, mProgress is
     * non-zero and it shows "record X of Y" at once; otherwise it asks the user to wait. Its
     * cancel button cancels the task with interruption allowed.
     */
    private Dialog createLoadRecordProgressDialog() {
        Log.i(LOG_TAG, "createLoadRecordProgressDialog totalCount:" + totalCount);
        mUnlockRecordProgressDialog = new ProgressDialog(getContext());
        mUnlockRecordProgressDialog.setTitle(getString(R.string.update_status_get_data_updating_record));
        if (mProgress != 0) {
            String message = getString(R.string.update_status_get_data_recordXofY, mProgress, totalCount);
            mUnlockRecordProgressDialog.setMessage(message);
        } else {
            mUnlockRecordProgressDialog.setMessage(getString(R.string.please_wait));
        }
        mUnlockRecordProgressDialog.setIndeterminate(true);

        // Not cancellable, and onKeyDialog swallows the search key, so only the cancel button ends
        // it.
        mUnlockRecordProgressDialog.setCancelable(false);
        mUnlockRecordProgressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                mCurrentDlg = 0;
                if (mGetDataStatusTask != null) {
                    mGetDataStatusTask.cancel(true);
                }
            }
        });
        mUnlockRecordProgressDialog.setOnKeyListener(onKeyDialog);
        return mUnlockRecordProgressDialog;
    }

	/**
	 * Builds the dialog for an id and records the id in mCurrentDlg, so a dialog open during
	 * recreation is shown again by onResume. Unknown ids, and the failed dialog without data,
	 * return null.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Log.i(LOG_TAG, "onCreateDialog: " + id);
        Dialog aler = null;
        mCurrentDlg = id;
        switch (id) {
            case DELETE_CONFIRM_DIALOG:
				aler = createDeleteDialog();
                break;
			case DELETE_PROGRESS_DIALOG:
				aler = createDeleteRecordProgressDialog();
                break;
            case UPDATE_STATUS_INFORM_DIALOG:
                aler = new AlertDialog.Builder(getContext()).create();
                mInformDialog = (AlertDialog) aler;
                mInformDialog.setTitle(getString(R.string.update_status_get_data_result));

                // Picks the summary by outcome. Example: 2 successes and 1 failure of 3 use the
                // mixed message with (2, 3, 1, 3); failure details are added when results holds
                // more than whitespace.
                String message = "";
                if (totalCountSuccess > 0 && totalCountFailed > 0) {
                    message += getString(R.string.update_status_get_data_uccessful_and_failed,
                            totalCountSuccess,
                            totalCount,
                            totalCountFailed,
                            totalCount);
                } else if (totalCountSuccess > 0 && totalCountFailed == 0) {
                    message += getString(R.string.update_status_get_data_all_successful,
                            totalCountSuccess,
                            totalCount);
                } else {
                    if (totalCountSuccess == 0 && totalCountFailed > 0) {
                        message += getString(R.string.update_status_get_data_some_failed,
                                totalCountFailed, totalCount);
                    }
                }

                if (!results.trim().equals("")) {
                    message = message + getString(R.string.error_details) + results;
                }
                mInformDialog.setMessage(message);

                // OK ends the cycle by clearing selection, counters and details and reloading the
                // list and tab counts.
                DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mCurrentDlg = 0;
                        mSelected.clear();
                        refreshView();
                        refreshItemsChecked();
                        totalCountFailed = 0;
                        totalCountSuccess = 0;
                        results = "\n";
                        updateParentCountTabs();
                    }
                };

                mInformDialog.setButton(getString(R.string.ok), dialogOnClickListener);
                mInformDialog.setCancelable(false);
                mInformDialog.setOnKeyListener(onKeyDialog);
                break;
            case UPDATE_STATUS_PROGRESS_DIALOG:
                aler = createLoadRecordProgressDialog();
                break;
            case ALERT_UPDATE_STATUS_FAILED_DIALOG:
                aler = createUpdateStatusFailedDialog();
                break;
            case OPEN_SENT_RECORD_DIALOG:
                aler = createOpenSentRecordDialog();
                break;
            case SAVING_BULK_SIGNATURE_PROGRESS_DIALOG:
                aler = createSavingBulkSignProgressDialog();
                break;
		}

		return aler;
    }

    /**
     * Shows the dialog now if the activity is visible. Otherwise it only stores the id, and
     * onResume shows it.
     */
    private void showDialogInPause(int id) {
        mCurrentDlg = 0;
		if (!isPaused) {
			showDialog(id);
		} else {
			mCurrentDlg = id;
		}
    }

    /**
     * Writes arrFormInstance to the file named by org using Java serialization. It does nothing
     * without storage, and writes only when DISPATCH_PATH exists or can be created; write errors
     * are logged.
     */
    public void saveArrFormInstanceOrg(String org) {
        // check the storage
        if (!FileUtils.isStorageAvailable()) {
            return; // Storage is not available
		}

        if (FileUtils.createFolder(GlobalConstants.DISPATCH_PATH)) {
            try {
				FileOutputStream fos;
				ObjectOutputStream out;

                fos = new FileOutputStream(org);
				out = new ObjectOutputStream(fos);
                out.writeObject(arrFormInstance);
				out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops any running filter on the adapter, releases the rows, unregisters both receivers and
     * saves the review-status filter for the next instance.
     */
    @Override
    protected void onDestroy() {
		Log.i(LOG_TAG, "onDestroy");
        if (mInstances != null) {
            ((FormInstanceAdapter.FormInstanceFilter) (mInstances.getFilter())).setCancelled(true);
        }
		if (arrFormInstance != null) {
			arrFormInstance.clear();
			arrFormInstance = null;
        }
        if (mBulkSignatureReceiver != null) {
            unregisterReceiver(mBulkSignatureReceiver);
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that is the normal case when submit-all never ran or already finished, so it
        // is ignored.
        if (mSubmitAllReceiver != null) {
            try {
                unregisterReceiver(mSubmitAllReceiver);
            } catch (IllegalArgumentException e) {

            }
        }

        saveScreenState();

        super.onDestroy();
    }

    /**
     * Hands a still-running update task to the next instance, which re-attaches it in onResume; a
     * finished or absent task yields null.
     */
    @Override
	public Object onRetainNonConfigurationInstance() {
        Log.i(LOG_TAG, "onRetainNonConfigurationInstance");
        if ((mGetDataStatusTask != null) && mGetDataStatusTask.getStatus() != AsyncTask.Status.FINISHED) {
			return mGetDataStatusTask;
		} else {
			return null;
        }
    }

    /**
     * Plain progress dialog kept in a field so deleteComplete can dismiss it.
     */
    private Dialog createDeleteRecordProgressDialog() {
        Log.i(LOG_TAG, "createDeleteRecordProgressDialog");
        mDeleteRecordProgressDialog = new ProgressDialog(getContext());
        mDeleteRecordProgressDialog.setTitle(getString(R.string.deleting_records));
        mDeleteRecordProgressDialog.setMessage(getString(R.string.please_wait));
        mDeleteRecordProgressDialog.setCancelable(false);
        return mDeleteRecordProgressDialog;
    }

    /**
     * Dialogs and inflated views use the parent activity when this one is embedded, and this
     * activity otherwise.
     */
    private Context getContext() {
        if (getParent() != null) {
            return getParent();
        } else {
            return this;
        }
    }

    /**
     * Menu shows the grandparent's menu dialog. Back returns home for such accounts, otherwise
     * steps back through whichever ancestor is a NavBarStyleMainActivity. Unhandled keys fall
     * through to the default.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (getParent() != null) {
                    if (getParent().getParent() instanceof NavBarStyleMainActivity) {
                        ((NavBarStyleMainActivity) getParent().getParent()).showMenuDialog();
                    }
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                if (CommonUtils.getInstance().isBayadaAccount(this)) {
                    if (getParent() != null && getParent() instanceof NavBarStyleMainActivity) {
                        ((NavBarStyleMainActivity) getParent()).backToHome();
                        return true;
                    }
                }
                if (getParent() instanceof NavBarStyleMainActivity) {
                    ((NavBarStyleMainActivity) getParent()).backToPrevious();
                    return true;
                } else if (getParent() != null) {
                    if (getParent().getParent() instanceof NavBarStyleMainActivity) {
                        ((NavBarStyleMainActivity) getParent().getParent()).backToPrevious();
                        return true;
                    }
                }
                break;
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Consumes only the search key so it cannot act while these dialogs are shown; other keys keep
     * their normal handling.
     */
    DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
            return (arg1 == KeyEvent.KEYCODE_SEARCH);
        }
    };

    /**
     * Row taps reported by the adapter open the record, like onListItemClick.
     */
    OnListItemClickListener mOnListItemClickListener = new OnListItemClickListener() {
        public void onItemClick(View v, FormInstance instance) {
            openRecord(instance);
        }
    };

    /**
     * Toggles the record's id in mSelected, copies the checkbox state into the ListView at the
     * position stored in its tag, then updates the buttons.
     */
    OnListItemClickListener mOnListCheckboxClickListener = new OnListItemClickListener() {
        public void onItemClick(View v, FormInstance instance) {
			Log.i(LOG_TAG, "onItemClick v:" + v);
            if (mSelected.contains(instance.getKeyId())) {
				mSelected.remove(instance.getKeyId());
			} else {
				mSelected.add(instance.getKeyId()); // Add
			}
            ListView ls = getListView();
            if (v instanceof CheckBox) {
                CheckBox cb = (CheckBox) v;
				Log.i(LOG_TAG, "onItemClick isChecked:" + cb.isChecked());
                ls.setItemChecked((Integer) cb.getTag(), cb.isChecked());
			}

			refreshActionButtons();
        }
    };

	/**
	 * Record waiting behind the sent-record warning, opened when the user presses OK.
	 */
	private FormInstance openItem = null;

    /**
     * The "do not show again" box is stored inverted, so a checked box turns the warning
     * preference off. The waiting record is then opened.
     */
    DialogInterface.OnClickListener openSentRecordOK = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            removeDialog(mCurrentDlg);
            mCurrentDlg = 0;
        	CheckBox obj = (CheckBox) openSentRecordDialog.findViewById(R.id.chkDonotShowAgain);
        	if (obj != null) {
				boolean chk = obj.isChecked();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AdvancedInstanceChooserList.this).edit();
        		editor.putBoolean(ServerPreferences.KEY_SHOW_WARNING_MSG_WHEN_OPEN_SENT_RECORD, !chk);
        		editor.commit();
				Log.i(LOG_TAG, "createOpenSentRecordDialog." + chk);
        	}
        	
            openRecord2(openItem);
        }
    };
    
    AlertDialog openSentRecordDialog = null;
    
    /**
     * Information dialog warning that a sent record is being opened, with the "do not show again"
     * box in its custom title view.
     */
    private Dialog createOpenSentRecordDialog() {
        Log.i(LOG_TAG, "createOpenSentRecordDialog");
        View view = View.inflate(getContext(), R.layout.open_sent_record_dialog, null);
        ImageView icon = (ImageView)view.findViewById(R.id.image);
        icon.setImageResource(android.R.drawable.ic_dialog_info);
        openSentRecordDialog = new AlertDialog.Builder(getContext()).create();
        openSentRecordDialog.setCancelable(false);
        openSentRecordDialog.setCustomTitle(view);
        TextView tvMessage = (TextView)view.findViewById(R.id.text);
        tvMessage.setText(getString(R.string.open_sent_record_message));
        openSentRecordDialog.setButton(getString(R.string.ok), openSentRecordOK);
        openSentRecordDialog.setOnKeyListener(onKeyDialog);
        openSentRecordDialog.setCancelable(false);
        return openSentRecordDialog;
    }

    /**
     * Kept in the shared field dialog; shown by startBulkSignature and dismissed through its id.
     */
    private Dialog createSavingBulkSignProgressDialog() {
        Log.i(LOG_TAG, "createSavingBulkSignProgressDialog");
        dialog = new ProgressDialog(getContext());
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.please_wait));
        return dialog;
    }
    
    /**
     * Sent records ("backup") first show a warning unless the user turned it off or the account is
     * one where isBayadaAccount is true. Any other type opens directly.
     */
    public void openRecord(FormInstance instance) {
		String type = getIntent().getStringExtra("type");
		if (type != null && type.equals("backup")) {
			boolean showOpenSentRecordDialog = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ServerPreferences.KEY_SHOW_WARNING_MSG_WHEN_OPEN_SENT_RECORD, true);
			if (showOpenSentRecordDialog && !CommonUtils.getInstance().isBayadaAccount(AdvancedInstanceChooserList.this)) {
				openItem = instance;
				showDialog(OPEN_SENT_RECORD_DIALOG);
			} else {
				openRecord2(instance);
			}
		} else {
			openRecord2(instance);
		}
	}

    /**
     * After storage checks, builds the form-entry intent with the form path taken from the
     * instance path. Records whose retrieve type is "menu tab" and that have no status go through
     * GetDataListActivity.DownloadTask, which is given the intent. All others start it directly.
     */
    public void openRecord2(FormInstance instance) {
        if (!FileUtils.isStorageAvailable()) {
            showCustomToast(getString(R.string.sd_card_is_not_available));
        } else if (!FileUtils.isAvailableSDCardSize()) {
            showCustomToast(getString(R.string.sdcard_full, Integer.valueOf(10)));
        } else {
            Intent action = new Intent(CommonUtils.getInstance().getFormEntryIntent(this));
            action.putExtra("formpath", getFormPathFromInstancePath(instance.getInstancePath()));
            action.putExtra("instancepath", instance.getInstancePath());
            action.putExtra("project_id", instance.getProjectId());
            action.putExtra("project_name", instance.getProjectName());
            action.putExtra("form_id", instance.getFormId());
            action.putExtra("form_name", instance.getFormName());
            action.putExtra("form_key", instance.getFormKey());
            action.putExtra("_id", instance.getKeyId());

            String status = CommonUtils.getInstance().getStatusOfRecord(this, instance.getInstancePath());
            Log.i(LOG_TAG, "onListItemClick status:" + status);

            String type = CommonUtils.getInstance().getRetrieveTypeOfRecord(this, instance.getInstancePath());
            if (type.equals("menu tab") && StringUtils.isNullOrEmpty(status)) {
                String[] params = new String[] { "",
                        instance.getProjectId(),
                        instance.getProjectName(),
                        instance.getFormId(),
                        instance.getFormName(),
                        instance.getFormKey(),
                        ""
                };

                GetDataListActivity.DownloadTask fileTaskDownload = new GetDataListActivity.DownloadTask(getContext(), action);
                fileTaskDownload.showUpdateFormProgressDialog();
                fileTaskDownload.execute(params);
            } else {
                startActivity(action);
            }
        }
    }

    /**
     * Finds the form definition behind an instance by cutting the trailing
     * "_dddd-dd-dd_dd-dd-dd.xml" stamp and taking the last path part. It looks for that name with
     * .xml, then .xhtml, under FORMS_PATH, and returns null if neither exists. Example:
     * ".../abc_1234-56-78_90-12-34.xml" gives FORMS_PATH + "/abc.xml". A path without the stamp
     * keeps its extension in the name.
     */
    private String getFormPathFromInstancePath(String instancePath) {
        Pattern timestamp = Pattern.compile("\\_[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}\\_[0-9]{2}\\-[0-9]{2}\\-[0-9]{2}\\.xml$");
        String [] pathList = timestamp.split(instancePath);
        String formPathBase = pathList[0];
        int pos = formPathBase.lastIndexOf("/");
        String formName = formPathBase.substring(pos + 1);

        File xmlDefinition = new File(GlobalConstants.FORMS_PATH + "/" + formName + ".xml");
        File xhtmlDefinition = new File(GlobalConstants.FORMS_PATH + "/" + formName + ".xhtml");

        if (xmlDefinition.exists()) {
            return xmlDefinition.getAbsolutePath();

        } else if (xhtmlDefinition.exists()) {
            return xhtmlDefinition.getAbsolutePath();
        }

        return null;
    }

    /**
     * Shows a centred short message in the layout's toast view, cancelling any message already
     * shown by the same Toast.
     */
    private void showCustomToast(String message) {
        View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.toast_view, null);

        // set the text in the view
        TextView tv = (TextView) view.findViewById(R.id.message);
        tv.setText(message);

        if (customToast != null) {
            customToast.cancel();
        }

        customToast.setView(view);
        customToast.setDuration(Toast.LENGTH_SHORT);
        customToast.setGravity(Gravity.CENTER, 0, 0);
        customToast.show();
    }

    /**
     * Saves the selection as an array along with sort order, filter, open dialog and update
     * counters; onCreate and onRestoreInstanceState read them back.
     */
    @Override
	protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		String[] selectedList = new String[mSelected.size()];
		for (int i = 0; i < mSelected.size(); i++) {
			selectedList[i] = mSelected.get(i);
		}

		outState.putStringArray(BUNDLE_SELECTED_ITEMS_KEY, selectedList);
		outState.putBoolean(SORT_STATE_KEY, mSort);
        outState.putString(CONDITION_KEY, mCondition);
        outState.putInt(KEY_CURRENT_DIALOG, mCurrentDlg);

        outState.putInt(KEY_TOTALCOUNT_FAILED, totalCountFailed);
        outState.putInt(KEY_TOTALCOUNT_SUCCESS, totalCountSuccess);
        outState.putInt(KEY_TOTALCOUNT, totalCount);
        outState.putString(KEY_RESULT_DETAIL, results);
        outState.putString(KEY_UPDATE_PROGRESS, updatedProgress);
        outState.putStringArrayList(KEY_SELECTED_INSTANCE, selectedInstances);
    }

    /**
     * Runs before onResume, so the counters and result details are back in place when onResume
     * shows the saved dialog again.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);

        totalCount = savedInstanceState.getInt(KEY_TOTALCOUNT);
        totalCountSuccess = savedInstanceState.getInt(KEY_TOTALCOUNT_SUCCESS);
        totalCountFailed = savedInstanceState.getInt(KEY_TOTALCOUNT_FAILED);
        mCurrentDlg = savedInstanceState.getInt(KEY_CURRENT_DIALOG);
        results = savedInstanceState.getString(KEY_RESULT_DETAIL);
    }

    /**
     * Registered in onCreate for accounts where isBayadaAccount is false; unregistered in
     * onDestroy.
     */
    BroadcastReceiver mBulkSignatureReceiver;

    /**
     * Bulk-signing state. mBulkItems is the queue of records to sign, sorted by form key.
     * mLoadedBulkItem is the record whose form is loaded in mFormEntryController, or null when no
     * run is active.
     */
    String mBulkFileName = "";
    List<FormInstance> mBulkItems = new ArrayList<FormInstance>();
    FormInstance mLoadedBulkItem = null;

    /**
     * Queues the selected rows that have a bulk-signature value, but only when no run is active.
     * They are sorted by form key so that records of one form sit together and each form is loaded
     * once. Totals are reset and the saving dialog shown only if something was queued.
     */
    void startBulkSignature() {
        if (mLoadedBulkItem == null) {
            int i;
            ListView ls = getListView();
            FormInstance record;
            Log.d(LOG_TAG, "processBulkSignature #1 " + ls.getCount());
            for (i = 0; i < ls.getCount(); i++) {
                record = (FormInstance) ls.getItemAtPosition(i);
                if (mSelected.contains(record.getKeyId()) && record.getBulkSignature() != null && !record.getBulkSignature().equals("")) {
                    mBulkItems.add(record);
                    Log.d(LOG_TAG, "processBulkSignature #1 startBulkSignature add path:" + record.getInstancePath());
                }
            }
            Collections.sort(mBulkItems, new Comparator<FormInstance>() {
                @Override
                public int compare(FormInstance lhs, FormInstance rhs) {
                    return lhs.getFormKey().compareTo(rhs.getFormKey());
                }
            });
        }
        // Also covers items left from an earlier run.
        if (mBulkItems.size() > 0) {
            mBulkTotal = mBulkItems.size();
            mSuccessCount = 0;
            showDialog(SAVING_BULK_SIGNATURE_PROGRESS_DIALOG);
        }
    }

    /**
     * Controller for the form loaded by FormLoaderTask; copyBulkSignatureFile edits its instance.
     */
    FormEntryController mFormEntryController;
    ProgressDialog dialog;
    /**
     * Queue size when the run started, and the number of records written; endBulkSignature reports
     * both.
     */
    int mBulkTotal = 0;
    int mSuccessCount = 0;

    /**
     * Ends a run: clears the loaded record and the selection, reloads the list and buttons,
     * deletes the captured signature file and reports successes against the total. Example: 5
     * queued and 4 written give "4 of 5".
     */
    void endBulkSignature() {
        mLoadedBulkItem = null;
        dismissDialog(SAVING_BULK_SIGNATURE_PROGRESS_DIALOG);
        mSelected.clear();
        refreshView();
        refreshItemsChecked();
        refreshActionButtons();

        File copiedSign = new File(mBulkFileName);
        Log.d(LOG_TAG, "endBulkSignature cleanup: delete bulk sign:" + copiedSign.getAbsoluteFile() + " -> " + copiedSign.delete());

        String message = getString(R.string.bulk_signature_result_message, mSuccessCount, mBulkTotal);
        CommonUtils.getInstance().showCustomToast(this, new Toast(this), message);
    }

    /**
     * Takes the leading records of the queue that share the loaded form's key and copies the
     * signature into them as one group. If the head belongs to another form, that form is loaded
     * and loadingComplete calls back here. Example: queue A1, A2, B1 with nothing loaded loads
     * A1's form; the next call groups A1 and A2; after that B1 triggers loading form B.
     */
    void processBulkSignature() {
        List<FormInstance> importItems = new ArrayList<FormInstance>();
        FormInstance record = null;
        Iterator<FormInstance> targets = mBulkItems.iterator();
        while (targets.hasNext()) {
            record = targets.next();
            if (mLoadedBulkItem != null && mLoadedBulkItem.getFormKey().equals(record.getFormKey())) {
                importItems.add(record);
            } else {
                // Stops at the first record of another form; record is left pointing at it, and it
                // is loaded next.
                break;
            }
        }
        if (importItems.size() > 0) {
            new CopySignatureTask().execute(importItems.toArray(new FormInstance[importItems.size()]));
        } else {
            // An empty queue leaves record null, and nothing happens.
            if (record != null) {
                mLoadedBulkItem = record;

                // The form path and the head record's instance path are passed, so the controller
                // comes back holding that record's data.
                FormLoaderTask fileTaskLoader = new FormLoaderTask();
                fileTaskLoader.setFormLoaderListener(this);
                fileTaskLoader.execute(new String[]{
                        getFormPathFromInstancePath(mLoadedBulkItem.getInstancePath()),
                        mLoadedBulkItem.getInstancePath()
                });
                Log.d(LOG_TAG, "processBulkSignature #2 load formdef:" + getFormPathFromInstancePath(mLoadedBulkItem.getInstancePath()));
            }
        }
    }

    /**
     * A controller means the form loaded, so processing goes on with its group.
     */
    @Override
    public void loadingComplete(Object result) {
        Log.d(LOG_TAG, "processBulkSignature #2 loadingComplete obj:" + result);
        if (result instanceof FormEntryController) {
            mFormEntryController = (FormEntryController) result;
            processBulkSignature();
        } else {
            // the form could not be loaded: skip every record of this form
            List<FormInstance> removeItems = new ArrayList<FormInstance>();
            for (FormInstance bulkItem : mBulkItems) {
                if (mLoadedBulkItem != null && mLoadedBulkItem.getFormKey().equals(bulkItem.getFormKey())) {
                    removeItems.add(bulkItem);
                }
            }
            for (FormInstance bulkItem : removeItems) {
                mBulkItems.remove(bulkItem);
                Log.d(LOG_TAG, "processBulkSignature #2 remove obj:" + bulkItem.getInstancePath());
            }
            // When the queue is empty the run ends; otherwise the next form is loaded.
            if (mBulkItems.size() == 0) {
                Log.d(LOG_TAG, "processBulkSignature #2 STOP");
                endBulkSignature();
            } else {
                processBulkSignature();
            }
        }
    }

    /**
     * Background task that writes the signature into each record of one group, all using the one
     * loaded controller, then continues the queue or ends the run.
     */
    private class CopySignatureTask extends AsyncTask<FormInstance, Void, Boolean> {
        @Override
        protected Boolean doInBackground(FormInstance... groupItems) {
            FormInstance current = null;
            try {
                Log.d(LOG_TAG, "processBulkSignature #3 group size:" + groupItems.length);
                for (FormInstance item : groupItems) {
                    current = item;
                    // The record the form was loaded with already holds its data; each other
                    // record's instance is imported into the controller first.
                    if (mLoadedBulkItem != item) {
                        Log.d(LOG_TAG, "processBulkSignature #3 import:" + item.getInstancePath());
                        FormLoaderTask.importData(item.getInstancePath(), mFormEntryController);
                    }
                    Log.d(LOG_TAG, "processBulkSignature #3 set data:" + item.getInstancePath());
                    copyBulkSignatureFile(item);
                    // Removed even when the copy or export failed, so the queue always shrinks.
                    mBulkItems.remove(item);
                }

                // An exception drops the failing item and leaves the rest of this group in the
                // queue. onPostExecute then calls processBulkSignature again, and the rest is
                // retried against the same loaded form.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                // Only the record being processed is dropped; a null current does nothing here.
                mBulkItems.remove(current);
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                Log.d(LOG_TAG, "processBulkSignature #3 mBulkItems.size:" + mBulkItems.size());
                // Runs on the UI thread and drives the next step.
                if (mBulkItems.size() > 0) {
                    processBulkSignature();
                } else {
                    Log.d(LOG_TAG, "processBulkSignature #3 STOP");
                    endBulkSignature();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Visits every question of the loaded form whose instance node is marked bulk signature and
     * still empty. It copies the captured image into a new media file beside the record and stores
     * the file name in that node. After the last question it restores the position, serializes the
     * instance and writes it back. A written record has its bulk-signature status cleared and
     * counts as a success. A record whose signature question is already filled is written without
     * a copy.
     */
    private boolean copyBulkSignatureFile(final FormInstance fileInfo) {
        Log.i(LOG_TAG, "copyBulkSignatureFile");
        FormEntryModel fem = mFormEntryController.getModel();
        // The starting position is saved so the controller can go back to it after the walk.
        org.elrovex.core.model.FormIndex oriIndex = fem.getFormIndex();
        mFormEntryController.jumpToIndex(org.elrovex.core.model.FormIndex.createBeginningOfFormIndex());
        FileDbAdapter fda = new FileDbAdapter(this);
        fda.open();
        // A one-element array lets the anonymous condition report a failed copy to this method.
        final boolean[] copyFailed = new boolean[1];
        FormDef.IncrementCondition condition = new FormDef.IncrementCondition() {
            @Override
            public boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef formDef) {
                // k is the depth of the current index; -1 is the start of the form. Groups and
                // other non-question elements never match.
                int k = indexes.size() - 1;
                if ((k != -1) && !(elements.elementAt(k) instanceof QuestionDef)) {
                    return false;
                }
                if (k >= 0) {
                    QuestionDef q = (QuestionDef) elements.elementAt(k);
                    TreeReference ref = formDef.getChildInstanceRef(elements, multiplicities);
                    TreeElement node = formDef.getInstance().resolveReference(ref);
                    // Only empty bulk-signature nodes are filled, so a second pass over the same
                    // instance changes nothing.
                    if (node != null && node.isBulkSignature() && node.getValue() == null) {
                        // The image goes beside the record's internal copy, and its folder is
                        // created first.
                        String oriFile = fileInfo.getInstancePath().replace(GlobalConstants.APP_PATH, GlobalConstants.INTERNAL_APP_PATH);
                        FileUtils.createFolder(oriFile.substring(0, oriFile.lastIndexOf("/") + 1));
                        // getNewMediaName picks a fresh file name with prefix "S" for this form.
                        String newFile = CommonUtils.getInstance().getNewMediaName(getContext(), "S", oriFile, oriFile.substring(0, oriFile.lastIndexOf("/") + 1) + "/" + "no_name.jpg", fileInfo.getFormId());
                        File newSign = new File(newFile);
                        File copiedSign = new File(mBulkFileName);
                        if (FileUtils.copyFile(copiedSign, newSign)) {
                            Log.i(LOG_TAG, "copyBulkSignatureFile orgFile:" + copiedSign + "->" + newFile);
                            node.setValue(new StringData(newSign.getName()));
                        } else {
                            Log.e(LOG_TAG, "copyBulkSignatureFile FAILED orgFile:" + copiedSign + "->" + newFile);
                            copyFailed[0] = true;
                        }
                        // Returning true ends this increment at the node just handled; the loop
                        // then goes on from there.
                        return true;
                    }
                }
                return false;
            }
        };
        org.elrovex.core.model.FormIndex index = fem.getFormIndex();
        try {
            do {
                // Moves to the next index the condition accepts; leaving the form means every node
                // has been visited.
                index = fem.getForm().incrementIndexByCondition(index, condition);
                if (!index.isInForm()) {
                    mFormEntryController.jumpToIndex(oriIndex);
                    org.elrovex.core.model.instance.FormInstance forminstance = mFormEntryController.getModel().getForm().getInstance();
                    XFormSerializingVisitor serializer = new XFormSerializingVisitor();
                    ByteArrayPayload payload = (ByteArrayPayload) serializer.createSerializedPayload(forminstance);

                    CommonUtils.getInstance().mElapseTime.start("exportData exportXmlFile");
                    // A failed image copy, or a failed write, leaves the record uncounted and its
                    // status unchanged.
                    if (!copyFailed[0] && exportXmlFile(payload, fileInfo.getInstancePath())) {
                        fda.updateBulkSignatureStatus(fileInfo.getInstancePath(), "");
                        mSuccessCount++;
                    }
                    break;
                }
            } while (true);
        } catch (OutOfMemoryError e) {
            // Running out of memory or stack on a large form is caught so the run goes on with the
            // next record.
            Log.i(LOG_TAG, "copyBulkSignatureFile OutOfMemoryError");
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.i(LOG_TAG, "copyBulkSignatureFile StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The database is closed on every path.
            fda.close();
        }

        return false;
    }

    /**
     * Reads the serialized instance into a buffer of the payload's length and writes it to path.
     * It is encrypted when EncryptionUtils is enabled and written as UTF-8 text otherwise. Returns
     * true only after a write; a read error, no bytes read or a write error returns false.
     */
    private boolean exportXmlFile(ByteArrayPayload payload, String path) {
        InputStream dataStream = payload.getPayloadStream();

        // The length is narrowed to int because a Java array cannot hold more than an int count of
        // bytes.
        int len = (int) payload.getLength();
        byte[] buf = new byte[len];
        try {
            if (dataStream.read(buf, 0, len) > 0) {
                // write to a file.
                try {
                    if (EncryptionUtils.ENABLED) {
                        EncryptionUtils.getInstance().encryptXMLFile(buf, path);
                    } else {
                        BufferedWriter bw = new BufferedWriter(new FileWriter(path));
                        // The payload bytes are decoded as UTF-8 before the text is written.
                        String xfd = new String(buf, "UTF-8");
                        bw.write(xfd);
                        bw.flush();
                        bw.close();
                    }
                    return true;
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Error writing XML file");
                    e.printStackTrace();
                    return false;
                }
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error reading from payload data stream");
            e.printStackTrace();
            return false;
        }

        return false;
    }
}
