/*
 * Builds and drives the app's settings screen: it loads one of two preference layouts depending on
 * screen size, strips out entries that build flags, device abilities or remote settings rule out,
 * and fills in summaries from the stored values. Account details (phone number, PIN, nickname)
 * live in three fields that are filled from saved state, launch extras or the local database, then
 * edited through child activities whose results come back through onActivityResult. While the
 * screen is resumed, onSharedPreferenceChanged refreshes summaries and sends broadcasts or starts
 * and stops services for settings that affect background work. The static helpers rename image
 * folders to hide or show them from the gallery and rewrite every stored path that points into
 * them.
 */
package org.raltalor.collect.android.preferences;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvovan.ptouch.sdk.printdemo.Activity_Settings;
import com.renvorio.doforms.android.activities.GPSMonitor;
import com.renvorio.doforms.android.activities.GeotabAuthActivity;
import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import com.renvorio.doforms.android.activities.NicknameEditActivity;
import com.renvorio.doforms.android.activities.PhoneNumberEditActivity;
import com.renvorio.doforms.android.activities.PinEditActivity;
import com.renvorio.doforms.android.activities.SendSupportLogActivity;
import com.renvorio.doforms.android.activities.TestAccountActivity;
import com.renvorio.doforms.android.activities.TrackingSettings;
import com.renvorio.doforms.android.activities.doFormsActivity;
import com.renvorio.doforms.android.app.App;
import com.renvorio.doforms.android.config.Config;
import com.renvorio.doforms.android.fragments.PinChecker;
import com.renvorio.doforms.android.services.SendCompletedDataService;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.GeotabUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.zebra.settings.ZebraConnectivity;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * A PreferenceActivity that also listens to the default SharedPreferences; the listener is
 * registered in onResume and removed in onPause, so changes are only reacted to while the screen
 * is in front.
 */
public class ServerPreferences extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {

	public final static int ACCOUNT_CHANGED = 99;

	/**
	 * Action broadcast with no extras whenever KEY_BACKUP_SHOW_TAB changes.
	 */
	public static final String BROADCAST_SHOW_HIDE_SENT_TAB_ACTION = "org.raltalor.collect.android.preferences.serverpreferences.showhidesenttabevent";

	/**
	 * Current account credentials shown on this screen; they start empty so the PIN star loop and
	 * the empty checks before testing the account have a string to work on before anything is
	 * loaded.
	 */
	private String mPhoneNumber = "";
	private String mPIN = "";
	private String mNickname = "";

	/**
	 * Shared progress dialog shown while UpdateTask renames folders; UpdateTask.onPostExecute
	 * dismisses whatever instance this field holds at that time.
	 */
	ProgressDialog dialog;

	/**
	 * Default "2" is used when the retry interval has never been stored; a stored value of "0" is
	 * treated as retries turned off in onSharedPreferenceChanged.
	 */
	public static String KEY_RETRY_INTERVAl = "guaranteed_delivery_retry_interval";
	public static String DEFAULT_RETRY_INTERVAl = "2";

	public static String KEY_CHECK_FOR_UPDATE_INTERVAl = "check_for_updates_interval";
	public static String KEY_LAST_TIME_CHECK_FOR_UPDATE = "last_time_check_for_updates";

	public static String KEY_LANGUAGE = "language";
	public static String KEY_LANGUAGE_CHANGED = "language changed";

	public static String KEY_SKIP_AUTO_UPDATE_ON_STARTUP = "skip_auto_update_on_startup";

	public static String KEY_PRINTER_SETTINGS = "printer_settings";
	public static String KEY_PRINTER_BRAND = "printer_brand";

	public static String KEY_AUTOMATIC_APP_VER_CHECKING = "automatic_app_ver_checking";
	public static String KEY_LATEST_MOBILE_APP_VER = "latest_mobile_app_ver";

	public static String KEY_FORM_LIST_APPEARANCE = "formlistappearance";

	public static String KEY_PORTRAIT_MODE = "portraitmode";

	public static String KEY_PURGE_MOBILE_APP_LOGS = "purge_mobile_app_logs_schedule";

	public static String KEY_COPY_MODE = "copy_mode";

	public static String KEY_QUESTIONVIEW_MODE = "questionview_mode";

	public static String KEY_SHOW_WARNING_MSG_WHEN_OPEN_SENT_RECORD = "open_sent_record_msg";

	public static String KEY_SHOW_PAGE_VIEW = "show_page_view";

	public static String KEY_APPLY_TRANSPARENCY_QUESTION_VIEW = "aplly_transparency_question_view";

	public static String KEY_SHOW_QUESTION_VIEW_IN_SMALL_SCREEN = "show_question_view_in_small_screen_mode";

	public static String KEY_DISPATCH = "dispatch";

	public static String KEY_IMMEDIATELY_DOWNLOAD_DISPATCH = "immediately_download_dispatch";

	public static String KEY_PIN = "pin";

	public static String KEY_SERVER = "server";

	public static String KEY_PHONENUMBER = "phonenumber";

	public static String KEY_TESTACCOUNT = "testaccount";

	public static String KEY_SEND_COMPLETED_DATA = "sendcompletedata";

	public static String KEY_NICKNAME = "nickname";

	public static String KEY_AUTO_SAVE_INTERVAl = "auto_save_interval";

	public static String KEY_AUTO_SAVE_FORMVIEW_INTERVAl = "auto_save_formview_interval";

	public static String KEY_TRACKING = "tracking";

	public static String KEY_TRACKING_SCHEDULE = "tracking_schedule";

	public static final String KEY_VERSION_CODE = "version code";

	public static final String KEY_BUILD = "support_build";

	public static final String KEY_DEVICE_ID = "support_device_id";

	public static String KEY_DISCLAMER_DISMISS = "disclamer_dismiss";

	public static final String KEY_USE_GCM = "use_gcm";

	public static String KEY_SORT_REVIEW_BY = "sort_review_by";

	public static String KEY_SPEED_UNIT = "speed_unit";

	public static final String KEY_IMAGE_SCALE = "imagescale";

	public static final String KEY_BARCODE_SCANNER = "barcode_scanner";

	public static final String KEY_AUTO_LANDSCAPE = "signature_auto_rotate_landscape";

	public static String KEY_REMOVE_SIGNATURE = "remove_signature";

	public static final String KEY_PREVENT_BULK_COMPLETE = "prevent_bulk_signature_when_complete";

	public static String KEY_GUARANTEED_DELIVERY_SETTING = "guaranteed_delivery_settings";

	public static String KEY_ACCOUNT_CONNECTION_MODE = "account_connection_mode";

	public static String KEY_BEHAVIOR_SETTING = "behavior_settings";
	public static String KEY_BEHAVIOR_AUTO_SAVE_BEFORE_TAKING_PICTURE = "auto_save_before_taking_picture";

	public static String KEY_DISPLAY_SETTING = "display_settings";

	public static String KEY_TRACKING_ACC = "tracking_accuracy";

	public static final String KEY_HIDE_IMAGE_FROM_GALLERY = "hide_image_from_gallery";

	public static String KEY_BACKUP_SHOW_TAB = "backup_show_tab";

	public static String KEY_CLEAR_AUTO_STAMP = "clear_auto_stamp";

	public static String KEY_SENDSUPPORTLOG = "sendsupportlog";
	public static String KEY_AUTOSENDSUPPORTLOG = "automaticsendlog";

	/**
	 * Mutable static switches read once in onCreate: the first keeps or removes the device ID
	 * entry, the second keeps the support-log category or removes it entirely.
	 */
	public static boolean KEY_DEVICE_ID_FLAG = true;
	public static boolean RUN_SEND_SUPPORT_LOG = true;

	public static String KEY_FORM_MENU = "show_navigation_bar";

	public static String KEY_REMOVE_PAGE_OPTION_FROM_MENU = "remove_page_option_from_menu";
	public static String KEY_REMOVE_SAVE_AND_SEND_OPTION_FROM_MENU = "remove_save_and_send_option_from_menu";
	public static String KEY_REMOVE_SAVE_OPTION_FROM_MENU = "remove_save_option_from_menu";

