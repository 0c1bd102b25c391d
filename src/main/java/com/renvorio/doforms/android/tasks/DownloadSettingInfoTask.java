/*
 * Downloads setting info in the background with a GET to the base URI given by setTestServer plus
 * the path passed to execute, trying up to three times. It returns a list whose first entry is a
 * status code: "1" means success and is followed by the response body, "0" means a failure that is
 * not retried, and "2" and "3" mean retryable failures. Each attempt's progress and the final list
 * are delivered to the SettingInfoListener on the UI thread. Listener access is synchronized on
 * the task so setDownloadSettingInfoListener can be called from another thread. setTestServer has
 * to be called before execute, because the URL is the plain concatenation of the two strings.
 */
package com.renvorio.doforms.android.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.listeners.SettingInfoListener;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class DownloadSettingInfoTask extends AsyncTask<String, Integer, ArrayList<String>> {
	private static String TAG = "DownloadSettingInfoTask";
	private SettingInfoListener mStateListener;
	private String mUrl;

	public void setTestServer(String serverUri) {
		this.mUrl = serverUri;
	}
	
	@Override
	protected ArrayList<String> doInBackground(String... values) {
		ArrayList<String> resultList = new ArrayList<String>();
		try {
			String uri = values[0];

			Log.i(TAG, mUrl + uri);

			// Up to three attempts; 404, 500 and exceptions retry
			for (int i = 0; i < 3; i++) {
				// Clearing at the start of each attempt means only the last attempt's status
				// survives; e.g. three 404 responses give ["2"], not three entries.
				resultList.clear();


				try {
					// The first value is the attempt index, 0 to 2, and the second is always 0;
					// onProgressUpdate forwards both to the listener.
					publishProgress(i, 0);
					HttpConnUtil conn = new HttpConnUtil(mUrl + uri, HttpConnUtil.METHOD.GET);
					conn.excecute();
					int responseCode = conn.getReponseCode();
					Log.i(TAG, "Response code:" + responseCode);
					String outputStr = conn.getOuputStr();

					if (responseCode == 200) {
						if (!StringUtils.isNullOrEmpty(outputStr)) {
							resultList.add("1");
							resultList.add(outputStr);
							break;
						} else {
							Log.i(TAG, "RESULT_FAILED resEntityGet: null");
							resultList.add("0");
							break;
						}

					} else if (responseCode == 404) {
						Log.i(TAG, "RESPONSE_CODE_404");
						resultList.add("2");
					} else if (responseCode == 500) {
						Log.i(TAG, "RESPONSE_CODE_500");
						resultList.add("3");
					} else if (responseCode == 900) {
						Log.i(TAG, "RESPONSE_CODE_900");
						resultList.add("0");
						break;
					} else {
						Log.i(TAG, "RESULT_FAILED at responseCode: "
								+ responseCode);
						resultList.add("0");
						break;
					}
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					resultList.add("2");
				} catch (Exception e) {
					e.printStackTrace();
					resultList.add("3");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			resultList.add("3");
		}
		return resultList;
	}

	@Override
	protected void onPostExecute(ArrayList<String> result) {
		synchronized (this) {
			if (mStateListener != null) {
				mStateListener.loadSettingComplete(result);
			}            
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		synchronized (this) {			
            if (mStateListener != null) {
                mStateListener.progressUpdate(values[0], values[1]);
            }
		}
	}

	public void setDownloadSettingInfoListener(SettingInfoListener listener) {
		synchronized (this) {
			mStateListener = listener;
		}
	}
}
