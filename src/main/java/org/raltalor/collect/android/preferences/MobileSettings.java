/*
 * Turns a server-sent JSON object of mobile settings into values in the app's default shared
 * preferences, and offers typed readers for several stored values. A static initializer builds,
 * per category index, a map from server JSON keys to local preference keys, plus a map from some
 * local keys to broadcast action names. applyMobileSettingsChanged walks those maps and usually
 * applies a server value only when its version number beats the one kept in a separate preferences
 * file. It converts each value to a boolean, int or string, commits, rebuilds the tracking
 * schedule and then sends the queued broadcasts. getMobileSettings can first collect incoming
 * values into a shared static JSON object, which applySettingFromTemporary later applies through
 * the same path.
 */
package org.raltalor.collect.android.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;

import com.renvorio.doforms.android.activities.ZebraActivity;
import com.renvorio.doforms.android.app.App;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.raltalor.collect.android.views.TrackingScheduleView;

/**
 * Every member is static, so the maps, the version file and the temporary JSON object act as
 * process-wide state. Category indexes 0 to 3 match both the CAT_ constants and the order of
 * getParentKeys.
 */
public class MobileSettings {
	private static final String TAG = MobileSettings.class.getSimpleName();

	public static final String KEY_DISPLAY = "display_settings";
	/**
	 * Index 0 in allKeys; getParentKeys puts DISPLAY_ALLOW_USER at the same position, and
	 * applyMobileSettingsChanged relies on that match.
	 */
	public static final int CAT_DISPLAY = 0;
	/**
	 * Server JSON key of the display category's parent switch. Its boolean is stored locally under
	 * this same key, and the whole category is skipped when the server data lacks it.
	 */
	public static final String DISPLAY_ALLOW_USER = "assDisplayAllowMobileUserChange";

	/**
	 * Values of those preferences are Boolean by default
	 */
	public static final String[] BOOL_VALS = new String[] {
		ServerPreferences.KEY_PORTRAIT_MODE,
		"signature_auto_rotate_landscape",
		ServerPreferences.KEY_APPLY_TRANSPARENCY_QUESTION_VIEW, ServerPreferences.KEY_QUESTIONVIEW_MODE,
		ServerPreferences.KEY_REMEMER_MODE, ServerPreferences.KEY_COPY_MODE,
		ServerPreferences.KEY_BACKUP_SHOW_TAB, ServerPreferences.KEY_AUTOSENDSUPPORTLOG,
		ServerPreferences.KEY_AUTOMATIC_APP_VER_CHECKING, ServerPreferences.KEY_SKIP_AUTO_UPDATE_ON_STARTUP,
		ServerPreferences.KEY_UPDATE_FORM_BEFORE_USE, "use_gcm",
		ServerPreferences.KEY_CLEAR_AUTO_STAMP, ServerPreferences.KEY_BEHAVIOR_AUTO_SAVE_BEFORE_TAKING_PICTURE, ServerPreferences.KEY_FORM_MENU,
		ServerPreferences.KEY_SHOW_PAGE_VIEW, ServerPreferences.KEY_REMOVE_SIGNATURE, "prevent_bulk_signature_when_complete", ServerPreferences.KEY_IMMEDIATELY_DOWNLOAD_DISPATCH,
		ServerPreferences.KEY_REMOVE_SAVE_OPTION_FROM_MENU,
		"check_for_updates_after_save_and_send",
		"check_for_updates_before_opening",
		ServerPreferences.KEY_RESET_REMEMBER_VALUES_ON_UPDATE,
		"doNotUpdateZebraProfile",
		ServerPreferences.KEY_REMOVE_SAVE_AND_SEND_OPTION_FROM_MENU,
		ServerPreferences.KEY_REMOVE_PAGE_OPTION_FROM_MENU,
	};

	/**
	 * Server-side JSON keys for display settings; the static initializer maps each one to the
	 * local preference key it is saved under.
	 */
	public static final String DISPLAY_PORTRAIT_MODE = "assDisplayPortraitMode";
	public static final String DISPLAY_TRANSPARENCY = "assDisplayApplyTransparency";
	public static final String DISPLAY_FORM_APPEARANCE = "assDisplayFornListApp";
	/**
	 * Maps to signature_auto_rotate_landscape, which BOOL_VALS lists, so its value is stored as a
	 * boolean.
	 */
	public static final String DISPLAY_SIGN_LAND = "ass";
	public static final String DISPLAY_SHOW_QUESTION = "assDisplayShowQuestionView";
	public static final String DISPLAY_SHOW_REMEMBER = "assShowRememberOptionDrpDwn";
	public static final String DISPLAY_SHOW_COPY = "assShowCopyOptionDrpDwn";
	public static final String DISPLAY_SHOW_NEXT_BTN = "assFormViewMenuShowNextBtn";
	public static final String DISPLAY_SHOW_PAGE_VIEW = "assFormViewMenuShowPageView";

	public static final String KEY_SUPPORT = "log_settings";
	public static final int CAT_SUPPORT = 1;
	/**
	 * Parent switch for index 1; applyMobileSettingsChanged stores it as a boolean.
	 */
	public static final String SUPPORT_ALLOW_USER = "assSupportAllowMobileUserChange";
	/**
	 * Only server key in the support category; it feeds ServerPreferences.KEY_AUTOSENDSUPPORTLOG,
	 * which BOOL_VALS lists as a boolean.
	 */
	public static final String SUPPORT_ALLOW_REMOTE = "assSupportAllowRemoteSupport";

	public static final String KEY_BCKUP = "backup_settings";
	public static final int CAT_BCKUP = 2;
	public static final String BCKUP_ALLOW_USER = "assBackupSettingsAllowMobileUserChange";
	public static final String BCKUP_PURGE_SCHEDULE = "assBackupSettingsPurgeSchedule";
	public static final String BCKUP_SHOW_TAB = "assBackupSettingsShowBackupTab";
	public static final String BCKUP_CLEAR_STAMP = "assBackupSettingsClearAutoStamp";