	public static final String KEY_CHECK_FOR_UPDATES_BEFORE_OPENING_FORM = "check_for_updates_before_opening";
	public static final String KEY_CHECK_FOR_UPDATES_AFTER_SAVE_AND_SEND = "check_for_updates_after_save_and_send";

	public static String KEY_AUTO_BACKUP = "auto_backup_purge_schedule";

	public static String KEY_UPDATE_FORM_BEFORE_USE = "check_for_updates_before_opening";

	public static String KEY_REMEMER_MODE = "remember_mode";
	public static String KEY_RESET_REMEMBER_VALUES_ON_UPDATE = "reset_remember_values_on_update";

	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on these, and the
	 * external login screen uses the literal 32 instead of a named constant.
	 */
	private static final int PHONENUMBER_EDIT = 1;
	private static final int PIN_EDIT = 2;
	private static final int NICKNAME_EDIT = 3;
	private static final int TEST_ACCOUNT = 4;
	private static final int SEND_SUPPORT_LOG = 5;
	private static final int TRACKING = 6; 

	protected boolean bSignup;

	public static String KEY_GEOTAB_USER = "geotab_user";
	public static String KEY_GEOTAB_LOG_IN_OUT = "geotab_log_in_out";
	public static String KEY_GEOTAB_SETTINGS = "geotab_settings";

	public static String KEY_AUTO_BACKUP_PURGE_ALL = "auto_backup_purge_all";

