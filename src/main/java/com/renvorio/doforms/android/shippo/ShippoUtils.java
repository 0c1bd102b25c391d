/*
 * Wraps the Shippo client so the app can get an access token, turn free-text addresses into Shippo
 * addresses, fetch shipment rates and buy labels. Call getInstance(ctx) first: it reads the cached
 * token, or fetches it from the app server, and sets it as Shippo's global API key before
 * returning the one shared instance. requestAuthCode starts the browser-style authorization in
 * ShippoAuthorizingActivity instead. getRates, createLabelFromRate and createLabel turn Address
 * and Parcel fields into nested request maps. On success they return a Shippo object; otherwise
 * they return a message String, so callers must check the returned type.
 */
package com.renvorio.doforms.android.shippo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.renvorio.doforms.android.activities.ShippoAuthorizingActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;
import com.shippo.Shippo;
import com.shippo.model.Address;
import com.shippo.model.Parcel;
import com.shippo.model.Rate;
import com.shippo.model.Shipment;
import com.shippo.model.Transaction;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShippoUtils {
	private static final String logTag = ShippoUtils.class.getSimpleName();

	/**
	 * Name of the private preferences file that holds the token, and the key it is stored under.
	 */
	private static final String SHIPPO_REF = "shippo_ref";
	private static final String AUTHORIZATION_CODE = "authorization_code";

	/**
	 * Created eagerly and returned by every getInstance call; it holds no fields, since the token
	 * lives in Shippo's static API key.
	 */
	private static ShippoUtils inst = new ShippoUtils();
	
	
	/**
	 * Opens ShippoAuthorizingActivity on the permission-form URL with request code 23, so the
	 * result arrives in the caller's onActivityResult. ctx must be an Activity for the cast below.
	 * If the mobile key lookup throws, the URL ends with an empty "mobileKey=".
	 */
	public void requestAuthCode(Context ctx) {
		Log.i(logTag, "requestAuthCode");

		if (!CommonUtils.getInstance().isInternetReady(ctx)) {
			showErrorDialog(ctx,R.string.shippo_no_internet_msg);
			return;
		}

		String mobileKey = "";
		try {
			mobileKey = CommonUtils.getInstance().getMobileKey(ctx);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String url = "https://app-server.example/InitializeShippoMobileServlet?fId=permission_form&mobileKey=" + mobileKey;
		Intent intent = new Intent(ctx, ShippoAuthorizingActivity.class);
		intent.putExtra("shippoAuthorizationURL", url);
	    ((Activity) ctx).startActivityForResult(intent,23);
	}
	
	
	
	/**
	 * Shows a dialog with a single OK button that cannot be cancelled. Any exception while
	 * building or showing it is printed and swallowed, so callers cannot tell whether it appeared.
	 */
	private static void showErrorDialog(Context ctx, int resId){
		try {
			new AlertDialog.Builder(ctx)
					.setMessage(ctx.getResources().getString(resId))
					.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
								}
							}).setCancelable(false).create().show();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}
	
	
	/**
	 * Replaces the stored token. commit writes synchronously, so a following getAuthorizationCode
	 * sees the new value. Passing "" clears the token. The log shows only whether the token is
	 * empty, never the token itself.
	 */
	public static void updateAuthorizationCode(Context ctx, String authCode) {
		
		try {
			Log.i(logTag, "updateAuthorizationCode: authCode =" + (StringUtils.isNullOrEmpty(authCode) ? "<empty>" : "<hidden>"));

			SharedPreferences sharedPref = ctx.getSharedPreferences(SHIPPO_REF, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.remove(AUTHORIZATION_CODE);
			editor.putString(AUTHORIZATION_CODE, authCode);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.i(logTag, "updateAuthorizationCode: END");
	}
	
	
	/**
	 * Returns the cached token. If the cache is empty and the device is online, it makes a
	 * blocking GET to the app server and stores shippoAccessToken from the JSON reply. If the
	 * device is offline, it shows a dialog and returns "". A non-200 reply, an IOException or a
	 * JSONException also returns "" and leaves the cache empty, so the next call asks the server
	 * again.
	 */
	public static String getAuthorizationCode(Context ctx) {
		Log.i(logTag, "getAuthorizationCode");

		String authCode = "";
		SharedPreferences sharedPref = ctx.getSharedPreferences(SHIPPO_REF, Context.MODE_PRIVATE);
		authCode = sharedPref.getString(AUTHORIZATION_CODE, "");
		
		if (StringUtils.isNullOrEmpty(authCode)) {
			
			if(!CommonUtils.getInstance().isInternetReady(ctx)){
				showErrorDialog(ctx, R.string.shippo_no_internet_msg);
			}
			
			else {
				Log.i(logTag, "getAuthorizationCode: requesting Shippo AuthorizationCode from server");
				
				String cKey = CustomLayoutUtils.getInstance().getCustomerKey(ctx);
				
				String url = "https://app-server.example/InitializeShippoMobileServlet?fId=get-access-token&mobileKey=" + cKey;

				try {
					HttpConnUtil hu = new HttpConnUtil(url, HttpConnUtil.METHOD.GET);
					hu.excecute();
					int responseCode = hu.getReponseCode();

					Log.i(logTag, "getAuthorizationCode: requesting Shippo AuthorizationCode from server - responseCode :" + responseCode);
					
					// Only a 200 reply is parsed. Any other code skips the cache update and the
					// method returns "".
					if (responseCode == HttpURLConnection.HTTP_OK) {
						String outputStr = hu.getOuputStr();
						Log.i(logTag, "getAuthorizationCode: requesting Shippo AuthorizationCode from server - OutputStr received");
						
						JSONObject json = new JSONObject(outputStr);
						if(json.has("shippoAccessToken")){
							authCode = json.getString("shippoAccessToken");
							Log.i(logTag, "getAuthorizationCode: requesting Shippo AuthorizationCode from server - authCode :" + (StringUtils.isNullOrEmpty(authCode) ? "<empty>" : "<hidden>"));
							
							updateAuthorizationCode(ctx, authCode);
						}
						else{
							// The reply had no token field, so "" is stored and the cache stays
							// empty for the next attempt.
							updateAuthorizationCode(ctx, "");
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		Log.i(logTag, "getAuthorizationCode - authCode: " + (StringUtils.isNullOrEmpty(authCode) ? "<empty>" : "<hidden>"));
		return authCode;
	}

	/**
	 * Each call runs getAuthorizationCode again, which may reach the network, and sets the result
	 * as Shippo's process-wide key. Every later Shippo request uses that key, even when it is "".
	 * Shippo debug output is also switched on here.
	 */
	public static ShippoUtils getInstance(Context ctx) {
		String authcode = "";
		
		authcode = getAuthorizationCode(ctx);

		Shippo.setApiKey(authcode);
		Shippo.setDEBUG(true);

		return inst;
	}

	/**
	 * Geocodes the text with Geocoder, asking for at most one match, and copies the match into a
	 * Shippo Address. It never returns null. If there is no match, or the lookup throws, the
	 * Address keeps whatever fields were set before that point.
	 */
	public Address parseAddress(Context ctx, String addressStr) {
		Address ret = new Address();

		Address shippoAddress = new Address();
		try {
			Geocoder gc = new Geocoder(ctx); 
			List<android.location.Address> addresses = gc.getFromLocationName(addressStr, 1); 

			// 1 resultset only...
			for (android.location.Address a : addresses) {
				if (a != null) {

					// Street1 is the feature name followed by the thoroughfare, for example "12" +
					// " " + "Main St" gives "12 Main St". If the thoroughfare is null, the feature
					// name is used alone.
					if (a.getFeatureName() != null && !a.getFeatureName().equals("")) {
						shippoAddress.setStreet1(a.getThoroughfare() != null ? a.getFeatureName() + " " + a.getThoroughfare() : a.getFeatureName());
					} else {
						shippoAddress.setStreet1(a.getThoroughfare());
					}

					// If the match has no locality, city falls back to the admin area. For
					// example, a match with no locality and admin area "NY" gives city "NY" and
					// state "NY".
					if (a.getLocality() != null && !a.getLocality().equals("")) {
						shippoAddress.setCity(a.getLocality());
					} else {
						shippoAddress.setCity(a.getAdminArea());
					}

					shippoAddress.setState(a.getAdminArea());
					shippoAddress.setZip(a.getPostalCode());
					shippoAddress.setCountry(a.getCountryCode());
				}
			}
			ret = shippoAddress;

		}catch(Error | Exception e){
			e.printStackTrace();
			ret = shippoAddress;
		}
		
		Log.i(logTag, "parseAddress " + addressStr + " -> " + ret.toString());
		return ret;
	}
	
	/**
	 * Buys a label for an existing rate, sending only its object id and the label file type. It
	 * returns the Transaction when the status is "SUCCESS". Otherwise it returns Shippo's messages
	 * string, or the exception's message if the call throws.
	 */
	public Object createLabelFromRate(Rate rate, String print_format){
		Object ret = null;
		Transaction transaction = null;
		try {
			// These params can be modified according to different shipment API
			// requirements
			Map<String, Object> transactionMap = new HashMap<String, Object>();
			transactionMap.put("rate", rate.getObjectId());
			// async false makes the create call wait for the final status, so the status check
			// below is meaningful.
			transactionMap.put("async", false);
			transactionMap.put("label_file_type", print_format);

			transaction = Transaction.create(transactionMap);
			
			Log.i(logTag, "createLabelFromRate getStatus " + transaction.getStatus());
			
			if ("SUCCESS".equals(transaction.getStatus())) {
				Log.i(logTag, String.format("createLabelFromRate label: %s",transaction.getLabelUrl()));
				Log.i(logTag, String.format("createLabelFromRate %s, %s, %s",transaction.getTrackingNumber(),transaction.getTrackingUrlProvider(),transaction.getInstanceURL()));
				ret = transaction;
			} 
			else {
				String messages = transaction.getMessages();
				Log.i(logTag, String.format("createLabelFromRate An Error has occured while generating your label. Messages : %s", messages));
				ret = messages;
			}

		} catch ( Exception e ) {
			ret = e.getMessage();
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Creates a shipment from the two addresses and one parcel and returns its List of Rate. If
	 * the list is empty, it returns a localized "carrier not supported" string instead. If
	 * anything throws, it returns the exception message, even when the exception comes from the
	 * logging loop after the rates were received.
	 */
	public Object getRates(Context ctx, Address fromAddress, Address toAddress, Parcel p, String carrierName, String serviceName, String print_format) {
		List<Rate> rates = null;
		Shipment shipment = null;
		
		Object ret = null;
		
		// These params can be modified according to different shipment API
		// requirements
		try{
			Map<String, Object> toAddressMap = new HashMap<String, Object>();
			toAddressMap.put("name", toAddress.getName());
			toAddressMap.put("company", toAddress.getCompany());
			toAddressMap.put("street1", toAddress.getStreet1());
			toAddressMap.put("city", toAddress.getCity());
			toAddressMap.put("state", toAddress.getState());
			toAddressMap.put("zip", toAddress.getZip());
			toAddressMap.put("country", toAddress.getCountry());
			toAddressMap.put("phone", toAddress.getPhone());
			toAddressMap.put("email", toAddress.getEmail());
			
			Map<String, Object> fromAddressMap = new HashMap<String, Object>();
			fromAddressMap.put("name", fromAddress.getName());
			fromAddressMap.put("company", fromAddress.getCompany());
			fromAddressMap.put("street1", fromAddress.getStreet1());
			fromAddressMap.put("city", fromAddress.getCity());
			fromAddressMap.put("state", fromAddress.getState());
			fromAddressMap.put("zip", fromAddress.getZip());
			fromAddressMap.put("country", fromAddress.getCountry());
			fromAddressMap.put("phone", fromAddress.getPhone());
			fromAddressMap.put("email", fromAddress.getEmail());
			// Only the sender map carries metadata.
			fromAddressMap.put("metadata", fromAddress.getMetadata());
			
			Map<String, Object> parcelMap = new HashMap<String, Object>();
			parcelMap.put("length", p.getLength());
			parcelMap.put("width", p.getWidth());
			parcelMap.put("height", p.getHeight());
			parcelMap.put("distance_unit", p.getDistanceUnit());
			parcelMap.put("weight", p.getWeight());
			parcelMap.put("mass_unit", p.getMassUnit());
			parcelMap.put("template", p.getTemplate());
			
			Map<String, Object> shipmentMap = new HashMap<String, Object>();
			shipmentMap.put("address_to", toAddressMap);
			shipmentMap.put("address_from", fromAddressMap);
			// A single parcel map is sent under "parcels".
			shipmentMap.put("parcels", parcelMap);
			shipmentMap.put("async", false);
			
			shipment = Shipment.create(shipmentMap);
			rates = shipment.getRates();
			
			String shipmentId = shipment.getObjectId();
			Log.i(logTag, "getRates shipment getObjectId:" + shipmentId );
	
			ret = rates;

			for (Rate r : rates) {
				// servicelevel is cast to LinkedTreeMap only for this log line. A failed cast
				// lands in the catch block and replaces the rates with the exception message.
				Log.i(logTag, String.format("rate :%s, %s, %s, %s, %s, %s %s",r.getObjectId(),r.getProvider(),((LinkedTreeMap) r.getServicelevel()).get("token"),r.getEstimateDays(),r.getCarrierAccount(),r.getAmount(),r.getCurrency()));
			}
			Log.i(logTag, "getRates rates.size():" + rates.size());
		
			if (rates.size() == 0) {
				Log.i(logTag, "getRates message: " + shipment.getMessages() + "," + ctx.getResources().getString(R.string.selected_carrier_not_supported));
				ret = ctx.getResources().getString(R.string.selected_carrier_not_supported);
			}
			
		} catch (Exception e) {
			ret = e.getMessage();
			e.printStackTrace();
		}
		
		return ret;
	}
	
	
	
	/**
	 * Buys a label in one request. The shipment map is nested inside the transaction, and
	 * carrierName and serviceName choose the carrier account and service level. The result has the
	 * same three shapes as createLabelFromRate: a Transaction, a messages String, or an exception
	 * message.
	 */
	public Object createLabel(Context ctx, Address fromAddress, Address toAddress, Parcel p, String carrierName, String serviceName, String print_format) {

		Transaction transaction = null;
		Object ret = null;
		
		try {
			// These params can be modified according to different shipment API
			// requirements
			
			Map<String, Object> toAddressMap = new HashMap<String, Object>();
			toAddressMap.put("name", toAddress.getName());
			toAddressMap.put("company", toAddress.getCompany());
			toAddressMap.put("street1", toAddress.getStreet1());
			toAddressMap.put("city", toAddress.getCity());
			toAddressMap.put("state", toAddress.getState());
			toAddressMap.put("zip", toAddress.getZip());
			toAddressMap.put("country", toAddress.getCountry());
			toAddressMap.put("phone", toAddress.getPhone());
			toAddressMap.put("email", toAddress.getEmail());
			
			Map<String, Object> fromAddressMap = new HashMap<String, Object>();
			fromAddressMap.put("name", fromAddress.getName());
			fromAddressMap.put("company", fromAddress.getCompany());
			fromAddressMap.put("street1", fromAddress.getStreet1());
			fromAddressMap.put("city", fromAddress.getCity());
			fromAddressMap.put("state", fromAddress.getState());
			fromAddressMap.put("zip", fromAddress.getZip());
			fromAddressMap.put("country", fromAddress.getCountry());
			fromAddressMap.put("phone", fromAddress.getPhone());
			fromAddressMap.put("email", fromAddress.getEmail());
			fromAddressMap.put("metadata", fromAddress.getMetadata());
			
			Map<String, Object> parcelMap = new HashMap<String, Object>();
			parcelMap.put("length", p.getLength());
			parcelMap.put("width", p.getWidth());
			parcelMap.put("height", p.getHeight());
			parcelMap.put("distance_unit", p.getDistanceUnit());
			parcelMap.put("weight", p.getWeight());
			parcelMap.put("mass_unit", p.getMassUnit());
			parcelMap.put("template", p.getTemplate());
			
			Map<String, Object> shipmentMap = new HashMap<String, Object>();
			shipmentMap.put("address_to", toAddressMap);
			shipmentMap.put("address_from", fromAddressMap);
			shipmentMap.put("parcels", parcelMap);
			shipmentMap.put("async", false);

			// The shipment is sent along with the transaction; the service level token
			// and carrier account select the carrier and service level for the label.
			Map<String, Object> transactionParams = new HashMap<String, Object>();
			transactionParams.put("servicelevel_token", serviceName);
			transactionParams.put("carrier_account", carrierName);
			transactionParams.put("label_file_type", print_format);
			transactionParams.put("shipment", shipmentMap);
			
			transaction = Transaction.create(transactionParams);
			
			
			// equals is called on the returned status, so a null status throws and the catch block
			// returns the exception message.
			if (transaction.getStatus().equals("SUCCESS")) {
				Log.i(logTag, String.format("createLabel url : %s", transaction.getLabelUrl()));
				// The rate is cast to LinkedTreeMap just to log amount and currency. If the cast
				// throws, the method returns the exception message instead of the Transaction.
				Log.i(logTag, String.format("createLabel tracking#: %1$s, %2$s, %3$s, %4$s, %5$s", transaction.getTrackingNumber(), transaction.getTrackingUrlProvider(), transaction.getLabelUrl(), 
													((LinkedTreeMap) transaction.getRate()).get("amount"), ((LinkedTreeMap) transaction.getRate()).get("currency")));
				ret = transaction;
			} 
			else {
				String messages = transaction.getMessages();
				Log.i(logTag, String.format("An Error has occured while generating your label. Messages : %s", messages));
				ret = messages;
			}

		} catch (Exception e) {
			ret = e.getMessage();
			e.printStackTrace();
		}
			
		return ret;
	}
	
}