	/**
	 * KEY_BEHAVIOR also serves as the map key in the result of getRemovedPref.
	 */
	public static final String KEY_BEHAVIOR = "behavior_settings";
	public static final String BEHAVIOR_SCHEDULE = "";
	/**
	 * Index 3, the only category with entries in allServices, so only behavior keys can queue
	 * broadcasts.
	 */
	public static final int CAT_BEHAVIOR = 3;
	public static final String BEHAVIOR_ALLOW_USER = "assBehaviorAllowMobileUserChange";
	public static final String BEHAVIOR_APP_VERSION = "assBehaviorAutoAppVersionChecking";
	public static final String BEHAVIOR_SKIP_UPD = "assBehaviorSkipAutoUpd";
	public static final String BEHAVIOR_UPDATE_FORM_BEFORE_USE = "assBehaviorAutoUpdBefUsing";
	public static final String BEHAVIOR_AUTO_SAVE = "assBehaviorAutoSave";
	/**
	 * Maps to the form-view auto-save interval, one of two keys whose empty value is still stored
	 * rather than skipped.
	 */
	public static final String BEHAVIOR_AUTO_SAVE_FORMVIEW = "assBehaviorAutoSaveFVAfter";
	public static final String BEHAVIOR_DISPATCH_INTERVAL = "assBehaviorDispatchCheckInterval";
	public static final String BEHAVIOR_IMAGE_SCALE = "assImageScalingMode";
	public static final String BEHAVIOR_RETRY_INTERVAL = "assBehaviorRetryInterval";
	public static final String BEHAVIOR_TRACKING = "assBehaviorTracking";
	/**
	 * Seven start, end and action triples, one per weekday, each mapped to the matching
	 * SCHEDULE_TRACKING_ local key. After they are stored, updateTrackingSchedule rebuilds the
	 * combined schedule.
	 */
	public static final String BEHAVIOR_TRACKING_1_START = "assBehaviorTrackingSunStart";
	public static final String BEHAVIOR_TRACKING_1_END = "assBehaviorTrackingSunEnd";
	public static final String BEHAVIOR_TRACKING_1_ACTION = "assBehaviorTrackingSunAction";
	public static final String BEHAVIOR_TRACKING_2_START = "assBehaviorTrackingMonStart";
	public static final String BEHAVIOR_TRACKING_2_END = "assBehaviorTrackingMonEnd";
	public static final String BEHAVIOR_TRACKING_2_ACTION = "assBehaviorTrackingMonAction";
	public static final String BEHAVIOR_TRACKING_3_START = "assBehaviorTrackingTueStart";
	public static final String BEHAVIOR_TRACKING_3_END = "assBehaviorTrackingTueEnd";
	public static final String BEHAVIOR_TRACKING_3_ACTION = "assBehaviorTrackingTueAction";
	public static final String BEHAVIOR_TRACKING_4_START = "assBehaviorTrackingWedStart";
	public static final String BEHAVIOR_TRACKING_4_END = "assBehaviorTrackingWedEnd";
	public static final String BEHAVIOR_TRACKING_4_ACTION = "assBehaviorTrackingWedAction";
	public static final String BEHAVIOR_TRACKING_5_START = "assBehaviorTrackingThuStart";
	public static final String BEHAVIOR_TRACKING_5_END = "assBehaviorTrackingThuEnd";
	public static final String BEHAVIOR_TRACKING_5_ACTION = "assBehaviorTrackingThuAction";
	public static final String BEHAVIOR_TRACKING_6_START = "assBehaviorTrackingFriStart";
	public static final String BEHAVIOR_TRACKING_6_END = "assBehaviorTrackingFriEnd";
	public static final String BEHAVIOR_TRACKING_6_ACTION = "assBehaviorTrackingFriAction";
	public static final String BEHAVIOR_TRACKING_7_START = "assBehaviorTrackingSatStart";
	public static final String BEHAVIOR_TRACKING_7_END = "assBehaviorTrackingSatEnd";
	public static final String BEHAVIOR_TRACKING_7_ACTION = "assBehaviorTrackingSatAction";
	/**
	 * The server sends the unit as text; only "mph" and "km/h" are translated, to 1 and 0, and any
	 * other text writes nothing.
	 */
	public static final String BEHAVIOR_SPEED_UNIT = "assBehaviorTrackingSpeed";
	/**
	 * The server sends a number as text, which is parsed with Integer.parseInt and stored as an
	 * int.
	 */
	public static final String BEHAVIOR_ACCURACY = "assBehaviorTrackingAccuracy";
	public static final String BEHAVIOR_USE_GCM = "assBehaviorUseGoogleNoti";
	public static final String BEHAVIOR_AUTO_SAVE_BEFORE_TAKING_PICTURE = "assAutoSaveBeforeTakingPic";
	public static final String BEHAVIOR_REMOVE_SIGNATURE = "mobilePurgeSignature";
	public static final String BEHAVIOR_PREVENT_BULK_COMPLETE = "mobilePreventBulkSignatureWhenComplete";
	/**
	 * Though named ACCOUNT_, it is registered in the behavior map, so it is applied with the
	 * behavior settings at index 3.
	 */
	public static final String ACCOUNT_CONNECTION_MODE = "assConnectionMode";
	/**
	 * A value of "Do not purge" is swapped for "1000000" before it is stored as a string.
	 */
	public static final String BEHAVIOR_PURGE_MOBILE_APP_LOGS = "assBehaviorPurgeMobleAppLogs";
    public static final String BEHAVIOR_IMMEDIATELY_DOWNLOAD_DISPATCH= "mobileImmediatelyDownloadDispatches";
    public static final String BEHAVIOR_REMOVE_SAVE_OPTION_FROM_MENU = "removeSaveOptionFromMenu";
	public static final String BEHAVIOR_REMOVE_SAVE_AND_SEND_OPTION_FROM_MENU = "removeSaveAndSendOptionFromMenu";

    public static final String BEHAVIOR_REMOVE_PAGE_OPTION_FROM_MENU = "removePagesOptionFromMenu";
	/**
	 * One of four keys applied even when its version is not newer than the stored one.
	 */
	public static final String BEHAVIOR_CHECK_FOR_UPDATES_AFTER_SAVE_AND_SEND = "assBehaviorCheckForUpdateSaveAndSend";
	/**
	 * When present with non-blank text, it causes BEHAVIOR_UPDATE_FORM_BEFORE_USE in the same data
	 * to be ignored.
	 */
	public static final String BEHAVIOR_CHECK_FOR_UPDATES_BEFORE_OPENING_FORM = "assBehaviorCheckUpdateBeforeOpenForm";
	/**
	 * Stored as a string of hours, even when empty; getCheckForUpdatesInterval treats empty as 0,
	 * which makes canCheckForUpdates allow every check.
	 */
	public static final String BEHAVIOR_ON_CHECK_FOR_UPDATES_AFTER = "assBehaviorOnlyCheckAgainForUpdateAfter";
	public static final String BEHAVIOR_RESET_REMEMBER_VALUES_ON_UPDATES = "resetMemberOnUpdate";
    /**
     * The retrieve keys map to themselves, so the server and local names match. RETRIEVE_ACTION
     * and RETRIEVE_CREATE_DATE also get a copy under the key plus BAKSUFFIX.
     */
    public static final String RETRIEVE_ACTION = "assRetrieveAction";
	public static final String RETRIEVE_CREATE_DATE = "assRetrieveCreateDate";
	public static final String RETRIEVE_LAST_N_DAYS = "assRetrieveLastNDays";
	public static final String RETRIEVE_MOBILE_SETTING = "assMobileSettingRetrieve";

