/*
 * Drives a screen that fetches submitted-form reports and their notes from a remote server, stores
 * each response as a file under the report folder, and renders it. Every network request follows
 * one path: a caller sets the key it needs and calls showDialog with a LOADING_* id.
 * onCreateDialog records that id in downloadState, builds the URL and starts DownloadTask. The
 * task writes the response to a fixed file, and onPostExecute reads that file and shows it.
 * Startup is chained in a fixed order: form-hide list, then project and form spinners, then the
 * employee list, then the report list. When a download fails, several steps fall back to a
 * "_cached" copy of the file.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.adapters.FormInstanceAdapter;
import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.listeners.DownloadFileListener;
import com.renvorio.doforms.android.listeners.OnItemSpinnerChangeListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.views.FormInstanceSpinner;
import com.renvorio.doforms.android.views.PDFReportTable;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elrovex.core.model.utils.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Holds the filter spinners, the last parsed report and form-hide arrays, and the keys of the note
 * or PDF being acted on. The network callbacks and the UI code share these fields.
 */
public class ReportActivity extends doFormsActivity {

	private static final String TAG = "ReportActivity";
	
	/**
	 * Base address; every request URL built in onCreateDialog starts with it, followed by one of
	 * the API paths below or an inline path.
	 */
	public static final String NEST_SERVER = "http://report-server.example";
	public static final String API_DEVICE = "/api/DeviceManagementApi/Device/Decode";
	public static final String API_PDF = "/api/DownloadApi/MobileDownload/";
	public static final String API_DEVICE_UPDATE = "/api/DeviceManagementApi/DeviceUpdate/";
	public static final String API_EMPLOYEE = "/api/CaregiverManagementApi/CaregiversMobileSubmittedForms";
	public static final String API_FORM_HIDE = "/api/DownloadApi/ProjectFormHide";
	
	public static final boolean bNES_463 = false;

	/**
	 * The LOADING_* values serve as dialog ids for showDialog/onCreateDialog and are also stored
	 * in downloadState. DownloadTask uses that value to pick the target file and the post-download
	 * step.
	 */
	public static final int LOADING_LIST = 0;
	public static final int LOADING_PDF = 1;
	public static final int LOADING_NOTES = 2;
	public static final int LOADING_NOTES_UPDATE = 3;
	public static final int LOADING_NOTES_ADD = 4;
	public static final int LOADING_EMPLOYEE = 5;
	public static final int LOADING_FORM_HIDE = 6;
	public static final int LOADING_CACHED_DATA = 7;
	public static final int LOADING_REFRESH = 8;	

	public static final String XML_EXT = ".xml";
	public static final String XML_BAK = "_bak";
	public static final String XML_TMP = "_tmp";
	public static final String XML_CACHED = "_cached";
	
	public static final String FILE_EMPLOYEE_XML = GlobalConstants.REPORT_PATH + "employee" + XML_EXT;
	public static final String FILE_FORM_HIDE_XML = GlobalConstants.REPORT_PATH + "formhide" + XML_EXT;
	public static final String FILE_DEVICE_TXT = GlobalConstants.APP_PATH + "bayadadevicestatus.txt";

	/**
	 * Compared against a report entry's "editable" field in isAddable; only NOTE_LOCKED blocks
	 * adding a note.
	 */
	public static String NOTE_LOCKED = "0";
	public static String NOTE_BLANK = "1";
	public static String NOTE_FILLED = "2";
	public static String NOTE_LOCKED_NONOTE = "3";
	
	/**
	 * recordKey is set by a PDF row click and transId by a note row click. Both are read later
	 * when onCreateDialog builds the URL, so they must be set before showDialog is called.
	 */
	String formKey = "";
	String recordKey = "";
	String transId = "";
	String noteId = "";
	/**
	 * Written by onCreateDialog and read by DownloadTask on both threads. It holds the most
	 * recently created loading dialog id.
	 */
	int downloadState = 0;
	/**
	 * Set by the Cancel button of any loading dialog. It is checked before the download starts and
	 * again in onPostExecute, which resets it to false.
	 */
	private boolean cancelDownload = false;
	/**
	 * Update stamp created when a list request is built; it is saved as the last update date only
	 * after the list file arrives.
	 */
	String mNowUpd = "";

	/**
	 * Every visible form loaded from the local database. The project and form spinner lists are
	 * rebuilt from it.
	 */
	List<FormInstance> arrFormInstance;
	Hashtable<String, String> mFormNameList = new Hashtable <String, String>();
	
	FormInstanceSpinner mProjectSpinner;
	FormInstanceSpinner mFormSpinner;
	FormInstanceSpinner mEmployeeSpinner;
	FormInstanceSpinner mDateRangeSpinner;

	/**
	 * Note being updated or added; onCreateDialog reads its fields to build the update or add URL.
	 */
	PDFReportTable.ReportObj objNote;
	
	/**
	 * Rebuilds the form spinner for the newly chosen project and selects its first entry. It also
	 * hides the date-range controls until a form change shows them again.
	 */
	OnItemSpinnerChangeListener mProjectItemSpinnerChangeListener = new OnItemSpinnerChangeListener() {
		@Override
		public void OnChange(Object obj) {
			// for project index change
			FormInstanceAdapter adapterForm = new FormInstanceAdapter(
					ReportActivity.this,
					android.R.layout.simple_list_item_1,
					android.R.id.text1,
					parseFormByInstanceRecords(mProjectSpinner.getSelectedItem().getProjectId(), arrFormInstance));
			adapterForm.sort(null);
			mFormSpinner.setSuggestionSource(
					getString(R.string.search_condition_select_form),
					adapterForm);
			mFormSpinner.setSelectedIndex(0);

			findViewById(R.id.search_daterange).setVisibility(View.GONE);
			findViewById(R.id.search_daterange_fromto_container).setVisibility(View.GONE);

		}
	};

	/**
	 * Reloads the report list for the new form. The date-range spinner is shown only when a form
	 * key exists; for key "-1" it is reset to its first entry and the custom from/to pickers are
	 * re-evaluated.
	 */
	OnItemSpinnerChangeListener mFormItemSpinnerChangeListener = new OnItemSpinnerChangeListener() {
		@Override
		public void OnChange(Object obj) {
			
			refreshReportList();

			if (getFormCondition().equals("")) {
				findViewById(R.id.search_daterange).setVisibility(View.GONE);
			} else {
				findViewById(R.id.search_daterange).setVisibility(View.VISIBLE);
				if (getFormCondition().equals("-1")) {
					mDateRangeSpinner.setSelectedIndex(0);
					refreshDateRangeCustom();
				}
			}
		}
	};

	OnItemSpinnerChangeListener mEmployeeItemSpinnerChangeListener = new OnItemSpinnerChangeListener() {
		@Override
		public void OnChange(Object obj) {
			
			refreshReportList();
		}
	};

