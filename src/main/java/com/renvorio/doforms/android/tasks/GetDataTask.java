/*
 * Downloads form records from a server in one of two modes chosen by setDownloadType, and reports
 * the outcome to a RecordDownloaderListener as a list whose first element is a status code string.
 * In list mode it checks the account and free storage, then posts a JSON query built from the
 * first parameter array. It writes the XML reply to a cache file and splits the records it lists
 * into project/form pairs, new records and records already stored locally. In data mode each
 * parameter array is one eight-string record row of the kind list mode returns; each one is
 * fetched, written into a new instance folder, registered in the local file database and, unless
 * it is submitted as new, locked at the server on a side thread. setActivity must be called before
 * execute, because nearly every step uses mActivity; list mode casts it to GetDataListActivity to
 * read and write mForm and mPosition. successCount, updateCount and savedRecords are filled on the
 * background thread and read again by onCancelled.
 */
package com.renvorio.doforms.android.tasks;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvorio.doforms.android.activities.GetDataListActivity;
import com.renvorio.doforms.android.activities.SearchActivity;
import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.listeners.DownloadFileListener;
import com.renvorio.doforms.android.listeners.RecordDownloaderListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.elrovex.core.model.utils.DateUtils;
import org.json.JSONStringer;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements DownloadFileListener so that the media download started from downloadFileN can poll
 * for cancellation through isDownloadCancelled and report its HTTP code.
 */
public class GetDataTask extends AsyncTask<String[], Integer, ArrayList<?>> implements DownloadFileListener {

	private static final String TAG = "GetDataTask";

	/**
	 * Written and read only inside synchronized(this), so the listener can be swapped or cleared
	 * while the task runs.
	 */
	private RecordDownloaderListener mStateListener;

	/**
	 * In data mode, successCount counts records that reached the database step and updateCount
	 * holds the number of rows requested; both go into the final or cancelled result.
	 */
	private int successCount = 0;
	private int updateCount = 0;

	private Activity mActivity;
	/**
	 * Filled by setResponseCode from the media downloader.
	 */
	private int downloadResponseCode;

	public static final int TYPE_LIST = 0;
	public static final int TYPE_DATA = 1;

	/**
	 * Any value other than TYPE_DATA runs the list branch of doInBackground.
	 */
	private int downloadType = TYPE_LIST;
	/**
	 * Stored on each saved record through setRetrieveTypeOfRecord.
	 */
	private String retrieveType = "menu tab";

	/**
	 * Overwritten from values[0] and values[1] by downloadGetDataListN; getNewRecord and
	 * downloadFileN declare local formKey variables that hide this field.
	 */
	private String projectKey = "";
	private String formKey = "";
	// List of saved records
	ArrayList<FormInstance> savedRecords = new ArrayList<FormInstance>();