	/**
	 * Local preference keys for the weekly tracking schedule; each is the target of one
	 * BEHAVIOR_TRACKING_ key.
	 */
	public static final String SCHEDULE_TRACKING_1_START = "SCHEDULE_TRACKING_1_START";
	public static final String SCHEDULE_TRACKING_1_END = "SCHEDULE_TRACKING_1_END";
	public static final String SCHEDULE_TRACKING_1_ACTION = "SCHEDULE_TRACKING_1_ACTION";
	public static final String SCHEDULE_TRACKING_2_START = "SCHEDULE_TRACKING_2_START";
	public static final String SCHEDULE_TRACKING_2_END = "SCHEDULE_TRACKING_2_END";
	public static final String SCHEDULE_TRACKING_2_ACTION = "SCHEDULE_TRACKING_2_ACTION";
	public static final String SCHEDULE_TRACKING_3_START = "SCHEDULE_TRACKING_3_START";
	public static final String SCHEDULE_TRACKING_3_END = "SCHEDULE_TRACKING_3_END";
	public static final String SCHEDULE_TRACKING_3_ACTION = "SCHEDULE_TRACKING_3_ACTION";
	public static final String SCHEDULE_TRACKING_4_START = "SCHEDULE_TRACKING_4_START";
	public static final String SCHEDULE_TRACKING_4_END = "SCHEDULE_TRACKING_4_END";
	public static final String SCHEDULE_TRACKING_4_ACTION = "SCHEDULE_TRACKING_4_ACTION";
	public static final String SCHEDULE_TRACKING_5_START = "SCHEDULE_TRACKING_5_START";
	public static final String SCHEDULE_TRACKING_5_END = "SCHEDULE_TRACKING_5_END";
	public static final String SCHEDULE_TRACKING_5_ACTION = "SCHEDULE_TRACKING_5_ACTION";
	public static final String SCHEDULE_TRACKING_6_START = "SCHEDULE_TRACKING_6_START";
	public static final String SCHEDULE_TRACKING_6_END = "SCHEDULE_TRACKING_6_END";
	public static final String SCHEDULE_TRACKING_6_ACTION = "SCHEDULE_TRACKING_6_ACTION";
	public static final String SCHEDULE_TRACKING_7_START = "SCHEDULE_TRACKING_7_START";
	public static final String SCHEDULE_TRACKING_7_END = "SCHEDULE_TRACKING_7_END";
	public static final String SCHEDULE_TRACKING_7_ACTION = "SCHEDULE_TRACKING_7_ACTION";
	/**
	 * Index 4 has no entry in allKeys or allServices and no parent key in getParentKeys.
	 * getDependentItems therefore returns null for it, and applyMobileSettingsChanged never visits
	 * it.
	 */
	public static final int CAT_ACCOUNT = 4;
	public static final String KEY_ACCOUNT = "account_settings";
	public static final String ACCOUNT_ALLOW_USER = "assAccountAllowMobileUserChange";

	/**
	 * Applied regardless of version and read back as text by isDeviceGeofence, which compares it
	 * to "true".
	 */
	public static final String GEOFENCE_FLAG = "geofence";
	/**
	 * Holds a JSON object as text that getDeviceGeofenceByKey parses on each call; like the flag,
	 * it is applied regardless of version.
	 */
	public static final String GEOFENCE_DATA = "Geofence";
	/**
	 * Local-only flag that is not part of any server mapping; only setDeviceGeofenceEntered writes
	 * it.
	 */
	public static final String GEOFENCE_ENTERED = "Geofence_entered";
	/**
	 * Per category index, maps a server JSON key to a local preference key. It is filled once in
	 * the static initializer and handed out directly by getAllkeys, so all callers share the same
	 * maps.
	 */
	private static final SparseArray<Map<String, String>> allKeys = new SparseArray<Map<String, String>>();

	/**
	 * Per category index, maps a local preference key to the action name of an Intent that is sent
	 * when that key is applied.
	 */
	private static final SparseArray<Map<String, String>> allServices = new SparseArray<Map<String, String>>();

	/**
	 * Suffix for a backup copy of the two retrieve settings, written alongside the main value.
	 */
	public static final String BAKSUFFIX = "Bak";

	/**
	 * Suffix appended to a server key to form its version key, both in the server data and in the
	 * version preferences file.
	 */
	private static final String VERSUFFIX = "Ver";

	/**
	 * Accumulated by getMobileSettings and applied by applySettingFromTemporary; it stays null
	 * until the first getMobileSettings call with non-null data.
	 */
	private static JSONObject temporarySettings = null;