	/**
	 * Order matters here: the locale is applied before any layout is inflated, window features are
	 * requested before content is set, and removeUnusedPref and checkServerSettings run before the
	 * many findPreference calls below, so entries removed or disabled there are already gone or
	 * greyed out when summaries and listeners are attached. Many lookups below are cast and used
	 * without a null check, so those keys must exist in both XML layouts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Set before super.onCreate so every string and layout loaded afterwards uses the chosen
		// language.
		doFormsActivity.setLocalLanguage(this);

		// Large screens use their own preference XML and skip the custom title bar; the
		// small-screen path must call requestWindowFeature before super.onCreate and
		// setContentView, since Android rejects feature requests once content exists.
		if (CommonUtils.getInstance().isLargeScreen(this)) {
			super.onCreate(savedInstanceState);
			CommonUtils.getInstance().setdoFormsContentView(ServerPreferences.this, R.layout.preferences);
			addPreferencesFromResource(R.xml.server_preferences_large_screen);
		} else {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

			super.onCreate(savedInstanceState);

			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.main_menu_title);
			setContentView(R.layout.preferences);

			addPreferencesFromResource(R.xml.server_preferences);
		}

		// Removes remotely configured entries first, then checkServerSettings disables entries
		// whose parent switch is off and may add a notice to the version text.
		removeUnusedPref();

		checkServerSettings();
		// Long-press on a list row is routed to performPreferenceLongClick; rows that are not
		// Preference objects (such as headers added by the list adapter) are reported as not
		// handled.
		getListView().setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						Object selectedObject = parent
								.getItemAtPosition(position);
						System.out.println("Preference long click: " + view
								+ ": " + selectedObject);
						if (!(selectedObject instanceof Preference))
							return false;

						Preference preference = (Preference) selectedObject;
						performPreferenceLongClick(preference);
						return true;
					}
				});

		// Without push messaging the push toggle is removed and its stored value deleted, so later
		// reads of KEY_USE_GCM fall back to their own default instead of a value saved earlier.
		if (Config.isGCMAvailable() == false) {
			PreferenceCategory behavior_settings = (PreferenceCategory) findPreference(KEY_BEHAVIOR_SETTING);
			behavior_settings.removePreference(findPreference(KEY_USE_GCM));

			SharedPreferences sharedPreferences;
			SharedPreferences.Editor editor;

			sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(ServerPreferences.this);
			editor = sharedPreferences.edit();
			editor.remove(KEY_USE_GCM);
			editor.commit();
		} else {
			final CheckBoxPreference use_gcm = (CheckBoxPreference) findPreference(KEY_USE_GCM);
			// Dispatch polling is only editable while push is off; the initial state is set here
			// and kept in step by the change listener below.
			if (use_gcm != null && use_gcm.isEnabled()) {
				findPreference(KEY_DISPATCH).setEnabled(
						!use_gcm.isChecked());
				use_gcm.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Sends the dispatch on/off broadcast: it is true only when push is being
						// turned off and the dispatch interval is not "0". Example: unchecking
						// push while dispatch is "0" gives !false && !true = false.
						boolean b = (Boolean) newValue;
						ListPreference dispatch = (ListPreference) findPreference(KEY_DISPATCH);
						dispatch.setEnabled(!b);

						boolean bEnabled = (!b && !"0".equals(dispatch
								.getValue()));
						Intent intentValue = new Intent(
								"com.renvorio.doforms.android.services.valueevent");
						intentValue.putExtra(
								"com.renvorio.doforms.android.services.valueevent",
								bEnabled);
						sendBroadcast(intentValue);
						return true;
					}
				});
			}
		}

		CommonUtils.getInstance().setdoFormsTitle(ServerPreferences.this, getString(R.string.server_preferences));


		// Credentials come from the first source that has them: a recreated instance's bundle,
		// then extras of the intent that launched this screen (used when it relaunches itself),
		// then the mobile row in the local database.
		if (savedInstanceState != null) {
			mPhoneNumber = savedInstanceState.getString(KEY_PHONENUMBER);
			mPIN = savedInstanceState.getString(KEY_PIN);
			mNickname = savedInstanceState.getString(KEY_NICKNAME);
		} else {

			Intent intent = getIntent();
			if ((intent != null) && (intent.hasExtra(KEY_PHONENUMBER))) {
				mPhoneNumber = intent.getStringExtra(KEY_PHONENUMBER);
				mPIN = intent.getStringExtra(KEY_PIN);
				mNickname = intent.getStringExtra(KEY_NICKNAME);
			} else {
				// If the mobile table has no rows the three fields keep their empty defaults; the
				// cursor is closed in the try block and the adapter is released in the finally
				// even if closing fails.
				FileDbAdapter fda = new FileDbAdapter(this);

				fda.openReadOnly();
				Cursor cursor = fda.fetchMobile();
				if ((cursor.getCount() > 0)) {
					startManagingCursor(cursor);
					mPhoneNumber = cursor.getString(cursor.getColumnIndex("phonenumber"));
					mPIN = cursor.getString(cursor.getColumnIndex("pin"));
					mNickname = cursor.getString(cursor.getColumnIndex("nickname"));

					Log.i("ServerPreferences", "onCreate stopManagingCursor");
					stopManagingCursor(cursor);
				}

				try {
					if (cursor != null && !cursor.isClosed())
						cursor.close();
				} finally {
					fda.closeReadOnly();
				}
			}
		}

		// Get the phone number preference and set its summary to the current number
		Preference phonenumber = findPreference(KEY_PHONENUMBER);

		// The phone number is shown as plain text; editing happens in PhoneNumberEditActivity and
		// the new value arrives in onActivityResult under PHONENUMBER_EDIT.
		phonenumber.setSummary(new SpannableString(mPhoneNumber));
		phonenumber.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent phoneIntent = new Intent(getApplicationContext(),
						PhoneNumberEditActivity.class);
				phoneIntent.putExtra(KEY_PHONENUMBER, mPhoneNumber);
				phoneIntent.putExtra("mobileupdate", false);
				startActivityForResult(phoneIntent, PHONENUMBER_EDIT);

				return true;
			}
		});

		Preference pin = findPreference(KEY_PIN);
		// The PIN is never shown, only one star per character, e.g. a four-character PIN shows as
		// "****"; the same masking is repeated when PIN_EDIT returns.
		String strStars = "";
		for (int ii = 0; ii < mPIN.length(); ii++)
			strStars += "*";

		pin.setSummary(new SpannableString(strStars));

		pin.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent pinIntent = new Intent(getApplicationContext(),
						PinEditActivity.class);
				pinIntent.putExtra(KEY_PIN, mPIN);
				pinIntent.putExtra("mobileupdate", false);
				startActivityForResult(pinIntent, PIN_EDIT);
				return true;
			}
		});

		Preference nickname = findPreference(KEY_NICKNAME);
		nickname.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent nicknameIntent = new Intent(getApplicationContext(),
						NicknameEditActivity.class);
				nicknameIntent.putExtra(KEY_NICKNAME, mNickname);
				nicknameIntent.putExtra("mobileupdate", false);
				startActivityForResult(nicknameIntent, NICKNAME_EDIT);
				return true;
			}
		});

		// From config version 1.3 upward the nickname entry is taken out of the account category;
		// its click listener is already set but can no longer be reached.
		if (Config.ACTIVE_VERSION >= 1.3F) {
			PreferenceCategory account_settings = (PreferenceCategory) findPreference("account_settings");
			account_settings.removePreference(nickname);
		}

		Preference testaccount = findPreference(KEY_TESTACCOUNT);
		testaccount.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				// The account test needs both phone number and PIN; if either is empty a toast is
				// shown and nothing is launched. The result comes back under TEST_ACCOUNT.
				if (mPhoneNumber.equals("") || mPIN.equals("")) {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.phonenumber_pin_empty),
							Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(getApplicationContext(),
							TestAccountActivity.class);
					intent.putExtra(KEY_PHONENUMBER, mPhoneNumber);
					intent.putExtra(KEY_PIN, mPIN);
					intent.putExtra(KEY_NICKNAME, mNickname);
					intent.putExtra("mobileupdate", false);
					intent.putExtra("action_from", ServerPreferences.class.getName());
					startActivityForResult(intent, TEST_ACCOUNT);
				}
				return true;
			}
		});

		// The test-account row's summary shows the account string from CommonUtils rather than a
		// stored preference value.
		String strServer = CommonUtils.getInstance().getMdtAccount(this);
		testaccount.setSummary(strServer);

		ListPreference dispatch = (ListPreference) findPreference(KEY_DISPATCH);
		if (dispatch != null) {
			// Set the summary of the preference
			dispatch.setSummary(dispatch.getEntry());
		}

		ListPreference mode = (ListPreference) findPreference(KEY_ACCOUNT_CONNECTION_MODE);
		mode.setSummary(mode.getEntry());

		if (CommonUtils.getInstance().isLargeScreen(this)) {
			ListPreference listDisplay = (ListPreference) findPreference(KEY_FORM_LIST_APPEARANCE);
			listDisplay.setSummary(listDisplay.getEntry());
		}

		ListPreference sendcompletedata = (ListPreference) findPreference(KEY_SEND_COMPLETED_DATA);
		if (sendcompletedata != null) {
			// The auto-send list is shown only when the config allows auto send; otherwise it is
			// removed from the behaviour category.
			if (Config.isAutoSendReady()) {
				sendcompletedata.setSummary(sendcompletedata.getEntry());
			} else {
				PreferenceCategory behavior_settings = (PreferenceCategory) findPreference(KEY_BEHAVIOR_SETTING);
				behavior_settings.removePreference(sendcompletedata);
			}
		}

		CheckBoxPreference portrait_mode = (CheckBoxPreference) findPreference(KEY_PORTRAIT_MODE);

		ListPreference auto_backup = (ListPreference) findPreference(KEY_AUTO_BACKUP);
		// Logs the stored key, value, entries and entry values before setting the summary; any
		// exception here, such as a null entry array, is caught so the rest of onCreate still
		// runs.
		if(auto_backup!=null){
			try {
				Log.d("", "onCreate key-value:"+auto_backup.getKey()+","+auto_backup.getValue());
				CharSequence[] cs = auto_backup.getEntries();
				for(CharSequence c:cs){
					Log.d("", "onCreate getEntries:"+c);
				}

				cs = auto_backup.getEntryValues();
				for(CharSequence c:cs){
					Log.d("","onCreate getEntryValues:"+c);
				}

				auto_backup.setSummary(auto_backup.getEntry());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Purging all backups goes through a confirmation dialog rather than acting on the click
		// directly.
		findPreference(KEY_AUTO_BACKUP_PURGE_ALL).setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				createPurgeConfirmDialog();
				return true;
			}
		});
		// On small screens the whole advanced category is dropped when none of dispatch, auto send
		// or tracking is enabled in the config.
		if (!Config.isDispatchDataReady() && !Config.isAutoSendReady()
				&& !Config.isTrackingReady()) {
			if (!CommonUtils.getInstance().isLargeScreen(this)) {
				((PreferenceScreen) findPreference("first_preferencescreen"))
						.removePreference((PreferenceCategory) findPreference("advanced_settings"));
			}
		}

		TextView txtVersion = (TextView) findViewById(R.id.txtAppVersion);

		if (txtVersion != null) {
			// checkServerSettings may already have written the version plus the "disabled by
			// admin" notice; this check keeps that text instead of overwriting it with the plain
			// version line.
			if (!txtVersion.getText().toString()
					.contains(getString(R.string.pref_alert_disabled_by_admin))) {
				txtVersion.setText(String.format(
						getString(R.string.version_title), CommonUtils
								.getInstance().getAppVersion(this)));
			}
			txtVersion.setFocusable(false);
			txtVersion.setGravity(Gravity.CENTER);
		}

		// When support logs are turned off the entire log category is removed, which also takes
		// the device ID entry with it.
		if (RUN_SEND_SUPPORT_LOG) {

			Preference sendLogPreference = findPreference(KEY_SENDSUPPORTLOG);
			sendLogPreference
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference arg0) {
							Intent intent = new Intent(
									getApplicationContext(),
									SendSupportLogActivity.class);
							startActivityForResult(intent, SEND_SUPPORT_LOG);
							return true;
						}
					});
		} else {
			((PreferenceScreen) findPreference("first_preferencescreen"))
					.removePreference((PreferenceCategory) findPreference("log_settings"));
		}

		// Tracking is only offered when the config allows it; otherwise the entry is removed from
		// the behaviour category.
		Preference pfTracking = findPreference(KEY_TRACKING);
		if (pfTracking != null) {
			if (Config.isTrackingReady()) {
				Resources r = getResources();
				final String[] trackingValues = r
						.getStringArray(R.array.tracking_service_interval_values);
				final String[] trackingNames = r
						.getStringArray(R.array.tracking_service_interval_names);
				String selected = pfTracking.getSharedPreferences()
						.getString(KEY_TRACKING, "0");
				// A stored interval of "120" is looked up as "180" for the summary and the
				// preselected dialog row; the stored value itself is not rewritten here.
				if(selected.equals("120"))
			       selected = "180";

			    // get the position
				int p = -1;
			    // Finds the index of the stored value; when nothing matches, the summary is left
			    // as it was and the dialog preselects row 0.
			    for(int ii=0; ii< trackingValues.length; ii++)
			    {
			    	if(selected.equals(trackingValues[ii]))
			    	{
			    		pfTracking.setSummary(trackingNames[ii]);
			    		p = ii;
			    		break;
			    	}
			    }
			    
			    final int checkedInit;
			    if(p == -1)
			    	checkedInit = 0;
			    else
			    	checkedInit = p;			    

				pfTracking.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					// Held in the listener object so the dialog reopens with the last row picked
					// during this screen's life, not the value read at startup.
					private int checkedItem = checkedInit;

					@Override
					public boolean onPreferenceClick(final Preference pref) {
						// With the new tracking mode the choice is made in TrackingSettings and
						// its text returns via onActivityResult under TRACKING; otherwise a
						// single-choice dialog edits the value in place.
						if(CommonConsts.NEW_TRACKING_MODE_FLAG)
						{
					        Intent trackintent = new Intent(getApplicationContext(),
									TrackingSettings.class);
					        startActivityForResult(trackintent, TRACKING);
						}
						else {
							DialogInterface.OnClickListener trackingListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dlg, int which) {
									// The same listener handles the Cancel button, whose which
									// value is negative, so only a real row selection updates the
									// summary and commits the value; Cancel closes the dialog
									// without saving.
									if (which >= 0) {
										checkedItem = which;
										pref.setSummary(trackingNames[which]);
										pref.getEditor().putString(pref.getKey(), trackingValues[which]).commit();
										dlg.dismiss();
									}
								}
							};
							new AlertDialog.Builder(ServerPreferences.this)
									.setSingleChoiceItems(trackingNames, checkedItem, trackingListener)
									.setTitle(pref.getTitle())
									.setNegativeButton(R.string.cancel, trackingListener).show();
						}
						return true;
					}
				});
			} else {
				PreferenceCategory behavior_settings = (PreferenceCategory) findPreference(KEY_BEHAVIOR_SETTING);
				behavior_settings.removePreference(pfTracking);
			}
		}

		ListPreference retry = (ListPreference) findPreference(KEY_RETRY_INTERVAl);
		// Set the summary of the preference
		retry.setSummary(retry.getEntry());

		ListPreference language = (ListPreference) findPreference(KEY_LANGUAGE);
		if (language != null) {
			// Set the summary of the preference
			language.setSummary(language.getEntry());
		}

		// When form auto-save is compiled out, both auto-save entries are removed from the
		// behaviour category instead of being summarised.
		if (CommonConsts.RUN_AUTO_SAVE_FORM) {
			ListPreference auto_save = (ListPreference) findPreference(KEY_AUTO_SAVE_INTERVAl);
			// Set the summary of the preference
			auto_save.setSummary(auto_save.getEntry());

			EditTextPreference auto_save_formview = (EditTextPreference) findPreference(KEY_AUTO_SAVE_FORMVIEW_INTERVAl);
			// An empty text gets the generic dialog title; otherwise the interval is inserted into
			// the title string, e.g. text "5" fills the title's format argument with "5". The same
			// rule runs again whenever the value changes.
			if (auto_save_formview.getText().equals("")) {
				auto_save_formview
						.setTitle(getString(R.string.auto_save_form_formview_dialog_title));
			} else {
				auto_save_formview.setTitle(getString(
						R.string.auto_save_form_formview_title,
						auto_save_formview.getText()));
			}

		} else {
			PreferenceCategory behavior_settings = (PreferenceCategory) findPreference(KEY_BEHAVIOR_SETTING);
			behavior_settings
					.removePreference((ListPreference) findPreference(KEY_AUTO_SAVE_INTERVAl));
			behavior_settings
					.removePreference((EditTextPreference) findPreference(KEY_AUTO_SAVE_FORMVIEW_INTERVAl));
		}
		// The page-view option is removed from display settings when the menu page feature flag is
		// off.
		if (!CommonConsts.SHOW_MENU_PAGE_FLAG) {
			PreferenceCategory display_settings = (PreferenceCategory) findPreference(KEY_DISPLAY_SETTING);
			display_settings.removePreference(findPreference(KEY_SHOW_PAGE_VIEW));
		}

		// if screen is 5" or below disable
		if (!CommonUtils.getInstance().isBiggerThanFiveInches(this)) {
			// On screens of five inches or less both question-view options are forced to false in
			// storage and removed, so code reading them later sees them off even if they were set
			// before.
			final SharedPreferences sharedPreferences;
			SharedPreferences.Editor editor;
			sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(ServerPreferences.this);
			editor = sharedPreferences.edit();
			PreferenceCategory display_settings = (PreferenceCategory) findPreference(KEY_DISPLAY_SETTING);

			Preference option = findPreference(KEY_APPLY_TRANSPARENCY_QUESTION_VIEW);
			if (option != null) {
				editor.putBoolean(KEY_APPLY_TRANSPARENCY_QUESTION_VIEW, false);
				editor.commit();
				display_settings.removePreference(option);
			}

			Preference option2 = findPreference(KEY_SHOW_QUESTION_VIEW_IN_SMALL_SCREEN);
			if (option2 != null) {
				editor.putBoolean(KEY_SHOW_QUESTION_VIEW_IN_SMALL_SCREEN, false);
				editor.commit();
				display_settings.removePreference(option2);
			}

		} else {

			// On larger screens the transparency option is usable only while "show question view
			// in small screen" is on; onSharedPreferenceChanged keeps the two in step afterwards.
			final SharedPreferences sharedPreferences;
			sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(ServerPreferences.this);

			boolean bShowInSmallScreen = sharedPreferences.getBoolean(
					KEY_SHOW_QUESTION_VIEW_IN_SMALL_SCREEN, false);

			Preference option = findPreference(KEY_APPLY_TRANSPARENCY_QUESTION_VIEW);
			if (option != null) {
				option.setEnabled(bShowInSmallScreen);
			}

		}

		// The build entry gets a fixed build label as its summary; the try block keeps a failure
		// here from ending onCreate.
		Preference buildNo = findPreference(KEY_BUILD);

		if (buildNo != null) {
			try {
				buildNo.setSummary("20230616.21.22");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Preference deviceID = findPreference(KEY_DEVICE_ID);
		if (deviceID != null) {
			deviceID.setSummary(CommonUtils.getInstance().getDeviceID(this));
		}
		// The device ID entry is removed only when the flag is false; if the log category was
		// already removed, findPreference returns null and the deviceID null check skips the
		// removal.
		if (KEY_DEVICE_ID_FLAG == false) {
			PreferenceCategory category = (PreferenceCategory) findPreference("log_settings");
			if (deviceID != null)
				category.removePreference(deviceID);
		}

		ListPreference imageScale = (ListPreference) findPreference(KEY_IMAGE_SCALE);
		if (imageScale != null) {
			// Set the summary of the preference
			imageScale.setSummary(imageScale.getEntry());
		}

		ListPreference sortby = (ListPreference) findPreference(KEY_SORT_REVIEW_BY);
		if (sortby != null) {
			// Set the summary of the preference
			sortby.setSummary(sortby.getEntry());
		}

		ListPreference barcode_scanner = (ListPreference) findPreference(KEY_BARCODE_SCANNER);
		if (barcode_scanner != null) {
			// The scanner type list is removed before Honeycomb or when the ZXing mode flag is
			// set; otherwise its summary shows the chosen entry.
			if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) || CommonConsts.ZXING_MODE_FLAG) {
				PreferenceCategory behavior_settings = (PreferenceCategory) findPreference(KEY_BEHAVIOR_SETTING);
				behavior_settings.removePreference(barcode_scanner);
			} else {
				// Set the summary of the preference
				barcode_scanner.setSummary(barcode_scanner.getEntry());
			}
		}

		// on larger screens the transparency option follows the small screen question view setting
		if (CommonUtils.getInstance().isBiggerThanFiveInches(this)) {
			final SharedPreferences sharedPreferences;
			sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(ServerPreferences.this);

			boolean bShowInSmallScreen = sharedPreferences.getBoolean(
					KEY_SHOW_QUESTION_VIEW_IN_SMALL_SCREEN, false);

			Preference option = findPreference(KEY_APPLY_TRANSPARENCY_QUESTION_VIEW);
			// Unlike the block above, this only acts on an option that is still enabled, so it can
			// turn it off but never turns it back on.
			if (option != null && option.isEnabled()) {
				option.setEnabled(bShowInSmallScreen);
			}
		}

		// Applies the configured wallpaper to this screen.
		CustomLayoutUtils.getInstance().setWallpaper(this);

		ListPreference auto_log_purge = (ListPreference) findPreference(KEY_PURGE_MOBILE_APP_LOGS);
		auto_log_purge.setSummary(auto_log_purge.getEntry());

		CheckBoxPreference hide_image = (CheckBoxPreference) findPreference(KEY_HIDE_IMAGE_FROM_GALLERY);
		// Toggling the gallery setting blocks the screen with a non-cancelable progress dialog and
		// renames the folders off the main thread; the listener returns true so the new value is
		// kept.
		if (hide_image != null) {
			hide_image
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference arg0,
								Object arg1) {
							boolean bHide = (Boolean) arg1;

							dialog = new ProgressDialog(ServerPreferences.this);
							dialog.setCancelable(false);
							dialog.setMessage(getString(R.string.please_wait));
							dialog.show();
							new UpdateTask().execute();
							return true;
						}
					});

		}

		// The title rather than the summary shows the chosen printer brand; on change it is set to
		// the new raw value passed to the listener.
		final ListPreference printer_brand = (ListPreference) findPreference(KEY_PRINTER_BRAND);
		printer_brand.setTitle(printer_brand.getEntry());

		printer_brand
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference arg0,
							Object arg1) {
						arg0.setTitle((String) arg1);
						return true;
					}
				});

		Preference pPrinterSettings = findPreference(KEY_PRINTER_SETTINGS);
		pPrinterSettings
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference arg0) {
						ListPreference printer_brand = (ListPreference) findPreference(KEY_PRINTER_BRAND);

						// The entry text is compared against the values array, so a brand is
						// recognised only when its entry and value strings are the same. Index 0
						// opens the first printer's settings screen, index 1 the second's; any
						// other brand does nothing.
						String brand = (String) printer_brand.getEntry();
						String[] arrValues = getResources()
								.getStringArray(
										R.array.printer_brand_values);

						String brother = arrValues[0];
						String zebra = arrValues[1];

						if (brother.equals(brand)) {
							startActivity(new Intent(
									getApplicationContext(),
									Activity_Settings.class));
						} else if(zebra.equals(brand)){//Zebra
							startActivity(new Intent(getApplicationContext(),
									ZebraConnectivity.class));
						}
						return true;
					}
				});

		// The checkbox is shown from MobileSettings' check-on-startup state, and on each click the
		// skip key is stored as the opposite of the checked state, e.g. checked stores skip =
		// false.
		CheckBoxPreference cp = (CheckBoxPreference) findPreference(KEY_SKIP_AUTO_UPDATE_ON_STARTUP);
		if (cp != null) {
			cp.setChecked(MobileSettings.isCheckForUpdatesOnStartup(this));
			cp.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference p) {
					if (p instanceof CheckBoxPreference) {
						boolean b = ((CheckBoxPreference) p).isChecked();
						Log.i("ServerPreferences",
								"Skip auto-update on starup onPreferenceClick "
										+ b);

						SharedPreferences sharedPreferences;
						SharedPreferences.Editor editor;
						Context context = ServerPreferences.this;

						sharedPreferences = PreferenceManager
								.getDefaultSharedPreferences(context);
						editor = sharedPreferences.edit();
						editor.putBoolean(KEY_SKIP_AUTO_UPDATE_ON_STARTUP, !b);
						editor.commit();
					}
					return true;
				}
			});
		}
		
		// When the integration is turned off the stored authentication is cleared and the whole
		// category removed from the screen.
		PreferenceCategory pcGeotab = (PreferenceCategory) findPreference(KEY_GEOTAB_SETTINGS);
		if(pcGeotab != null)
		{
			if(!GeotabUtils.getInstance().isGeotabEnable(this)){
				GeotabUtils.getInstance().saveGeotabAuth(this, "");
				getPreferenceScreen().removePreference(pcGeotab);
			}
			else{
				
				final Preference prefUser = pcGeotab
						.findPreference(KEY_GEOTAB_USER);
				final Preference prefLoginout = pcGeotab
						.findPreference(KEY_GEOTAB_LOG_IN_OUT);

				// Each branch sets up the log-in/log-out entry for the current state; the listener
				// is fixed here, so after logging out the entry keeps its log-out action until the
				// screen is rebuilt.
				if (GeotabUtils.getInstance().isAuthenticated(this)) {
					prefUser.setSummary(GeotabUtils.getInstance().getUserName(this));
					prefLoginout.setTitle(R.string.geotab_pref_log_out);
					prefLoginout
							.setOnPreferenceClickListener(new OnPreferenceClickListener() {

								@Override
								public boolean onPreferenceClick(Preference preference) {
									// Log out clears the shown user and the stored authentication
									// and changes the title to the log-in text.
									prefUser.setSummary("");
									prefLoginout
											.setTitle(R.string.geotab_pref_log_in);

									GeotabUtils.getInstance().saveGeotabAuth(
											ServerPreferences.this, "");
									return true;
								}
							});

				} else {
					prefUser.setSummary("");
					prefLoginout.setTitle(R.string.geotab_pref_log_in);
					// Log in opens the authentication screen with request code 32; on RESULT_OK
					// onActivityResult fills in the user name and switches the title to log out.
					prefLoginout.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							prefUser.setSummary("");

							Intent authIntent = new Intent(
									ServerPreferences.this,
									GeotabAuthActivity.class);
							startActivityForResult(authIntent, 32);
							return true;
						}
					});
				}
			}
		}
	}

	/**
	 * Hides or shows a folder by adding or removing a dot after commonPath, renames it on disk,
	 * and returns the computed path whether or not the rename happened. Example: commonPath "/a/"
	 * and strPath "/a/img", hiding gives "/a/.img"; showing "/a/.img" gives "/a/img". Any dot
	 * anywhere in strPath counts as already hidden when hiding, and as hidden when showing.
	 */
	public static String renameImagePath(String commonPath, String strPath,
			boolean bHide) {
		String dstPath = strPath;
		if (bHide) {
			if (!strPath.contains(".")) {
				dstPath = strPath
						.replace(commonPath, commonPath + ".");
			}
		} else {
			if (strPath.contains(".")) {
				dstPath = strPath
						.replace(commonPath + ".",
								commonPath);
			}
		}

		// Renaming only happens when the path actually changes and the source exists; an existing
		// destination is deleted first so renameTo can take its name, and a failed rename is
		// logged without throwing.
		if (!strPath.equals(dstPath)) {
			File src = new File(strPath);
			File dest = new File(dstPath);

			if (src.exists()) {
				if (dest.exists()) {
					boolean b = FileUtils
							.deleteFolder(dest.getAbsolutePath());
					Log.e("ServerPreferences",
							"renameImagePath delete dest: "
									+ dest.getAbsolutePath() + ", " + b);
				}

				if (src.renameTo(dest)) {
					Log.i("ServerPreferences", "renameImagePath path:"
							+ strPath + " rename successfully dest:" + dstPath
							+ ", " + (bHide ? "Hide" : "Show"));
				} else {
					Log.e("ServerPreferences", "renameImagePath path:"
							+ strPath + " rename failed dest:" + dstPath
							+ ", " + (bHide ? "Hide" : "Show"));
				}
			}
		} else {
			Log.i("ServerPreferences", "renameImagePath not change path:"
					+ strPath + "," + (bHide ? "hide" : "show"));
		}
		return dstPath;
	}

