/*
 * Signs up a free account by posting one JSON request built from positional task parameters and an
 * optional SignupProcessModel, retrying up to three times, and returns a list of string codes to
 * the listener. The endpoint must be set through setTestServer before execute, since each attempt
 * builds its connection from mUrl. doInBackground publishes progress as (attempt index, 0) before
 * each attempt, and onProgressUpdate and onPostExecute forward progress and the final list to the
 * listener. Listener reads and the setter share the task's monitor, so a listener swapped mid-run
 * is seen by the next callback.
 */
package com.renvorio.doforms.android.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.data.SignupProcessModel;
import com.renvorio.doforms.android.listeners.TestAccountListener;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.json.JSONObject;
import org.json.JSONStringer;

public class SignupFreeAccountTask extends AsyncTask<Object, Integer, ArrayList<String>>{
	private TestAccountListener mStateListener;
	private static String logTag = "SignupFreeAccountTask";
	private String mUrl;
	
	public void setTestServer(String url) {
		mUrl = url;
	}
	private static final String MOBILE_KEY = "mobileKey";
	@Override
	protected ArrayList<String> doInBackground(Object... params) {
		// Return value of the task
		ArrayList<String> ret = new ArrayList<String>();
		
		// Json string builder
		JSONStringer postParam = new JSONStringer();
		try {
			// Build the param
			SignupProcessModel signupModel = null;
			// params must hold at least 16 entries; index 15 is optional and used only when it is
			// a SignupProcessModel, and a shorter array throws inside this try so the outer catch
			// returns ["3"].
			if(params[15] instanceof SignupProcessModel) {
				signupModel = (SignupProcessModel) params[15];
			}
			
			postParam.object()
						.key("action")		.value("MOBILEADD")
						.key("firstName")		.value(params[0])
						.key("lastName")		.value(params[1])
						.key("emailAddress")	.value(params[2])
						.key("password")		.value(params[3])
						.key("industry")		.value(params[5])
						.key("mobileNumber") .value(params[6])
						.key("pin")			.value(params[7])
						.key("campaignList") .value(params[8])
						.key("mobileOs")		.value(params[9])
						.key("mobileApp")	.value(params[10])
						.key("billingCountry").value(params[11])
						.key("billingState")	.value(params[12])
						.key("phoneNumber")	.value(params[13])
						.key("mobileID")		.value(params[14]);
			// Add the rest param
			if(signupModel != null) {
				Class<? extends SignupProcessModel> className = signupModel.getClass();
				// getDeclaredFields sees only fields declared on the model's runtime class, not
				// inherited ones; each matching String field is read through its getter rather
				// than directly.
				for (Field field : className.getDeclaredFields()) {
					if(field.getType().equals(String.class)) {
						String fieldName = field.getName();
						// For example a field named "billingCity" passes and its getter is derived
						// as "getBillingCity", while billingCountry and billingState are skipped
						// because they were already sent from params 11 and 12.
						if((fieldName.startsWith("billing") || fieldName.startsWith("place")) && !(fieldName.equals("billingCountry") || fieldName.equals("billingState"))) {
							String methodName ="get" + fieldName.substring(0, 1).toUpperCase()
									+ fieldName.substring(1);
							// Only these two exceptions are swallowed per field; a missing getter
							// or one that throws propagates to the outer catch and ends the task
							// with ["3"].
							try {
								Object obj = className.getMethod(methodName).invoke(signupModel);
								if(obj != null) {
									// Null getter results are left out of the body instead of
									// being sent as JSON null.
									postParam.key(fieldName).value(obj);
								}
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							}
						}
					}
				}
				postParam.key("jobFunction")		.value(signupModel.getJobFunction())
						.key("companyName")		.value(signupModel.getCompanyName())
						.key("CAT_Custom_353740_118996")		.value(signupModel.getCompanySize())
						.key("CampaignList_10142")	.value(signupModel.isSubscribe());
			}
			// The object must be closed before toString, which both the log copy and every
			// attempt's body read.
			postParam.endObject();
			// The log copy is parsed from the finished body so password and pin can be removed;
			// the posted body itself still carries them.
			JSONObject logParam = new JSONObject(postParam.toString());
			logParam.remove("password");
			logParam.remove("pin");
			Log.i(logTag, "Params: " + logParam.toString());
			// ret is cleared at the start of each attempt, so only the codes of the last attempt
			// survive; 200, 900 and unlisted codes stop the loop, the other listed codes and
			// exceptions retry.
			for(int i = 0; i < 3; i++) {
				ret.clear();
				try {
					publishProgress(i, 0);
					
					HttpConnUtil httpConnUtil = new HttpConnUtil(mUrl);
					httpConnUtil.addJsonPart(postParam.toString());
					httpConnUtil.excecute();
					
					int responseCode = httpConnUtil.getReponseCode();
					Log.i(logTag, "Response code:" + responseCode);
					/** Begin check return string **/
						if (responseCode == 200) {
							if(!StringUtils.isNullOrEmpty(httpConnUtil.getOuputStr())) {
								String result = httpConnUtil.getOuputStr();
								Log.i(logTag, "ret: " + result);
								JSONObject res = new JSONObject(result);
								if(res.has(MOBILE_KEY)) {
									ret.add("1");
									ret.add(res.getString(MOBILE_KEY));
									if(res.has("WebsiteName")) {
										ret.add(res.getString("WebsiteName"));
									}
								} else {
									ret.add("0");
									ret.add(res.toString());
								}
							} else {
								Log.i(logTag, "RESULT_FAILED resEntityGet: null");
								ret.add("0");
							}
							break;
						} else if (responseCode == 404) { 
							Log.i(logTag, "RESPONSE_CODE_404");
							ret.add("2");
							continue;
						} else if(responseCode == 500){
							Log.i(logTag, "RESPONSE_CODE_500");
							ret.add("3");
							continue;
						} else if(responseCode == 900) {
							Log.i(logTag, "RESPONSE_CODE_900");
							ret.add("0");
							break; 
						} else if(responseCode == 405) {
							ret.add("14");
							continue;
						} else if(responseCode == 406) {
							ret.add("15");
							continue;
						} else if(responseCode == 904) {
							ret.add("16");
							continue;
						} else if(responseCode == 918) {
							ret.add("17");
							continue;
						} else if(responseCode == 941) {
							ret.add("18");
							continue;
						} else if(responseCode == 958) {
							ret.add("21");
							continue;
						} else if(responseCode == 960) {
							ret.add("20");
							continue;
						} else {
							Log.i(logTag, "RESULT_FAILED at responseCode: " + responseCode);
							if(!StringUtils.isNullOrEmpty(httpConnUtil.getOuputStr())) {
								JSONObject errObj = new JSONObject(httpConnUtil.getOuputStr());
								Log.i(logTag, errObj.toString());
								if(errObj.has("message")) {
									ret.add("0");
									ret.add(errObj.getString("message"));
									break;
								} else {
									ret.add(errObj.toString());
								}
							}
							ret.add("0");
							break;
						}
				} catch (SocketTimeoutException e) {
					 e.printStackTrace();
					 ret.add("2");
					 continue; 
					} catch (Exception e) {
						e.printStackTrace();
						ret.add("3");
						continue;
					}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret.add("3");
		}
		return ret;
	}
	
	@Override
	protected void onPostExecute(ArrayList<String> result) {
		synchronized (this) {
			if(mStateListener != null) {
				mStateListener.testComplete(result);
			}
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		synchronized (this) {
			if(mStateListener != null) {
				mStateListener.progressUpdate(values[0], values[1]);
			}
		}
	}
	
	public void setTestAccountrListener(TestAccountListener stateListener) {
		synchronized (this) {
			mStateListener = stateListener;
		}
	}
}