	static {

		CommonUtils commUtils = CommonUtils.getInstance();
		commUtils.isBiggerThanFiveInches(App.getContext());


		// Each category map goes in under its CAT_ index, which must equal the position of its
		// parent key in getParentKeys.
		Map<String, String> displays =  new HashMap<String, String>();
		displays.put(DISPLAY_PORTRAIT_MODE, ServerPreferences.KEY_PORTRAIT_MODE);
		displays.put(DISPLAY_TRANSPARENCY, ServerPreferences.KEY_APPLY_TRANSPARENCY_QUESTION_VIEW);
		displays.put(DISPLAY_FORM_APPEARANCE, ServerPreferences.KEY_FORM_LIST_APPEARANCE);
		displays.put(DISPLAY_SIGN_LAND, "signature_auto_rotate_landscape");
		displays.put(DISPLAY_SHOW_QUESTION, ServerPreferences.KEY_QUESTIONVIEW_MODE);
		displays.put(DISPLAY_SHOW_REMEMBER, ServerPreferences.KEY_REMEMER_MODE);
		displays.put(DISPLAY_SHOW_COPY, ServerPreferences.KEY_COPY_MODE);
		displays.put(DISPLAY_SHOW_NEXT_BTN, ServerPreferences.KEY_FORM_MENU);
		displays.put(DISPLAY_SHOW_PAGE_VIEW, ServerPreferences.KEY_SHOW_PAGE_VIEW);
		allKeys.put(CAT_DISPLAY, displays);

		Map<String, String> support =  new HashMap<String, String>();
		support.put(SUPPORT_ALLOW_REMOTE, ServerPreferences.KEY_AUTOSENDSUPPORTLOG);
		allKeys.put(CAT_SUPPORT, support);
		
		Map<String, String> backup = new HashMap<String, String>();
		backup.put(BCKUP_PURGE_SCHEDULE, ServerPreferences.KEY_AUTO_BACKUP);
		backup.put(BCKUP_SHOW_TAB, ServerPreferences.KEY_BACKUP_SHOW_TAB);
		backup.put(BCKUP_CLEAR_STAMP, ServerPreferences.KEY_CLEAR_AUTO_STAMP);
		allKeys.put(CAT_BCKUP, backup);

		Map<String, String> behaviour = new HashMap<String, String>();
		behaviour.put(BEHAVIOR_APP_VERSION, ServerPreferences.KEY_AUTOMATIC_APP_VER_CHECKING);
		behaviour.put(BEHAVIOR_SKIP_UPD, ServerPreferences.KEY_SKIP_AUTO_UPDATE_ON_STARTUP);
		behaviour.put(BEHAVIOR_UPDATE_FORM_BEFORE_USE, ServerPreferences.KEY_UPDATE_FORM_BEFORE_USE);
		behaviour.put(BEHAVIOR_AUTO_SAVE, ServerPreferences.KEY_AUTO_SAVE_INTERVAl);
		behaviour.put(BEHAVIOR_AUTO_SAVE_FORMVIEW, ServerPreferences.KEY_AUTO_SAVE_FORMVIEW_INTERVAl);
		behaviour.put(BEHAVIOR_DISPATCH_INTERVAL, ServerPreferences.KEY_DISPATCH);
		behaviour.put(BEHAVIOR_IMAGE_SCALE, "imagescale");
		behaviour.put(BEHAVIOR_RETRY_INTERVAL, ServerPreferences.KEY_RETRY_INTERVAl);
		behaviour.put(BEHAVIOR_TRACKING, ServerPreferences.KEY_TRACKING);
		behaviour.put(BEHAVIOR_SPEED_UNIT, ServerPreferences.KEY_SPEED_UNIT);
		behaviour.put(BEHAVIOR_ACCURACY, ServerPreferences.KEY_TRACKING_ACC);
		behaviour.put(BEHAVIOR_USE_GCM, "use_gcm");
		behaviour.put(BEHAVIOR_AUTO_SAVE_BEFORE_TAKING_PICTURE, ServerPreferences.KEY_BEHAVIOR_AUTO_SAVE_BEFORE_TAKING_PICTURE);
		behaviour.put(BEHAVIOR_REMOVE_SIGNATURE, ServerPreferences.KEY_REMOVE_SIGNATURE);
		behaviour.put(BEHAVIOR_PREVENT_BULK_COMPLETE, "prevent_bulk_signature_when_complete");
		behaviour.put(ACCOUNT_CONNECTION_MODE, ServerPreferences.KEY_ACCOUNT_CONNECTION_MODE);
		behaviour.put(BEHAVIOR_PURGE_MOBILE_APP_LOGS, ServerPreferences.KEY_PURGE_MOBILE_APP_LOGS);
        behaviour.put(BEHAVIOR_IMMEDIATELY_DOWNLOAD_DISPATCH, ServerPreferences.KEY_IMMEDIATELY_DOWNLOAD_DISPATCH);
        behaviour.put(BEHAVIOR_REMOVE_SAVE_OPTION_FROM_MENU, ServerPreferences.KEY_REMOVE_SAVE_OPTION_FROM_MENU);
		behaviour.put(BEHAVIOR_REMOVE_SAVE_AND_SEND_OPTION_FROM_MENU, ServerPreferences.KEY_REMOVE_SAVE_AND_SEND_OPTION_FROM_MENU);
        behaviour.put(BEHAVIOR_REMOVE_PAGE_OPTION_FROM_MENU, ServerPreferences.KEY_REMOVE_PAGE_OPTION_FROM_MENU);
		// The tracking and retrieve entries follow the same server-to-local pattern; keys that map
		// to themselves use the server name as the local name.
		behaviour.put(BEHAVIOR_TRACKING_1_START, SCHEDULE_TRACKING_1_START);
		behaviour.put(BEHAVIOR_TRACKING_1_END, SCHEDULE_TRACKING_1_END);
		behaviour.put(BEHAVIOR_TRACKING_1_ACTION, SCHEDULE_TRACKING_1_ACTION);
		behaviour.put(BEHAVIOR_TRACKING_2_START, SCHEDULE_TRACKING_2_START);
		behaviour.put(BEHAVIOR_TRACKING_2_END, SCHEDULE_TRACKING_2_END);
		behaviour.put(BEHAVIOR_TRACKING_2_ACTION, SCHEDULE_TRACKING_2_ACTION);
		behaviour.put(BEHAVIOR_TRACKING_3_START, SCHEDULE_TRACKING_3_START);
		behaviour.put(BEHAVIOR_TRACKING_3_END, SCHEDULE_TRACKING_3_END);
		behaviour.put(BEHAVIOR_TRACKING_3_ACTION, SCHEDULE_TRACKING_3_ACTION);
		behaviour.put(BEHAVIOR_TRACKING_4_START, SCHEDULE_TRACKING_4_START);
		behaviour.put(BEHAVIOR_TRACKING_4_END, SCHEDULE_TRACKING_4_END);
		behaviour.put(BEHAVIOR_TRACKING_4_ACTION, SCHEDULE_TRACKING_4_ACTION);
		behaviour.put(BEHAVIOR_TRACKING_5_START, SCHEDULE_TRACKING_5_START);
		behaviour.put(BEHAVIOR_TRACKING_5_END, SCHEDULE_TRACKING_5_END);
		behaviour.put(BEHAVIOR_TRACKING_5_ACTION, SCHEDULE_TRACKING_5_ACTION);
		behaviour.put(BEHAVIOR_TRACKING_6_START, SCHEDULE_TRACKING_6_START);
		behaviour.put(BEHAVIOR_TRACKING_6_END, SCHEDULE_TRACKING_6_END);
		behaviour.put(BEHAVIOR_TRACKING_6_ACTION, SCHEDULE_TRACKING_6_ACTION);
		behaviour.put(BEHAVIOR_TRACKING_7_START, SCHEDULE_TRACKING_7_START);
		behaviour.put(BEHAVIOR_TRACKING_7_END, SCHEDULE_TRACKING_7_END);
		behaviour.put(BEHAVIOR_TRACKING_7_ACTION, SCHEDULE_TRACKING_7_ACTION);
        behaviour.put(RETRIEVE_ACTION, RETRIEVE_ACTION);
		behaviour.put(RETRIEVE_CREATE_DATE, RETRIEVE_CREATE_DATE);
		behaviour.put(RETRIEVE_LAST_N_DAYS, RETRIEVE_LAST_N_DAYS);
		behaviour.put(RETRIEVE_MOBILE_SETTING, RETRIEVE_MOBILE_SETTING);
		behaviour.put(BEHAVIOR_CHECK_FOR_UPDATES_AFTER_SAVE_AND_SEND, "check_for_updates_after_save_and_send");
		behaviour.put(BEHAVIOR_CHECK_FOR_UPDATES_BEFORE_OPENING_FORM, "check_for_updates_before_opening");
		behaviour.put(BEHAVIOR_ON_CHECK_FOR_UPDATES_AFTER, ServerPreferences.KEY_CHECK_FOR_UPDATE_INTERVAl);
		behaviour.put(BEHAVIOR_RESET_REMEMBER_VALUES_ON_UPDATES, ServerPreferences.KEY_RESET_REMEMBER_VALUES_ON_UPDATE);
		// These three keys map to themselves and, together with the after-save check key, bypass
		// the version test in applyMobileSettingsChanged.
		behaviour.put("doNotUpdateZebraProfile", "doNotUpdateZebraProfile");
		behaviour.put(GEOFENCE_FLAG, GEOFENCE_FLAG);
		behaviour.put(GEOFENCE_DATA, GEOFENCE_DATA);
		allKeys.put(CAT_BEHAVIOR, behaviour);

		// Service map keys are local preference keys, so applyMobileSettingsChanged looks them up
		// with the converted key, not the server key.
		Map<String, String> services = new HashMap<String, String>();
		services.put(ServerPreferences.KEY_DISPATCH, "com.renvorio.doforms.android.services.valueevent");
		services.put(ServerPreferences.KEY_TRACKING, "com.renvorio.doforms.android.services.trackingevent");
		services.put(ServerPreferences.KEY_SEND_COMPLETED_DATA, "com.renvorio.doforms.android.services.send.displayevent");
		services.put("use_gcm", "com.renvorio.doforms.android.utilities.GCMUtils");
		allServices.put(CAT_BEHAVIOR, services);
	}