	/**
	 * A PDF cell's tag holds the record key. Other tag types are ignored, so no request is sent
	 * for them.
	 */
	View.OnClickListener pdfOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.i(TAG, "onClick pdf:" + v.getTag());
			if (v.getTag() instanceof String) {
				recordKey = (String) v.getTag();
				showDialog(LOADING_PDF);
			}
		}
	};

	/**
	 * A note cell's tag holds the transaction id. isAddable and the add-note URL use it later.
	 */
	View.OnClickListener noteOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.i(TAG, "onClick note:" + v.getTag());
			if (v.getTag() instanceof String) {
				transId = (String) v.getTag();
				showDialog(LOADING_NOTES);
			}
		}
	};

	/**
	 * An update cell's tag is the whole ReportObj. It is kept in objNote, so the update URL can
	 * take its note, transaction, caregiver and device ids.
	 */
	View.OnClickListener updateOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.i(TAG, "onClick note:" + v.getTag());

			objNote = (PDFReportTable.ReportObj) v.getTag();
			
			AlertDialog.Builder alert = new AlertDialog.Builder(
					ReportActivity.this);

			alert.setTitle(getResources().getString(R.string.report_notes));

			// Set an EditText view to get user input
			final EditText input = new EditText(ReportActivity.this);
			input.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			input.setText(objNote.nodeEntry);
			alert.setView(input);

			alert.setPositiveButton(getResources().getString(R.string.report_notes_update),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							String strNote = input.getText().toString();
							// The edited text replaces the note in objNote before the
							// LOADING_NOTES_UPDATE dialog starts the upload.
							objNote.noteEntry = strNote;

							Log.d(TAG, "objNote update:" + objNote + ", " + objNote.noteEntry);

							showDialog(LOADING_NOTES_UPDATE);
						}
					});

			alert.setNegativeButton(getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Canceled.
							dialog.cancel();
						}
					});

			alert.show();
		}
	};

	/**
	 * Refreshes the range label and the visibility of the custom pickers. Only the preset ranges
	 * reload the list at once; a custom range waits for the select button set up in initFilter.
	 */
	OnItemSpinnerChangeListener mDateRangeItemSpinnerChangeListener = new OnItemSpinnerChangeListener() {
		@Override
		public void OnChange(Object obj) {
			// The string refresh hides the from/to container first, and refreshDateRangeCustom
			// then decides whether to show it. This order means the second call sets the final
			// visibility.
			refreshDateRangeCustomString();
			refreshDateRangeCustom();

			String dateRangeStr = mDateRangeSpinner.getSelectedItem().getViewData();
			if (dateRangeStr.equals(getResources().getString(R.string.report_last_20_submissions))
					|| getResources().getString(R.string.bayada_last_10_days).equals(dateRangeStr)
					|| getResources().getString(R.string.bayada_last_20_days).equals(dateRangeStr)
					|| getResources().getString(R.string.bayada_last_30_days).equals(dateRangeStr)
					|| getResources().getString(R.string.bayada_last_45_days).equals(dateRangeStr)) {
				refreshReportList();
			}
		}
	};

	/**
	 * Wires the spinners and buttons, then starts the startup download chain with the form-hide
	 * request.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		
		super.onCreate(savedInstanceState);

		CommonUtils.getInstance().setdoFormsContentView(this, R.layout.report);
		CommonUtils.getInstance().setdoFormsTitle(this, "");

		mProjectSpinner = (FormInstanceSpinner) findViewById(R.id.search_project);		
		mProjectSpinner.setOnItemSpinnerChangeListener(mProjectItemSpinnerChangeListener);		
		mFormSpinner = (FormInstanceSpinner) findViewById(R.id.search_form);
		mFormSpinner.setOnItemSpinnerChangeListener(mFormItemSpinnerChangeListener);		

		final Button backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// While the notes table is visible, back returns to the report view; otherwise it
				// asks the hosting tab activity to go home.
				if (((PDFReportTable) findViewById(R.id.notes_list_table))
						.getVisibility() == View.VISIBLE) {
					// change to report view
					showReportItems(true);

					showPlainNoteItems(false);
										
				} else {
					if (getParent() instanceof NavBarStyleMainActivity) {
						((NavBarStyleMainActivity) getParent()).backToHome();
					}	
				}
			}
		});

		// Collects a new note for the current transId. A fresh ReportObj carries only the text,
		// and the add URL takes the other ids from this activity.
		final Button addButton = (Button) findViewById(R.id.add_button);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(
						ReportActivity.this);

				alert.setTitle(getResources().getString(R.string.report_notes));

				// Set an EditText view to get user input
				final EditText input = new EditText(ReportActivity.this);
				
				input.setMinLines(3);
				input.setGravity(Gravity.TOP | Gravity.LEFT);
				input.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				alert.setView(input);

				alert.setPositiveButton(
						getResources().getString(R.string.report_notes_add),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String strNote = input.getText().toString();

								// ReportObj is an inner class of PDFReportTable, so a table
								// instance must be created to act as its outer object.
								objNote = new PDFReportTable(
										ReportActivity.this).new ReportObj();
								objNote.noteEntry = strNote;

								Log.d(TAG, "objNote add:" + objNote + ", " + objNote.noteEntry);

								showDialog(LOADING_NOTES_ADD);
							}
						});

				alert.setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Canceled.
								dialog.cancel();
							}
						});

				alert.show();
			}
		});

		// Starts the LOADING_REFRESH download. Its completion then reloads either the note list or
		// the report list, whichever is showing.
		final Button refreshButton = (Button) findViewById(R.id.refresh_button);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// refresh list
				showDialog(LOADING_REFRESH);
			}
		});

		// initFilter must run first because it assigns mDateRangeSpinner, which the next lines
		// use.
		initFilter();
		initEmployee();

		findViewById(R.id.search_daterange).setVisibility(View.VISIBLE);
		mDateRangeSpinner.setSelectedIndex(0);

		// load form list
		showDialog(LOADING_FORM_HIDE);

		CustomLayoutUtils.getInstance().setWallpaper(this);
		
	}

	// Load Project Form
	@SuppressWarnings("deprecation")
	private void loadProject(Bundle savedInstanceState, Intent intent  ) {

		// Reads the local forms newest first and keeps those not listed in mFormHideList and not
		// matching the form key held in a string resource. The spinners are built only when at
		// least one form remains.
		FileDbAdapter dbAdapter = new FileDbAdapter(this);
		dbAdapter.openReadOnly();
		Cursor cursor = null;
		try {
			cursor = dbAdapter.fetchFilesByType("form", null,
					"createdate DESC");
			startManagingCursor(cursor);
			String hideFormBayadaAllow = getResources().getString(
					R.string.bayada_saved_forms_key);

			arrFormInstance = new ArrayList<FormInstance>();
			while (!cursor.isAfterLast()) {

				String project_id = cursor.getString(cursor.getColumnIndex("project_id"));
				String form_key = cursor.getString(cursor.getColumnIndex("form_key"));
				// mFormHideList may be null when no hide list has loaded; isFormHide then returns
				// false, so no form is filtered out by it.
				if (isFormHide(mFormHideList, project_id, form_key) == false
						&& hideFormBayadaAllow.equals(form_key) == false ) {
					FormInstance item = new FormInstance();
					item.setDataByCursor(cursor, new String[] { "form_name" },false);
					item.setViewData(item.getFormName());
					arrFormInstance.add(item);
				}

				cursor.moveToNext();

			}
			// The cursor and the read-only adapter are closed in the finally blocks, so they are
			// released even if reading a row throws.
			stopManagingCursor(cursor);
		} finally {
			try {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} finally {
				dbAdapter.closeReadOnly();
			}
		}

		if (arrFormInstance != null && arrFormInstance.size() > 0) {
			refreshSpinners(savedInstanceState, intent);
		}
	}

	// get selected employee condition
	private String getEmployeeCondition() {
		// Returns the caregiver id stored as the form id of the selected employee. The result is
		// "" while no adapter is attached, which is the case until createEmployeeList succeeds.
		if (mEmployeeSpinner.getApdater() != null)
			return mEmployeeSpinner.getSelectedItem().getFormId();
		else
			return "";
	}

	// Init employee
	void initEmployee() {
		// No adapter is attached to the spinner here; createEmployeeList attaches one after the
		// employee download.
		FormInstanceAdapter employeeAdapter = new FormInstanceAdapter(
				this, android.R.layout.simple_list_item_1, android.R.id.text1,
				parseEmployee());

		mEmployeeSpinner = (FormInstanceSpinner) findViewById(R.id.search_employee);
	}

	// Employee List
	private List<FormInstance> parseEmployee() {
		// Builds a one-entry placeholder list holding only the "all employees" label.
		List<FormInstance> projectList = new ArrayList<FormInstance>();

		FormInstance instance = new FormInstance();
		instance.setViewData(getResources().getString(R.string.report_all_employee));
		projectList.add(instance);

		return projectList;
	}


	// Refresh Report List
	void refreshReportList() {
		// The form key is the only gate. With no form selected no request is sent, and otherwise
		// the list is downloaded with the current filters.
		String dateRange = getFormCondition();

		if (dateRange.equals("") == false) {
			showDialog(LOADING_LIST);
		}

	}

	// Refresh Note List
	void refreshNoteList() {
		showDialog(LOADING_NOTES);
	}


	/**
	 * Builds one entry per form key, with its label taken from CustomLayoutUtils when that returns
	 * text, else the form name. Sort data is the lowercased label. For project "-1" every form is
	 * included and a later duplicate key replaces an earlier one. For a real project only matching
	 * forms count and the first one seen per key wins. The result is in Hashtable key order, and
	 * callers sort the adapter afterwards.
	 */
	private List<FormInstance> parseFormByInstanceRecords(
			String selectedProjectId, List<FormInstance> parseList) {
		List<FormInstance> projectList = new ArrayList<FormInstance>();

		Hashtable<String, FormInstance> projectHashtable = new Hashtable<String, FormInstance>();

		for (int i = 0; i < parseList.size(); i++) {

			if (selectedProjectId.equals("-1")) {
				FormInstance instance = parseList.get(i).clone();
				String formIconText = CustomLayoutUtils.getInstance()
						.getFormIconText(this, instance.getFormKey(), getFormNameById(instance.getFormKey()));
				Log.i(TAG, "loadProject " + formIconText);
				if (formIconText.equals("") == false) {
					instance.setViewData(formIconText);
				} else {
					instance.setViewData(instance.getFormName());
				}
				instance.setSortData(instance.getViewData().toLowerCase());
				projectHashtable.put(instance.getFormKey(), instance);
				
			} else if (projectHashtable.containsKey(parseList.get(i)
					.getFormKey()) == false && selectedProjectId.equals(parseList.get(i).getProjectId())) {
				FormInstance instance = parseList.get(i).clone();
				String formIconText = CustomLayoutUtils.getInstance()
						.getFormIconText(this, instance.getFormKey(), getFormNameById(instance.getFormKey()));
				if (formIconText.equals("") == false) {
					instance.setViewData(formIconText);
				} else {
					instance.setViewData(instance.getFormName());
				}
				instance.setSortData(instance.getViewData().toLowerCase());
				projectHashtable.put(instance.getFormKey(), instance);
			}
		}

		Set<String> projectSet = projectHashtable.keySet();

		for (String projectKey : projectSet) {
			projectList.add(projectHashtable.get(projectKey));
		}

		return projectList;
	}

	/**
	 * Returns "" for an id with no entry, so the icon text lookup always gets a non-null name.
	 */
	private String getFormNameById(String strFormId) {
		if (mFormNameList.get(strFormId) != null)
			return mFormNameList.get(strFormId);
		else
			return "";
	}

	/**
	 * Fills the project spinner, hiding it when there is only one project, then fills the form
	 * spinner for the selected project.
	 */
	private void refreshSpinners(Bundle savedInstanceState, Intent intent) {
		FormInstanceAdapter adapterProject = new FormInstanceAdapter(this,
				android.R.layout.simple_list_item_1, android.R.id.text1,
				parseProjectByInstanceRecords(arrFormInstance));
		adapterProject.sort(null);
		mProjectSpinner.setSuggestionSource(
				getString(R.string.search_condition_select_project),
				adapterProject);

		if (adapterProject.getCount() == 1) {
			mProjectSpinner.setSelectedIndex(0);
			// hide project spinner
			showProjectItems(false);
		} else {
			mProjectSpinner.setSelectedIndex(0);
		}

		FormInstanceAdapter adapterForm = new FormInstanceAdapter(this,
				android.R.layout.simple_list_item_1, android.R.id.text1,
				parseFormByInstanceRecords(mProjectSpinner.getSelectedItem().getProjectId(), arrFormInstance));
		adapterForm.sort(null);
		mFormSpinner.setSuggestionSource(
				getString(R.string.search_condition_select_form), adapterForm);

		mFormSpinner.setSelectedIndex(0);
		// The loop does not stop at a match, so the last form whose name contains "Shift Note"
		// ends up selected; with no match index 0 stays selected.
		for (int i = 0; i < adapterForm.getCount(); i++) {
			if (adapterForm.getItem(i).getFormName().contains("Shift Note")) {
				mFormSpinner.setSelectedIndex(i);
			}
		}

	}

	// parse project
	private List<FormInstance> parseProjectByInstanceRecords(List<FormInstance> parseList) {
		// Keeps the first entry per project id, labelled and sorted by project name. When more
		// than one project exists, an "all" entry with project id "-1" is added first;
		// parseFormByInstanceRecords reads that id as "every project".
		List<FormInstance> projectList = new ArrayList<FormInstance>();

		Hashtable<String, FormInstance> projectHashtable = new Hashtable<String, FormInstance>();

		for (int i = 0; i < parseList.size(); i++) {

			// List for Project ID
			if (projectHashtable.containsKey(parseList.get(i).getProjectId()) == false) {

				FormInstance instance = parseList.get(i).clone();
				instance.setViewData(instance.getProjectName());
				instance.setSortData(instance.getProjectName().toLowerCase());
				projectHashtable.put(instance.getProjectId(), instance);
			}
		}

		if (projectHashtable.size() > 1) {
			FormInstance instanceAll = new FormInstance();
			instanceAll.setViewData(getString(R.string.report_condition_all));
			instanceAll.setProjectId("-1");
			projectList.add(instanceAll);
		}
		
		Set<String> projectSet = projectHashtable.keySet();

		for (String projectKey : projectSet) {
			projectList.add(projectHashtable.get(projectKey));
		}

		return projectList;
	}



	/**
	 * Android calls this only when a dialog id has no dialog yet. onPostExecute therefore calls
	 * removeDialog, so the next showDialog with the same id runs this method again and starts a
	 * new download.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Stored before the switch so that DownloadTask, started below, knows which request it is
		// serving.
		downloadState = id;
		ProgressDialog newDialog = null;
		switch (id) {
		case LOADING_LIST:
		case LOADING_PDF:
		case LOADING_NOTES:
		case LOADING_NOTES_UPDATE:
		case LOADING_NOTES_ADD:
		case LOADING_EMPLOYEE:
		case LOADING_FORM_HIDE:
			newDialog = new ProgressDialog(this);
			newDialog.setCancelable(false);
			newDialog.setMessage(getString(R.string.please_wait));
			newDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
					getText(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.d(TAG, "Cancel pressed");
							cancelDownload = true;
						}

					});
			
			// Builds the URL and starts the task while holding the shared SD card lock; the
			// download itself runs on the task's thread after the block exits.
			synchronized (FileUtils.SDCARD_LOCK) {
				Log.d(TAG, "SDCARD_LOCK : Start copy and download data...");

				String baseUrl = NEST_SERVER;
						
				String imei = CommonUtils.getInstance()
						.getIMEIOrMACFForBayadaAccount(this);
				// "-1" is sent in place of the encoded device id when no IMEI or MAC value is
				// available.
				String encodedImei = "-1";
				if (imei != null && !imei.equals("")) {
					encodedImei = CommonUtils.getInstance()
							.getEncodedBayadaAccount(this, imei);
				}

				if (id == LOADING_LIST) {

					String dateRange = getDateRangeCondition();

					mNowUpd = CommonUtils.getInstance().createBayadaUpdateDate(this);
					String lastUpd = CommonUtils.getInstance().getBayadaLastUpdateDate(this);
					
					// Path segments in order: project, form, employee, date range (two segments),
					// caregiver id, encoded device id, a fixed "-1", and the last update stamp.
					// For example, project "12", form "abc" and all employees give
					// ".../12/abc/-1/<from>/<to>/...".
					String report_url = NEST_SERVER + "/api/ReportFormManagementApi/FormDataMobileDevice/DeviceID/"
									+ getProjectCondition() + "/" + getFormCondition() + "/" + getEmployeeCondition() + "/"
									+ dateRange + "/" + CommonUtils.getInstance().getCaregiverID(this) + "/" + encodedImei + "/-1/" + lastUpd;
					
					baseUrl = report_url;
					
				} else if (id == LOADING_PDF) {
					baseUrl = NEST_SERVER + API_PDF + recordKey;
				} else if (id == LOADING_NOTES) {
					baseUrl = NEST_SERVER
							+ "/api/DownloadApi/Notes/Decode/" + transId + "/"
							+ CommonUtils.getInstance().getCaregiverID(this)
							+ "/"
							+ CommonUtils.getInstance()
									.getEncodedPhoneNumberForBayadaAccount(this);
				} else if (id == LOADING_NOTES_UPDATE) {
					Log.d(TAG, "objNote:" + objNote + ", " + objNote.noteEntry);
					// Base64 flag 0 is the default mode, which inserts line breaks. These are
					// removed and the result is URI-encoded, so the note fits in one path segment
					// even when it contains '/', '+' or '='.
					String hexNote = Base64.encodeToString(
							objNote.noteEntry.getBytes(), 0).replace("\n", "");
					Log.d(TAG, "hexNote: " + hexNote);
					// Local time at second precision, for example "20240315143005"; it is sent as
					// the last URL segment.
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyyMMddHHmmss"); // case-sensitive
					String secondDate = sdf
							.format(new Date().getTime());
					baseUrl = NEST_SERVER
							+ "/api/DownloadApi/Notes/update/"
							+ objNote.nodeId + "/" + objNote.transactionID
							+ "/" + objNote.caregiverID + "/" + objNote.deviceID + "/" + Uri.encode(hexNote)
							+ "/" + secondDate;

				} else if (id == LOADING_NOTES_ADD) {
					String hexNote = Base64.encodeToString(
							objNote.noteEntry.getBytes(), 0).replace("\n", "");
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyyMMddHHmmss"); // case-sensitive
					String secondDate = sdf
							.format(new Date().getTime());
					
					// GMT offset of the device time zone
					Calendar cal = Calendar.getInstance();
					 
					int rawOffset = cal.get(Calendar.ZONE_OFFSET); // to get raw offset. 
					int dstSavings = cal.get(Calendar.DST_OFFSET); // to get day light saving amount. 

					// Total offset in minutes. For example, a raw offset of -18000000 ms with
					// 3600000 ms of daylight saving gives -14400000/60000 = -240, which is
					// formatted as "-04:00".
					int offset = (rawOffset + dstSavings)/(60*1000);
					// A zero offset also takes "-", so UTC is sent as "-00:00".
					String sign = (offset<=0)?"-":"+";
		
					String gmtOffset = sign+String.format("%1$02d:%2$02d", Math.abs(offset) / 60, Math.abs(offset) % 60);
					
					Log.d(TAG, "timezone: " + gmtOffset);
					// convert String text to base64 before sending to service
					String encodedInputText = Base64.encodeToString(gmtOffset.getBytes(),
							Base64.DEFAULT).replace("\n", "");
					
					baseUrl = NEST_SERVER
							+ "/api/DownloadApi/Notes/Decode/Add/" + transId + "/"
							+ CommonUtils.getInstance().getCaregiverID(this)
							+ "/"
							+ CommonUtils.getInstance()
									.getEncodedPhoneNumberForBayadaAccount(this) + "/" + Uri.encode(hexNote)
							+ "/" + secondDate + "/" + encodedInputText;
					
				
				} else if (id == LOADING_EMPLOYEE) {
					baseUrl = NEST_SERVER + API_EMPLOYEE + "/" + encodedImei
							+ "/-1";
				} else if (id == LOADING_FORM_HIDE) {
					baseUrl = NEST_SERVER + API_FORM_HIDE;
				}

				Log.d(TAG, "url: " + baseUrl + ", demo:false");

				new DownloadTask().execute(baseUrl);

				Log.d(TAG, "SDCARD_LOCK : End copy and download data...");

			}
			break;
		// A refresh needs no URL; DownloadTask handles this id through a separate cached-data
		// download path.
		case LOADING_REFRESH:
			newDialog = new ProgressDialog(this);
			newDialog.setCancelable(false);
			newDialog.setMessage(getString(R.string.please_wait));
			newDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
					getText(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.d(TAG, "Cancel pressed");
							cancelDownload = true;
						}

					});

			new DownloadTask().execute("");
			
			break;
		// No dialog and no download for this id, so null is returned.
		case LOADING_CACHED_DATA:
			break;
		}

		return newDialog;
	}

	/**
	 * Runs one request per execution. It picks the target file from downloadState, and
	 * onPostExecute then chains to the next step of the flow.
	 */
	private class DownloadTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... values) {
			// A cancel pressed before the task began skips the download; onPostExecute then sees
			// the flag and closes the dialog.
			if (cancelDownload) {
				Log.d(TAG, "Download canceled before starting");
				return false;
			}

			String url = values[0];
			String fileName = "";
			try {
				// Create report folder if it doesn't exist
				FileUtils.createFolder(GlobalConstants.REPORT_PATH);
									
				// A refresh delegates the whole download to CommonUtils and returns before any
				// file handling below. The listener lets that helper poll cancelDownload.
				if (downloadState == LOADING_REFRESH) {
					CommonUtils.getInstance().downloadBayadaCachedData(
							ReportActivity.this, new DownloadFileListener() {

								@Override
								public void setResponseCode(
										int responseCode) {

								}

								@Override
								public boolean isDownloadCancelled() {
									return cancelDownload;
								}

								@Override
								public void setHeader(
										Map<String, List<String>> headerFields) {

								}
							});

					return true;
				}

				// Each id writes to its own fixed file, and onPostExecute checks that same path.
				// LOADING_EMPLOYEE and LOADING_FORM_HIDE use the shared public constants.
				if (downloadState == LOADING_LIST) {
					fileName = GlobalConstants.REPORT_PATH + "reportlist" + XML_EXT;
				} else if (downloadState == LOADING_PDF) {
					fileName = GlobalConstants.REPORT_PATH + "report.pdf";
				} else if (downloadState == LOADING_NOTES) {
					fileName = GlobalConstants.REPORT_PATH + "notelist" + XML_EXT;
				} else if (downloadState == LOADING_NOTES_UPDATE) {
					fileName = GlobalConstants.REPORT_PATH + "noteupdate.txt";
				} else if (downloadState == LOADING_NOTES_ADD) {
					fileName = GlobalConstants.REPORT_PATH + "noteadd.txt";
				} else if (downloadState == LOADING_EMPLOYEE) {
					fileName = FILE_EMPLOYEE_XML;
				} else if (downloadState == LOADING_FORM_HIDE) {
					fileName = FILE_FORM_HIDE_XML;
				} 

				File tempFile = new File(fileName);
				// Removing the old file first means the existence check in onPostExecute reflects
				// this request only, not a file left by an earlier one.
				if (tempFile.exists()) {
					tempFile.delete();
				}

				int responseCode = -1;
				// The response code is only logged; success is judged later by whether the file
				// exists.
				boolean isSucc = CommonUtils.getInstance()
						.downloadFileToTemp(url, fileName, null);
				if (isSucc) {
					responseCode = HttpURLConnection.HTTP_OK;
				}

				Log.d(TAG, "DownloadTask responseCode:" + responseCode);

			} catch (Exception e) {
				Log.e(TAG, "DownloadTask error :");
				e.printStackTrace();
				return false;
			}

			return true;
		}

		protected void onPostExecute(Boolean result) {
			// A cancelled request closes its dialog and stops the chain, so no later startup step
			// runs.
			if (cancelDownload) {
				Log.d(TAG, "Download canceled!");
				removeDialog(downloadState);
				cancelDownload = false;
				return;
			}

			if (downloadState == LOADING_REFRESH) {
				removeDialog(LOADING_REFRESH);

				// A null form-hide list means startup never finished, so the chain restarts from
				// its first step. Otherwise the visible list is reloaded.
				if (mFormHideList == null) {
					showDialog(LOADING_FORM_HIDE);					
				} else {
					
					if (((PDFReportTable) findViewById(R.id.notes_list_table))
							.getVisibility() == View.VISIBLE) {
						refreshNoteList();
					} else {
						refreshReportList();
					}					
				}

			} else if (downloadState == LOADING_LIST) {
				removeDialog(LOADING_LIST);

				String fileName = GlobalConstants.REPORT_PATH + "reportlist"
						+ XML_EXT;

				// get local file
				File f = new File(fileName);

				if (f.exists()) {
					Log.d(TAG, "onPostExecute load report list, size:" + f.length());

					// A file of 2 bytes or less, such as an empty JSON array "[]", is treated as
					// no records. A toast is shown, but the table is still rebuilt.
					if (f.length() <= 2) {
						// no result
						CommonUtils
								.getInstance()
								.showCustomToast(
										ReportActivity.this,
										getResources()
												.getString(
														R.string.bayada_there_are_no_records));
					}
					showReportList(20);

					// The stamp made when the URL was built becomes the last update date only
					// after a list arrives, so a failed request sends the old stamp again.
					CommonUtils.getInstance().setBayadaLastUpdateDate(
							ReportActivity.this, mNowUpd, true);

				} else {
					((PDFReportTable) findViewById(R.id.pdf_report_table))
							.removeAllViews();
					CommonUtils.getInstance().showCustomToast(
							ReportActivity.this,
							getResources().getString(
									R.string.report_load_list_error));
					Log.e(TAG,
							"onPostExecute error: "
									+ getResources().getString(
											R.string.report_load_list_error));

					// offline: use cached data
					loadCachedData();
					
				}
			} else if (downloadState == LOADING_PDF) {
				removeDialog(LOADING_PDF);

				String fileName = GlobalConstants.REPORT_PATH + "report.pdf";
				// get local file
				File f = new File(fileName);

				if (f.exists()) {
					Log.d(TAG, "onPostExecute load report pdf");
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(fileName)),
							"application/pdf");
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						CommonUtils.getInstance().showCustomToast(
								ReportActivity.this,
								getResources().getString(
										R.string.report_load_pdf_no_application));
					}
				} else {
					CommonUtils.getInstance().showCustomToast(
							ReportActivity.this,
							getResources().getString(
									R.string.report_load_pdf_error));
					Log.e(TAG,
							"onPostExecute error: "
									+ getResources().getString(
											R.string.report_load_pdf_error));

					// offline: use cached pdf
					fileName = GlobalConstants.REPORT_PATH + recordKey + ".pdf";
					f = new File(fileName);
					if (f.exists()) {
						String tempFileName = GlobalConstants.REPORT_PATH
								+ "report.pdf";
						FileUtils.copyFile(f, new File(tempFileName));

						File oldF = new File(tempFileName);
						if (oldF.exists()) {
							Log.d(TAG, "onPostExecute load cached pdf:"
									+ f.getAbsolutePath());
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(
									Uri.fromFile(new File(tempFileName)),
									"application/pdf");
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								CommonUtils
										.getInstance()
										.showCustomToast(
												ReportActivity.this,
												getResources()
														.getString(
																R.string.report_load_pdf_no_application));

							}
						}
					}
				}
			} else if (downloadState == LOADING_NOTES) {
				removeDialog(LOADING_NOTES);

				String fileName = GlobalConstants.REPORT_PATH + "notelist"
						+ XML_EXT;
				// get local file
				File f = new File(fileName);

				if (f.exists()) {
					Log.d(TAG, "onPostExecute load note list");
					showPlainNoteList();
					
				} else {
					((PDFReportTable) findViewById(R.id.notes_list_table))
							.removeAllViews();
					CommonUtils.getInstance().showCustomToast(
							ReportActivity.this,
							getResources().getString(
									R.string.report_load_list_error));

					Log.e(TAG,
							"onPostExecute error: "
									+ getResources().getString(
											R.string.report_load_list_error));

					// The notes view is shown even on failure. showPlainNoteList then fails to
					// read the file and shows only the empty table.
					showPlainNoteList();
				}
			} else if (downloadState == LOADING_NOTES_UPDATE) {
				removeDialog(LOADING_NOTES_UPDATE);

				String fileName = GlobalConstants.REPORT_PATH + "noteupdate.txt";
				// get local file
				File f = new File(fileName);
				if (f.exists()) {
					Log.d(TAG, "onPostExecute update note");
					// Refresh Note List
					showDialog(LOADING_NOTES);
				} else {
					CommonUtils.getInstance().showCustomToast(
							ReportActivity.this,
							getResources().getString(R.string.report_update_note_error));
					Log.e(TAG,
							"onPostExecute error: "
									+ getResources().getString(
											R.string.report_update_note_error));
				}
			} else if (downloadState == LOADING_NOTES_ADD) {
				removeDialog(LOADING_NOTES_ADD);

				String fileName = GlobalConstants.REPORT_PATH + "noteadd.txt";
				// get local file
				File f = new File(fileName);
				if (f.exists()) {
					Log.d(TAG, "onPostExecute add note");
					// Refresh Note List
					showDialog(LOADING_NOTES);
				} else {
					CommonUtils.getInstance().showCustomToast(
							ReportActivity.this,
							getResources().getString(R.string.report_add_note_error));
					
					Log.e(TAG,
							"onPostExecute error: "
									+ getResources().getString(
											R.string.report_add_note_error));
				}
			} else if (downloadState == LOADING_EMPLOYEE) {
				removeDialog(LOADING_EMPLOYEE);

				String fileName = FILE_EMPLOYEE_XML;
				// get local file
				File f = new File(fileName);

				if (f.exists()) {
					Log.d(TAG, "onPostExecute load employee");
					createEmployeeList();
				} else {
					CommonUtils.getInstance().showCustomToast(
							ReportActivity.this,
							getResources().getString(
									R.string.report_load_employee_list_error));
					Log.e(TAG,
							"onPostExecute error: "
									+ getResources().getString(
											R.string.report_load_employee_list_error));
					
					// offline: use cached employee list
					fileName = FILE_EMPLOYEE_XML + XML_CACHED;
					f = new File(fileName);
					if (f.exists()) {
						String tempFileName = FILE_EMPLOYEE_XML;
						FileUtils.copyFile(f, new File(tempFileName));

						File oldF = new File(tempFileName);
						if (oldF.exists()) {
							Log.d(TAG, "onPostExecute load cached employee:" + f.getAbsolutePath());
							createEmployeeList();
						}
					}
				}
				
				// employee list is loaded after form hide; load the report list next
				showDialog(LOADING_LIST);
			} else if (downloadState == LOADING_FORM_HIDE) {
				removeDialog(LOADING_FORM_HIDE);

				String fileName = FILE_FORM_HIDE_XML;
				// get local file
				File f = new File(fileName);

				if (f.exists()) {
					Log.d(TAG, "onPostExecute load formhide");
					// The spinners are built only when a hide list was parsed, either fresh or
					// from the cached copy. With neither, the form spinner stays empty and
					// refreshReportList sends nothing.
					mFormHideList = createFormHideJson(FILE_FORM_HIDE_XML);
					loadProject(null, null);
				} else {
					CommonUtils.getInstance().showCustomToast(
							ReportActivity.this,
							getResources().getString(
									R.string.report_load_form_list_error));
					Log.e(TAG,
							"onPostExecute error: "
									+ getResources().getString(
											R.string.report_load_form_list_error));
					
					// offline: use cached form hide list
					fileName = FILE_FORM_HIDE_XML + XML_CACHED;
					f = new File(fileName);
					if (f.exists()) {
						String tempFileName = FILE_FORM_HIDE_XML;
						FileUtils.copyFile(f, new File(tempFileName));

						File oldF = new File(tempFileName);
						if (oldF.exists()) {
							Log.d(TAG, "onPostExecute load cached formhide:" + f.getAbsolutePath());
							mFormHideList = createFormHideJson(FILE_FORM_HIDE_XML);
							loadProject(null, null);
						}
					}					
				}
				
				// employee list must be loaded after form hide loading is done
				showDialog(LOADING_EMPLOYEE);
			}
		}
	}

	// get selected date range condition
	private String getDateRangeCondition() {
		String condition = "";
		String dateRangeStr = mDateRangeSpinner.getSelectedItem()
				.getViewData();
		if (dateRangeStr.equals(getResources().getString(R.string.report_date_range))) {
			// date picker
			final DatePicker datePickerStart = (DatePicker) findViewById(R.id.search_daterange_from_datepicker);
			// The Date(int,int,int) constructor counts years from 1900. Subtracting YEARSHIFT
			// turns a picker year of 2024 into 124, which that constructor maps back to 2024.
			String startDateString = DateUtils
					.formatDate(new Date(datePickerStart.getYear()
							- YEARSHIFT, datePickerStart
							.getMonth(), datePickerStart
							.getDayOfMonth()), "yyyy/MM/dd");

			Log.i(TAG, "getDateRangeCondition from:" + startDateString);

			String startDateEncoded = Base64.encodeToString(
					startDateString.getBytes(), 0).replace("\n", "");

			final DatePicker datePickerEnd = (DatePicker) findViewById(R.id.search_daterange_to_datepicker);
			String endDateString = DateUtils
					.formatDate(new Date(datePickerEnd.getYear()
							- YEARSHIFT, datePickerEnd.getMonth(),
							datePickerEnd.getDayOfMonth()), "yyyy/MM/dd");

			Log.i(TAG, "getDateRangeCondition to:" + endDateString);

			String endDateEncoded = Base64.encodeToString(
					endDateString.getBytes(), 0).replace("\n", "");

			condition = startDateEncoded + "/" + endDateEncoded;
		} else if (getResources().getString(R.string.bayada_last_10_days).equals(dateRangeStr)) {
			// selected 10 days
			Date today = new Date();
			String endDateEncoded = Base64.encodeToString(
					DateUtils.formatDate(today, "yyyy/MM/dd").getBytes(), 0)
					.replace("\n", "");
			// The start date is today moved back by 10 through DateUtils.dateAdd; the end date is
			// today.
			String startDateEncoded = Base64
					.encodeToString(
							DateUtils.formatDate(
									DateUtils.dateAdd(today, -10), "yyyy/MM/dd")
									.getBytes(), 0).replace("\n", "");

			condition = startDateEncoded + "/" + endDateEncoded;
		} else if (getResources().getString(R.string.bayada_last_20_days).equals(dateRangeStr)) {
			// selected 20 days
			Date today = new Date();
			String endDateEncoded = Base64.encodeToString(
					DateUtils.formatDate(today, "yyyy/MM/dd").getBytes(), 0)
					.replace("\n", "");
			String startDateEncoded = Base64
					.encodeToString(
							DateUtils.formatDate(
									DateUtils.dateAdd(today, -20), "yyyy/MM/dd")
									.getBytes(), 0).replace("\n", "");

			condition = startDateEncoded + "/" + endDateEncoded;
		} else if (getResources().getString(R.string.bayada_last_30_days).equals(dateRangeStr)) {
			// selected 30 days
			Date today = new Date();
			String endDateEncoded = Base64.encodeToString(
					DateUtils.formatDate(today, "yyyy/MM/dd").getBytes(), 0)
					.replace("\n", "");
			String startDateEncoded = Base64
					.encodeToString(
							DateUtils.formatDate(
									DateUtils.dateAdd(today, -30), "yyyy/MM/dd")
									.getBytes(), 0).replace("\n", "");

			condition = startDateEncoded + "/" + endDateEncoded;
		} else if (getResources().getString(R.string.bayada_last_45_days).equals(dateRangeStr)) {
			// selected 45 days
			condition = getBayadaLastXDays(45);
		} else {
			String defaultDays = "-1";

			String startDateEncoded = Base64.encodeToString(
					defaultDays.getBytes(), 0).replace("\n", "");
			
			String endDateEncoded = Base64.encodeToString(
					defaultDays.getBytes(), 0).replace("\n", "");

			condition = startDateEncoded + "/" + endDateEncoded;
		}

		Log.i(TAG, "getDateRangeCondition s:" + condition);

		return condition;
	}

	/**
	 * Generalizes the preset branches: for 45, the start is today moved back by 45 and the end is
	 * today. Each side is encoded separately and the two are joined by "/".
	 */
	String getBayadaLastXDays(int days) {
		Date today = new Date();
		String endDateEncoded = Base64.encodeToString(
				DateUtils.formatDate(today, "yyyy/MM/dd").getBytes(), 0).replace("\n", "");
		String startDateEncoded = Base64.encodeToString(
				DateUtils.formatDate(DateUtils.dateAdd(today, -1 * days), "yyyy/MM/dd").getBytes(), 0).replace("\n", "");
		
		String result = startDateEncoded + "/" + endDateEncoded;
		Log.i(TAG, "getBayadaLastXDays: " + result);

		return result;
	}

	// Init Filter
	void initFilter() {
		FormInstanceAdapter adapterDateRange = new FormInstanceAdapter(
				this, android.R.layout.simple_list_item_1, android.R.id.text1,
				parseFilter());

		mDateRangeSpinner = (FormInstanceSpinner) findViewById(R.id.search_daterange);
		mDateRangeSpinner.setSuggestionSource(
				getString(R.string.report_range), adapterDateRange);
		mDateRangeSpinner
				.setOnItemSpinnerChangeListener(mDateRangeItemSpinnerChangeListener);

		Calendar cal = Calendar.getInstance();

		final DatePicker datePickerStart = (DatePicker) findViewById(R.id.search_daterange_from_datepicker);
		final DatePicker datePickerEnd = (DatePicker) findViewById(R.id.search_daterange_to_datepicker);

		// Init Date Picker Start and End to today
		Date now = new Date();
		// Date.getYear counts from 1900, so adding YEARSHIFT gives the full year the picker
		// expects; for example, 124 becomes 2024.
		datePickerStart.init(now.getYear() + YEARSHIFT, now.getMonth(),
				now.getDate(), null);
		datePickerEnd.init(now.getYear() + YEARSHIFT, now.getMonth(),
				now.getDate(), null);

		findViewById(R.id.search_daterange_fromto_container).setVisibility(View.GONE);

		int layoutSize = getResources().getConfiguration().screenLayout;

		Button selectButton = (Button) findViewById(R.id.select_btn);
		selectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refreshDateRangeCustomString();

				refreshReportList();

			}
		});

		refreshDateRangeCustomString();
	}

	/**
	 * For a custom range the spinner text gets the picker dates appended. The from/to container is
	 * hidden first, and refreshDateRangeCustom shows it again if needed.
	 */
	private void refreshDateRangeCustomString() {
		findViewById(R.id.search_daterange_fromto_container).setVisibility(View.GONE);

		String dateRangeStr = mDateRangeSpinner.getSelectedItem()
				.getViewData();

		if (dateRangeStr.equals(getResources().getString(
				R.string.report_date_range))) {
			String newDateRangerStr = getResources().getString(
					R.string.report_date_range)
					+ getCustomFormattedString();
			mDateRangeSpinner.setText(newDateRangerStr);
		}
	}

	private void refreshDateRangeCustom() {
		if (mDateRangeSpinner.getSelectedItem().getViewData()
				.equals(getResources().getString(R.string.report_date_range))) {
			findViewById(R.id.search_daterange_fromto_container).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.search_daterange_fromto_container).setVisibility(View.GONE);
		}
	}

	// Filter List
	private List<FormInstance> parseFilter() {
		// The spinner offers only the four preset day counts, in ascending order;
		// getDateRangeCondition matches these labels by their resource text.
		List<FormInstance> projectList = new ArrayList<FormInstance>();

		FormInstance instanceOneMonth = new FormInstance();

		instanceOneMonth = new FormInstance();
		instanceOneMonth.setViewData(getResources().getString(
				R.string.bayada_last_10_days));
		projectList.add(instanceOneMonth);

		instanceOneMonth = new FormInstance();
		instanceOneMonth.setViewData(getResources().getString(
				R.string.bayada_last_20_days));
		projectList.add(instanceOneMonth);

		instanceOneMonth = new FormInstance();
		instanceOneMonth.setViewData(getResources().getString(
				R.string.bayada_last_30_days));
		projectList.add(instanceOneMonth);

		instanceOneMonth = new FormInstance();
		instanceOneMonth.setViewData(getResources().getString(
				R.string.bayada_last_45_days));
		projectList.add(instanceOneMonth);

		return projectList;
	}

	/**
	 * Offset between java.util.Date's year count and a full calendar year.
	 */
	int YEARSHIFT = 1900;

	/**
	 * Returns the picker range as " - MM/dd/yy-MM/dd/yy", for example " - 03/01/24-03/15/24", for
	 * use as a suffix on the spinner label.
	 */
	public String getCustomFormattedString() {
		Date today = new Date();

		final DatePicker datePickerStart = (DatePicker) findViewById(R.id.search_daterange_from_datepicker);
		String startDateString = DateUtils
				.formatDate(new Date(datePickerStart.getYear()
						- YEARSHIFT, datePickerStart.getMonth(),
						datePickerStart.getDayOfMonth()), "MM/dd/yy");

		final DatePicker datePickerEnd = (DatePicker) findViewById(R.id.search_daterange_to_datepicker);
		String endDateString = DateUtils
				.formatDate(new Date(datePickerEnd.getYear()
						- YEARSHIFT, datePickerEnd.getMonth(), datePickerEnd
						.getDayOfMonth()), "MM/dd/yy");

		String customFormatString = startDateString + "-" + endDateString;
		String ret = "";

		if (customFormatString.equals("") == false) {
			ret = " - " + customFormatString;
		}

		return ret;

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Tells the hosting tab activity that its tabs need no full refresh after leaving this
		// screen.
		if (getParent() instanceof NavBarStyleMainActivity) {
			((NavBarStyleMainActivity) getParent()).setNeedRefreshAllTab(false);
		}
	}

	/**
	 * Offline path for the report list. It builds REPORT_PATH + project_form_employee + ".xml",
	 * for example "12_abc_-1.xml" for project "12", form "abc" and all employees. It copies that
	 * file over reportlist.xml and rebuilds the table with a gap of 5, where a fresh download uses
	 * 20. Nothing changes when no such cached file exists.
	 */
	void loadCachedData() {

		final String[] keyCond = {
				getProjectCondition(), getFormCondition(), getEmployeeCondition()
		};

		int keyCondCount = keyCond.length;

		// cached file name: <project>_<form>_<employee>.xml
		String reportListFileName = GlobalConstants.REPORT_PATH;
		for (int i = 0; i < keyCondCount; i++) {
			if (i > 0) {
				reportListFileName = reportListFileName + "_";
			}
			reportListFileName = reportListFileName + keyCond[i];
		}

		reportListFileName = reportListFileName + XML_EXT;

		Log.d(TAG, "loadCachedData file:" + reportListFileName);

		File f = new File(reportListFileName);
		if (f.exists()) {
			File renamedFileName = new File(GlobalConstants.REPORT_PATH + "reportlist" + XML_EXT);
			
			boolean isSucc = FileUtils.copyFile(f, renamedFileName);
			
			Log.d(TAG, "loadCachedData rename to report list reportlist.xml, fileName:" + reportListFileName + ", res:" + isSucc);

			showReportList(5);
		}
	}

	/**
	 * True when any report entry with this transaction id is not locked. A missing "editable"
	 * field counts as "1", so an entry without it allows adding. Returns false when no report list
	 * has been built yet or when parsing throws first.
	 */
	boolean isAddable(String cmpId) {
		boolean ret = false;
		if (mReportList != null) {
			try {
				for (int i = 0; i < mReportList.length(); i++) {
					JSONObject jo = mReportList.getJSONObject(i);
					String transactionID = jo.getString("transactionID");
					String editable = "1";
					if (jo.has("editable")){
						editable = jo.getString("editable");
					}
					Log.i(TAG, "isAddable " + transactionID + ", editable:" + editable);
					if (cmpId.equals(transactionID) && editable.equals(NOTE_LOCKED) == false) {
						ret = true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Log.i(TAG, "isAddable cmpId:" + cmpId + ", ret: " + ret);

		return ret;
	}

	/*
	 * UI Control
	 */
	void showReportList(int gap) {
		
		// The table builds its rows from the downloaded list file and returns the parsed array.
		// isAddable later reads that array.
		mReportList = ((PDFReportTable) findViewById(R.id.pdf_report_table))
				.buildReportList(pdfOnClickListener, noteOnClickListener, gap);
		showReportItems(true);
		showPlainNoteItems(false);
	}

	/**
	 * Toggles the report table with the project, form and employee filters. showProjectItems may
	 * still keep the project row hidden.
	 */
	void showReportItems(boolean show) {
		
		findViewById(R.id.pdf_report_table).setVisibility(
				show ? View.VISIBLE : View.GONE);

		showProjectItems(show);
		showFormItems(show);
		showEmployeeItems(show);

	}

	JSONArray mReportList;
	JSONArray mFormHideList;

	/**
	 * Renders notes through the table's own builder with update buttons, and hides the report and
	 * date-range controls.
	 */
	void showNoteList() {
		((PDFReportTable) findViewById(R.id.notes_list_table))
				.buildNoteList(updateOnClickListener);
		showNoteItems(true);
		showReportItems(false);		
		findViewById(R.id.search_daterange).setVisibility(View.GONE);
		findViewById(R.id.search_daterange_fromto_container).setVisibility(View.GONE);
	}

	void showNoteItems(boolean show) {	
		findViewById(R.id.notes_list_table).setVisibility(
				show ? View.VISIBLE : View.GONE);
		findViewById(R.id.reg_form_primary_use_label3).setVisibility(
				show ? View.VISIBLE : View.GONE);
		Button addButton = (Button) findViewById(R.id.add_button);
		addButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows notes as plain rows. The container is cleared and the table re-added before rows are
	 * appended, so a second call does not duplicate earlier notes.
	 */
	void showPlainNoteList() {
		
		showPlainNoteItems(true);
		showReportItems(false);
		findViewById(R.id.search_daterange).setVisibility(View.GONE);
		findViewById(R.id.search_daterange_fromto_container).setVisibility(View.GONE);
		
		int layoutWidth = getLayoutWidth();
		LinearLayout notes_list_cont = (LinearLayout) findViewById(R.id.notes_list_cont);
		PDFReportTable notes_list_table = (PDFReportTable) findViewById(R.id.notes_list_table); 
		notes_list_cont.removeAllViews();
		notes_list_cont.addView(notes_list_table);
		
		String strJsonPath = GlobalConstants.REPORT_PATH + "notelist"
				+ XML_EXT;

		String strJson = "";
		String strNote = "";
		String strDate = "";
		String strCaregiverName = "";

		try {
			File f = new File(strJsonPath);
			FileInputStream fis = new FileInputStream(f);

			StringBuffer sb = new StringBuffer("");
			byte[] b = new byte[1024];
			int temp = 0;
			while ((temp = fis.read(b)) != -1) {
				sb.append(new String(b, 0, temp));
			}

			String textJson = sb.toString();
			Log.i(TAG, "showPlainNoteList textJson:" + textJson);

			// wrap the JSON array in an object to parse it
			strJson = "{ \"aaa\" :" + sb.toString() + "}";
			JSONObject jsonObj = new JSONObject(strJson);

			JSONArray jsonArray;

			jsonArray = jsonObj.getJSONArray("aaa");
			for (int i = 0; i < jsonArray.length(); i++) {
				
				JSONObject jsonobject = jsonArray.getJSONObject(i);
				strCaregiverName = jsonobject.getString("caregiverName");
				strDate = jsonobject.getString("noteTimestamp");
				strNote = jsonobject.getString("noteEntry");
				
				LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				LinearLayout itemView = (LinearLayout)li.inflate(R.layout.notes_item, null, true);
				
				TextView txtCaregiverName = (TextView)itemView.findViewById(R.id.caregiver_text);
				// The server's literal "null" text is shown as an empty field.
				if (strCaregiverName != null && strCaregiverName.equals("null"))
					strCaregiverName = "";
				txtCaregiverName.setText(strCaregiverName);
				
				TextView txtNoteDate = (TextView)itemView.findViewById(R.id.date_text);				
				txtNoteDate.setText(strDate);

				TextView txtNoteEntry = (TextView)itemView.findViewById(R.id.note_text);
				if (strNote != null && strNote.equals("null"))
					strNote = "";
				txtNoteEntry.setText(strNote);

				// Each row spans the screen width minus the container padding, as computed by
				// getLayoutWidth.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						layoutWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
				 
				notes_list_cont.addView(itemView, lp);				

			}

		} 
		catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	// create employee list from xml
	void createEmployeeList() {
		
		// Builds the employee spinner from the downloaded file. The "all" entry with id "-1" is
		// added first, then one entry per caregiver, with name parts that are not null joined by
		// spaces.
		List<FormInstance> arrParseEmployee = new ArrayList<FormInstance>();
		
		String strJsonPath = GlobalConstants.REPORT_PATH + "employee"
				+ XML_EXT; 

		String strJson = "";
		String strEmployeeId = "";
		String strEmployeeName = "";
		
		try {
			File f = new File(strJsonPath);
			FileInputStream fis = new FileInputStream(f);

			StringBuffer sb = new StringBuffer("");
			byte[] b = new byte[1024];
			int temp = 0;
			while ((temp = fis.read(b)) != -1) {
				sb.append(new String(b, 0, temp));
			}

			String textJson = sb.toString();
			
			Log.i(TAG, "createEmployeeList textJson:" + textJson);

			strJson = "{ \"aaa\" :" + sb.toString() + "}";
			JSONObject jsonObj = new JSONObject(strJson);
			
			JSONArray jsonArray;

			jsonArray = jsonObj.getJSONArray("aaa");
			
			// This entry is added only after the file is read and parsed. If reading or parsing
			// fails before this point the list stays empty and the spinner is left without an
			// adapter.
			FormInstance instance = new FormInstance();
			instance.setViewData(getResources().getString(R.string.report_all_employee));
			instance.setFormId("-1");
			arrParseEmployee.add(instance);
			
			for (int i = 0; i < jsonArray.length(); i++) {
				
				JSONObject jsonobject = jsonArray.getJSONObject(i);
				
				strEmployeeId = "";
				if (jsonobject.isNull("caregiverID") == false)
					strEmployeeId = jsonobject.getString("caregiverID").trim();
				strEmployeeName = "";
				if (jsonobject.isNull("firstName") == false)
					strEmployeeName = jsonobject.getString("firstName").trim();
				// A missing first name still leaves the leading space before the middle or last
				// name, for example " Smith".
				if (jsonobject.isNull("middleName") == false)
					strEmployeeName = strEmployeeName + " " + jsonobject.getString("middleName").trim(); 
				if (jsonobject.isNull("lastName") == false)
					strEmployeeName = strEmployeeName + " " + jsonobject.getString("lastName").trim(); 
				
				
				FormInstance instance1 = new FormInstance();
				instance1.setViewData(strEmployeeName);
				instance1.setFormId(strEmployeeId);
				instance1.setSortData(instance1.getViewData().toLowerCase());
				arrParseEmployee.add(instance1);

			}

		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		if (arrParseEmployee.size() > 0) {
			FormInstanceAdapter employeeAdapter = new FormInstanceAdapter(
					this, android.R.layout.simple_list_item_1,
					android.R.id.text1, arrParseEmployee);
			employeeAdapter.sort(null);
	
			mEmployeeSpinner = (FormInstanceSpinner) findViewById(R.id.search_employee);
			mEmployeeSpinner.setSuggestionSource(
					getString(R.string.report_client_caregiver),
					employeeAdapter);
			mEmployeeSpinner
					.setOnItemSpinnerChangeListener(mEmployeeItemSpinnerChangeListener);
	
			mEmployeeSpinner.setSelectedIndex(0);
		}
	}
	

	/**
	 * Display width minus twice the left padding dimension. For example, 720 px with 16 px padding
	 * gives 720 - 32 = 688.
	 */
	public int getLayoutWidth(){
		int padding = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left) * 2;
		int size = getWindowManager().getDefaultDisplay().getWidth();
		
		size = size - padding; 
		
		Log.i(TAG, "getLayoutWidth " + size);
		return size;
	}

	/**
	 * Shows or hides the note views and the add button. The button is enabled only when isAddable
	 * passes for transId, and it is always disabled when both account checks in CommonUtils report
	 * a read-only caregiver.
	 */
	void showPlainNoteItems(boolean show) {
		findViewById(R.id.notes_list_cont).setVisibility(
				show ? View.VISIBLE : View.GONE);
		findViewById(R.id.notes_list_table).setVisibility(
			show ? View.VISIBLE : View.GONE);
		findViewById(R.id.reg_form_primary_use_label3).setVisibility(
				show ? View.VISIBLE : View.GONE);
		Button addButton = (Button) findViewById(R.id.add_button);
		addButton.setVisibility(show ? View.VISIBLE : View.GONE);
		addButton.setEnabled(isAddable(transId));

		if (CommonUtils.getInstance().isBayadaAccount(this)
				&& CommonUtils.getInstance().isBayadaCaregiverReadonly(this)) {
			addButton.setEnabled(false);
		}
	}

	void showProjectItems(boolean show) {
		// A single-project adapter keeps the project row hidden even when showing is requested.
		if (mProjectSpinner.getApdater() != null && mProjectSpinner.getApdater().getCount() == 1)
			show = false;

		findViewById(R.id.reg_form_primary_use_label).setVisibility(
				show ? View.VISIBLE : View.GONE);
		findViewById(R.id.project_container).setVisibility(
				show ? View.VISIBLE : View.GONE);
	}

	void showFormItems(boolean show) {

		findViewById(R.id.reg_form_primary_use_label2).setVisibility(
				show ? View.VISIBLE : View.GONE);
		findViewById(R.id.search_form).setVisibility(
				show ? View.VISIBLE : View.GONE);
	}

	void showEmployeeItems(boolean show) {
		findViewById(R.id.search_employee).setVisibility(
				show ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// MENU button pressed
			if (getParent() instanceof NavBarStyleMainActivity) {
				((NavBarStyleMainActivity) getParent()).showMenuDialog();
			}
			break;

		// When hosted in the tab activity, back is consumed here, so only the on-screen back
		// button navigates.
		case KeyEvent.KEYCODE_BACK:
			// BACK button pressed
			if (getParent() instanceof NavBarStyleMainActivity) {
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns the selected project id, which is "-1" for the "all" entry, or "" while the spinner
	 * has no adapter.
	 */
	private String getProjectCondition() {
		String condition = "";
		if (mProjectSpinner.getApdater() != null)
			condition = mProjectSpinner.getSelectedItem().getProjectId();

		return condition;
	}

	/**
	 * Returns the selected form key, or "" while no adapter exists. refreshReportList treats "" as
	 * "send no request".
	 */
	private String getFormCondition() {
		String condition = "";
		if (mFormSpinner.getApdater() != null)
			condition = mFormSpinner.getSelectedItem().getFormKey();

		return condition;
	}

	// report list, employee
	public static JSONArray createEmployeeJson(String strJsonPath) {
		String strJson = "";
		JSONArray jsonArray = null;
		
		try {
			File f = new File(strJsonPath);
			FileInputStream fis = new FileInputStream(f);

			StringBuffer sb = new StringBuffer("");
			byte[] b = new byte[1024];
			int temp = 0;
			while ((temp = fis.read(b)) != -1) {
				sb.append(new String(b, 0, temp));
			}

			String textJson = sb.toString();
			
			Log.i(TAG, "createEmployeeJson textJson:" + textJson);

			strJson = "{ \"aaa\" :" + sb.toString() + "}";
			JSONObject jsonObj = new JSONObject(strJson);
			
			jsonArray = jsonObj.getJSONArray("aaa");
			
			fis.close();

		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return jsonArray;
	}
	
	/**
	 * True when an entry has both this project key and this form key. A null array, no match, or a
	 * JSON error before a match gives false.
	 */
	public static boolean isFormHide(JSONArray jo, String projectId, String formKey) {
		boolean ret = false;

		if (jo != null) {
			try {
				for (int i = 0; i < jo.length(); i++) {
					JSONObject jItem = jo.getJSONObject(i);
					String projectKey = jItem.getString("projectKey");
					String formKey_t = jItem.getString("formKey");
					Log.i(TAG, "isFormHide projectKey:" + projectKey + ", formKey:" + formKey_t);
					if (projectId.equals(projectKey) && formKey.equals(formKey_t)) {
						ret = true;						
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Log.i(TAG, "isFormHide projectKey:" + projectId + ", formKey:" + formKey + ", ret: " + ret);

		return ret;
	}
	
	// Form Hide, Json
	public static JSONArray createFormHideJson(String strJsonPath) {
		String strJson = "";
		JSONArray jsonArray = null;
		
		try {
			File f = new File(strJsonPath);
			FileInputStream fis = new FileInputStream(f);

			StringBuffer sb = new StringBuffer("");
			byte[] b = new byte[1024];
			int temp = 0;
			while ((temp = fis.read(b)) != -1) {
				sb.append(new String(b, 0, temp));
			}

			String textJson = sb.toString();
			
			Log.i(TAG, "createFormHideJson textJson:" + textJson);

			strJson = "{ \"aaa\" :" + sb.toString() + "}";
			JSONObject jsonObj = new JSONObject(strJson);
			
			jsonArray = jsonObj.getJSONArray("aaa");
			
			fis.close();

		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return jsonArray;
	}

}
