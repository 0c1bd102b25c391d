package com.renvorio.doforms.android.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.listeners.DownloadFileListener;
import com.renvorio.doforms.android.listeners.FormAndRecordDownloaderListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.LookupUtils;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Brings the forms of this mobile in line with the server's form list: forms that left the list
 * are removed, new or changed forms are downloaded into FORMS_PATH and the files table, then the
 * lookup tables the forms name are refreshed. A manual update (not the start-up one) also fetches
 * new dispatches.
 * The result is {"1", forms updated, forms to update, "1" (dispatches done), dispatches
 * stored, dispatches stored}, or a single error code: "0" failed, "2" time-out, "4" out of
 * memory, "6" unknown or locked account, "26"/"27"/"28" blocked; RESULT_SKIP when cancelled.
 */
public class FormSynchronizerTask extends AsyncTask<Void, Integer, ArrayList<String>> implements DownloadFileListener {

	private static final String TAG = "FormSynchronizerTask";

	/**
	 * Outside the range of the error codes, so a listener can tell a skip from a failure.
	 */
	public static final String RESULT_SKIP = "100";

	/** Columns of a form list row; downloadOneForm takes a row in the same layout. */
	public static final int URL = 0, PROJECT_ID = 1, PROJECT_NAME = 2, FORM_ID = 3, FORM_NAME = 4,
			FORM_KEY = 5, VERSION = 6, RECORD_NAME = 7, SEQ_NO = 8, LOOKUPS = 9, BULK_SIGNATURE = 10;

	private static final int PROGRESS_FORM = 0, PROGRESS_LOOKUP = 1;

	/** Set by the Skip button while lookups download: the remaining lookups are left for later. */
	public boolean bCancelLookup = false;

	private FormAndRecordDownloaderListener mStateListener;
	private Context mContext;
	private String mDownloadServer = "https://app-server.example/formList";
	private boolean mDemoAccount = false;
	private boolean mStartup = false;
	private List<String> mProjectList;

	public void setSynchronizerListener(FormAndRecordDownloaderListener listener) {
		synchronized (this) {
			mStateListener = listener;
		}
	}

	public void setGlobalContext(Context context) {
		mContext = context;
	}

	public void setDownloadServer(String url) {
		mDownloadServer = url;
	}

	public void setGlobalDemoAccount(boolean demoAccount) {
		mDemoAccount = demoAccount;
	}

	public void setStartup(boolean startup) {
		mStartup = startup;
	}

	/** A demo account downloads only the forms of these projects; the others are listed as pending. */
	public void setProjectList(List<String> projectIds) {
		mProjectList = projectIds;
	}