	/**
	 * get all dependents Items of the settings
	 */
	public static final String[] getDependentItems(int cat, Context context) {

		// Returns the local preference keys the category writes, in HashMap order. A category
		// without a map, such as CAT_ACCOUNT, yields null rather than an empty array.
		Map<String, String> _allKeys = allKeys.get(cat);
		if(_allKeys== null) return null;
		Collection<String> keys = _allKeys.values();
		return keys.toArray(new String[0]);
	}

	/**
	 * Never returns null: categories without services get a fresh empty map, so callers can call
	 * get on it directly.
	 */
	public static final Map<String, String> getServices(int cat) {
		Map<String, String> srvs = allServices.get(cat);
		if(srvs ==null) srvs = new HashMap<String, String>();
		return srvs;
	}

	/**
	 * @return String array of all keys for all categories; the category's parent key is placed at the first position of the corresponding String array
	 */
	public static final String[][] getAllKeys(Context context) {
		// Rows follow getParentKeys, and allKeys.get(i) must exist for each index 0 to 3. Each row
		// is the parent key followed by the category's server keys; for support the row is
		// {SUPPORT_ALLOW_USER, SUPPORT_ALLOW_REMOTE}.
		String[] parentKeys = getParentKeys();
		String[][] allMobileKeys = new String[parentKeys.length][];
		for(int i=0; i< parentKeys.length; i++) {
			Map<String, String> childKeys = allKeys.get(i);
			Set<String> keySet = childKeys.keySet();
			allMobileKeys[i] = new String[keySet.size()+1];
			allMobileKeys[i][0]=parentKeys[i];
			int j=1;
			for(String key: keySet) {
				allMobileKeys[i][j++] = key;
			}
		}
		return allMobileKeys;
	}

	/**
	 * The position in this array is the category index; a new array is built on each call.
	 */
	public static final String[] getParentKeys() {
		return new String[] { DISPLAY_ALLOW_USER, SUPPORT_ALLOW_USER, BCKUP_ALLOW_USER, BEHAVIOR_ALLOW_USER };
	}

	/**
	 * Returns the live shared array, not a copy, so any change a caller makes affects every later
	 * lookup.
	 */
	public static SparseArray<Map<String, String>> getAllkeys() {
		return allKeys;
	}