	// rename image related existing folders to ".folder" or remove "."
	public static void showOrHideImageFromGallery(Context context, boolean bHide) {
		// Each global folder path is replaced by its renamed form, and the old value is captured
		// first where stored references must be rewritten by string replacement.
		Log.d("ServerPreferences", "showOrHideImageFromGallery bHide:" + bHide);

		GlobalConstants.BRANDING_PATH = renameImagePath(GlobalConstants.APP_PATH, GlobalConstants.BRANDING_PATH, bHide);
		GlobalConstants.FORM_ICON_PATH = renameImagePath(GlobalConstants.APP_PATH, GlobalConstants.FORM_ICON_PATH, bHide);

		String oldHintImagePath = GlobalConstants.HINT_IMAGE_PATH;
		GlobalConstants.HINT_IMAGE_PATH = renameImagePath(GlobalConstants.APP_PATH, GlobalConstants.HINT_IMAGE_PATH, bHide);

		// update hint image paths stored in "HintImagePref"
		SharedPreferences settings = context.getSharedPreferences(
				"HintImagePref", Context.MODE_PRIVATE);
		// Every value in the hint-image store is rewritten by plain substring replacement of the
		// old folder path with the new one and committed one entry at a time.
		Map<String, ?> m = settings.getAll();
		for (Entry<String, ?> e : m.entrySet()) {
			Object o = e.getValue();
			String path = o.toString();

			if(path.contains(oldHintImagePath)){
				String newPath = path.replace(oldHintImagePath, GlobalConstants.HINT_IMAGE_PATH);
				settings.edit()
				.putString(e.getKey(), newPath)
				.commit();
				Log.d("ServerPreferences","showOrHideImageFromGallery "+e.getKey()+", oldPath:"+e.getValue().toString()+", new:"+newPath);
			}
		}

		// Dispatch records are rewritten after the dispatch folder moves; instance records are
		// rewritten twice, once for the instances folder and once for the dispatch folder, since
		// both can appear in their paths.
		String oldDispathPath = GlobalConstants.DISPATCH_PATH;
		GlobalConstants.DISPATCH_PATH = renameImagePath(GlobalConstants.APP_PATH, GlobalConstants.DISPATCH_PATH, bHide);

		// update dispatch DB path
		updateRecordPath(context, "dispatch", oldDispathPath, GlobalConstants.DISPATCH_PATH);

		String oldSentPath = GlobalConstants.INSTANCES_PATH;
		GlobalConstants.INSTANCES_PATH = renameImagePath(GlobalConstants.APP_PATH, GlobalConstants.INSTANCES_PATH, bHide);

		// update "Sent Folder" DB path
		updateRecordPath(context, "instance", oldSentPath, GlobalConstants.INSTANCES_PATH);

		// instance records may also point into the dispatch folder
		updateRecordPath(context, "instance", oldDispathPath, GlobalConstants.DISPATCH_PATH);

		// Backup records are updated last, after their folder is renamed, in the same way as the
		// others.
		String oldBackupDir = GlobalConstants.BACKUP_INSTANCES_PATH;
		GlobalConstants.BACKUP_INSTANCES_PATH = renameImagePath(GlobalConstants.APP_PATH, GlobalConstants.BACKUP_INSTANCES_PATH, bHide);

		updateRecordPath(context, "backup", oldBackupDir, GlobalConstants.BACKUP_INSTANCES_PATH);
	}