	@Override
	protected ArrayList<String> doInBackground(Void... params) {
		ArrayList<String> result = new ArrayList<String>();
		try {
			int code = downloadFormList();
			// Any status other than 200 is mapped to one error code before anything local is
			// touched, so a failed list never removes forms.
			if (code != 200) {
				result.add(errorCode(code));
				return result;
			}
			List<String[]> forms = readFormList();
			List<String[]> wanted = new ArrayList<String[]>();
			List<String[]> changed = new ArrayList<String[]>();
			int updated = 0;
			FileDbAdapter fda = new FileDbAdapter(mContext);
			fda.open();
			try {
				// Every listed form as {projectId, formId}; stored forms that match none of these
				// pairs are the obsolete ones.
				ArrayList<String[]> ids = new ArrayList<String[]>();
				for (String[] form : forms) {
					ids.add(new String[] { form[PROJECT_ID], form[FORM_ID] });
				}
				// rows of forms gone from the list first, then their files
				fda.deleteAllObsoleteFormTypes(ids, new ArrayList<String>());
				fda.deleteOrphanFormsAndFiles(null);

				for (String[] form : forms) {
					// The project filter applies only to a demo account with a project list. A
					// null list lets every form download.
					if (mDemoAccount && mProjectList != null && !mProjectList.contains(form[PROJECT_ID])) {
						listAsPending(fda, form);
					} else {
						wanted.add(form);
						// Null here means no row, a missing file, or a version that differs from
						// the list's, and each of these needs a download.
						if (storedPath(fda, form, true) == null) {
							changed.add(form);
						}
					}
				}
				// Stops between forms when cancelled. updated counts only successful downloads, so
				// the reported "forms to update" can be larger than "forms updated".
				for (int i = 0; i < changed.size() && !isCancelled(); i++) {
					// Progress is 1-based: {kind, current, total}.
					publishProgress(PROGRESS_FORM, i + 1, changed.size());
					if (storeForm(fda, changed.get(i))) {
						updated++;
					}
				}
			} finally {
				// Closed before the lookups, which open their own adapter.
				fda.close();
			}
			// the connect answer a new device kept (TestAccountTask) applies once its clean-up is done
			CustomLayoutUtils.getInstance().updateCustomLayoutItems(mContext);
			// A cancelled task gets no onPostExecute; onCancelled reports RESULT_SKIP instead, so
			// the empty list returned here is never delivered.
			if (isCancelled()) {
				return result;
			}
			// All wanted forms are passed, changed or not; parseLookupUrls decides which tables to
			// fetch.
			downloadLookups(wanted);

			result.add("1");
			result.add(String.valueOf(updated));
			result.add(String.valueOf(changed.size()));
			// At start-up the dispatch fields are fixed at "1", "0", "0".
			if (mStartup) {
				// at start-up the dispatch service fetches the dispatches
				result.add("1");
				result.add("0");
				result.add("0");
			} else {
				// In immediate mode whole records are downloaded; otherwise only entries are
				// listed. In both cases one count fills both dispatch slots.
				int count = CommonUtils.getInstance().isImmediatelyDownloadDispatch(mContext)
						? CommonUtils.getInstance().downloadDispatchData()
						: CommonUtils.getInstance().downloadDispatchEntries(getClass().getName(), null);
				result.add("1");
				result.add(String.valueOf(count));
				result.add(String.valueOf(count));
			}
		} catch (OutOfMemoryError e) {
			result.clear();
			result.add("4");
		} catch (Exception e) {
			Log.e(TAG, "doInBackground", e);
			result.clear();
			// A time-out gives "2"; every other failure gives "0".
			result.add(e instanceof SocketTimeoutException ? "2" : "0");
		}
		return result;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Shares the lock with setSynchronizerListener, so a listener being replaced or cleared is
		// never used half-way.
		synchronized (this) {
			if (mStateListener == null) {
				return;
			}
			// values is {PROGRESS_FORM or PROGRESS_LOOKUP, current, total}.
			if (values[0] == PROGRESS_FORM) {
				mStateListener.progressFormUpdate(values[1], values[2]);
			} else {
				mStateListener.progressLookupUpdate(values[1], values[2]);
			}
		}
	}

	@Override
	protected void onPostExecute(ArrayList<String> result) {
		synchronized (this) {
			if (mStateListener != null) {
				mStateListener.downloadingComplete(result);
			}
		}
	}

	@Override
	protected void onCancelled() {
		synchronized (this) {
			if (mStateListener != null) {
				ArrayList<String> result = new ArrayList<String>();
				// A cancel always reports the single code RESULT_SKIP, whatever step was running.
				result.add(RESULT_SKIP);
				mStateListener.downloadingComplete(result);
			}
		}
	}

	/**
	 * Brings one form (row layout as the form list; URL and VERSION may be empty) up to date before
	 * it is opened: the form list is fetched, and the form and its lookups are downloaded when the
	 * server has a newer version. False when the list can't be had or no longer holds the form.
	 */
	public boolean downloadOneForm(String[] values) {
		try {
			if (downloadFormList() != 200) {
				return false;
			}
			for (String[] form : readFormList()) {
				// Matched on project id, form id and form key only. URL and VERSION come from the
				// list row, which is why they may be empty in values.
				if (form[PROJECT_ID].equals(values[PROJECT_ID]) && form[FORM_ID].equals(values[FORM_ID])
						&& form[FORM_KEY].equals(values[FORM_KEY])) {
					FileDbAdapter fda = new FileDbAdapter(mContext);
					fda.open();
					try {
						// Downloads only when the form is missing or out of date. A failed
						// download returns false, but an up-to-date form goes on to its lookups.
						if (storedPath(fda, form, true) == null && !storeForm(fda, form)) {
							return false;
						}
					} finally {
						fda.close();
					}
					List<String[]> one = new ArrayList<String[]>();
					one.add(form);
					downloadLookups(one);
					// The lookups are refreshed even for an unchanged form. The result is false if
					// the task was cancelled meanwhile.
					return !isCancelled();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "downloadOneForm", e);
		}
		// Reached on an exception and when the list no longer holds the form.
		return false;
	}

	/** Fetches the form list into CACHE_PATH/formsynclist.xml; returns the status code. */
	public int downloadFormList() throws Exception {
		return CommonUtils.getInstance().downloadFormListN(mContext, mDownloadServer, null);
	}

	/** The rows of the stored form list, one per form element. */
	public List<String[]> readFormList() throws Exception {
		List<String[]> forms = new ArrayList<String[]>();
		File file = new File(GlobalConstants.CACHE_PATH + "formsynclist.xml");
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Entity references in the downloaded list are not expanded.
		dbf.setExpandEntityReferences(false);
		NodeList nodes = dbf.newDocumentBuilder().parse(file).getElementsByTagName("form");
		// The order must match the column constants URL to BULK_SIGNATURE, since rows are read by
		// index.
		String[] names = { "url", "projectId", "projectName", "formId", "formName", "formKey", "version",
				"recordName", "seqNo", "lookups", "bulkSignature" };
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			String[] row = new String[names.length];
			for (int k = 0; k < names.length; k++) {
				// A missing attribute reads as "" (DOM getAttribute), so a row never holds null
				// and the length() checks below are safe.
				row[k] = e.getAttribute(names[k]);
			}
			// Records of a form without a record name are named after the form.
			if (row[RECORD_NAME].length() == 0) {
				row[RECORD_NAME] = row[FORM_NAME];
			}
			forms.add(row);
		}
		return forms;
	}