	/**
	 * Synchronized on the class, so two concurrent calls cannot interleave their edits. Changes
	 * are held in two editors and committed only after the loop. An exception thrown mid-loop,
	 * such as a JSONException from a wrong type, therefore leaves both preference files unchanged
	 * and sends no broadcast.
	 */
	public synchronized static void applyMobileSettingsChanged(JSONObject data, Context context) throws JSONException {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = sp.edit();

		SharedPreferences.Editor verEd;
		// Version numbers live in a separate private preferences file named after this class, so
		// clearMobileSettingsVersion can wipe them without touching the settings.
		SharedPreferences verPrefs = context.getSharedPreferences(MobileSettings.class.getName(), 0);
		verEd = verPrefs.edit();
		String[] parentKeys = MobileSettings.getParentKeys();
		SparseArray<Map<String, String>> allKeys = MobileSettings.getAllkeys();
		// Broadcasts are queued here and sent only at the end, after both commits, so receivers
		// see the new values.
		List<Intent> intents = new ArrayList<Intent>();
		for(int i=0; i< parentKeys.length; i++) {
			// A category is applied only when its parent switch is in the data; its boolean is
			// stored even if no child key changes.
			if(!data.has(parentKeys[i])) continue;
			boolean allow = data.getBoolean(parentKeys[i]);
			ed.putBoolean(parentKeys[i], allow);
			// getServices(i) and allKeys.get(i) use the same index as parentKeys[i], so the three
			// must stay aligned.
			Map<String, String> services = getServices(i);
			Map<String, String> keys = allKeys.get(i);
			Set<String> keySet = keys.keySet();
			for(String bKey: keySet) {
				if(!data.has(bKey)) continue;
				// A missing server version stays at -1 while a missing local version reads as 0,
				// so a key sent without a version fails the test below unless it is always
				// applied. With server version 5 and local version 3, the key is applied and 5 is
				// recorded; with 3 and 3 it is skipped.
				int val = -1;
				String sfxVer = bKey+MobileSettings.VERSUFFIX;
				if(data.has(sfxVer)) {
					val = data.getInt(sfxVer);
				}
				int verVal = verPrefs.getInt(sfxVer, 0);


				// Logging only; the check compares the local target key, not the server key.
				if(allKeys.get(i).get(bKey).equals(ServerPreferences.KEY_AUTO_SAVE_FORMVIEW_INTERVAl)){
					Log.i(TAG, "applyMobileSettingsChanged autosave server value: [" + data.getString(bKey) + "] local val:" + sp.getString(ServerPreferences.KEY_AUTO_SAVE_FORMVIEW_INTERVAl, "?") );
				}

				Log.d(TAG, String.format("key: %3$s - server version: %1$d ----- local version: %2$d", val, verVal, bKey));
				// When the before-opening key carries any non-blank text, even "false", the older
				// update-before-use key is ignored in the same pass.
				if(bKey.equals(MobileSettings.BEHAVIOR_UPDATE_FORM_BEFORE_USE) &&
						data.has(MobileSettings.BEHAVIOR_CHECK_FOR_UPDATES_BEFORE_OPENING_FORM)) {
					String openingValue = data.getString(MobileSettings.BEHAVIOR_CHECK_FOR_UPDATES_BEFORE_OPENING_FORM);
					if(openingValue != null && !openingValue.trim().equals("")) {
						Log.i(TAG, "applyMobileSettingsChanged do not use " + MobileSettings.BEHAVIOR_UPDATE_FORM_BEFORE_USE +
								" due to " + MobileSettings.BEHAVIOR_CHECK_FOR_UPDATES_BEFORE_OPENING_FORM + " has value " + openingValue);
						continue;
					}
				}

				// Up-to-date keys are skipped, except the always-applied ones and a one-time forced skip-update flag
				if(!(bKey.equals("doNotUpdateZebraProfile")
						|| bKey.equals(GEOFENCE_FLAG)
						|| bKey.equals(GEOFENCE_DATA)
						|| bKey.equals(MobileSettings.BEHAVIOR_CHECK_FOR_UPDATES_AFTER_SAVE_AND_SEND))
						&& verVal >= val) {
					// An up-to-date BEHAVIOR_SKIP_UPD is still applied once: if the force flag is
					// not yet set, the flag is written and the value is stored. Once the flag is
					// true, this key follows the normal version rule.
					if(!bKey.equals(MobileSettings.BEHAVIOR_SKIP_UPD) || isForcedUpdateSkipAutoUpdateOnStartup(context)) continue;
					Log.d(TAG, "Force update Skip auto-update on startup flag");
					ed.putBoolean(FORCE_UPDATE_SKIP_AUTO_UPDATE_ON_STARTUP, true);
				}
				// getString turns non-string JSON values into text, so booleans and numbers arrive
				// as "true" or "5". Blank values are dropped, except for the two interval keys,
				// which may be stored empty.
				String bVal = data.getString(bKey);
				if(bVal.trim().equals("") &&
						!bKey.equals(MobileSettings.BEHAVIOR_AUTO_SAVE_FORMVIEW) &&
						!bKey.equals(MobileSettings.BEHAVIOR_ON_CHECK_FOR_UPDATES_AFTER)) continue;
				// sKey is the local preference key, and every decision from here on uses it
				// instead of the server key.
				String sKey = MobileSettings.allKeys.get(i).get(bKey);
				boolean bValBool = false;
				boolean isBoolVal = false;
				// Boolean.valueOf treats only "true", in any case, as true, so "1" or "yes" are
				// stored as false.
				for(String key: BOOL_VALS) {
					if(key.equalsIgnoreCase(sKey)) {
						bValBool = Boolean.valueOf(bVal);
						isBoolVal = true;
						break;
					}
				}

				// Typed branches: BOOL_VALS keys become booleans, speed unit and accuracy become
				// ints, and everything else is stored as a string.
				if(isBoolVal) {
					ed.putBoolean(sKey, bValBool);
				} else if (sKey.equals(ServerPreferences.KEY_SPEED_UNIT)) {
					// For any other unit text nothing is written, though the version below is
					// still recorded.
					if ("mph".equals(bVal)) {
						ed.putInt(sKey, 1);
					} else if ("km/h".equals(bVal)) {
						ed.putInt(sKey, 0);
					}
				} else if (sKey.equals(ServerPreferences.KEY_TRACKING_ACC)) {
					// A non-numeric accuracy throws NumberFormatException, which is not caught
					// here and ends the whole call before any commit.
					int accIndex = Integer.parseInt(bVal);
					ed.putInt(sKey, accIndex);
				} else if (sKey.equals(ServerPreferences.KEY_PURGE_MOBILE_APP_LOGS)) {
					// The text "Do not purge" is replaced by "1000000" before saving, so that
					// option is stored as numeric text.
					if ("Do not purge".equals(bVal)) {
						bVal = "1000000";
					}
					ed.putString(sKey, bVal);
				} else {
					ed.putString(sKey, bVal);

					// The two retrieve keys also get a second copy under key plus BAKSUFFIX, for
					// example assRetrieveAction and assRetrieveActionBak.
					if (sKey.equals(RETRIEVE_ACTION) ||
							sKey.equals(RETRIEVE_CREATE_DATE)) {
						ed.putString(sKey + BAKSUFFIX, bVal);
					}
				}

				// Recorded even when no value was written, as with an unknown speed unit; when the
				// data carries no version, this stores -1.
				verEd.putInt(sfxVer, val);
				// Only keys found in the category's service map queue an Intent, and its extra is
				// keyed by the action name itself.
				String eventName = services.get(sKey);
				if(eventName != null) {
					Intent intent = new Intent(eventName);
					// The values "0" and "false", in any case, count as off; anything else, such
					// as "15" or "true", counts as on.
					if(!("0".equals(bVal) || "false".equalsIgnoreCase(bVal))) {
						intent.putExtra(eventName,true);
					}else {
						// stop service
						if(eventName.equals("com.renvorio.doforms.android.services.send.displayevent")) {
							context.stopService(intent);
							continue;
						}else {
							intent.putExtra(eventName,false);
						}

					}
					intents.add(intent);
				}

			}
		}
		// Versions are committed before settings, and both use synchronous commit.
		verEd.commit();

		ed.commit();
		// Runs after the commits so the schedule is rebuilt from the values just stored.
		updateTrackingSchedule(context, intents);
		// The profile copy runs only if the device check passes and doNotUpdateZebraProfile, which
		// may have just been stored above, is not true.
		if(ZebraActivity.isDataWedgeExist(context)&&!isNotUpdateZebraProfile(context)){
			ZebraActivity.copyProfileToDataWedge(context, false);
		}
		// Broadcasts go out last, in the order their keys were visited.
		for(Intent intent:intents){
			context.sendBroadcast(intent);
		}
	}