	/**
	 * Rewrites the stored path of every file record of the given type whose path contains oldPath,
	 * using substring replacement. The loop reads from the cursor's current position until it
	 * passes the last row; a failed update is logged and the loop continues. Cursor and adapter
	 * are released in nested finally blocks so the adapter closes even if closing the cursor
	 * throws.
	 */
	static void updateRecordPath(Context context, String mode, String oldPath, String newPath){
		Cursor cursor = null;
		FileDbAdapter fda = null;

		try {
			fda = new FileDbAdapter(context);
			fda.openReadOnly();

			cursor = fda.fetchFilesByType(mode, null, "form_name ASC");
			while (!cursor.isAfterLast()) {
				String id = cursor.getString(cursor
						.getColumnIndex("_id"));
				String path = cursor.getString(cursor
						.getColumnIndex("path"));

				if (path.contains(oldPath)) {
					String newp = path.replace(oldPath, newPath);
					boolean recordisupdated = fda.updateFilePath(id, newp);
					if (recordisupdated) {
						Log.i("ServerPreferences", "updateRecordPath newPath:"
								+ newp + " update successfully");
					} else {
						Log.e("ServerPreferences", "updateRecordPath newPath:"
								+ newp + " update failed");
					}
				}
				cursor.moveToNext();
			}
		} finally {
			try {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			} finally {
				if (fda != null)
					fda.closeReadOnly();
			}
		}

	}

