/*
 * Checks whether a website name is accepted by the server at mUrl with a GET request, trying up to
 * three times, and passes a one-element code list to the TestAccountListener. Codes: "1" accepted,
 * "5" rejected by an "error" field or 409, "0" for an empty body, 900 or an unknown code, "2"
 * after 404 or timeout, "3" after 500 or an exception.
 */
package com.renvorio.doforms.android.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.listeners.TestAccountListener;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class TestWebSiteNameTask extends AsyncTask<String, Integer, ArrayList<String>> {
	private String mUrl;
	private static String TAG = "TestWebSiteNameTask";

	private TestAccountListener mStateListener;

	public void setTestServer(String server) {
		mUrl = server;
	}

	@Override
	protected ArrayList<String> doInBackground(String... params) {
		ArrayList<String> retStatus = new ArrayList<String>();
		try {
			String command = "?FID=CHK&WebsiteName=";
			// The name is URL-encoded as UTF-8, e.g. "my site" becomes "my+site"; a null name
			// becomes the text "null".
			command += URLEncoder.encode(String.valueOf(params[0]), "UTF-8");
			Log.i(TAG, mUrl + command);
			// Only 404, 500, timeouts and exceptions lead to another attempt; each attempt clears
			// the list, so three 404s return ["2"].
			for (int retryCount = 0; retryCount < 3; retryCount++) {

				retStatus.clear();
				try {
					// The attempt number reported here is 0-based.
					publishProgress(new Integer[] { retryCount, 0 });
					HttpConnUtil httpUtill = new HttpConnUtil(mUrl + command, HttpConnUtil.METHOD.GET);
					httpUtill.excecute();

					int responseCode = httpUtill.getReponseCode();
					Log.i(TAG, "Response code:" + responseCode);
					switch (responseCode) {
					case 200:
						String resEntityGet = httpUtill.getOuputStr();
						if (!StringUtils.isNullOrEmpty(resEntityGet)) {
							JSONObject jsonObject = new JSONObject(resEntityGet);
							Log.i(TAG, jsonObject.toString());
							// Any "error" key rejects the name regardless of its value.
							if (jsonObject.has("error")) {
								retStatus.add("5");
								return retStatus;
							} else {
								retStatus.add("1");
								return retStatus;
							}

						} else {
							// No response -> Got error
							Log.i(TAG, "RESULT_FAILED resEntityGet: null");
							retStatus.add("0");
							return retStatus;
						}
					case 409:
						retStatus.add("5");
						return retStatus;
					case 404:
						Log.i(TAG, "RESPONSE_CODE_404");
						retStatus.add("2");
						break;
					case 500:
						Log.i(TAG, "RESPONSE_CODE_500");
						retStatus.add("3");
						break;
					case 900:
						Log.i(TAG, "RESPONSE_CODE_900");
						retStatus.add("0");
						return retStatus;
					default:
						Log.i(TAG, "RESULT_FAILED at responseCode: " + responseCode);
						retStatus.add("0");
						return retStatus;
					}
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					retStatus.add("2");
				} catch (Exception e) {
					e.printStackTrace();
					retStatus.add("3");
				}

			}

		} catch (Exception e) {
			// Reached when params is empty or encoding fails; no request is made.
			e.printStackTrace();
			retStatus.add("3");
		}
		return retStatus;
	}

	@Override
	protected void onPostExecute(ArrayList<String> result) {
		// Synchronized with setTestAccountrListener; a null listener drops the result.
		synchronized (this) {
			if (mStateListener != null) {
				mStateListener.testComplete(result);
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		synchronized (this) {
			if (mStateListener != null) {
				mStateListener.progressUpdate(progress[0], progress[1]);
			}
		}

	}

	public void setTestAccountrListener(TestAccountListener state) {
		synchronized (this) {
			mStateListener = state;
		}
	}
}