	/**
	 * After clearing, every local version reads as 0, so the next apply accepts any key whose
	 * server version is 1 or more. Keys with version 0 or no version are still skipped.
	 */
	public static void clearMobileSettingsVersion(Context context){
		SharedPreferences versionPrefs = context.getSharedPreferences(MobileSettings.class.getName(), 0);
		versionPrefs.edit().clear().commit();
	}

	/**
	 * Does nothing until getMobileSettings has stored some data. The object is kept after
	 * applying, so a second call finds the versions already recorded and skips most keys, while
	 * the four always-applied keys are written again. A JSONException is printed and not rethrown;
	 * other runtime exceptions still propagate.
	 */
	public static void applySettingFromTemporary(Context context){
		Log.d(TAG, "applySettingFromTemporary: " + temporarySettings);
		if(temporarySettings == null) return;
		try {
			applyMobileSettingsChanged(temporarySettings, context);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies each parent key, server key and matching version key found in data into the shared
	 * temporarySettings, overwriting earlier values for the same key, so several calls merge.
	 * Nothing happens when data is null. If result is given, every accumulated entry, not only
	 * those from this call, is copied into it. A version value that is not numeric makes getInt
	 * throw JSONException.
	 */
	public static void getMobileSettings(Context context, JSONObject data, JSONObject result) throws JSONException{
		if(data == null) return;
		if(temporarySettings == null) temporarySettings = new JSONObject();
		String[][] allKeys = getAllKeys(context);
		for(String[] keys: allKeys) {
			for(String key: keys) {
				if(data.has(key)) temporarySettings.put(key, data.get(key));
				String versionKey = key + VERSUFFIX;
				if(data.has(versionKey)) temporarySettings.put(versionKey, data.getInt(versionKey));
			}
		}
		if(result == null) return;
		JSONArray keys = temporarySettings.names();
		// names() is null when nothing has been collected yet
		if(keys == null) return;
		for(int i=0;i<keys.length(); i++) {
			String key = keys.getString(i);
			result.put(key, temporarySettings.get(key));
		}
	}

	/**
	 * Returns, per category key, local preference keys to remove for the account flavor. A basic
	 * account for which is30DaysAccount is false loses four behavior entries, a professional one
	 * loses two, and any other flavor gets an empty map.
	 */
	public static Map<String,String[]> getRemovedPref(Context context){
		Map<String,String[]> mobilePreferenceNames = new HashMap<String, String[]>();
		CommonUtils commUtils = CommonUtils.getInstance();

		if(commUtils.getAccountFlavor(context).equals("basic")){
			if(!commUtils.is30DaysAccount(context)){
				mobilePreferenceNames.put(KEY_BEHAVIOR, new String[]{ServerPreferences.KEY_DISPATCH,"use_gcm","imagescale",ServerPreferences.KEY_BEHAVIOR_AUTO_SAVE_BEFORE_TAKING_PICTURE});
			}
		}else if(commUtils.getAccountFlavor(context).equals("professional")){
			mobilePreferenceNames.put(KEY_BEHAVIOR, new String[]{ServerPreferences.KEY_DISPATCH,"use_gcm"});
		}

		return mobilePreferenceNames;

	}

	public static void manageServices(int flag, Context ctx) {
	}

	/**
	 * Seven blank schedules numbered 1 to 7 and joined with ";"; updateTrackingSchedule uses this
	 * only as the fallback when no schedule is stored yet.
	 */
	private static String getDefaultSchedules(){
		TrackingScheduleView.Schedule[] schedules = new TrackingScheduleView.Schedule[7];
		for(int i=0; i < schedules.length; i++){
			schedules[i] = new TrackingScheduleView.Schedule();
			schedules[i].setDay(i + 1);
		}
		return StringUtils.merge(";",schedules);
	}


	/**
	 * Builds one schedule per entry of the days_of_week resource, numbered from 1, and fills each
	 * from preferences. It then joins them with ";" and writes the result only when it differs
	 * from the stored string, so an unchanged schedule causes no write.
	 */
	public static void updateTrackingSchedule(Context context, List<Intent> intents){
		String[] days = context.getResources().getStringArray(R.array.days_of_week);
		TrackingScheduleView.Schedule[] schedules = new TrackingScheduleView.Schedule[days.length];
		for(int i=0; i < days.length; i++){
			schedules[i] = new TrackingScheduleView.Schedule();
			schedules[i].setDay(i + 1);
			schedules[i].initFromPrefs(context);
		}

		String newSchedule = StringUtils.merge(";",schedules);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String scheduleAlreadySaved = pref.getString(ServerPreferences.KEY_TRACKING_SCHEDULE, getDefaultSchedules());

		SharedPreferences.Editor edit = pref.edit();
		Log.i(TAG,"updateTrackingSchedule CUR Sched.:"+scheduleAlreadySaved );
		Log.i(TAG,"updateTrackingSchedule NEW Sched.:"+newSchedule );
		if(!scheduleAlreadySaved.equals(newSchedule)){
			edit.putString(ServerPreferences.KEY_TRACKING_SCHEDULE,newSchedule);
			edit.commit();
		}

	}

	/**
	 * Reads the boolean stored from the after-save-and-send server key; the result is false when
	 * it was never set.
	 */
	public static boolean isCheckForUpdatesAfterSendAndSave(Context context){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		boolean checkForUpdates = settings.getBoolean("check_for_updates_after_save_and_send", false);
		Log.i(TAG, "Check for updates after Save and Send : " + checkForUpdates);
		return checkForUpdates;
	}

	/**
	 * Inverts the skip flag: when nothing is stored the flag is false, so startup checks are on by
	 * default.
	 */
	public static boolean isCheckForUpdatesOnStartup(Context context){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		boolean checkForUpdates = settings.getBoolean(ServerPreferences.KEY_SKIP_AUTO_UPDATE_ON_STARTUP, false);
		checkForUpdates = !checkForUpdates;
		Log.i(TAG, "Check for updates on Startup " + checkForUpdates);
		return checkForUpdates;
	}

	/**
	 * Defaults to false when the before-opening key was never applied.
	 */
	public static boolean isCheckForUpdatesBeforeOpeningForm(Context context){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		boolean checkForUpdates = settings.getBoolean("check_for_updates_before_opening", false);
		Log.i(TAG, "Check for updates before opening form " + checkForUpdates);
		return checkForUpdates;
	}

	/**
	 * The interval is stored as text in hours. An empty value gives 0 through the check, and
	 * unparseable text gives 0 through the caught exception.
	 */
	public static int getCheckForUpdatesInterval(Context context){
		int interval = 0;
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			String val = settings.getString(ServerPreferences.KEY_CHECK_FOR_UPDATE_INTERVAl, "0");
			Log.i(TAG, "getCheckForUpdatesInterval value: [" + val + "]");
			if(!val.equals("")) interval = Integer.parseInt(val);
		}catch (Exception e){
			e.printStackTrace();
		}
		return interval;
	}

	/**
	 * Stores the current time in epoch milliseconds, which canCheckForUpdates measures against.
	 */
	public static void saveLastTimeCheckForUpdates(Context context){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		Date now = Calendar.getInstance().getTime();
		Log.i(TAG, "saveLastTimeCheckForUpdates :" + now);
		editor.putLong(ServerPreferences.KEY_LAST_TIME_CHECK_FOR_UPDATE, now.getTime());
		editor.commit();
	}

	/**
	 * 0 means no check has been recorded yet.
	 */
	private static long getLastTimeCheckForUpdates(Context context){
		long lastTimeCheckForUpdates = 0;
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			lastTimeCheckForUpdates = settings.getLong(ServerPreferences.KEY_LAST_TIME_CHECK_FOR_UPDATE, 0);
		}catch (Exception e){
			e.printStackTrace();
		}
		return lastTimeCheckForUpdates;
	}