	/**
	 * Keeps the in-memory credentials across recreation; onCreate reads them back from the bundle
	 * before looking at the intent or database.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_PHONENUMBER, mPhoneNumber);
		outState.putString(KEY_PIN, mPIN);
		outState.putString(KEY_NICKNAME, mNickname);
	}

	/**
	 * Handles results from the child screens. TEST_ACCOUNT and SEND_SUPPORT_LOG return early
	 * without calling super; other codes fall through to the cancel check and then to the switch
	 * that updates fields and summaries.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		Log.i("ServerPreferences","onActivityResult requestCode:"+requestCode+", resultCode: "+resultCode);
		if(requestCode == TEST_ACCOUNT){
			// When hosted inside the tabbed main activity, the parent is told what to refresh;
			// standalone, the screen finishes and restarts itself with the current credentials so
			// it is rebuilt from them.
			if (this.getParent() instanceof NavBarStyleMainActivity) {
				Log.i("ServerPreferences","NavBarStyleMainActivity");
				// A cancelled account test unlocks the license, refreshes every tab, and then
				// clears the parent's pending refresh flag.
				if (resultCode == RESULT_CANCELED) {
					Log.i("ServerPreferences","NavBarStyleMainActivity:RESULT_CANCELED");
					CommonUtils.getInstance().setLicenseLocked(this, false);
					((NavBarStyleMainActivity) this.getParent())
					.refreshAllTabs("");
					((NavBarStyleMainActivity) this.getParent())
					.setNeedRefreshAllTab(false);
					return;
				}
				else{
					String action = intent.getStringExtra("action");
					Log.i("ServerPreferences","onActivityResult action:"+action);
					// "retry" only clears the parent's refresh flag; "next_back" with a non-empty
					// partner restarts the app with the partner, phone number and PIN from the
					// result.
					if("retry".equals(action)){
						((NavBarStyleMainActivity) this.getParent()).setNeedRefreshAllTab(false);
					}
					else if("next_back".equals(action)){
						String accountPartner = intent.getStringExtra("accountpartner");
						
						if (!StringUtils.isNullOrEmpty(accountPartner)) {
							Intent rebootAppIntent = new Intent();
							rebootAppIntent.putExtra("accountpartner", accountPartner);
							rebootAppIntent
									.putExtra(KEY_PHONENUMBER, intent
													.getStringExtra(KEY_PHONENUMBER));
							rebootAppIntent.putExtra(KEY_PIN,
									intent.getStringExtra(KEY_PIN));
							CommonUtils.getInstance().reboot(this, rebootAppIntent);
						}
					}
				}
			} else {
				finish();
				Intent intentNav = new Intent(this,
						ServerPreferences.class);
				intentNav.putExtra(KEY_PHONENUMBER, mPhoneNumber);
				intentNav.putExtra(KEY_PIN, mPIN);
				intentNav.putExtra(KEY_NICKNAME, mNickname);
				startActivity(intentNav);
			}
			return;
		}
		else if(requestCode == SEND_SUPPORT_LOG){
			// After sending a support log, the host tabs are refreshed or the standalone screen
			// restarts itself.
			if (this.getParent() instanceof NavBarStyleMainActivity) {
				((NavBarStyleMainActivity) this.getParent())
						.refreshAllTabs("PreferenceActivity");
			} else {
				finish();
				startActivity(new Intent(this,
						ServerPreferences.class));

			}
			return;
		}
		
		// A successful login result updates the user name and title; the code then continues, and
		// since 32 has no case in the switch it ends with the super call.
		if(requestCode==32 && resultCode==RESULT_OK)
		{			
			PreferenceCategory pcGeotab = (PreferenceCategory) findPreference(KEY_GEOTAB_SETTINGS);
			if(pcGeotab != null)
			{
				Preference prefUser = pcGeotab.findPreference(KEY_GEOTAB_USER);
				Preference prefLoginout =  pcGeotab.findPreference(KEY_GEOTAB_LOG_IN_OUT);

				prefUser.setSummary(
						GeotabUtils.getInstance().getUserName(ServerPreferences.this));

				prefLoginout.setTitle(R.string.geotab_pref_log_out);
			}
		}

		// Any cancelled result stops here, leaving the credential fields unchanged; inside the
		// tabbed host the refresh flag is cleared first.
		if ((resultCode == RESULT_CANCELED)) {
			if (this.getParent() instanceof NavBarStyleMainActivity) {
				Log.i("PreferenceActivity", "NavBarStyleMainActivity");
				((NavBarStyleMainActivity) this.getParent())
						.setNeedRefreshAllTab(false);
			}
			return;
		}

		// Check which request we're responding to
		switch (requestCode) {
		// The tracking summary is set from the text TrackingSettings returns, not looked up from
		// stored values.
		case TRACKING:
			Preference pfTracking = findPreference(KEY_TRACKING);
			String strTracking = intent.getStringExtra(KEY_TRACKING);
			pfTracking.setSummary(strTracking);
			break;
		case PHONENUMBER_EDIT:
			mPhoneNumber = intent.getStringExtra(KEY_PHONENUMBER);

			Preference phonenumber = findPreference(KEY_PHONENUMBER);
			phonenumber.setSummary(new SpannableString(mPhoneNumber));

			if (this.getParent() instanceof NavBarStyleMainActivity) {
				Log.i("PreferenceActivity", "NavBarStyleMainActivity");
				((NavBarStyleMainActivity) this.getParent())
						.setNeedRefreshAllTab(false);
			}

			break;

		case NICKNAME_EDIT:
			mNickname = intent.getStringExtra(KEY_NICKNAME);
			if (this.getParent() instanceof NavBarStyleMainActivity) {
				Log.i("PreferenceActivity", "NavBarStyleMainActivity");
				((NavBarStyleMainActivity) this.getParent())
						.setNeedRefreshAllTab(false);
			}
			break;
		case PIN_EDIT: {
			// The returned PIN replaces the field and is re-masked with one star per character, as
			// in onCreate.
			mPIN = intent.getStringExtra(KEY_PIN);

			Preference pin = findPreference(KEY_PIN);
			String strStars = "";
			for (int ii = 0; ii < mPIN.length(); ii++)
				strStars += "*";

			pin.setSummary(new SpannableString(strStars));

			if (this.getParent() instanceof NavBarStyleMainActivity) {
				Log.i("PreferenceActivity", "NavBarStyleMainActivity");
				((NavBarStyleMainActivity) this.getParent())
						.setNeedRefreshAllTab(false);
			}

			break;
		}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Stops listening for preference changes and stops the idle PIN checker while the screen is
	 * not in front.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		PinChecker.IdleChecker.stopIdleChecker();
	}

	/**
	 * Re-registers the change listener and restarts the idle PIN checker each time the screen
	 * returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		PinChecker.IdleChecker.resetIdleChecker(this);
	}

	@Override
	protected void onDestroy() {
		Log.i("ServerPreference", "onDestroy");
		super.onDestroy();
	}

	/**
	 * Runs on every change to the default preferences while resumed. Each matching key refreshes
	 * its summary, and some also notify background work through broadcasts or service calls;
	 * several keys are checked independently, so one key can match at most the blocks with its
	 * name.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if(key.equals(KEY_ACCOUNT_CONNECTION_MODE)){
			ListPreference accountMode = (ListPreference) findPreference(KEY_ACCOUNT_CONNECTION_MODE);
			accountMode.setSummary(accountMode.getEntry());
		}
		
		if (key.equals(KEY_DISPATCH)) {
			ListPreference dispatch = (ListPreference) findPreference(KEY_DISPATCH);
			// Set the summary of the preference
			dispatch.setSummary(dispatch.getEntry());

			Intent intentValue = new Intent(
					"com.renvorio.doforms.android.services.valueevent");
			// The dispatch broadcast carries false for interval "0" and true for anything else.
			if (dispatch.getValue().equals("0"))
				intentValue.putExtra(
						"com.renvorio.doforms.android.services.valueevent", false);
			else
				intentValue.putExtra(
						"com.renvorio.doforms.android.services.valueevent", true);
			sendBroadcast(intentValue);
		}

		if (key.equals(KEY_SEND_COMPLETED_DATA)) {
			ListPreference sendcompletedata = (ListPreference) findPreference(KEY_SEND_COMPLETED_DATA);
			// Set the summary of the preference
			sendcompletedata.setSummary(sendcompletedata.getEntry());

			// Choosing "0" for auto send stops the send service; other values are left for other
			// code to act on.
			if (sendcompletedata.getValue().equals("0")) {
				stopService(new Intent(this, SendCompletedDataService.class));
			}
		}

		if (key.equals(KEY_TRACKING)) {
			Intent intentValue = new Intent(
					"com.renvorio.doforms.android.services.trackingevent");

			// Tracking is reported off for "0", which is also the default when no value is stored.
			String strTracking = sharedPreferences.getString(key, "0");
			if (strTracking.equals("0"))
				intentValue.putExtra(
						"com.renvorio.doforms.android.services.trackingevent", false);
			else
				intentValue.putExtra(
						"com.renvorio.doforms.android.services.trackingevent", true);

			sendBroadcast(intentValue);
		}

		if (key.equals(KEY_FORM_LIST_APPEARANCE)) {
			ListPreference formlistappearance;
			formlistappearance = (ListPreference) findPreference(KEY_FORM_LIST_APPEARANCE);
			formlistappearance.setSummary(formlistappearance.getEntry());
		}

		// Portrait is forced when portrait mode is on or the system auto-lock setting reports
		// true; otherwise the sensor decides the orientation.
		if (key.equals(KEY_PORTRAIT_MODE)) {
			if (CommonUtils.getInstance().isPortraitMode(this)
					|| CommonUtils.getInstance().isSystemAutoLockScreen(this))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		if (key.equals(KEY_AUTOSENDSUPPORTLOG)) {
			final SharedPreferences defaultPreferences;
			defaultPreferences = PreferenceManager
					.getDefaultSharedPreferences(ServerPreferences.this);

			// Defaults to true when unset; turning it on stops and then starts the log service so
			// it begins afresh, while turning it off only stops it.
			boolean bAutoSend = defaultPreferences.getBoolean(key, true);
			Intent startServiceIntent = ((App) getApplication())
					.getSendLogServiceIntent();

			if (bAutoSend) {
				stopService(startServiceIntent);
				startService(startServiceIntent);
			} else {
				stopService(startServiceIntent);
			}
		}
		
		if (key.equals(KEY_AUTO_BACKUP)) {
			ListPreference auto_backup;
			auto_backup = (ListPreference) findPreference(KEY_AUTO_BACKUP);
			auto_backup.setSummary(auto_backup.getEntry());

		}

		// The retry broadcast carries false for "0" and true otherwise, reading the stored value
		// with DEFAULT_RETRY_INTERVAl as fallback.
		if (key.equals(KEY_RETRY_INTERVAl)) {
			ListPreference retry;
			retry = (ListPreference) findPreference(KEY_RETRY_INTERVAl);
			retry.setSummary(retry.getEntry());

			final SharedPreferences defaultPreferences;
			defaultPreferences = PreferenceManager
					.getDefaultSharedPreferences(ServerPreferences.this);
			String retry_interval = defaultPreferences.getString(
					KEY_RETRY_INTERVAl, DEFAULT_RETRY_INTERVAl);

			Intent intentValue = new Intent(
					"com.renvorio.doforms.android.services.pendingvalueevent");
			if (retry_interval.equals("0"))
				intentValue.putExtra(
						"com.renvorio.doforms.android.services.pendingvalueevent",
						false);
			else
				intentValue.putExtra(
						"com.renvorio.doforms.android.services.pendingvalueevent",
						true);

			sendBroadcast(intentValue);
		}

		// The new language takes effect only after a restart, as the toast says, because the
		// locale is applied in onCreate.
		if (key.equals(KEY_LANGUAGE)) {
			ListPreference language;
			language = (ListPreference) findPreference(KEY_LANGUAGE);
			language.setSummary(language.getEntry());

			Toast.makeText(ServerPreferences.this,
					getResources().getString(R.string.language_effect_after_restart),
					Toast.LENGTH_LONG).show();
		}

		// These keys are only handled when form auto-save is compiled in, matching onCreate where
		// the entries are otherwise removed.
		if (CommonConsts.RUN_AUTO_SAVE_FORM) {
			if (key.equals(KEY_AUTO_SAVE_INTERVAl)) {
				ListPreference auto_save;
				auto_save = (ListPreference) findPreference(KEY_AUTO_SAVE_INTERVAl);
				auto_save.setSummary(auto_save.getEntry());
			}

			if (key.equals(KEY_AUTO_SAVE_FORMVIEW_INTERVAl)) {
				EditTextPreference auto_save_formview;
				auto_save_formview = (EditTextPreference) findPreference(KEY_AUTO_SAVE_FORMVIEW_INTERVAl);
				if (auto_save_formview.getText().equals("")) {
					auto_save_formview
							.setTitle(getString(R.string.auto_save_form_formview_dialog_title));
				} else {
					auto_save_formview.setTitle(getString(
							R.string.auto_save_form_formview_title,
							auto_save_formview.getText()));
				}
			}
		}

		// Keeps the transparency option enabled only while small-screen question view is on.
		if (key.equals(KEY_SHOW_QUESTION_VIEW_IN_SMALL_SCREEN)) {
			final SharedPreferences defaultPreferences;
			defaultPreferences = PreferenceManager
					.getDefaultSharedPreferences(ServerPreferences.this);

			boolean bShowInSmallScreen = defaultPreferences.getBoolean(
					KEY_SHOW_QUESTION_VIEW_IN_SMALL_SCREEN, false);

			Preference option = findPreference(KEY_APPLY_TRANSPARENCY_QUESTION_VIEW);
			if (option != null) {
				option.setEnabled(bShowInSmallScreen);
			}
		}

		if (key.equals(KEY_IMAGE_SCALE)) {
			ListPreference imageScale;
			imageScale = (ListPreference) findPreference(key);
			imageScale.setSummary(imageScale.getEntry());
		}

		if (key.equals(KEY_SORT_REVIEW_BY)) {
			ListPreference sortby;
			sortby = (ListPreference) findPreference(key);
			sortby.setSummary(sortby.getEntry());
		}

		// Updates the scanner summary and logs the chosen value.
		if (key.equals(KEY_BARCODE_SCANNER)) {
			ListPreference barcode_scanner;
			barcode_scanner = (ListPreference) findPreference(key);
			barcode_scanner.setSummary(barcode_scanner.getEntry());

			String[] barcodeScanner = this.getResources().getStringArray(
					R.array.barcode_scanner_types_values);

			Log.i("",
					"onSharedPreferenceChanged KEY_BARCODE_SCANNER:"
							+ barcode_scanner.getValue());

			boolean bTeliumBarcodeScanner = barcode_scanner.getValue().equals(
					barcodeScanner[1]);
		}
		
		// A change to the backup-tab setting is announced with
		// BROADCAST_SHOW_HIDE_SENT_TAB_ACTION.
		if (key.equals(KEY_BACKUP_SHOW_TAB)) {
			sendBroadcast(new Intent(BROADCAST_SHOW_HIDE_SENT_TAB_ACTION));
		}

		if (key.equals(KEY_PURGE_MOBILE_APP_LOGS)) {
			ListPreference purgeLog = (ListPreference) findPreference(key);
			purgeLog.setSummary(purgeLog.getEntry());
		}

	}

	/**
	 * Removes entries listed by MobileSettings.getRemovedPref: each map key names a group and its
	 * array names the children to take out. Missing groups and missing children are skipped; a
	 * null or empty map does nothing.
	 */
	private void removeUnusedPref(){
		Map<String, String[]> remove = MobileSettings.getRemovedPref(this);
		if(remove == null || remove.isEmpty()){
			return;
		}
		
		Set<String> keys = remove.keySet();
		Iterator<String> it = keys.iterator();
		while(it.hasNext()){
			String key = it.next();
			// The cast assumes each key names a group, not a single preference.
			PreferenceGroup pg = (PreferenceGroup) findPreference(key);
			if(pg == null){
				continue;
			}
			String[] prefs = remove.get(key);
			for(String pref: prefs){
				Preference p = findPreference(pref);
				if(p != null){
					pg.removePreference(p);
				}
			}
		}
	}
	