	/**
	 * Path of the stored form, or null when there is none; with upToDate, also null when its file is
	 * missing or its version differs from the list's.
	 */
	private String storedPath(FileDbAdapter fda, String[] form, boolean upToDate) {
		Cursor c = fda.fetchFormByProjectFormKey(form[PROJECT_ID], form[FORM_ID], form[FORM_KEY]);
		try {
			// No row for project, form and key means no stored form.
			if (c == null || c.getCount() == 0) {
				return null;
			}
			String path = c.getString(c.getColumnIndex("path"));
			// Versions are compared as exact text; a missing file counts as out of date even when
			// the version matches.
			if (upToDate && (!new File(path).exists() || !form[VERSION].equals(c.getString(c.getColumnIndex("form_version"))))) {
				return null;
			}
			return path;
		} finally {
			// Closed on every return path, including the early ones.
			if (c != null) {
				c.close();
			}
		}
	}

	/** Downloads the form definition and records it; the old file stays if the download fails. */
	private boolean storeForm(FileDbAdapter fda, String[] form) {
		FileUtils.createFolder(GlobalConstants.FORMS_PATH);
		String path = storedPath(fda, form, false);
		// A known row keeps its existing path, even when the file is missing or old, so the row
		// and the new file stay paired.
		boolean known = path != null;
		if (!known) {
			String name = FileUtils.validateFileName(form[FORM_NAME]);
			path = GlobalConstants.FORMS_PATH + name + ".xml";
			// The name is taken by another form's file, so the form key is added, e.g.
			// "Inspection.xml" becomes "Inspection_<key>.xml".
			if (new File(path).exists()) {
				path = GlobalConstants.FORMS_PATH + name + "_" + FileUtils.validateFileName(form[FORM_KEY]) + ".xml";
			}
		}
		File target = new File(path);
		// The download goes to a ".part" file so the current definition survives a failed or empty
		// download.
		File temp = new File(path + ".part");
		if (!CommonUtils.getInstance().downloadFileToTemp(form[URL], temp.getAbsolutePath(), this)
				|| !temp.exists() || temp.length() == 0) {
			temp.delete();
			Log.e(TAG, "storeForm failed: " + form[URL]);
			return false;
		}
		// The old file is removed first so the rename does not meet an existing target.
		target.delete();
		if (!temp.renameTo(target)) {
			return false;
		}
		// the cached parse of the old definition is rebuilt on the next load
		String base = target.getName().substring(0, target.getName().lastIndexOf('.'));
		new File(GlobalConstants.FORMDEF_PATH + base + ".formdef").delete();
		new File(GlobalConstants.FORMDEF_PATH + base + ".inixml").delete();

		// A known form gets its version, name, path and record name updated. A new form needs a
		// row, and createForm returning -1 counts as failure.
		if (known) {
			fda.updateFormVersion(form[PROJECT_ID], form[FORM_ID], form[FORM_KEY], form[VERSION], form[FORM_NAME], path);
			fda.updateRecordName(form[PROJECT_ID], form[FORM_ID], form[FORM_KEY], form[RECORD_NAME]);
		} else if (fda.createForm(path, form[FORM_ID], form[FORM_NAME], form[PROJECT_ID], form[PROJECT_NAME],
				form[FORM_KEY], form[VERSION], form[RECORD_NAME]) == -1) {
			return false;
		}
		// Only a non-empty sequence number is written, so an empty attribute keeps the stored one.
		if (form[SEQ_NO].length() > 0) {
			fda.updateCustomSeqNo2(form[PROJECT_ID], form[FORM_ID], form[FORM_KEY], form[SEQ_NO]);
		}
		fda.updateBulkSignatureStatus(target.getAbsolutePath(), form[BULK_SIGNATURE]);
		// Once the form is stored, its pending listing is dropped.
		fda.deletePendingForm(form[PROJECT_ID], form[FORM_ID]);
		return true;
	}