	/**
	 * An interval of 0, or no recorded check, allows the check at once. Otherwise the elapsed
	 * milliseconds are compared with the interval in hours. With a 24-hour interval and a last
	 * check 10 hours ago, 36,000,000 is below 86,400,000, so the answer is false.
	 */
	public static boolean canCheckForUpdates(Context context){
		int updatesInterval = MobileSettings.getCheckForUpdatesInterval(context);
		long lastTimeCheckForUpdates = MobileSettings.getLastTimeCheckForUpdates(context);

		if (updatesInterval == 0 || lastTimeCheckForUpdates == 0) {
			Log.i(TAG, "Can check for updates: true");
			return true;
		}
		Date now = Calendar.getInstance().getTime();
		// The formatter is used only for log output.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");

		//duration in milliseconds
		long diff = now.getTime() - lastTimeCheckForUpdates;
		Log.i(TAG, "Can check for updates : Last time updated: " + sdf.format(new Date(lastTimeCheckForUpdates)));
		Log.i(TAG, "Can check for updates : Current time: " + sdf.format(now));
		Log.i(TAG, "Can check for updates : Duration in milliseconds : " + diff + " = " + (diff / (1000 * 60 * 60)) + " hours");
		Log.i(TAG, "Can check for updates : Only check for updates after : " + updatesInterval + " hour(s)");
		if (diff < updatesInterval * 60 * 60 * 1000) {
			Log.i(TAG, "Can check for updates: false");
			return false;
		}
		Log.i(TAG, "Can check for updates: true");
		return true;
	}

	/**
	 * Set once applyMobileSettingsChanged has pushed an up-to-date skip-update value through; from
	 * then on that key obeys the version check.
	 */
	private static String FORCE_UPDATE_SKIP_AUTO_UPDATE_ON_STARTUP = "force_update_skip_auto_update_on_startup";

	private static boolean isForcedUpdateSkipAutoUpdateOnStartup(Context context){
		boolean forcedUpdateSkipAutoUpdateOnStartup = false;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		forcedUpdateSkipAutoUpdateOnStartup = settings.getBoolean(FORCE_UPDATE_SKIP_AUTO_UPDATE_ON_STARTUP, false);
		Log.i(TAG, "Is forced Update Skip auto-update on startup ?" + forcedUpdateSkipAutoUpdateOnStartup);
		return forcedUpdateSkipAutoUpdateOnStartup;
	}

	/**
	 * Defaults to true, unlike the other readers here, so it returns true unless false was stored.
	 */
	public static boolean isResetRememberValuesOnUpdate(Context context){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		boolean checkForUpdates = settings.getBoolean(ServerPreferences.KEY_RESET_REMEMBER_VALUES_ON_UPDATE, true);
		Log.i(TAG, "Reset remember values on update " + checkForUpdates);
		return checkForUpdates;
	}

	/**
	 * True only when the server value was stored as true; the default of false lets
	 * applyMobileSettingsChanged copy the profile.
	 */
	public static boolean isNotUpdateZebraProfile(Context context){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		boolean result = settings.getBoolean("doNotUpdateZebraProfile", false);
		Log.i(TAG, "isNotUpdateZebraProfile " + result + ", contains:" + settings.contains("doNotUpdateZebraProfile"));
		return result;
	}

	/**
	 * Only the exact text "true" counts, so "TRUE" or a missing value gives false.
	 */
	public static boolean isDeviceGeofence(Context context){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		boolean result = "true".equals(settings.getString(GEOFENCE_FLAG, "false"));
		Log.i(TAG, "isDeviceGeofence " + result + ", contains:" + settings.contains(GEOFENCE_FLAG));
		return result;
	}

	/**
	 * Returns the raw text, or an empty string when nothing is stored.
	 */
	public static String getDeviceGeofenceData(Context context){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String result = settings.getString(GEOFENCE_DATA, "");
		Log.i(TAG, "getDeviceGeofenceData " + result + ", contains:" + settings.contains(GEOFENCE_DATA));
		return result;
	}

	public static boolean isDeviceGeofenceEntered(Context context){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		boolean result = settings.getBoolean(GEOFENCE_ENTERED, false);
		Log.i(TAG, "isDeviceGeofenceEntered " + result + ", contains:" + settings.contains(GEOFENCE_ENTERED));
		return result;
	}

	/**
	 * Commits synchronously, so the next read sees the new value.
	 */
	public static void setDeviceGeofenceEntered(Context context, boolean isGeofenceEntered){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(GEOFENCE_ENTERED, isGeofenceEntered);
		editor.commit();
		Log.i(TAG, "setDeviceGeofenceEntered " + isGeofenceEntered + ", contains:" + settings.contains(GEOFENCE_ENTERED));
	}

	/**
	 * Returns the value for key from the stored geofence JSON as text. The result is empty when
	 * the flag is not "true", when the key is absent, or when the stored text does not parse,
	 * since every exception is caught and printed.
	 */
	public static String getDeviceGeofenceByKey(Context context, String key){
		String result = "";
		try {
			boolean isGeofence = MobileSettings.isDeviceGeofence(context);
			if (isGeofence) {
				String data = MobileSettings.getDeviceGeofenceData(context);
				JSONObject dataObject = new JSONObject(data);
				if (dataObject.has(key)) {
					result = dataObject.getString(key);
				}else {
					Log.e(TAG, "getDeviceGeofenceByKey key not existed:" + key);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		Log.i(TAG, "getDeviceGeofenceByKey " + key + "=" + result);
		return result;
	}

	public static boolean isShading(Context ctx) {
		return true;
	}

}