	/**
	 * Reads each parent switch from MobileSettings.getParentKeys, defaulting to true when
	 * unstored, and enables or disables its dependent entries by index. If any switch is off, the
	 * version line gets an extra line with the "disabled by admin" notice.
	 */
	private void checkServerSettings() {
		String[] prefs = MobileSettings.getParentKeys();
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		boolean hasDisabled = false;
		for (int i = 0; i < prefs.length; i++) {
			// The loop index is passed as the position, so the order of getParentKeys must match
			// the order MobileSettings.getDependentItems uses.
			boolean value = sharedPreferences.getBoolean(prefs[i], true);
			applySettingsUI(i, value);
			if (!value) {
				hasDisabled = true;
			}
		}

		TextView txtVersion = (TextView) findViewById(R.id.txtAppVersion);
		if (txtVersion != null && hasDisabled) {
			txtVersion
					.setText(String.format(getString(R.string.version_title),
							CommonUtils.getInstance().getAppVersion(this))
							+ "\n"
							+ getString(R.string.pref_alert_disabled_by_admin));
		}
	}

	/**
	 * Enables or disables every existing dependent preference for the parent at this position; a
	 * null list or keys not on screen are ignored.
	 */
	private void applySettingsUI(int position, boolean isParentOn) {
		String[] sub = MobileSettings.getDependentItems(position, this);
		if (sub == null) {
			return;
		}
		for (String key : sub) {
			Preference p = findPreference(key);
			if (p != null) {
				p.setEnabled(isParentOn);
			}
		}
	}