	/**
	 * Result layouts: in list mode, [status] or [status, "0", "0"] on failure, and [status, n, n,
	 * row...] on success; in data mode, [status, success, total, savedRecords, success]. Callers
	 * read them by position.
	 */
	@Override
	protected ArrayList<?> doInBackground(String[]... params) {

		ArrayList<Object> result = new ArrayList<Object>();
		// Serves as the list endpoint and, in data mode, as the reference that decides whether
		// record URLs get upgraded to https.
		String link = "https://app-host.example/getDataRecordList";
		Log.i(TAG, "downloadGetData - " + link);

		CommonUtils.getInstance().traceInfoInAction(mActivity, "Retrieve");

		try {
			if (downloadType != TYPE_DATA) {
				// The account is checked before storage, so a locked or blocked account is
				// reported even when the card is full.
				int checkAccResponse = CommonUtils.getInstance().checkAccount(mActivity, null, null);
				if (checkAccResponse == 900) {
					// lock response
					result.add("6");
				} else {
					Log.i(TAG, "doInBackground checkAccResponse:" + checkAccResponse);
					if (checkAccResponse == 971) {
						// blocked response
						result.add("26");
					} else if (checkAccResponse == 984) {
						// blocked response
						result.add("28");
					} else if (checkAccResponse == 981) {
						// V2 blocked response
						result.add("27");
					} else if (!FileUtils.isAvailableSDCardSize()) {
						Log.e(TAG, "SDCard size smaller than 10 Mb (1)");
						// No space left
						result.add("7");
					} else {
						ArrayList<String[]> projectFormList = null;
						ArrayList<String[]> listNewRecord = null;
						ArrayList<String[]> listExistRecord = null;

						// Only params[0] is used in list mode; on 200 the reply is already in the
						// cache file that getNewRecord parses.
						int flag = downloadGetDataListN(link, params[0]);

						if (flag == 200) {
							Vector<ArrayList<String[]>> datas = getNewRecord();
							projectFormList = datas.get(0);
							listNewRecord = datas.get(1);
							listExistRecord = datas.get(2);
						} else {
							// Most failure codes add two "0" counts so the listener can read the
							// same positions as on success; an unrecognised code returns only "0".
							if (flag == 901) {
								result.add("12");
								result.add("0");
								result.add("0");
								return result;
							} else if (flag == 500) {
								result.add("13");
								result.add("0");
								result.add("0");
								return result;
							} else if (flag == 404) {
								// In list mode successCount and updateCount are still their
								// initial zeros here, so this yields ["1", "0", "0",
								// savedRecords].
								result.add("1");

								result.add(String.valueOf(successCount));
								result.add(String.valueOf(updateCount));
								// Add list of saved records to result
								result.add(savedRecords);
								return result;
							} else if (flag == 800) {
								// mydoforms account was inactive
								result.add("9");
								result.add("0");
								result.add("0");
								return result;
							} else if (flag == 918 || flag == 970 || flag == 953 || flag == 954 || flag == 899) {
								// CRM hook response
								result.add("33");
								result.add("0");
								result.add("0");
								return result;
							} else {
								// general response
								result.add("0");
								return result;
							}
						}

						// Both lists are built from the same records. Their sizes match only when
						// every listed record with a project and form ID already has a local
						// instance. For example, 3 listed and 3 stored gives ["10", "0", "0"].
						if (listExistRecord != null && projectFormList != null && projectFormList.size() == listExistRecord.size()
								&& projectFormList.size() > 0) {
							result.add("10");
							result.add("0");
							result.add("0");

							Log.d(TAG, "Conflict existed data: " + projectFormList.size() + " record(s)");
						} else {
							// For example, two new rows give ["1", "2", "2", row1, row2]; none
							// gives ["1", "0", "0"].
							int number = listNewRecord.size();
							result.add("1");
							result.add("" + number);
							result.add("" + number);
							for (String[] record : listNewRecord) {
								result.add(record);
							}
						}

					}
				}
			} else {
				Log.d(TAG, "Number of records : " + params.length);
				successCount = 0;
				// The total is fixed up front so onCancelled can report it even if the loop stops
				// early.
				updateCount = params.length;
				int loop = 0;
				for (String[] record : params) {
					if (isCancelled()) {
						break;
					}
					// Storage is checked again before every record; the early return still passes
					// through finally, which appends successCount.
					if (!FileUtils.isAvailableSDCardSize()) {
						Log.e(TAG, "SDCard size smaller than 10 Mb (1)");
						// No space left
						result.add("7");
						return result;
					}
					loop++;
					// Progress carries the saved count, the 1-based position and the total,
					// matching the order onProgressUpdate hands to the listener.
					publishProgress(successCount, loop, params.length);
					try {
						if (downloadFileN(record, link)) {
							successCount++;
						}
					} catch (SocketTimeoutException e) {
						// fail only when the last record timed out and nothing was retrieved
						if (loop == updateCount && successCount == 0) {
							throw e;
						}
					}
				}
				// The final success count is added again by the finally block, so the list ends
				// with it twice.
				result.add("1");
				result.add(String.valueOf(successCount));
				result.add(String.valueOf(updateCount));
				result.add(savedRecords);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			result.add("4");
		} catch (SocketException e) {
			// connection down or hostIP changed
			result.add("2");
		} catch (SocketTimeoutException e) {
			result.add("2");
		} catch (UnknownHostException e) {
			e.printStackTrace();
			result.add("0");
		} catch (NullPointerException e) {
			e.printStackTrace();
			result.add("8");
		} catch (Exception e) {
			e.printStackTrace();
			result.add("0");
		} finally {
			// In data mode even a failure result carries the number saved before the error. For
			// example, a socket error after one record gives ["2", "1"].
			if (downloadType == TYPE_DATA) {
				result.add("" + successCount);
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(ArrayList<?> result) {
		synchronized (this) {
			if (mStateListener != null) {
				mStateListener.downloadingComplete((ArrayList<Object>) result);
			}
		}
	}

	@Override
	protected void onCancelled() {
		Log.i(TAG, "onCancelled");
		synchronized (this) {
			if (mStateListener != null) {

				ArrayList<Object> result = new ArrayList<Object>();
				result.add("100");

				result.add(String.valueOf(successCount));
				if (successCount == 0) {
					// in case all is failed
					updateCount = 0; // avoid unexpected error
				}
				result.add(String.valueOf(updateCount));
				// Add list of saved records to result
				result.add(savedRecords);
				mStateListener.downloadingComplete(result);
			}
		}
	}

	/**
	 * mStateListener: call back to activity
	 * 
	 * @param values
	 *            [0] successCount - number of success records [1] loop i - loop
	 *            [2] total - total record to retrieve
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		synchronized (this) {
			if (mStateListener != null) {
				// Always receives the three values published in the data-mode loop.
				mStateListener.progressUpdate(values[0], values[1], values[2]);
			}
		}
	}

	public void setSynchronizerListener(RecordDownloaderListener sl) {
		synchronized (this) {
			mStateListener = sl;
		}
	}

	/**
	 * Must be set before execute; the activity supplies the context for the database, account and
	 * mobile-key calls.
	 */
	public void setActivity(Activity activity) {
		this.mActivity = activity;
	}

	/**
	 * Returns a Vector with projectFormList, listNewRecord and listExistRecord in that order,
	 * which doInBackground reads by index. If the cache file is missing or cannot be parsed, all
	 * three lists are empty.
	 */
	private Vector<ArrayList<String[]>> getNewRecord() {
		Vector<ArrayList<String[]>> result = new Vector<ArrayList<String[]>>();
		ArrayList<String[]> listNewRecord = new ArrayList<String[]>();
		ArrayList<String[]> projectFormList = new ArrayList<String[]>();
		ArrayList<String[]> listExistRecord = new ArrayList<String[]>();

		// parse xml
		final File file = new File(GlobalConstants.CACHE_PATH + "getdata_synclist.xml");
		if (file.exists()) {

			Document doc = null;

			DocumentBuilder db;
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				db = dbf.newDocumentBuilder();
				// A parse failure is only printed and leaves doc null, giving three empty lists.
				doc = db.parse(file);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (doc != null) {

				Node m;
				NodeList forms = doc.getElementsByTagName("Form");
				// The first Form and Position values are stored on the activity;
				// downloadGetDataListN sends them back as continueform and continueposition on the
				// next request whenever the position is above 0.
				if (forms.getLength() != 0) {
					m = forms.item(0).getFirstChild();
					if (m != null) {
						((GetDataListActivity) mActivity).mForm = m.getNodeValue();
					}
					NodeList positions = doc.getElementsByTagName("Position");
					if (positions.getLength() > 0) {
						m = positions.item(0).getFirstChild();
						if (m != null) {
							try {
								((GetDataListActivity) mActivity).mPosition = Integer.parseInt(m.getNodeValue());
							} catch (NumberFormatException e) {
								((GetDataListActivity) mActivity).mPosition = 0;
							}
						}

					}
					Log.d(TAG,
							String.format("Form:%1$s Position:%2$d", ((GetDataListActivity) mActivity).mForm,
									((GetDataListActivity) mActivity).mPosition));
				}

				NodeList records = doc.getElementsByTagName("record");
				int len = records.getLength();
				projectFormList = new ArrayList<String[]>();

				for (int index = 0; index < len; index++) {
					String url = null;
					String projectId = null;
					String projectName = null;
					String formId = null;
					String recordName = null;
					String formName = null;
					String smsKey = null;
					String formKey = null;
					String timezone = null;

					// Each record has its own try, so a missing required attribute (url,
					// projectId, projectName, formId, recordName, formName, formKey or id) throws
					// and skips only that record.
					try {

						Node n = records.item(index);
						NamedNodeMap r = n.getAttributes();

						url = r.getNamedItem("url").getNodeValue();
						projectId = r.getNamedItem("projectId").getNodeValue();
						projectName = r.getNamedItem("projectName").getNodeValue();
						formId = r.getNamedItem("formId").getNodeValue();
						recordName = r.getNamedItem("recordName").getNodeValue();
						if (r.getNamedItem("timezone") != null) {
							timezone = r.getNamedItem("timezone").getNodeValue();
						} else {
							timezone = "";
						}
						// Text inside the record element replaces the recordName attribute; if it
						// is empty, formName is used instead.
						if (n.getChildNodes().getLength() > 0) {
							recordName = n.getChildNodes().item(0).getNodeValue();
						}

						Log.i(TAG, "getNewRecord recordName:" + recordName + ", timezone:" + timezone);

						formName = r.getNamedItem("formName").getNodeValue();
						if (recordName == null || recordName.equals("")) {
							recordName = formName;
						}

						Context context = mActivity.getApplicationContext();
						CommonUtils.getInstance().getMdtAccount(context);
						String displayFields = "";
						String retSep = "";
						// Attributes starting with displayField_ are joined in the order the
						// attribute map returns them. For example, the values "A" and "B" give "A
						// | B", which replaces the record name when it is not blank.
						for (int i = 0; i < r.getLength(); i++) {
							String attr = r.item(i).getNodeName();
							if (attr != null) {
								if (attr.startsWith("displayField_")) {
									displayFields = displayFields + retSep + r.item(i).getNodeValue();
									retSep = " | ";
								}
							}
						}
						if (displayFields != null && !displayFields.trim().equals("")) {
							recordName = displayFields;
						}

						formKey = r.getNamedItem("formKey").getNodeValue();
						smsKey = r.getNamedItem("id").getNodeValue();

						// Records with an empty projectId or formId are left out of all three
						// lists, so they count toward neither the conflict test nor the new rows.
						if (projectId != null && !projectId.equals("") && formId != null && !formId.equals("")) {

							projectFormList.add(new String[] { projectId, formId });

							// A record is new only when its form definition exists locally and no
							// instance has its smsKey. The row order url, projectId, projectName,
							// formId, recordName, formKey, smsKey, timezone is the order
							// downloadFileN reads.
							if (CommonUtils.getInstance().checkExistFormPath(projectId, formId, formKey) && !checkExistInstanceRecord(smsKey)) {
								listNewRecord.add(new String[] { url, projectId, projectName, formId, recordName, formKey, smsKey, timezone });
							}

							// Unlike the new list, this list ignores whether the form path exists.
							if (checkExistInstanceRecord(smsKey)) {
								// already exists locally
								listExistRecord.add(new String[] { url, projectId, projectName, formId, recordName, formKey, smsKey, timezone });
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "getNewRecord - Loading record error at " + index);
					}
				}
			}
		}
		result.add(projectFormList);

		result.add(listNewRecord);
		result.add(listExistRecord);

		return result;
	}

	/**
	 * Prefers the text of the first end element and falls back to start when end is empty. If
	 * neither element exists, the null node throws inside the try and the method returns null.
	 */
	public Date getStartDateFromXML(String xmlString) {
		Date ret = null;
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = db.parse(new ByteArrayInputStream(xmlString.toString().getBytes("UTF-8")));
			if (doc != null) {
				Node startDateNode = doc.getElementsByTagName("end").item(0);
				if (startDateNode.getChildNodes().getLength() == 0) {
					startDateNode = doc.getElementsByTagName("start").item(0);
				}
				if (startDateNode.getChildNodes().getLength() > 0) {
					ret = DateUtils.parseDateTime(startDateNode.getChildNodes().item(0).getNodeValue());

					// Adds the local zone and daylight offsets to the parsed time. For example, a
					// zone of UTC+2 with no daylight saving adds 7,200,000 ms.
					long offsetFromUTC = Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET);
					ret = new Date(ret.getTime() + offsetFromUTC);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Looks up the stored form file for the project, form and key, then copies it to xmlPath.
	 * Returns false when no row is found or the copy throws; the cursor is closed and the adapter
	 * released on every path.
	 */
	private boolean copyFormPathToInstance(String projectId, String formId, String formKey, String xmlPath) {
		FileDbAdapter dbAdapter = new FileDbAdapter(mActivity);
		dbAdapter.openReadOnly();
		boolean result = false;
		try {
			synchronized (this) {
				String path = null;
				Cursor cursor = dbAdapter.fetchFormByProjectFormKey(projectId, formId, formKey);
				try {
					mActivity.startManagingCursor(cursor);
					if (cursor.getCount() != 0) {
						path = cursor.getString(cursor.getColumnIndex("path"));
					}
					mActivity.stopManagingCursor(cursor);
				} finally {
					cursor.close();
				}
				if (path != null) {
					try {
						File formFile = new File(path);
						File xmlFile = new File(xmlPath);
						result = FileUtils.copyFile(formFile, xmlFile);
					} catch (Exception ex) {
						Log.e(TAG, "copyFormPathToInstance exception" + ex.getMessage());
					}
				}
			}
		} finally {
			dbAdapter.closeReadOnly();
		}

		return result;
	}

	/**
	 * Opens its own read-only adapter on each call and returns true when at least one instance row
	 * has this smsKey; getNewRecord can call it twice for the same record.
	 */
	private boolean checkExistInstanceRecord(String smsKey) {
		FileDbAdapter dbAdapter = new FileDbAdapter(mActivity);
		dbAdapter.openReadOnly();
		try {

			synchronized (this) {
				boolean result;
				Cursor cursor;

				cursor = dbAdapter.fetchInstanceBySmsKey(smsKey);
				int number = cursor.getCount();
				cursor.close();
				if (number != 0) {
					result = true;
				} else {
					result = false;
				}

				return result;

			}
		} finally {
			dbAdapter.closeReadOnly();
		}
	}

	// Get Form Instance by smsKey
	private FormInstance getFormInstanceBySmsKey(String smsKey) {

		FormInstance result = null;

		// Returns null when no instance has the key; otherwise only form_name and createdate are
		// loaded, and the form name becomes the view data.
		FileDbAdapter dbAdapter = new FileDbAdapter(mActivity);
		dbAdapter.openReadOnly();
		try {
			synchronized (this) {
				Cursor cursor = dbAdapter.fetchInstanceBySmsKey(smsKey);
				try {
					if (cursor.getCount() > 0) {
						result = new FormInstance();
						String[] fields = new String[] { "form_name", "createdate" };
						result.setDataByCursor(cursor, fields);
						result.setViewData(result.getFormName());
					}
				} finally {
					cursor.close();
				}
			}
		} finally {
			dbAdapter.closeReadOnly();
		}

		return result;
	}

	// 1 get the response code from server
	// 2 write the response to file
	// 3 return the response code to up level
	public int downloadGetDataListN(String url, String... values) throws Exception {
		// values needs at least six entries: [0] project key, [1] form key, [2] to [5] two
		// question/answer pairs; optional ones are [6] date range type, [7] range, [8] display
		// fields, [9] restrict flag and [10] date question. Fewer than six throws
		// ArrayIndexOutOfBoundsException.
		int responseCode = 0;

		String mobileKey = CommonUtils.getInstance().getMobileKey(mActivity);
		JSONStringer data = null;

		data = new JSONStringer().object().key("mobilekey").value(mobileKey).key("projectkey").value(values[0]).key("formkey").value(values[1])
				.key("question").value(values[2]).key("answer").value(values[3]).key("question1").value(values[4]).key("answer1").value(values[5]);
		// The date range is sent only when at least eight values are given and the type is
		// non-empty; an empty range string drops just the daterange key.
		if (8 <= values.length && !values[6].equals("")) {
			data.key("daterangetype").value(values[6]);
			if (!values[7].equals("")) {
				data.key("daterange").value(values[7]);
			}
		}

		// add displayFields if available
		if (9 <= values.length && !values[8].equals("")) {
			data.key("displayFields").value(values[8]);
		}

		// add restrictMobileDevice if available
		if (10 <= values.length) {
			// Boolean.valueOf gives true only for "true" in any letter case, so any other text
			// sends false.
			data.key("restrictMobileDevice").value(Boolean.valueOf(values[9]));
		}

		// add retrieve filter question (date type)
		if (11 <= values.length) {
			if (!StringUtils.isNullOrEmpty(values[10])) {
				data.key("retrieveDateQuestion").value(values[10]);
			}
		}

		// add position, form if resume
		if (((GetDataListActivity) mActivity).mPosition > 0) {
			data.key("continueposition").value(((GetDataListActivity) mActivity).mPosition).key("continueform")
					.value(((GetDataListActivity) mActivity).mForm);
		}

		data.endObject();

		Log.i(TAG, "downloadGetDataListN " + url);

		Log.i(TAG, "downloadGetDataListN Params - " + data.toString());
		// Used only for the log line below.
		String testParams = "testGetDataRecordList?" + "mobilekey=" + mobileKey + "&projectkey=" + values[0] + "&formkey=" + values[1] + "&question="
				+ values[2] + "&answer=" + values[3] + "&question1=" + values[4] + "&answer1=" + values[5];
		if (8 <= values.length && !values[6].equals("")) {
			testParams = testParams + "&daterangetype=" + values[6];
			testParams = testParams + "&daterange=" + values[7];
		}

		String testLink = "https://app-host.example/" + testParams;

		Log.i(TAG, "downloadGetDataListN Test URL :" + testLink);

		projectKey = values[0];
		formKey = values[1];

		try {
			HttpConnUtil conn = new HttpConnUtil(url);
			conn.addJsonPart(data.toString());
			conn.excecute();
			responseCode = conn.getReponseCode();
			// A 200 reply with an empty body writes nothing, so the cache file keeps whatever it
			// held before.
			if (responseCode == 200 && !StringUtils.isNullOrEmpty(conn.getOuputStr())) {
				// get the return xml
				FileUtils.createFolder(GlobalConstants.CACHE_PATH);
				final File file = new File(GlobalConstants.CACHE_PATH + "getdata_synclist.xml");

				// The false flag overwrites the previous list instead of appending to it.
				Writer writer = new BufferedWriter(new FileWriter(file, false));
				writer.write(conn.getOuputStr());
				writer.flush();
				writer.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown so that doInBackground maps the error to a status code.
			throw e;
		}
		Log.e(TAG, "downloadGetDataListN - Response code:" + responseCode);
		return responseCode;

	}

	/**
	 * Returns true only after the record reaches the database step. An empty body, a missing local
	 * form, a cancel, a field-parse failure or a duplicate key returns false; a 404 throws
	 * SocketTimeoutException.
	 */
	public boolean downloadFileN(String[] record, String downloadListUrl) throws Exception {
		boolean ret = false;
		int responseCode;

		String recordUrl = record[0];
		String projectId = record[1];
		String projectName = record[2];
		String formId = record[3];
		String recordName = record[4];
		String formKey = record[5];
		String smsKey = record[6];
		String timezone = record[7];

		// check https
		if (downloadListUrl.contains("https") && !recordUrl.contains("https")) {
			recordUrl = recordUrl.replace("http", "https");
		}
		Log.d(TAG, "downloadFileN - " + recordUrl);
		try {

			HttpConnUtil conn = new HttpConnUtil(recordUrl, HttpConnUtil.METHOD.GET);
			conn.excecute();
			responseCode = conn.getReponseCode();
			if (responseCode == 200) {

				if (!StringUtils.isNullOrEmpty(conn.getOuputStr())) {
					FileUtils.createFolder(GlobalConstants.INSTANCES_PATH);
					String fileName = FileUtils.validateFileName(recordName);
					fileName = fileName.replace("\r", "");
					fileName = fileName.replace("\t", "");
					fileName = fileName.replace(System.getProperty("line.separator"), " ");

					// Cuts to 200 characters, then to 200 bytes of the default encoding if
					// multi-byte characters still exceed that. For example, 200 two-byte
					// characters (400 bytes) keep their first 200 bytes.
					if (fileName.length() > 200) {
						fileName = fileName.substring(0, 200);

						byte bytes[] = fileName.getBytes();
						if (bytes.length > 200) {
							byte[] b = new byte[200];
							for (int i = 0; i < 200; i++) {
								b[i] = bytes[i];
							}
							fileName = new String(b);
						}
					}
					String instanceIdPath = null;
					if (CommonUtils.getInstance().checkExistFormPath(projectId, formId, formKey)) {

						// record not exist, add new record to
						// directory and instance
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
						String date = dateFormat.format(Calendar.getInstance().getTime());
						String path = GlobalConstants.INSTANCES_PATH + fileName + "_" + date;
						// each record gets a folder of its own, also when fetched in the same second
						for (int n = 2; new File(path).exists(); n++) {
							path = GlobalConstants.INSTANCES_PATH + fileName + "_" + date + "_" + n;
						}

						if (FileUtils.createFolder(path)) {
							// The XML file name uses the timestamp without the folder's numeric
							// suffix.
							instanceIdPath = path + "/" + fileName + "_" + date + ".xml";
						}

						// If the file already exists, the number is appended straight after the
						// timestamp, starting at 2.
						int suffix = 2;
						File formrec = new File(instanceIdPath);
						while (formrec.exists()) {
							formrec = new File(path + "/" + fileName + "_" + date + suffix + ".xml");
							suffix++;
						}
						Writer writer = new BufferedWriter(new FileWriter(formrec, false));
						writer.write(conn.getOuputStr());
						writer.flush();
						writer.close();

						// Read back so the start date can be taken from the saved XML later.
						String stringValue = new String(FileUtils.getFileAsBytes(formrec));

						// copy to instance directory
						if (copyFormPathToInstance(projectId, formId, formKey, path + "/" + fileName + "_" + date + ".xmlorg")) {
							Log.i(TAG, "downloadFileN - Copy file success");
						} else {// FormPath is not exist
							Log.i(TAG, "downloadFileN - FormPath is not exist");
						}
						// Passing this lets the media downloader check isDownloadCancelled and
						// report response codes.
						CommonUtils.getInstance().downloadMediaFiles(instanceIdPath, path, formId, this);

						// A cancel during the media download leaves the folder on disk but does
						// not register or count the record.
						if (isCancelled() == true) {
							Log.i(TAG, "downloadFileN cancelled after downloadMediaFiles !");
							return false;
						}

						if (!new FormInstance().parseFormFields(formrec.getAbsolutePath(), true)) {
							Log.i(TAG, "downloadFileN parseFormFields failed");
							return false;
						}

						final FileDbAdapter fda = new FileDbAdapter(mActivity);
						fda.open();
						synchronized (this) {
							final String smsKey2 = smsKey;
							String currSubmitAction = GetDataListActivity.getSubmitAction();
							// The non-short-circuit & and | evaluate both operands, so
							// isSubmitAsNewRec is always called. For example, an empty action with
							// submit-as-new set gives tmpVal true.
							boolean needToSubmitNewRec = StringUtils.isNullOrEmpty(currSubmitAction)
									& SearchActivity.isSubmitAsNewRec(mActivity);
							boolean tmpVal = "New".equals(currSubmitAction) | needToSubmitNewRec;
							// A record not submitted as new whose smsKey already exists is
							// skipped, and ret stays false.
							if (tmpVal == false && checkExistInstanceRecord(smsKey)) {
								Log.e(TAG, "downloadFileN - Not add form due to duplicated record smsKey:" + smsKey);

							} else {
								// a new record gets a fresh smsKey, otherwise the record is locked at the server
								if (tmpVal) {
									// Appending the prefix gives the copy a key that no local
									// instance has yet.
									smsKey += CommonUtils.getInstance().createRetrievePrefix();
									Log.i(TAG, "downloadFileN - new SubmitAsNewRec smsKey:" + smsKey);
								} else {
									// The lock runs on its own thread with a Looper: the quit
									// message posted after the call returns ends the loop straight
									// away, and the save below does not wait for the lock result.
									// smsKey2 exists because smsKey is reassigned and so cannot be
									// captured by the inner class.
									new Thread(new Runnable() {
										public void run() {
											Looper.prepare();
											Log.i(TAG, "downloadFileN - lockGetDataStatusAtServer smsKey:" + smsKey2);
											lockGetDataStatusAtServer(smsKey2);
											new Handler().post(new Runnable() {
												public void run() {
													Looper.myLooper().quit();
												}
											});
											Looper.loop();
										}
									}).start();
								}

								long resultCode = fda.createRecordFile(formrec.getAbsolutePath(), "instance", "incomplete",
										projectId, projectName, formId, recordName, formKey, smsKey);

								// A result of -1 skips the start date, bulk signature, backup and
								// savedRecords steps.
								if (resultCode != -1) {
									FileDbAdapter fda2 = new FileDbAdapter(mActivity);
									fda2.open();

									Date startDate = getStartDateFromXML(stringValue);
									if (startDate != null) {
										fda2.updateCreateDate(smsKey, startDate);
									}
									// update bulk signature status
									String bulkSignature = fda.fetchBulkSignature(projectId, formId, formKey);
									boolean isNeedToReBulk = CommonUtils.getInstance().isNeedToReBulk(new File(instanceIdPath), bulkSignature);
									fda.updateBulkSignatureStatus(instanceIdPath, isNeedToReBulk ? bulkSignature : "");
									fda2.backupRecordToFile(resultCode);

									fda2.close();
									// Add created records to list
									savedRecords.add(getFormInstanceBySmsKey(smsKey));
								}
								Log.i(TAG, "downloadFileN - Added dispatch : formname:" + recordName + ", formid: " + formId + ",projectname: "
										+ projectName + ",projectid: " + projectId + ",formkey: " + formKey + ",smsKey:" + smsKey + ", timeZone:" + timezone);

								// These calls and ret = true run whenever this branch is reached,
								// keyed by the record's file path.
								ret = true;
								CommonUtils.getInstance().setRetrieveTypeOfRecord(mActivity, formrec.getAbsolutePath(), retrieveType);
								CommonUtils.getInstance().setRecordNeedToTrigger(mActivity, formrec.getAbsolutePath(), true);
								// set timezone for saved records
								CommonUtils.getInstance().setTimezoneOfRecord(mActivity, formrec.getAbsolutePath(), timezone);
							}
						}
						// Closed after the synchronized block, on the path where no early return
						// happened.
						fda.close();

					} else {
						Log.e(TAG, "downloadFileN - Not add form due to project/form/record key not suitable:" + smsKey);
					}
				}
			} else if (responseCode == 404) {
				// Turned into a timeout so the loop in doInBackground treats a missing record like
				// a slow one.
				throw new SocketTimeoutException();
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			throw e;
		} catch (StackOverflowError e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		Log.e(TAG, "downloadFileN - ret:" + ret);
		return ret;
	}

	// lock getData status at server side
	private boolean lockGetDataStatusAtServer(String smsKey) {
		boolean result = false;
		try {

			String url = "https://app-host.example/UpdateGetDataStatus" + "?id="
					+ URLEncoder.encode(smsKey) + "&status=" + "Locked";

			url += "&mobileKey=" + CommonUtils.getInstance().getMobileKey(mActivity);

			Log.i(TAG, "lockGetDataStatusAtServer Url ::" + url);

			try {
				HttpConnUtil conn = new HttpConnUtil(url, HttpConnUtil.METHOD.GET);

				conn.excecute();

				int code = conn.getReponseCode();
				Log.i(TAG, "lockGetDataStatusAtServer Response code:" + code);
				if (code == 200) {
					if (!StringUtils.isNullOrEmpty(conn.getOuputStr()) && conn.getOuputStr().equals("Successful")) {
						result = true;
					}
				} else if (code == 404) {
					// These throws are caught by the inner catch below and rewrapped as "no
					// Internet connection" before the outer catch prints them.
					throw new Exception("Server being temporarily unavailable");
				} else if (code == 500) {
					throw new Exception("Update status failed");
				} else if (code == 901) {
					Log.e(TAG, "sendGetDataStatusReceivedToServer - " + "Record has been deleted in server");
				}

			} catch (SocketTimeoutException e) {
				throw new Exception("Server being temporarily unavailable");
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception("no Internet connection");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Lets the media downloader stop when this task is cancelled.
	 */
	@Override
	public boolean isDownloadCancelled() {
		return isCancelled();
	}

	@Override
	public void setHeader(Map<String, List<String>> headers) {
	}

	@Override
	public void setResponseCode(int responseCode) {
		this.downloadResponseCode = responseCode;
	}

	/**
	 * Must be called before execute, since doInBackground branches on it.
	 */
	public void setDownloadType(int type) {
		this.downloadType = type;
	}

	public void setRetrieveType(String type) {
		this.retrieveType = type;
	}

	public int getDownloadType() {
		return downloadType;
	}
}
