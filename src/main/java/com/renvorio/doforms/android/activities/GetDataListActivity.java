/*
 * Runs a record search on a background GetDataTask, using the search conditions passed in the
 * starting intent. The activity receives results through the RecordDownloaderListener callbacks. A
 * download-type-0 run lists matching record names, which the user can check, page through with a
 * footer button, and send to a download-type-1 run. The records that run returns are listed as
 * FormInstance rows and opened in the form entry screen. The first string of mArrResult is a
 * status code that picks which dialog appears. Dialogs that come due while the activity is paused
 * are kept in mCurrentDlg and shown again in onResume. A task still running is retained across
 * configuration changes, and the results and progress are saved in the instance-state bundle.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.adapters.FormInstanceAdapter;
import com.renvorio.doforms.android.adapters.FormListAdapter;
import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.listeners.RecordDownloaderListener;
import com.renvorio.doforms.android.tasks.FormSynchronizerTask;
import com.renvorio.doforms.android.tasks.GetDataTask;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.MobileSettings;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Acts as the listener for every GetDataTask it starts, so downloadingComplete and progressUpdate
 * drive all screen changes after a download.
 */
public class GetDataListActivity extends ListActivity implements
		RecordDownloaderListener {
	/**
	 * Intent extra; when false, list rows have no checkboxes and tapping a row asks to retrieve or
	 * attach just that record.
	 */
	public static final String KEY_SHOW_CHECK_BOX = "show checkbox";
	public static final String KEY_SUBMIT_ACTION = "submit action";
	public static final String KEY_RETRIEVE_TYPE = "retrieve type";
	/**
	 * Possible values of the KEY_RETRIEVE_TYPE extra; onListItemClick compares a record's stored
	 * retrieve type with KEY_RETRIEVE_TYPE_MENU_TAB.
	 */
	public static final String KEY_RETRIEVE_TYPE_ACTION_BUTTON = "action button";
	public static final String KEY_RETRIEVE_TYPE_MENU_TAB = "menu tab";
	private static final String KEY_PROGRESS_COUNT = "progresscount";
	private static final String KEY_PROGRESS_TOTAL = "progresstotal";
	private static final String KEY_RESULT = "key result";
	private static final String KEY_CURRENT_DIALOG = "state_dialog";
	private static final String KEY_START_TIME = "starttime";
	/**
	 * Bundle key under which arrFormInstance is saved as a parcelable list, so the opened records
	 * survive recreation.
	 */
	public static final String KEY_INSTANCE_RECORDS = "instancerecord";
	private static final String logTag = "GetDataListActivity";
	public static final String KEY_CONDITIONS = "key conditions";
	public static final String KEY_IS_SELECTING_ATTACHED_RECORD = "is selecting attached record";
	public static final String ARRAY_RECORD_KEY = "array record";
	
	private ProgressDialog mLoadRecordProgressDialog;
	private ProgressDialog mCancelProgressDialog;
	private AlertDialog mInformDialog;
	private AlertDialog mUpdateFormFailedDialog;

	/**
	 * Dialog ids for showDialog and onCreateDialog; zero is kept free because mCurrentDlg uses 0
	 * to mean no pending dialog.
	 */
	private static final int LOAD_RECORD_INFORM_DIALOG = 1;
	private static final int ALERT_LOAD_RECORD_FAILED_DIALOG = 2;
	private static final int LOAD_RECORD_PROGRESS_DIALOG = 3;
	private static final int CANCEL_PROGRESS_DIALOG = 4;
	/**
	 * Request code for the form entry screen; only launches that use it reach the list refresh in
	 * onActivityResult.
	 */
	private static final int FORM_OPEN = 1001;

	/**
	 * Records returned by a type-1 download, taken from the ArrayList item in the callback values
	 * and shown by showResultRecord.
	 */
	private List<FormInstance> arrFormInstance;
	/**
	 * Strings from the last callback: index 0 is the status code, and the inform dialog reads
	 * indexes 1 and 2 as counts.
	 */
	private ArrayList<String> mArrResult = null;

	private String mGetDataStartTime = "";

	private boolean isPaused = false;
	/**
	 * True until showDataList first builds the name list; later type-0 results append to the
	 * existing adapter instead of replacing it.
	 */
	private boolean isFirstShowData = true;
	/**
	 * Set while another page of names is loading, so repeated footer taps do not start a second
	 * task.
	 */
	private boolean isDownloadingMoreData = false;
	/**
	 * Id of a dialog held back while paused, or CANCEL_PROGRESS_DIALOG once that dialog is
	 * created; onResume shows it and resets this to 0.
	 */
	private int mCurrentDlg = 0;
	private Toast customToast;

	/**
	 * Instance of current record list
	 */
	private FormInstanceAdapter mInstances;

	/**
	 * Position of the record opened for editing
	 */
	private int openedFormPosition = -1;
	/**
	 * Last progress values from progressUpdate, saved in the bundle so a recreated progress dialog
	 * can show them.
	 */
	private int mProgress = 0;
	private int mProgressTotal = 0;

	public boolean isShowCheckboxOnFormList = true;
	/**
	 * Set when a single record is confirmed from the tap-only list; the type-1 completion then
	 * opens the first returned record and finishes.
	 */
	public boolean isImmediatelyOpenAfterDownloading = false;
	
	private GetDataTask mGetDataTask;
	/**
	 * Paging state: downloadingComplete only loads another page when mPosition is above zero and
	 * mForm is not empty. This class only resets them, and they are public, so other code holding
	 * the activity can set them.
	 */
	public String mForm;
	public int mPosition;
	/**
	 * Accumulates one String[] per matching record across all pages; the list uses index 4 as the
	 * display name and index 6 as the record key.
	 */
	private List<String[]> recordsForDownload = new ArrayList<String[]>();
	/**
	 * Static, so each onCreate overwrites it and getSubmitAction returns the value from the latest
	 * instance.
	 */
	public static String mSubmitAction = "";
	/** 
	 * Records selected for download.
	 * Trimmed by the number of records already downloaded before a retry.
	 */
	private String[][] downloadingRecordsForRetry;	
	public boolean mIsRemoveFromReview = false;
	private boolean mIsSelectingAttachedRecordKey = false;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Checks run in order: storage present, free space, then connectivity. Only the
		// connectivity branch starts or resumes work.
		Log.i(logTag, "onCreate");
		super.onCreate(savedInstanceState);
		CommonUtils.getInstance().setdoFormsContentView(this,
				R.layout.getdata_list);
		CommonUtils
				.getInstance()
				.setdoFormsTitle(
						this,
						getString(R.string.get_data_title)
								+ " > "
								+ getString(R.string.search_title)
								+ " > "
								+ getString(R.string.get_data_search_results));
		// Checkboxes are on by default when the caller does not send the extra.
		isShowCheckboxOnFormList = getIntent().getBooleanExtra(
				KEY_SHOW_CHECK_BOX, true);
		mSubmitAction = getIntent().getStringExtra(KEY_SUBMIT_ACTION);
		mIsRemoveFromReview = getIntent().getBooleanExtra("removeFromReview", false);
		Log.i(logTag, "onCreate - mIsRemoveFromReview:" + mIsRemoveFromReview);
		mIsSelectingAttachedRecordKey = getIntent().getBooleanExtra(KEY_IS_SELECTING_ATTACHED_RECORD, false);
		
		customToast = new Toast(this);
		// Restores results and progress saved by onSaveInstanceState, so a rotated screen can show
		// data without downloading again.
		if (savedInstanceState != null) {
			Log.i(logTag, "onCreate - savedInstanceState != null");
			mProgress = savedInstanceState.getInt(KEY_PROGRESS_COUNT);
			mProgressTotal = savedInstanceState.getInt(KEY_PROGRESS_TOTAL);
			mArrResult = savedInstanceState.getStringArrayList(KEY_RESULT);
			mCurrentDlg = savedInstanceState.getInt(KEY_CURRENT_DIALOG);
			mGetDataStartTime = savedInstanceState.getString(KEY_START_TIME);
			arrFormInstance = savedInstanceState.getParcelableArrayList(KEY_INSTANCE_RECORDS);
		}
		
		if(!FileUtils.isStorageAvailable()) {
			CommonUtils.getInstance().showCustomToast(this, customToast, getString(R.string.sd_card_is_not_available));
		} else if (!FileUtils.isAvailableSDCardSize()) {
			CommonUtils.getInstance().showCustomToast(this, customToast, getString(R.string.sdcard_full, 10));
		} else if (CommonUtils.getInstance().isInternetReady(this)) {
			// A fresh start downloads the list. After recreation, a task still running is taken
			// back from onRetainNonConfigurationInstance and pointed at this new instance;
			// otherwise the saved records are shown.
			if (savedInstanceState == null) {
				downloadListRecord();
			} else {
				Object data = getLastNonConfigurationInstance();
				if (data instanceof GetDataTask) {
					mGetDataTask = (GetDataTask) data;
					mGetDataTask.setSynchronizerListener(this);
				} else {
					showResultRecord();
				}
			}
		} else {
			// When offline, a non-cancelable dialog offers Close, which finishes, or a try-anyway
			// button that starts the list download regardless.
			View v = View.inflate(this, R.layout.no_internet_dialog, null);
			ImageView logo = (ImageView) v.findViewById(R.id.image);
			logo.setImageResource(android.R.drawable.ic_dialog_info);
			TextView txtMsg = (TextView) v.findViewById(R.id.text);
			txtMsg.setText(getString(R.string.get_data_no_internet_msg));
			mInformDialog = new AlertDialog.Builder(this).create();
			mInformDialog.setCancelable(false);
			mInformDialog.setCustomTitle(v);
			mInformDialog.setButton(getString(R.string.close), closeListener);
			mInformDialog.setButton2(
					getString(R.string.get_data_form_try_now_anyway),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							downloadListRecord();
						}
					});
			mInformDialog.show();
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case FORM_OPEN:
			// openedFormPosition is set only in onListItemClick, so records opened through
			// openRecord or DownloadTask never come back here.
			int position = openedFormPosition;
			// The bounds check guards against a stale position if the adapter changed while the
			// form was open.
			if (position >= 0 && position < mInstances.getCount()) {
				FormInstance currentInstance = mInstances.getItem(position);
				// Re-check status of the data file after the form was closed.
				long id = Long.parseLong(currentInstance.getKeyId());
				FileDbAdapter fda = new FileDbAdapter(this).openReadOnly();

                Cursor cs = fda.fetchFile(id);
                if(cs != null && cs.moveToFirst()) {
                    String type = cs.getString(cs
                            .getColumnIndex("type"));
                    String newStatus = cs.getString(cs
                            .getColumnIndex("status"));
                    Log.d(logTag, String.format("type:%s status:%s", type, newStatus));
                    // The record stays listed only while its data row is still incomplete and not
                    // pending; a missing row also removes it.
                    if(!"incomplete".equals(newStatus) || "pending".equals(type))
                        mInstances.remove(currentInstance);
                } else {
                    mInstances.remove(currentInstance);
                }

                // The cursor is closed first, and the finally block closes the database even if
                // closing the cursor throws.
                try {
                    if (cs != null && !cs.isClosed()) {
                        cs.close();
                    }
                } finally {
                    if (fda != null) {
                        fda.closeReadOnly();
                    }
                }

                // Once every listed record has been completed or removed, the screen has nothing
                // left to show and closes.
                if(mInstances.isEmpty()) {
                    finish();
                }

			}

			break;
		default:
			super.onActivityResult(requestCode, resultCode, intent);
			break;
		}
	}

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Row clicks here only act on the record list from a type-1 download; name rows from a
        // type-0 list are handled by the adapter's own listeners.
        if (mGetDataTask != null && mGetDataTask.getDownloadType() != 0) {
            if(!FileUtils.isStorageAvailable()) {
                CommonUtils.getInstance().showCustomToast(this, customToast, getString(R.string.sd_card_is_not_available));
            } else if (!FileUtils.isAvailableSDCardSize()) {
                CommonUtils.getInstance().showCustomToast(this, customToast, getString(R.string.sdcard_full, 10));
            } else {
                openedFormPosition = position;
                FormInstance item = (FormInstance) l.getItemAtPosition(position);
                // The same extras are built as in openRecord, but without removeFromReview, and
                // the screen is started for a result so the list can be refreshed afterwards.
                Intent i = new Intent(CommonUtils.getInstance().getFormEntryIntent(this));
                String path = getFormPathFromInstancePath(item.getInstancePath());
                i.putExtra("formpath", path);
                i.putExtra("instancepath", item.getInstancePath());
                i.putExtra("project_id", item.getProjectId());
                i.putExtra("project_name", item.getProjectName());
                i.putExtra("form_id", item.getFormId());
                i.putExtra("form_name", item.getFormName());
                i.putExtra("form_key", item.getFormKey());
                i.putExtra("_id", item.getKeyId());

                // Checking status of record
                String status = CommonUtils.getInstance().getStatusOfRecord(this, item.getInstancePath());
                Log.i(logTag, "onListItemClick status:" + status);
                String retrieveType = CommonUtils.getInstance().getRetrieveTypeOfRecord(this, item.getInstancePath());
                // A record retrieved from the menu tab with no status yet has its form updated
                // first by DownloadTask, which then opens the form itself. Every other case opens
                // the form at once.
                if (retrieveType.equals(GetDataListActivity.KEY_RETRIEVE_TYPE_MENU_TAB)) {
                    if (StringUtils.isNullOrEmpty(status)) {
                        // Seven-field record in the layout recordsForDownload uses, with only the
                        // project and form fields filled for the single-form download.
                        String[] rtnRecord = new String[7];
                        rtnRecord[0] = "";
                        rtnRecord[1] = item.getProjectId();
                        rtnRecord[2] = item.getProjectName();
                        rtnRecord[3] = item.getFormId();
                        rtnRecord[4] = item.getFormName();
                        rtnRecord[5] = item.getFormKey();
                        rtnRecord[6] = "";
                        DownloadTask mDownloadTask = new DownloadTask(this, i);
                        mDownloadTask.showUpdateFormProgressDialog();
                        mDownloadTask.execute(rtnRecord);
                    } else {
                        startActivityForResult(i, FORM_OPEN);
                    }
                }else {
                    startActivityForResult(i, FORM_OPEN);
                }

            }
        }
    }
	
	/**
	 * Download the list of records matching the search conditions
	 */
	private void downloadListRecord() {
		// Starts a new search from scratch: paging state and accumulated rows are cleared, and the
		// start time is stamped. downloadingRecordsForRetry is left as it is.
		showDialog(LOAD_RECORD_PROGRESS_DIALOG);
		isFirstShowData = true;
		mPosition = 0;
		mForm = null;
		recordsForDownload.clear();
		mGetDataTask = new GetDataTask();
		mGetDataTask.setSynchronizerListener(this);
		mGetDataTask.setActivity(GetDataListActivity.this);	
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
		// The start time is kept in the bundle through onSaveInstanceState.
		mGetDataStartTime = dateFormatter.format(new Date().getTime());
		String[] arrConditions = getIntent().getStringArrayExtra(
				KEY_CONDITIONS);
		mGetDataTask.execute(arrConditions); 
	}
	
	@Override
	public void downloadingComplete(ArrayList<Object> arrValues) {
		// The cancelling spinner is removed, and the listener is detached so the finished task
		// keeps no reference to this activity.
		removeDialog(CANCEL_PROGRESS_DIALOG);
		mGetDataTask.setSynchronizerListener(null);
		mArrResult = new ArrayList<String>();
		
		// Values are sorted by runtime type: strings become the status list, an ArrayList becomes
		// the record instances, and each String[] is one more matching row appended to
		// recordsForDownload.
		if (arrValues != null) {
			for (int i = 0; i < arrValues.size(); i++) {
				Object value = arrValues.get(i);
				if (value instanceof String) {
					mArrResult.add((String) value);
				} else if (value instanceof ArrayList<?>) {
					arrFormInstance = (List<FormInstance>) value;
				} else if (value instanceof String[]) {
					recordsForDownload.add((String[]) value);
				}
			}
			
		}		
		Log.d(logTag, "downloadingComplete - Total downloaded records:"
		+ recordsForDownload.size() + " TypeList:"
		+ (mGetDataTask.getDownloadType() == 0)
		+ " Form:" + mForm + " Position:" + mPosition);
		
		// Only list record is running and the size of records downloaded is equal 0
		// Begin to show loading more data
		if (recordsForDownload.isEmpty() 
				&& mGetDataTask.getDownloadType() == 0
				&& mPosition > 0 && !StringUtils.isNullOrEmpty(mForm)) {
			isDownloadingMoreData = false;
			isImmediatelyOpenAfterDownloading = false;
			showMoreDataList();
			return;
		}
		
		removeDialog(LOAD_RECORD_PROGRESS_DIALOG);
				
		
		// Codes in this first group open the failure dialog, and codes 9, 12, 13 and 33 open the
		// inform dialog. Screen updates below still run for every non-empty result.
		if (mArrResult != null && mArrResult.size() > 0) {
			if ("0".equals(mArrResult.get(0)) || "8".equals(mArrResult.get(0)) || "2".equals(mArrResult.get(0)) ||
					"4".equals(mArrResult.get(0)) || "10".equals(mArrResult.get(0)) || "6".equals(mArrResult.get(0)) ||
					"26".equals(mArrResult.get(0)) || "28".equals(mArrResult.get(0)) || "27".equals(mArrResult.get(0)) 
					|| "7".equals(mArrResult.get(0))) {
				showDialogInPause(ALERT_LOAD_RECORD_FAILED_DIALOG);
			} else {
				if ("9".equals(mArrResult.get(0))) {
					showDialogInPause(LOAD_RECORD_INFORM_DIALOG);
				} else if ("12".equals(mArrResult.get(0))) {
					showDialogInPause(LOAD_RECORD_INFORM_DIALOG);					
				} else if ("13".equals(mArrResult.get(0))) {
					showDialogInPause(LOAD_RECORD_INFORM_DIALOG);					
				} else if("33".equals(mArrResult.get(0))) {
                    showDialogInPause(LOAD_RECORD_INFORM_DIALOG);
                }
			}
			
			// Id 1 is the load-more footer button created in showDataList, so this is null when
			// there is no footer.
			View buttonLoadMore = getListView().findViewById(1);
			switch (mGetDataTask.getDownloadType()) {			
			case 0:
				isDownloadingMoreData = false;
				// After the first page, only rows past the adapter's current count are appended.
				// For example, an adapter showing 20 names with 35 accumulated rows gets rows 20
				// to 34. The footer is dropped when no further page position remains.
				if (!isFirstShowData) {
					FormListAdapter adapter = (FormListAdapter) getListAdapter();
					int count = adapter.getCount();
					List<String> loadedData = new ArrayList<String>();
					for (int i = count; i < recordsForDownload.size(); ++i) {
						loadedData.add(recordsForDownload.get(i)[4]);// Form name
					}
					adapter.addForms(loadedData);
					if (mPosition <= 0)
						getListView().removeFooterView(buttonLoadMore);
				} else {
					findViewById(R.id.buttonholder).setVisibility(View.VISIBLE);
					showDataList();
				}
				
				break;			
			case 1:
				// In the single-record flow the first returned instance is opened right away and
				// this screen closes.
				if(isImmediatelyOpenAfterDownloading) {
					isImmediatelyOpenAfterDownloading = false;
					
					if (arrFormInstance != null && arrFormInstance.size() > 0) {
						openRecord(arrFormInstance.get(0));						
					}
					finish();
				} else {
					// In the multi-select flow the selection buttons and footer are hidden, and
					// showDataRecord reports the result before showResultRecord lists the records.
					findViewById(R.id.buttonholder).setVisibility(View.GONE);
					if (buttonLoadMore != null)
						getListView().removeFooterView(buttonLoadMore);
					
					showDataRecord();
				}
				
				break;
				
			default:
				break;
			}
		} else {
			isImmediatelyOpenAfterDownloading = false;
			finish();
		}
	}

	private void showDataRecord() {
		// Code 100 with records, and code 1, both raise the inform dialog, which later shows the
		// records. Code 100 with no records just closes.
		if ("100".equals(mArrResult.get(0))) {
			if(arrFormInstance != null && arrFormInstance.size() > 0) {
				showDialogInPause(LOAD_RECORD_INFORM_DIALOG);
			} else {
				finish();
			}			
		} else if ("1".equals(mArrResult.get(0))) {
			showDialogInPause(LOAD_RECORD_INFORM_DIALOG);
		}
	}

	private void showDataList() {
		/*
		 * If there is no record to be displayed, an error will be displayed
		 */

		if (recordsForDownload == null || recordsForDownload.isEmpty()) {
			Log.d(logTag, "Nothing to display!");

			if ("1".equals(mArrResult.get(0))) {
				showDialogInPause(LOAD_RECORD_INFORM_DIALOG);
			} else if ("100".equals(mArrResult.get(0))) {
				finish();
			}			
		} else {
			// Building the list clears the first-show flag so later pages append through
			// downloadingComplete instead of rebuilding the adapter.
			isFirstShowData = false;
			final Button retrieveButton = ((Button) findViewById(R.id.retrieve_button));
			final Button toggleButton = ((Button) findViewById(R.id.select_all_button));
						
			retrieveButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					downloadSelection();
				}
			});

			List<String> records = new ArrayList<String>();
			List<String> recordKeys = new ArrayList<String>();
			// Names and keys are taken from the same row, so adapter positions match between
			// getItem and getRecordKey.
			for (String[] record : recordsForDownload) {
				records.add(record[4]);
				recordKeys.add(record[6]);
			}
			if(records.isEmpty()) {
				toggleButton.setEnabled(false);
				retrieveButton.setEnabled(false);
			}
			
			final FormListAdapter adapter = new FormListAdapter(this, records,
					isShowCheckboxOnFormList);
			adapter.setRecordKeys(recordKeys);

			// Tap-only mode hides both buttons. Tapping a row asks for confirmation, and that
			// record is then downloaded or returned to the caller.
			if (!isShowCheckboxOnFormList) {
				toggleButton.setVisibility(View.GONE);
				retrieveButton.setVisibility(View.GONE);

				adapter.setOnItemClick(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						FormListAdapter listAdapter = (FormListAdapter) getListAdapter();
						int pos = listAdapter.getPos(v);
						if (pos > -1) {
							showRetrieveRecordConfirmMessage(pos);
						}
					}

				});

			} else {
				adapter.setOnCheckChangeListener(new FormListAdapter.OnCheckStateChangeListener() {

					@Override
					public void onStateChange(FormListAdapter.CheckState newState) {
						// Any checked row enables Retrieve and turns the toggle into deselect-all;
						// with none checked, Retrieve is disabled.
						if (newState == null) {
							Log.w(logTag, "Check state is null!");
							return;
						}
						switch (newState) {
						case ALL:
						case MIXED:
							retrieveButton.setEnabled(true);
							toggleButton.setText(R.string.toggle_de_selected);
							break;
						case NONE:
							retrieveButton.setEnabled(false);
							toggleButton.setText(getString(R.string.toggle_selected));
							break;
						}
					}
				});
				
				toggleButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(!(v instanceof Button)) {
							return;
						}						
						Button b = (Button) v;
						
						// The toggle's current label decides the action: while it reads
						// select-all, every row is checked; otherwise every row is cleared.
						if(getString(R.string.toggle_selected).equalsIgnoreCase(b.getText()+"")) {
							b.setText(R.string.toggle_de_selected);
							adapter.setState(FormListAdapter.CheckState.ALL);
							retrieveButton.setEnabled(true);
						} else {
							retrieveButton.setEnabled(false);
							b.setText(getString(R.string.toggle_selected));
							adapter.setState(FormListAdapter.CheckState.NONE);
						}
					}
				});
			}

			/*
			 * Add a button at the bottom of the list to display the View More
			 * record
			 */
			ListView listView = getListView();
			// The footer is created only once, guarded by looking up id 1, and only while a
			// further page position exists. It is added before setListAdapter because older
			// ListView versions accept footers only before an adapter is set.
			if (mPosition > 0) {
				if (listView.findViewById(1) == null) {
					Button buttonLoadMore = new Button(this);
					buttonLoadMore.setGravity(Gravity.CENTER);
					buttonLoadMore.setTypeface(Typeface.DEFAULT_BOLD);
					buttonLoadMore.setTextColor(getResources().getColorStateList(
							R.drawable.button_text_color));
					buttonLoadMore
							.setBackgroundResource(R.drawable.new_style_gray_button);
					buttonLoadMore.setId(1);
					buttonLoadMore.setText(R.string.get_more_data);
					buttonLoadMore.setTextSize(23);
					buttonLoadMore.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Ignores taps while a page is already loading.
							if (!isDownloadingMoreData)
								showMoreDataList();
						}
					});
					listView.addFooterView(buttonLoadMore);
				}
			}

			setListAdapter(adapter);

			// Set divider for list of design elements
			int divColor = CustomLayoutUtils.getInstance().getFormListDividerColor(this, R.color.form_list_divider_color);
			int divSize = CustomLayoutUtils.getInstance().getFormListDividerThickness(this, R.integer.form_list_divider_thickness);
			if(listView != null) {
				listView.setDivider(new ColorDrawable(divColor));
				listView.setDividerHeight(divSize);
			}
		}
	}
	
	/**
	 * Load more record data and show at the below
	 */
	private synchronized void showMoreDataList() {
		showDialog(LOAD_RECORD_PROGRESS_DIALOG);
		Log.d(logTag, "showMoreDataList : " + isDownloadingMoreData);
		isDownloadingMoreData = true;
		// Uses the same conditions as the first search. recordsForDownload is not cleared, so the
		// next page's rows are appended and downloadingComplete adds only the new ones to the
		// adapter.
		mGetDataTask = new GetDataTask();
		mGetDataTask.setSynchronizerListener(this);
		mGetDataTask.setActivity(GetDataListActivity.this);
		String[] arrConditions = getIntent().getStringArrayExtra(KEY_CONDITIONS);
		mGetDataTask.execute(arrConditions); 
	}
	
	private void showDialogInPause(int id) {
		// Any held dialog is dropped first, so only the most recent deferred dialog is replayed on
		// resume.
		mCurrentDlg = 0;
		if (!isPaused) {
			showDialog(id);
		} else {
			mCurrentDlg = id;
		}
	}
	
	private void downloadSelection() {		
		ListAdapter adapter = getListAdapter();
		// Selection only works on the name list; if another adapter is showing, the screen closes.
		if (!(adapter instanceof FormListAdapter)) {
			Log.e(logTag, "Miss first step for download record list");
			finish();
			return;
		}
		// Aborts only when a retry array exists and the checked count matches neither the row
		// count nor the retry array length. With no retry array the check always passes.
		boolean isInitializeSelection = ((FormListAdapter) adapter).getCheckedItems().length != recordsForDownload
				.size();
		if (downloadingRecordsForRetry != null) {
			isInitializeSelection = isInitializeSelection
					&& (((FormListAdapter) adapter).getCheckedItems().length != downloadingRecordsForRetry.length);
		} else {
			isInitializeSelection = false;
		}
		if (isInitializeSelection) {
			Log.e(logTag, "Fail in validating checked items ");
			finish();
			return;
		}

		showDialog(LOAD_RECORD_PROGRESS_DIALOG);
		mGetDataTask = new GetDataTask();
		mGetDataTask.setSynchronizerListener(this);
		mGetDataTask.setActivity(GetDataListActivity.this);
		mGetDataTask.setDownloadType(1);
		mGetDataTask.setRetrieveType(getIntent().getStringExtra(KEY_RETRIEVE_TYPE));
		// On the first download, unchecked rows are removed from recordsForDownload, going from
		// the end so earlier indexes stay valid. For example, checks [true, false, true] remove
		// index 1 and leave two rows, which become the retry array.
		if (downloadingRecordsForRetry == null || downloadingRecordsForRetry.length == 0) {
			boolean[] rtnChecks = ((FormListAdapter) adapter)
					.getCheckedItems();
			for (int from = rtnChecks.length - 1; from >= 0; from--) {
				if (!rtnChecks[from]) { // Remove unchecked item
					recordsForDownload.remove(from);
				}
			}
			downloadingRecordsForRetry = recordsForDownload.toArray(new String[][] {});
		} else {
			// Normal case to reduce record list after each download 
			if (!mArrResult.get(0).equals("1")) {
				int currentPos = 0;
				try {
					currentPos = Integer.parseInt(mArrResult.get(1));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				Log.d(logTag, String.format("success:%1$d recordLength:%2$d", currentPos, downloadingRecordsForRetry.length));
				if (currentPos > 0) {
                    String[][] modifiedDownloadingRecords = new String[downloadingRecordsForRetry.length - currentPos][];

                    System.arraycopy(downloadingRecordsForRetry, currentPos, modifiedDownloadingRecords, 0, modifiedDownloadingRecords.length);

                    downloadingRecordsForRetry = modifiedDownloadingRecords;
				}
			}
		}		
		mGetDataTask.execute(downloadingRecordsForRetry);
		// Drops any scroll listener from the list once the record download starts.
		getListView().setOnScrollListener(null);
	}

	private Dialog createUpdateFormFailedDialog() {
		// Returns null when there is no result, so showDialog then has no dialog to show.
		if (mArrResult == null) {
			return null;
		}
		final String result = mArrResult.get(0);
		{
			mUpdateFormFailedDialog = new AlertDialog.Builder(this).create();
			mUpdateFormFailedDialog.setTitle(getString(R.string.get_data_failed));
			DialogInterface.OnClickListener det = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int button) {
					dialog.dismiss();
					// Only code 2 adds the Retry button. Retry repeats the record download when
					// the last task was type 1, and otherwise restarts the whole search.
					switch (button) {
					case DialogInterface.BUTTON2: // Retry
						if (mGetDataTask != null && mGetDataTask.getDownloadType() == 1) {
							Log.d(logTag, "Retry to download data records");
							downloadSelection();
						} else {
							Log.d(logTag, "Retry to download list records");
							// Reset all to download once again
							downloadListRecord();
						}
						break;
					case DialogInterface.BUTTON1: 	// Exit
						GetDataListActivity.this.finish();
						break;
					}
				}
			};
			// The Cancel button is set as the first button (BUTTON1), so pressing it reaches the
			// exit branch and closes the screen.
			mUpdateFormFailedDialog.setButton(getString(R.string.cancel), det);
			if ("0".equals(result)) {// Could not connect
				mUpdateFormFailedDialog.setMessage(getString(R.string.could_not_connect));
			} else if ("2".equals(result)) {
				mUpdateFormFailedDialog.setMessage(getString(R.string.get_data_connection_timeout_msg));
				mUpdateFormFailedDialog.setButton2(getString(R.string.retry), det);
			} else if ("4".equals(result)) {
				mUpdateFormFailedDialog.setMessage(getString(R.string.out_of_memory));
			} else if ("6".equals(result)) {
				mUpdateFormFailedDialog.setMessage(getString(R.string.account_changed));
			} else if ("26".equals(result)) {// DeviceID is wrong
				mUpdateFormFailedDialog.setMessage(getString(R.string.account_devideid_diff));
			} else if ("28".equals(result)) {
				mUpdateFormFailedDialog.setMessage(getString(R.string.require_8_digit_pin));
			} else if ("27".equals(result)) {// Mobile user disabled
				mUpdateFormFailedDialog.setMessage(getString(R.string.mobile_user_disable));
			} else if ("7".equals(result)) {// Sd card full
				mUpdateFormFailedDialog.setMessage(getString(R.string.sd_card_full));
			} else if ("8".equals(result)) {// Could not connect
				mUpdateFormFailedDialog
						.setMessage(getString(R.string.could_not_connect));
			}
		}
		return mUpdateFormFailedDialog;
	}
	
	private Dialog createLoadRecordProgressDialog() {
		Log.i(logTag, "createLoadRecordProgressDialog mProgressTotal:" + mProgressTotal);
		mLoadRecordProgressDialog = new ProgressDialog(this);
		mLoadRecordProgressDialog.setTitle(getString(R.string.get_data_loading_record));
		// Uses the saved progress when a count is known, so a dialog recreated after rotation does
		// not fall back to the plain wait message.
		if (mProgressTotal != 0) {
			String current = getString(R.string.get_data_recordXofY, mProgress, mProgressTotal);
			mLoadRecordProgressDialog.setMessage(current);
		} else {
			mLoadRecordProgressDialog.setMessage(getString(R.string.please_wait));
		}
		mLoadRecordProgressDialog.setIndeterminate(true);
		mLoadRecordProgressDialog.setCancelable(false);	
		mLoadRecordProgressDialog.setButton(
				ProgressDialog.BUTTON_NEGATIVE, 
				getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int id) {
            			// Cancelling the task and showing the cancelling spinner;
            			// downloadingComplete removes that spinner when it runs.
            			if(mGetDataTask != null) {
            				mGetDataTask.cancel(true);
            			}
            			showDialog(CANCEL_PROGRESS_DIALOG);
            	}});
		mLoadRecordProgressDialog.setOnKeyListener(onKeyDialog);
		mLoadRecordProgressDialog.setOnShowListener(new DialogInterface.OnShowListener(){
			@Override
			public void onShow(DialogInterface dialog) {
				// Centres the single Cancel button; the cast assumes the dialog lays its buttons
				// out in a LinearLayout.
				Button cancelBt = mLoadRecordProgressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cancelBt.getLayoutParams(); 
				params.gravity = Gravity.CENTER;
				cancelBt.setLayoutParams(params);
			}
	    });		
		return mLoadRecordProgressDialog;
	}
	

	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i(logTag, "onCreateDialog: " + id);
		View v;
		switch (id) {
		case LOAD_RECORD_INFORM_DIALOG:
			v = View.inflate(this, R.layout.no_internet_dialog, null);
			ImageView logo = (ImageView) v.findViewById(R.id.image);
			logo.setImageResource(android.R.drawable.ic_dialog_info);
			mInformDialog = new AlertDialog.Builder(this).create();
			mInformDialog.setCancelable(false);
			mInformDialog.setCustomTitle(v);
			// The dialog is built before this check, but with no result null is returned and no
			// dialog is shown.
			if (mArrResult == null) {
				return null;
			}
			// Reads indexes 1 and 2, so the inform dialog needs at least three result strings. A
			// zero in either count shows a message chosen by the status code; otherwise the two
			// counts fill the success text.
			if (mArrResult.get(1).equals("0") || mArrResult.get(2).equals("0")) {
				if ("9".equals(mArrResult.get(0))) { // locked
					((TextView) v.findViewById(R.id.text)).setText(
							getString(R.string.get_data_locked));
				} else if ("10".equals(mArrResult.get(0))) { // existed
					((TextView) v.findViewById(R.id.text)).setText(
							getString(R.string.get_data_existed));
				} else if ("12".equals(mArrResult.get(0))) {
					((TextView) v.findViewById(R.id.text)).setText(
							getString(R.string.get_data_server_timeout));
				} else if ("13".equals(mArrResult.get(0))) {
					((TextView) v.findViewById(R.id.text)).setText(
							getString(R.string.get_data_server_overquota));
				} else if("33".equals(mArrResult.get(0))) {
                    ((TextView) v.findViewById(R.id.text)).setText(getString(R.string.retrieve_record_access_denied_msg));
                } else {
					((TextView) v.findViewById(R.id.text)).setText(
							getString(R.string.get_data_no_record));
				}
			} else {
				((TextView) v.findViewById(R.id.text)).setText(getString(
						R.string.get_data_successfully, mArrResult.get(1), mArrResult.get(2)));
				// On success, the dialog closes itself after 1000 ms and the records are listed.
				// The try block absorbs the error if the dialog is already gone by then.
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						try{
                            dismissDialog(LOAD_RECORD_INFORM_DIALOG);
                            showResultRecord();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
					}
				}, 1000);
			}				
			mInformDialog.setButton(Dialog.BUTTON1,
					getString(R.string.done), 
					new DialogInterface.OnClickListener() {
                		public void onClick(DialogInterface dialog, int whichButton) {
                			 // Done closes the screen when the first count is 0, and otherwise
                			 // shows the records.
                			 if (mArrResult.get(1).equals("0")) {
                 				finish();
                 			} else {				
                 				showResultRecord();
                 			}
                	}});
			mInformDialog.setOnKeyListener(onKeyDialog);
			mInformDialog.setCancelable(false);
			mInformDialog.setOnShowListener(new DialogInterface.OnShowListener(){
				@Override
				public void onShow(DialogInterface dialog) {
					Button cancelBt = mInformDialog.getButton(Dialog.BUTTON1);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cancelBt.getLayoutParams();
					params.gravity = Gravity.CENTER;
					cancelBt.setLayoutParams(params);
				}
		    });	
			return mInformDialog;
		case ALERT_LOAD_RECORD_FAILED_DIALOG:
			return createUpdateFormFailedDialog();		
		case LOAD_RECORD_PROGRESS_DIALOG:
			return createLoadRecordProgressDialog();
		case CANCEL_PROGRESS_DIALOG:
			// Recording this id in mCurrentDlg means a pause during cancelling shows the spinner
			// again on resume.
			mCancelProgressDialog = new ProgressDialog(this);
			mCancelProgressDialog.setIndeterminate(true);
			mCancelProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mCancelProgressDialog.setCancelable(false);
			mCancelProgressDialog.setMessage(getString(R.string.cancelling));
			mCancelProgressDialog.setOnKeyListener(onKeyDialog);
			mCurrentDlg = CANCEL_PROGRESS_DIALOG;
			return mCancelProgressDialog;
		}

		return null;
	}
	
	DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int i) {
			// Close
			GetDataListActivity.this.finish();
		}
	};
	
	/**
	 * Shared by the dialogs so the search key cannot act on the screen while a dialog is up; every
	 * other key passes through.
	 */
	DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			// Prevent search key event
			if (keyCode == KeyEvent.KEYCODE_SEARCH)
				return true;
			return false;
		}

	};
	
	private void showResultRecord() {
		// Replaces the name list with the downloaded records; FORM_OPEN results and row clicks
		// then work on this adapter.
		if (arrFormInstance != null && arrFormInstance.size() > 0) {
			mInstances = new FormInstanceAdapter(this,
					android.R.layout.simple_list_item_2,
					android.R.id.text1, arrFormInstance);
			setListAdapter(mInstances);
		}
		
		if (mArrResult != null && mArrResult.size() > 0) {
			// Closes the screen when code 100 came back with no records, or when there is no
			// result at all.
			if ("100".equals(mArrResult.get(0))) {
				if(arrFormInstance == null || arrFormInstance.size() <= 0) {
					finish();
				}
			}			
		} else {
			finish();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_PROGRESS_COUNT, mProgress);
		outState.putInt(KEY_PROGRESS_TOTAL, mProgressTotal);
		outState.putStringArrayList(KEY_RESULT, mArrResult);
		outState.putInt(KEY_CURRENT_DIALOG, mCurrentDlg);
		// The cast assumes arrFormInstance is an ArrayList of parcelable items, as the task's
		// ArrayList value is.
		outState.putParcelableArrayList(KEY_INSTANCE_RECORDS, (ArrayList<? extends Parcelable>) arrFormInstance);
		outState.putString(KEY_START_TIME, mGetDataStartTime);
	}
	
	@Override
	protected void onResume()
	{
		isPaused = false;
		Log.i(logTag, "onResume mCurrentDlg:" + mCurrentDlg);
		// Shows the dialog that came due while paused, then clears the marker so it is not shown
		// twice.
		if (mCurrentDlg != 0) {
			Log.i(logTag, "onResume showDialog:" + mCurrentDlg);
			showDialog(mCurrentDlg);
			mCurrentDlg = 0;
		}
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		Log.i(logTag, "onPause");
		// Set before the super call so any result arriving from now on is deferred by
		// showDialogInPause.
		isPaused = true;		
		super.onPause();
	}
	
	@Override
	public void progressUpdate(int currentCount, int totalRecord, int total) {
		Log.i(logTag, "progressUpdate: " + currentCount + "/" + totalRecord
				+ " ~ " + total);
		
		// The text is 1-based while the stored mProgress stays 0-based: currentCount 0 of total 5
		// reads as record 1 of 5.
		String current = getString(R.string.get_data_recordXofY,
				currentCount + 1, total);
		mProgress = currentCount;
		mProgressTotal = total;
		if(mLoadRecordProgressDialog != null) {
			Log.i(logTag, "progressUpdate " + current);
			mLoadRecordProgressDialog.setMessage(current);
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		Log.i(logTag, "onRetainNonConfigurationInstance");
		// Only an unfinished task is handed over; a finished one returns null, so onCreate shows
		// the saved records instead.
		if(mGetDataTask != null
				&& !mGetDataTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			return mGetDataTask;
		}
		
		return null;
	}
	
	/**
	 * Derive the form file path from a data instance path by removing its
	 * timestamp suffix
	 * 
	 * @param instancePath path of data instance
	 * @return path of the matching .xml or .xhtml form, or null if none exists
	 */
	private String getFormPathFromInstancePath(String instancePath) {
		// Prepare form path
		Pattern p = Pattern
				.compile("\\_[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}\\_[0-9]{2}\\-[0-9]{2}\\-[0-9]{2}\\.xml$");
		String[] arrFormPath = p.split(instancePath);
		String formPath = arrFormPath[0];
		int formParamsPathIndex = formPath.lastIndexOf("/");
		formPath = formPath.substring(formParamsPathIndex + 1);

		File forms_path = new File(GlobalConstants.FORMS_PATH + "/" + formPath
				+ ".xml");
		// The .xml form is tried first, then .xhtml; with neither present, null is put in the
		// formpath extra.
		if (forms_path.exists()) {
			return forms_path.getAbsolutePath();
		} else {
			forms_path = new File(GlobalConstants.FORMS_PATH + "/" + formPath
					+ ".xhtml");
			if (forms_path.exists()) {
				return forms_path.getAbsolutePath();
			} else {
				return null;
			}
		}
	}	
	
	protected void showRetrieveRecordConfirmMessage(final int pos) {
		final AlertDialog mAlertDialog = new AlertDialog.Builder(this).create();
		mAlertDialog.setTitle(null);
		// The item text is quoted inside the message. Attach mode and retrieve mode differ only in
		// wording and in what Yes does.
		if(mIsSelectingAttachedRecordKey) {
			mAlertDialog.setMessage(getString(R.string.attach_record_confirm_msg, "\"" + ((FormListAdapter)getListAdapter()).getItem(pos) + "\""));
		} else {
			mAlertDialog.setMessage(getString(R.string.retrieve_record_confirm_msg, "\"" + ((FormListAdapter)getListAdapter()).getItem(pos) + "\""));
		}
		mAlertDialog.setCancelable(false);
		mAlertDialog.setButton(DialogInterface.BUTTON1,
				getString(R.string.yes),
				new DialogInterface.OnClickListener() {
           		public void onClick(DialogInterface dialog, int id) {
           			// In attach mode the record key and name go back to the caller, and nothing is
           			// downloaded.
           			if(mIsSelectingAttachedRecordKey) {
           				Intent intent =new Intent();  
           				
           				intent.putExtra("record_key", ((FormListAdapter)getListAdapter()).getRecordKey(pos));
           				intent.putExtra("form_record_name", ((FormListAdapter)getListAdapter()).getItem(pos));
           				setResult(RESULT_OK, intent); 
           				finish(); 
           			} else {
           				// Otherwise only this row is checked, so downloadSelection fetches just
           				// one record, and the immediate flag makes the completion open it and
           				// close.
           				FormListAdapter adapter = (FormListAdapter) getListAdapter();
               			adapter.setState(FormListAdapter.CheckState.NONE);
               			adapter.setItemChecked(pos, true);
               			isImmediatelyOpenAfterDownloading = true;
               			downloadSelection();
           			}
           		}
		});
		mAlertDialog.setButton(DialogInterface.BUTTON2,
				getString(R.string.no),
				new DialogInterface.OnClickListener() {
           		public void onClick(DialogInterface dialog, int id) {
           			mAlertDialog.dismiss();
           		}
           });
		
		mAlertDialog.show();
	}
	
	/**
	 * Started with startActivity rather than for a result, so onActivityResult does not refresh
	 * the list for records opened here.
	 */
	public void openRecord(final FormInstance instance) {
		if(!FileUtils.isStorageAvailable()) {
			showCustomToast(getString(R.string.sd_card_is_not_available));
		} else if (!FileUtils.isAvailableSDCardSize()) {
			showCustomToast(getString(R.string.sdcard_full, 10));
		} else {       
            Intent i = new Intent(CommonUtils.getInstance().getFormEntryIntent(this));
            
    		String path = getFormPathFromInstancePath(instance.getInstancePath());
    		i.putExtra("formpath", path);
			
			i.putExtra("instancepath", instance.getInstancePath());
			i.putExtra("project_id", instance.getProjectId());
			i.putExtra("project_name", instance.getProjectName());
			i.putExtra("form_id", instance.getFormId());
			i.putExtra("form_name", instance.getFormName());
			i.putExtra("form_key", instance.getFormKey());
			i.putExtra("_id", instance.getKeyId());
			// Passes on the review-removal flag that this screen received in its starting intent.
			i.putExtra("removeFromReview", mIsRemoveFromReview);
			Log.i(logTag, "openRecord: " + instance.getInstancePath() + " mIsRemoveFromReview:" + mIsRemoveFromReview);
			startActivity(i);
		}
	}
	
	protected void showCustomToast(String message) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.toast_view, null);

		// set the text in the view
		TextView tv = (TextView) layout.findViewById(R.id.message);
		tv.setText(message);
		
		// Reuses one Toast object, so a new message replaces the one on screen instead of queuing
		// behind it.
		if(customToast == null) {
			customToast = new Toast(this);
		}
		
		customToast.setView(layout);
		customToast.setDuration(Toast.LENGTH_SHORT);
		customToast.setGravity(Gravity.CENTER, 0, 0);
		customToast.show();
	}

	public static String getSubmitAction() {
		return mSubmitAction;
	}
	
	/**
	 * The DownloadTask will be run in an separated thread
	 * It will have all UI pop-up to show the progress
	 */
	public static class DownloadTask extends AsyncTask<String, Void, Boolean> {
		private final static String downloadLogTag = "GetDataListActivity.DownloadTask";

		ProgressDialog mUpdateDialog;
		FormSynchronizerTask fSTask;
		private Context context;

		public Intent openFormIntent = null;

		/**
		 * Set by the Cancel button. It stops doInBackground from starting the sync and stops
		 * onPostExecute from opening the form a second time.
		 */
		private boolean cancelDownload = false;

		public DownloadTask(Context context, Intent openFormIntent) {
			this.context = context;
			this.openFormIntent = openFormIntent;
		}

		/**
		 * Must be called before execute, because onPostExecute dismisses this dialog.
		 */
		public void showUpdateFormProgressDialog() {
			mUpdateDialog = new ProgressDialog(context);
			mUpdateDialog.setIndeterminate(true);
			mUpdateDialog.setCancelable(false);

			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
				// Opens the form first, then marks the download cancelled. If the sync task
				// already exists, it is flagged and cancelled; only that task is cancelled, not
				// this one, so onPostExecute still runs and skips the second open.
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Log.d(downloadLogTag, "Cancel pressed");
					context.startActivity(openFormIntent);
					cancelDownload = true;
					// Cancel opens the form right away and stops the sync task if the background
					// step has already created fSTask.
					if (fSTask != null) {
						fSTask.bCancelLookup = true;
						fSTask.cancel(true);
					}
				}
			};

			mUpdateDialog.setTitle(context
					.getString(R.string.update_form_data));
			mUpdateDialog.setMessage(context.getString(R.string.please_wait));
			mUpdateDialog.setIndeterminate(true);
			mUpdateDialog.setCancelable(false);
			mUpdateDialog.setButton(
					context.getString(R.string.cancel),
					cancelListener);
			mUpdateDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... values) {
			// Covers Cancel being pressed before the background step began.
			if (cancelDownload) {
				Log.d(downloadLogTag, "Download canceled before starting");
				return false;
			}

			// fSTask is assigned here, on the background thread, and the Cancel handler reads it;
			// it is null if Cancel comes first.
			fSTask = new FormSynchronizerTask();
			fSTask.setGlobalContext(context);
			return fSTask.downloadOneForm(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.d(downloadLogTag, "onPostExecute cancelDownload:"
					+ cancelDownload);
			// The dialog is dismissed on every path, including after a cancel.
			mUpdateDialog.dismiss();
			if (!cancelDownload) {
				// The last update-check time is saved only on success. Success and failure each
				// show their own toast, and the form opens in both cases.
				if (result) {
					MobileSettings.saveLastTimeCheckForUpdates(context);
					CommonUtils.getInstance().showCustomToast(
							context,
							context.getString(R.string.update_form_before_use_success),
							Gravity.BOTTOM, 0, 100);
				} else {
					CommonUtils.getInstance().showCustomToast(
							context,
							context.getString(R.string.update_form_before_use_failed),
							Gravity.BOTTOM, 0, 100);
				}
				// Update finished, open the form
				context.startActivity(openFormIntent);
			}
		}
	}
}