	/**
	 * Runs the folder renaming and path rewriting away from the main thread and dismisses the
	 * shared progress dialog afterwards.
	 */
	private class UpdateTask extends AsyncTask<String, Void, Boolean> {

		public UpdateTask() {

		}

		/**
		 * Reads the hide flag from storage rather than from the change event, then renames folders
		 * and updates stored paths; any exception is logged and gives false, though the result is
		 * not used afterwards.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			boolean bResult = false;

			try {
				SharedPreferences sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(ServerPreferences.this);
				boolean bHide = sharedPreferences.getBoolean(
						"hide_image_from_gallery", false);

				Log.d("", "doInBackground bHide:" + bHide);
				showOrHideImageFromGallery(ServerPreferences.this, bHide);

				bResult = true;
				
			} catch (Exception e) {
				e.printStackTrace();
			}

			return bResult;
		}

		/**
		 * The dialog is dismissed whether the work succeeded or not; a dismiss failure is caught
		 * and logged.
		 */
		@Override
		protected void onPostExecute(Boolean aBoolean) {
			try {
				if (dialog != null)
					dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only the tracking entry reacts to long press, and only in the new tracking mode, by opening
	 * the GPS monitor.
	 */
	private void performPreferenceLongClick(Preference preference) {
		if (KEY_TRACKING.equals(preference.getKey()) && CommonConsts.NEW_TRACKING_MODE_FLAG) {
			startActivity(new Intent(this, GPSMonitor.class));
		}
	}
	
	/**
	 * Asks before deleting all backup data; the dialog cannot be cancelled, so one of the two
	 * buttons must be pressed.
	 */
	protected void createPurgeConfirmDialog(){
		AlertDialog dlg = new AlertDialog.Builder(ServerPreferences.this).create();
		dlg.setTitle(getString(R.string.auto_backup_purge_all));
		dlg.setMessage(getString(R.string.auto_backup_purge_all_confirm));
		android.content.DialogInterface.OnClickListener mListener = new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the first button purges; the returned count of deleted backups is inserted
				// into the toast text, e.g. 3 gives the message with 3 filled in.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					int count = CommonUtils.getInstance().purgeBackupData(ServerPreferences.this, true);
					Toast.makeText(getApplicationContext(), getString(R.string.auto_backup_backup_deleted, count)
							, Toast.LENGTH_LONG).show();
				}
				
			}
		};
		dlg.setCancelable(false);
		// setButton sets the positive button and setButton2 the negative one, which is why the
		// listener tests for BUTTON_POSITIVE.
		dlg.setButton(getString(R.string.yes), mListener);
		dlg.setButton2(getString(R.string.no), mListener);
		dlg.show();
	}

	/**
	 * Inside the tabbed host, Back is consumed and handed to the host to go back; standalone it
	 * falls through to normal handling, which closes the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){

	    switch (keyCode) {
	    case KeyEvent.KEYCODE_BACK:
	    	// checked which screen is visible
			if (this.getParent() instanceof NavBarStyleMainActivity) {
				//back to main
				((NavBarStyleMainActivity)this.getParent()).backToPrevious();
				return true;
			} 
	        break;
	    // Menu opens the host's menu dialog but is not consumed, so the default handling still
	    // runs after it.
	    case KeyEvent.KEYCODE_MENU:
	    	// checked which screen is visible
			if (this.getParent() instanceof NavBarStyleMainActivity) {
				((NavBarStyleMainActivity)this.getParent()).showMenuDialog();
			}  
	        break;
	    }
	    return super.onKeyDown(keyCode, event);
	}
}