	/** A form of a project not chosen yet is listed as pending until its project is opened. */
	private void listAsPending(FileDbAdapter fda, String[] form) {
		// Only forms not stored yet are listed. The old pending row is deleted first so each form
		// has at most one.
		if (storedPath(fda, form, false) == null) {
			fda.deletePendingForm(form[PROJECT_ID], form[FORM_ID]);
			fda.createPendingForm(form[FORM_ID], form[FORM_NAME], form[PROJECT_ID], form[PROJECT_NAME]);
		}
	}

	/**
	 * Downloads the lookup tables of the forms whose version changed or whose file is missing or
	 * was changed on the device, into POPULATE_PATH and the lookup table of the same name.
	 */
	private void downloadLookups(List<String[]> forms) {
		// Keyed by URL, so a table that several forms share is fetched once. Each value is {table,
		// value saved under the table name, type}. Hashtable order is unspecified, so tables
		// arrive in no fixed order.
		Hashtable<String, String[]> urls = new Hashtable<String, String[]>();
		Vector<String> populateUrls = new Vector<String>();
		for (String[] form : forms) {
			if (form[LOOKUPS].length() > 0) {
				LookupUtils.getInstance().parseLookupUrls(mContext, form[LOOKUPS], urls, populateUrls);
			}
		}
		if (urls.isEmpty()) {
			return;
		}
		SharedPreferences settings = mContext.getSharedPreferences(LookupUtils.LOOKUP_PREFS_NAME, 0);
		FileUtils.createFolder(GlobalConstants.POPULATE_PATH);
		// Progress 0 of n is shown before the first table.
		publishProgress(PROGRESS_LOOKUP, 0, urls.size());
		FileDbAdapter fda = new FileDbAdapter(mContext);
		fda.open();
		try {
			int i = 0;
			for (Map.Entry<String, String[]> entry : urls.entrySet()) {
				// Checked between tables; the table in progress always finishes.
				if (bCancelLookup || isCancelled()) {
					break;
				}
				publishProgress(PROGRESS_LOOKUP, ++i, urls.size());
				String url = entry.getKey();
				String table = entry.getValue()[0];
				try {
					// Captions are refreshed for every URL with facings=true. A failure is only
					// logged and does not stop the table.
					if (url.contains("facings=true")) {
						LookupUtils.getInstance().updateFacingsCaptions(mContext, url, table);
					}
				} catch (Exception e) {
					Log.e(TAG, "facings captions " + url, e);
				}
				// Entries of type "facings" have no CSV to download.
				if ("facings".equals(entry.getValue()[2])) {
					continue;
				}
				String csv = GlobalConstants.POPULATE_PATH + table + ".csv";
				// A failed download leaves the preferences untouched, so the table is fetched
				// again next time.
				if (!CommonUtils.getInstance().downloadFileToTemp(url, csv, this)) {
					continue;
				}
				List<String[]> rows = LookupUtils.getInstance().loadPopulateCSVData(csv);
				// The first CSV row is the header. An empty file or a table that can't be created
				// skips the table.
				if (rows.isEmpty() || !fda.createLookupTable(table, rows.get(0))) {
					continue;
				}
				fda.createLookupRecords(table, rows, CommonUtils.getEncryptedColumns(mContext, table));
				// Written only after the records are stored, so a table that was cut short is not
				// marked as current.
				settings.edit().putString(table, entry.getValue()[1])
						.putLong(table + "_last_modified", new File(csv).lastModified()).commit();
			}
		} finally {
			fda.close();
		}
	}

	private static String errorCode(int code) {
		switch (code) {
		case 404: // unknown mobile key
		case 900: // locked
			return "6";
		case 971:
			return "26";
		case 981:
			return "27";
		case 984:
			return "28";
		default:
			return "0";
		}
	}

	@Override
	public boolean isDownloadCancelled() {
		return isCancelled();
	}

	@Override
	public void setHeader(Map<String, List<String>> header) {
	}

	@Override
	public void setResponseCode(int responseCode) {
		Log.i(TAG, "response " + responseCode);
	}
}
