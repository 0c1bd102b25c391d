/*
 * Registers or logs in a mobile device against the server given to setTestServer, off the UI
 * thread, and hands a list of status strings to a TestAccountListener. doInBackground may first
 * run an account pre-check for a new registration. It then builds a JSON body from fifteen
 * positional params plus device data and posts it, trying up to three times. On success it stores
 * account settings through CommonUtils and CustomLayoutUtils. The listener must be set before
 * execute and must be an Activity, because it is cast to Activity and Context throughout.
 */
package com.renvorio.doforms.android.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.renvorio.doforms.android.activities.TestAccountActivity;
import com.renvorio.doforms.android.data.SignupProcessModel;
import com.renvorio.doforms.android.listeners.TestAccountListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.GCMUtils;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;
import org.json.JSONStringer;

public class TestAccountTask extends AsyncTask<Object, Integer, ArrayList<String>> {
	/**
	 * Target URL for the POST; stays null until setTestServer is called, so that call must come
	 * before execute.
	 */
	private String mUrl;

	private static String TAG = "TestAccountTask";
	private static final String MOBILE_KEY = "MobileKey";
    private static final String PAID_ACCOUNT_KEY = "isPaidAccount";
	private TestAccountListener mStateListener;
	/**
	 * First result element when a 200 response has neither MobileKey nor partnerMobile; the second
	 * element is then the whole response JSON.
	 */
	public static final String ACCOUNT_LIST = "accountlist";
	/**
	 * First result element when a 200 response has no MobileKey but has partnerMobile.
	 */
	public static final String ACCOUNT_PARTNER = "accountpartner";

	public void setTestServer(String server) {
		mUrl = server;
	}

	@Override
	protected ArrayList<String> doInBackground(Object... params) {
		ArrayList<String> retStatus = new ArrayList<String>();
		JSONStringer jsonText = new JSONStringer();

		try {
			// A device counts as newly registering when no mobile key is stored or the logout flag
			// is set.
			boolean newRegistration = CommonUtils.getInstance().getMobileKey((Activity) mStateListener) == null || CommonUtils.getInstance()
					.isLogout((Activity) mStateListener);
			if (newRegistration && CommonUtils.getInstance().isBayadaAccount((Activity) mStateListener)) {
				// The account must be verified before a new registration is sent
				int bayadaStatus = CommonUtils.getInstance().checkBayadaAccount((Activity) mStateListener, String.valueOf(params[0]));
				// Any pre-check status other than 200 ends the task without contacting mUrl; e.g.
				// 1004 returns ["24"], and an unlisted status such as 503 falls through to ["22"].
				if (bayadaStatus != 200) {
					if (bayadaStatus == 0) {
						retStatus.add("23");
					} else if (bayadaStatus == 1004) {
						retStatus.add("24");
					} else if (bayadaStatus == 1007) {
						retStatus.add("25");
					} else if (bayadaStatus == 400) {
						retStatus.add("31");
					} else if (bayadaStatus == 404) {
						retStatus.add("32");
					} else {
						retStatus.add("22");
					}
					return retStatus;
				}
				CommonUtils.getInstance().updateBayadaAutoLogout((Activity) mStateListener);
			}
			// real_timezone is the standard offset in minutes without daylight saving, e.g. +5:30
			// gives 19800000 / 60000 = 330.
			JSONStringer part = jsonText.object().key("mobilePin").value(params[1]).key("mobileNickname").value(params[2]).key("mobileOs")
					.value(params[3])
					.key("mobileApp").value(params[4]).key("mdtaccount").value(params[5]).key("deviceModel").value(android.os.Build.MODEL)
					.key("mobileOsName").value("ANDROID").key("real_timezone").value(String.valueOf(Calendar.getInstance().get(Calendar.ZONE_OFFSET)/60000))
					.key("deviceId").value(CommonUtils.getInstance().getDeviceID((Context) mStateListener)).key("PN_DEVICE_ID")
					.value(GCMUtils.getRegistrationId((Context) mStateListener));
			// Industry is sent whenever it is non-null, even when empty, while the fields below
			// also need non-empty text.
			if(params[6] != null)
				part.key("industry").value(params[6]);
			// Email and password are only sent as a pair; if either is empty, neither is included.
			if (params[7] != null && params[8] != null && params[7].toString().length() > 0 && params[8].toString().length() > 0) {
				part.key("emailAddress").value(params[7]).key("password").value(params[8]);
			}
			if (params[9] != null && params[9].toString().length() > 0) {
				part.key("firstName").value(params[9]);
			}
			if (params[10] != null && params[10].toString().length() > 0) {
				part.key("lastName").value(params[10]);
			}
			if (params[11] != null && params[11].toString().length() > 0) {
				part.key("mobileEmail").value(params[11]);
			}
			if (params[12] != null && params[12].toString().length() > 0) {
				part.key("phoneNumber").value(params[12]);
			}
			if (params[13] != null && params[13].toString().length() > 0) {
				part.key("workGroup").value(params[13]);
			}
			// A null or any other type at index 14 leaves businessUnitStoreNumber out.
			if (params[14] instanceof SignupProcessModel) {
				SignupProcessModel model = (SignupProcessModel) params[14];
				part.key("businessUnitStoreNumber").value(model.getPartnerStoreNumber());
			}

            // Same condition as the pre-check; in that case the fixed number from CommonUtils
            // replaces params[0] as mobileNumber.
            if (newRegistration && CommonUtils.getInstance().isBayadaAccount((Activity) mStateListener)) {
                part.key("fnId").value("NES");
				part.key("mobileNumber").value(CommonUtils.getInstance().getFixedPhoneNumber());
            } else
			    part.key("mobileNumber").value(params[0]);
			part.endObject();
			// Credentials are masked before the request body is logged
			JSONObject loggedParams = new JSONObject(jsonText.toString());
			if (loggedParams.has("password")) {
				loggedParams.put("password", "***");
			}
			if (loggedParams.has("mobilePin")) {
				loggedParams.put("mobilePin", "***");
			}
			Log.i(TAG, "Params: " + loggedParams.toString());

			// Each attempt clears the list, so only the last attempt's code survives; e.g. three
			// 500 responses return ["3"]. Codes that break out of the switch (404, 500, 405, 406,
			// 904, 918, 941, 958, 960), timeouts and other exceptions lead to another attempt, and
			// every other code returns at once.
			for (int retryCount = 0; retryCount < 3; retryCount++) {
				retStatus.clear();
				try {
					// Reports the 1-based attempt number; the second value is always 0.
					publishProgress(new Integer[] { retryCount + 1, 0 });
					HttpConnUtil httpUtill = new HttpConnUtil(mUrl);
					httpUtill.addJsonPart(jsonText.toString());
					httpUtill.excecute();
					int responseCode = httpUtill.getReponseCode();
					Log.i(TAG, "Response code:" + responseCode);
					switch (responseCode) {
					case 200:
						String resEntityGet = httpUtill.getOuputStr();
						if (!StringUtils.isNullOrEmpty(resEntityGet)) {
							JSONObject jsonObject = new JSONObject(resEntityGet);
							// The PIN is masked before the response body is logged
							JSONObject loggedRes = new JSONObject(resEntityGet);
							if (loggedRes.has("Pin")) {
								loggedRes.put("Pin", "***");
							}
							Log.i(TAG, "Ret: " + loggedRes.toString());

							// Callers read the list by position, so each absent field still adds
							// "" to keep six elements.
							if (jsonObject.has(MOBILE_KEY)) {
								retStatus.add(jsonObject.getString(MOBILE_KEY));
                                if (jsonObject.has(PAID_ACCOUNT_KEY)) {
                                    retStatus.add(jsonObject.getString(PAID_ACCOUNT_KEY));
                                } else {
                                    retStatus.add("");
                                }
                                if (jsonObject.has("DemoPaidStatus")) {
                                    Log.i(TAG, "setDemoPaidStatus: " + jsonObject.getString("DemoPaidStatus"));
                                    CommonUtils.getInstance().setDemoPaidStatus((Context) mStateListener, jsonObject
									    .getString("DemoPaidStatus"));
                                }
                                if (jsonObject.has("accountFlavors")) {
                                    retStatus.add(jsonObject.getString("accountFlavors"));
                                    // A "dispatch" flavor turns both buttons on, but
                                    // show_dispatch_btn and show_get_data_btn are applied later
                                    // and can override it.
                                    if (jsonObject.getString("accountFlavors").equals("dispatch")) {
                                        CommonUtils.getInstance().setShowingDispatchButton((Activity)mStateListener, "true");
                                        CommonUtils.getInstance().setShowingGetDataButton((Activity)mStateListener, "true");
                                    }
                                } else {
                                    retStatus.add("");
                                }
								if (jsonObject.has("MobileNumber")) {
									retStatus.add(jsonObject.getString("MobileNumber"));
								} else {
									retStatus.add("");
								}
                                if (jsonObject.has("Pin")) {
                                    retStatus.add(jsonObject.getString("Pin"));
                                } else {
                                    retStatus.add("");
                                }
                                if (jsonObject.has("Nickname")) {
                                    retStatus.add(jsonObject.getString("Nickname"));
                                } else {
                                    retStatus.add("");
                                }
                                if (jsonObject.has("show_dispatch_btn")) {
                                    Log.i(TAG, "setShowingDispatchButton: " + jsonObject.getString("show_dispatch_btn"));
                                    CommonUtils.getInstance().setShowingDispatchButton((Activity)mStateListener, jsonObject.getString("show_dispatch_btn"));
                                }
                                if (jsonObject.has("show_get_data_btn")) {
                                    Log.i(TAG, "setShowingGetDataButton: " + jsonObject.getString("show_get_data_btn"));
                                    CommonUtils.getInstance().setShowingGetDataButton((Activity)mStateListener, jsonObject.getString("show_get_data_btn"));
                                }
                                CommonUtils.getInstance().updateBrandingOptions((Activity)mStateListener, jsonObject);
								// Compares against the key already stored; a different or missing
								// stored key clears all custom layout items before the new layout
								// is applied.
								if (!jsonObject.getString(MOBILE_KEY).equals((CommonUtils.getInstance().getMobileKey((Context) mStateListener)))) {
									CustomLayoutUtils.getInstance().clearAllCustomItems((Activity) mStateListener);
								}
                                // mNewMobile is only read from a TestAccountActivity; any other
                                // listener counts as false, so the layout items are updated at
                                // once.
                                boolean newMobile = (mStateListener instanceof  TestAccountActivity) ? ((TestAccountActivity)mStateListener).mNewMobile : false;
                                Log.i(TAG, "doInBackground mNewMobile: " + newMobile);
                                if (!newMobile) {
                                    CustomLayoutUtils.getInstance().setJsonRes(jsonObject);
                                    CustomLayoutUtils.getInstance().updateCustomLayoutItems((Activity) mStateListener);
                                } else {
                                    CustomLayoutUtils.getInstance().setJsonRes(jsonObject);
                                }
								if (jsonObject.has("Account")) {
									CommonUtils.getInstance().setMdtAccount((Context) mStateListener, jsonObject.getString("Account"));
								}
								if (jsonObject.has("mb_mmb_email")) {
									CommonUtils.getInstance().setContactEmail((Context) mStateListener, jsonObject.getString
                                        ("mb_mmb_email"));
								}
                                if (jsonObject.has("mobileRetrieveIsReadOnly")) {
                                    CommonUtils.getInstance().setRetrieveReadOnly((Context) mStateListener, jsonObject.getString(
                                        "mobileRetrieveIsReadOnly"));
                                }
                                // After a successful login that follows a logout, saved and
                                // submission logs are cleared.
                                if (CommonUtils.getInstance().isLogout((Context) mStateListener)) {
                                    CommonUtils.getInstance().clearSavedOrSubmisionLog((Context) mStateListener);
                                }
                                // A successful response unlocks the license; code 992 below is the
                                // only path here that locks it.
                                CommonUtils.getInstance().setLicenseLocked((Context) mStateListener, false);
							} else {
								if (jsonObject.has("partnerMobile")) {
									retStatus.add(ACCOUNT_PARTNER);
								} else {
									retStatus.add(ACCOUNT_LIST);
								}
								retStatus.add(jsonObject.toString());
							}

						} else {
							// A 200 with an empty body yields [""], which matches neither the key
							// form nor the list form.
							retStatus.add("");
						}
						return retStatus;
					case 404:
						retStatus.add("2");
						break;
					case 500:
						retStatus.add("3");
						break;
					case 900:
						retStatus.add("6");
						return retStatus;
					case 971:
						retStatus.add("26");
						return retStatus;
					case 984:
						retStatus.add("28");
						return retStatus;
					case 981:
						retStatus.add("27");
						return retStatus;
                    case 405:
                        retStatus.add("14");
                        break;
                    case 406:
                        retStatus.add("15");
                        break;
                    case 904:
                        retStatus.add("16");
                        break;
                    case 918:
                        retStatus.add("17");
                        break;
                    case 941:
                        retStatus.add("18");
                        break;
                    case 958:
                        retStatus.add("19");
                        break;
                    case 960:
                        retStatus.add("20");
                        break;
                    case 991:
						retStatus.add("29");
						return retStatus;
					case 992:
						retStatus.add("30");
						CommonUtils.getInstance().setLicenseLocked((Context) mStateListener, true);
						return retStatus;
					default:
						retStatus.add("");
						return retStatus;
					}
				} catch (SocketTimeoutException e) {
					// A timeout is recorded as "2", the same code as a 404, and another attempt
					// follows.
					retStatus.add("2");
				} catch (Exception e) {
					e.printStackTrace();
					retStatus.add("3");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Failures before the loop, such as missing params, an exception from the pre-check or
			// JSON errors, end with ["3"] and no request.
			retStatus.add("3");
		}
		return retStatus;
	}

	@Override
	protected void onPostExecute(ArrayList<String> result) {
		// Synchronized with setTestAccountListener so the listener can be swapped or cleared; with
		// a null listener the result is dropped.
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

	public void setTestAccountListener(TestAccountListener state) {
		synchronized (this) {
			mStateListener = state;
		}
	}
}
