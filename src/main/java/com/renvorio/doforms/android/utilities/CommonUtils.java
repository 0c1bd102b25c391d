/*
 * Bundles the app's shared helpers in one eager singleton reached through getInstance; methods
 * that take no Context use a static application context, set by setGlobalContext or else taken
 * from App.getContext. Account, branding and per-record state live in three private preference
 * files, while user settings come from the default preferences under ServerPreferences keys. The
 * mobile key read from the FileDbAdapter mobile table is added to the form list, dispatch list,
 * account check and status requests. Dispatches are fetched in one of two ways:
 * downloadDispatchData stores every new record at once, while downloadDispatchEntries first lists
 * entries and later fetches one by row id, using the static sDispatchQueue and the tab-joined
 * "entry#" rows in the own preferences. Recalls are kept as JSON strings keyed by server key and
 * surface through a notification and DispatchRecallActivity.
 */
package com.renvorio.doforms.android.utilities;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.activities.DispatchRecallActivity;
import com.renvorio.doforms.android.activities.HoneywellActivity;
import com.renvorio.doforms.android.activities.Pdf417ScanActivity;
import com.renvorio.doforms.android.activities.RequestLocationActivity;
import com.renvorio.doforms.android.activities.RequestLocationPermissionActivity;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.activities.ZebraActivity;
import com.renvorio.doforms.android.app.App;
import com.renvorio.doforms.android.listeners.DownloadFileListener;
import com.renvorio.doforms.android.services.DispatchDataService;
import com.renvorio.doforms.android.services.GeofenceMonitorService;
import com.renvorio.doforms.android.services.SendCompletedDataService;
import com.renvorio.doforms.android.services.SendPendingDataService;
import com.renvorio.doforms.android.services.TrackingService;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.views.ZebraPrintView;
import com.renvorio.doforms.android.views.doFormsHeader;
import com.renvorio.powereqmobile.android.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.IFormElement;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.condition.Constraint;
import org.elrovex.core.model.condition.Lookup;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xpath.XPathConditional;
import org.json.JSONException;
import org.json.JSONObject;
import org.raltalor.collect.android.activities.GeoPointActivity;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.utilities.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The app's shared helper: account and display settings (the SharedPreferences keys that
 * ServerPreferences and MobileSettings use), record and media paths under GlobalConstants, text and
 * date formatting, screen and dialog helpers, form-engine queries, and the downloads of form lists,
 * dispatches (jobs), recalls and record media (see the protocol note in the tools folder).
 */
public final class CommonUtils {
	private static final String TAG = "CommonUtils";

	/**
	 * Fallback banner colour, used both when the set-up answer carries no colour and when the
	 * stored one fails isValidColor.
	 */
	public static final String BRANDING_BANNER_COLOR_DEFAULT = "#FF333333";
	/**
	 * A key in the default preferences, not in CommonUtilsPrefs; logoutBayada removes it there.
	 */
	public static final String BAYADA_LOGON_CONFIRM = "bayada_logon_confirm";
	public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
			"[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

	/**
	 * Queried by downloadDispatchList for new dispatches and, with recall=true added, by
	 * downloadRecallDispatchData for recalls.
	 */
	static final String RECORD_LIST_URL = "https://records-server.example/recordList";
	/**
	 * Used both by reportReceived to mark a dispatch as received and by getDispatchStatusResult to
	 * answer a push request by reqID.
	 */
	static final String DISPATCH_STATUS_URL = "https://dispatch-server.example/updateDispatchStatus";
	/**
	 * downloadFormListN and downloadDispatchListN write these two files under CACHE_PATH;
	 * getNewRecord reads the dispatch list back from the same place.
	 */
	static final String FORM_LIST_FILE = "formsynclist.xml";
	static final String DISPATCH_LIST_FILE = "dispatchsynclist.xml";
	/**
	 * createRetrievePrefix adds the current time after it; containsRetrievePrefix looks for it
	 * anywhere in a key, not only at the start.
	 */
	static final String RETRIEVE_PREFIX = "#new#";
	/**
	 * Preferences file of recall records: each key is a record's server key and each value is the
	 * JSON text that DispatchRecallRecord wraps.
	 */
	static final String DISPATCH_RECALL_PREFS_NAME = "DISPATCH_RECALL_PREFS_NAME";
	/**
	 * Maps each lookup table name to a comma separated list of its encrypted column names;
	 * getEncryptedColumns reads it.
	 */
	static final String ENCRYPTED_COLUMNS_PREFS_NAME = "encrypted_columns";
	/**
	 * Holds the account state, flags and "entry#" dispatch rows that own and putOwn read and
	 * write.
	 */
	private static final String PREFS_NAME = "CommonUtilsPrefs";
	/**
	 * Holds per-record values stored under "path#name" keys, written by putRecord and cleared
	 * entirely by clearSavedOrSubmisionLog.
	 */
	private static final String RECORD_PREFS_NAME = "RecordInfoPrefs";
	private static final String PRINTER_PREFS_NAME = "PrinterSettingPrefs";
	private static final int TABLE_DATA_TYPE = 18;

	/**
	 * Built when the class loads; the constructor does nothing, so every caller shares this
	 * instance and its fields.
	 */
	private static final CommonUtils inst = new CommonUtils();
	/**
	 * Null until setGlobalContext receives a non-null context; ctx() falls back to App.getContext
	 * while it is null.
	 */
	private static Context sGlobalContext;
	/**
	 * Row ids of dispatch entries whose download is in progress; downloadDispatchEntry refuses an
	 * id already listed, then adds it and removes it in a finally block.
	 */
	private static final Vector<String> sDispatchQueue = new Vector<String>();

	public ElapseTime mElapseTime = new ElapseTime(TAG);
	/**
	 * Set once captureLocation has started the permission screen, so later calls return null
	 * without starting it again; nothing in this class resets it.
	 */
	public boolean bRequestPermission = false;
	/**
	 * A plain in-memory flag with no persistence, so it is false again in every new process.
	 */
	private boolean mStartUp = false;
	private boolean mSigningupFreeAccount = false;
	/**
	 * Non-null once initLocations has registered its listener, which makes further initLocations
	 * calls return at once.
	 */
	private LocationListener mLocationListener;

	private CommonUtils() {
	}

	public static CommonUtils getInstance() {
		return inst;
	}

	public static void setGlobalContext(Context ctx) {
		// Keeps the application context rather than the given Activity, so the static field
		// outlives no screen; ctx itself is kept only when getApplicationContext returns null.
		if (ctx != null) {
			sGlobalContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		}
	}

	private static Context ctx() {
		// Used by helpers that take no Context parameter.
		return sGlobalContext != null ? sGlobalContext : App.getContext();
	}

	private static SharedPreferences settings(Context ctx) {
		// User settings edited through ServerPreferences live in the default preferences file,
		// apart from the class's own files.
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	private static SharedPreferences own(Context ctx) {
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static void putOwn(Context ctx, String key, Object value) {
		// Booleans are stored as booleans, null removes the key, and anything else is stored as
		// its toString. commit writes before returning, so a following read sees the value. A Long
		// passed here would become text, so values read back with getLong, such as account_since,
		// are written with putLong directly.
		SharedPreferences.Editor ed = own(ctx).edit();
		if (value instanceof Boolean) {
			ed.putBoolean(key, (Boolean) value);
		} else if (value == null) {
			ed.remove(key);
		} else {
			ed.putString(key, value.toString());
		}
		ed.commit();
	}

	private static boolean packageHas(Context ctx, String tag) {
		// Lower-cases with the US locale so the match does not depend on the device language; the
		// tag passed in must therefore already be lower case.
		return ctx.getPackageName().toLowerCase(Locale.US).contains(tag);
	}

	// ---------------------------------------------------------------- account and app state

	/** The partner flavour is its own build, named after the partner account in its package. */
	public boolean isBayadaAccount(Context ctx) {
		// A null context gives false instead of an exception.
		return ctx != null && packageHas(ctx, CommonConsts.BAYADA_ACCOUNT);
	}

	public String getBayadaAccount(Context ctx) {
		return CommonConsts.BAYADA_ACCOUNT;
	}

	public boolean isHubTruck(Context ctx) {
		return ctx != null && packageHas(ctx, "hubtruck");
	}

	public boolean isWhiteLabel(Context ctx) {
		return ctx != null && packageHas(ctx, "whitelabel");
	}

	public String getWhiteLabelAppName(Context ctx) {
		// The app label with characters unsafe in a URL encoded, e.g. "My App" becomes "My%20App".
		return Uri.encode(ctx.getString(R.string.app_name));
	}

	public void setWhiteLabelAccountName(Context ctx, String name) {
		putOwn(ctx, "white_label_account", name);
	}

	public String getWhiteLabelAccountName(Context ctx) {
		return own(ctx).getString("white_label_account", "");
	}

	public void setWhiteLabelPinRequired(Context ctx, boolean required) {
		putOwn(ctx, "white_label_pin_required", required);
	}

	public boolean isWhiteLabelPinRequired(Context ctx) {
		// Defaults to true, so a PIN is required until set-up stores false.
		return own(ctx).getBoolean("white_label_pin_required", true);
	}

	public void setWhiteLabelLanguages(Context ctx, String languages) {
		putOwn(ctx, "white_label_languages", languages);
	}

	public String getWhiteLabelLanguages(Context ctx) {
		return own(ctx).getString("white_label_languages", "");
	}

	/** One language (or none) configured means the language page is skipped. */
	public boolean isWhiteLabelSingleLanguage(Context ctx) {
		// Splitting an empty string gives one empty element, so no languages also counts as one;
		// e.g. "en fr" splits into 2 and the language page is shown.
		return getWhiteLabelLanguages(ctx).trim().split("\\s+").length <= 1;
	}

	/** The mobile key of the registered account (FileDbAdapter table mobile), or null. */
	public String getMobileKey(Context ctx) {
		String[] mobile = readMobile(ctx);
		// readMobile returns {key, phone number, PIN, nickname}; each getter picks its index or
		// falls back when no registration is found.
		return mobile == null ? null : mobile[0];
	}

	/** The phone number the account was registered with. */
	public String getMobileID(Context ctx) {
		String[] mobile = readMobile(ctx);
		return mobile == null ? "" : mobile[1];
	}

	public String getMobileNickname(Context ctx) {
		String[] mobile = readMobile(ctx);
		return mobile == null ? "" : mobile[3];
	}

	private String[] readMobile(Context ctx) {
		// Reads the mobile table at the row where fetchMobile leaves the cursor and returns null
		// when the context is null, the table is empty, the key is empty or the read throws.
		if (ctx == null) {
			return null;
		}
		FileDbAdapter db = new FileDbAdapter(ctx);
		Cursor c = null;
		try {
			db.openReadOnly();
			c = db.fetchMobile();
			if (c != null && c.getCount() > 0) {
				String key = c.getString(c.getColumnIndex(FileDbAdapter.KEY_MOBILE_KEY));
				// An empty key counts as no registration, so getMobileKey then returns null and
				// getMobileID and getMobileNickname return "".
				if (!StringUtils.isNullOrEmpty(key)) {
					return new String[] { key, c.getString(c.getColumnIndex(FileDbAdapter.KEY_MOBILE_PHONENUMBER)),
							c.getString(c.getColumnIndex(FileDbAdapter.KEY_MOBILE_PIN)),
							c.getString(c.getColumnIndex(FileDbAdapter.KEY_MOBILE_NICKNAME)) };
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "readMobile: " + e);
		} finally {
			if (c != null) {
				c.close();
			}
			// Runs even when openReadOnly or the query threw, so the read-only handle is always
			// released.
			db.closeReadOnly();
		}
		return null;
	}

	public String getMdtAccount(Context ctx) {
		return own(ctx).getString("mdt_account", "");
	}

	public void setMdtAccount(Context ctx, String account) {
		putOwn(ctx, "mdt_account", account);
	}

	public boolean isLogout(Context ctx) {
		return own(ctx).getBoolean("logout", false);
	}

	public void setLogout(Context ctx) {
		putOwn(ctx, "logout", true);
	}

	public void clearLogout(Context ctx) {
		// Clearing logout also resets the update-after-logout flag, so both are false afterwards.
		putOwn(ctx, "logout", false);
		putOwn(ctx, "need_update_after_logout", false);
	}

	public void setNeedUpdateAfterLogout(Context ctx) {
		putOwn(ctx, "need_update_after_logout", true);
	}

	public boolean isNeedUpdateAfterLogout(Context ctx) {
		return own(ctx).getBoolean("need_update_after_logout", false);
	}

	public String getAccountFlavor(Context ctx) {
		return own(ctx).getString("account_flavor", "");
	}

	public void setAccountFlavor(Context ctx, String flavor) {
		putOwn(ctx, "account_flavor", flavor);
		// Only the first flavour ever set stamps account_since; later flavour changes keep that
		// time, so is30DaysAccount counts from the first set-up.
		if (!own(ctx).contains("account_since")) {
			own(ctx).edit().putLong("account_since", System.currentTimeMillis()).commit();
		}
	}

	/** "2" is a demo account that has been paid for, "3" an expired demo. */
	public String getDemoPaidStatus(Context ctx) {
		return own(ctx).getString("demo_paid_status", "");
	}

	public void setDemoPaidStatus(Context ctx, String status) {
		putOwn(ctx, "demo_paid_status", status);
	}

	/** A basic account in its first 30 days is a trial with the full feature set. */
	public boolean is30DaysAccount(Context ctx) {
		long since = own(ctx).getLong("account_since", 0);
		// since is 0 when no flavour was ever set, which never counts as a trial. The 30-day span
		// is 2,592,000,000 ms, computed in long because it exceeds the int range; e.g. a basic
		// account set 29 days ago is still in trial.
		return "basic".equals(getAccountFlavor(ctx)) && since > 0
				&& System.currentTimeMillis() - since < 30L * 24 * 60 * 60 * 1000;
	}

	public boolean isExpiredForm(Context ctx, String formKey) {
		return "3".equals(getDemoPaidStatus(ctx));
	}

	public void setShowingDispatchButton(Context ctx, String show) {
		// Boolean.valueOf is true only for "true" in any letter case, so null, "1" or "yes" store
		// false.
		putOwn(ctx, "show_dispatch_btn", Boolean.valueOf(show));
	}

	public boolean isShowingDispatchButton(Context ctx) {
		return own(ctx).getBoolean("show_dispatch_btn", false);
	}

	public void setShowingGetDataButton(Context ctx, String show) {
		putOwn(ctx, "show_get_data_btn", Boolean.valueOf(show));
	}

	public boolean isShowingGetDataButton(Context ctx) {
		return own(ctx).getBoolean("show_get_data_btn", false);
	}

	/** Branding keys of the account set-up answer (clientMobileSetup). */
	public void updateBrandingOptions(Context ctx, JSONObject json) {
		if (json == null) {
			// A null answer leaves the three keys unchanged; a present answer missing a key stores
			// the default given here rather than keeping the old value.
			return;
		}
		putOwn(ctx, "branding_banner_color", json.optString("brandingBannerColor", BRANDING_BANNER_COLOR_DEFAULT));
		putOwn(ctx, "tablet_branding_graphic", json.optString("tabletBrandingGraphic", ""));
		putOwn(ctx, "mobile_notice_active", json.optBoolean("mobileNoticeActive", true));
	}

	public String getBrandingBannerColor(Context ctx) {
		String color = own(ctx).getString("branding_banner_color", BRANDING_BANNER_COLOR_DEFAULT);
		// A stored value that is neither #RRGGBB nor #AARRGGBB is replaced by the default when
		// read, without being rewritten.
		return isValidColor(color) ? color : BRANDING_BANNER_COLOR_DEFAULT;
	}

	public String getTabletBrandingGraphic(Context ctx) {
		return own(ctx).getString("tablet_branding_graphic", "");
	}

	/** The branding logo, downloaded once into BRANDING_PATH. */
	public Bitmap getTabletBrandingBitmap(Context ctx) {
		String url = getTabletBrandingGraphic(ctx);
		if (url.equals("")) {
			return null;
		}
		// The file name is the MD5 of the URL, so a changed URL downloads a new file and an
		// unchanged URL reuses the cached one; when no file was written, decodeFile returns null
		// and the next call tries again.
		String path = GlobalConstants.BRANDING_PATH + getMd5Hash(url) + ".png";
		if (!new File(path).exists()) {
			FileUtils.createFolder(GlobalConstants.BRANDING_PATH);
			downloadFileToTemp(url, path, null);
		}
		return decodeFile(path);
	}

	public boolean isMobileNoticeActive(Context ctx) {
		return own(ctx).getBoolean("mobile_notice_active", true);
	}

	public boolean isValidColor(String color) {
		// Hex digits in either case; e.g. "#33AA00" and "#FF33AA00" pass, "#333" and "red" do not.
		return color != null && color.matches("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})");
	}

	public void setContactEmail(Context ctx, String email) {
		putOwn(ctx, "contact_email", email);
	}

	public String getContactEmail(Context ctx) {
		return own(ctx).getString("contact_email", "");
	}

	public void setRetrieveReadOnly(Context ctx, String readOnly) {
		putOwn(ctx, "retrieve_read_only", Boolean.valueOf(readOnly));
	}

	public boolean isRetrieveReadOnly(Context ctx) {
		return own(ctx).getBoolean("retrieve_read_only", false);
	}

	public void setLicenseLocked(Context ctx, boolean locked) {
		putOwn(ctx, "license_locked", locked);
	}

	public boolean isLicenseLocked(Context ctx) {
		return own(ctx).getBoolean("license_locked", false);
	}

	public void setAccountViolator(Context ctx, String violator) {
		putOwn(ctx, "account_violator", violator);
	}

	public String getAccountViolator(Context ctx) {
		return own(ctx).getString("account_violator", "");
	}

	/** A logged-out user leaves no saved-record or submission trail for the next one. */
	public void clearSavedOrSubmisionLog(Context ctx) {
		FileUtils.deleteFile(GlobalConstants.REPORT_PATH + "submissionattempt.txt");
		// Removes the submission-attempt file and every per-record flag of RecordInfoPrefs in one
		// commit.
		ctx.getSharedPreferences(RECORD_PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
	}

	public String getDeviceID(Context ctx) {
		// ANDROID_ID is used when the system provides one; otherwise a 16-character id is taken
		// once from a random UUID without dashes and kept in the own preferences, so it stays the
		// same until app data is cleared.
		String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (StringUtils.isNullOrEmpty(id)) {
			id = own(ctx).getString("device_id", "");
			if (id.equals("")) {
				id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
				putOwn(ctx, "device_id", id);
			}
		}
		return id;
	}

	public String getAppVersion(Context ctx) {
		try {
			// versionName can be null in a package info, so null is turned into "" like a failed
			// lookup.
			String version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			return version == null ? "" : version;
		} catch (Exception e) {
			return "";
		}
	}

	/** The number a partner device registers with: its device id, digits only. */
	public String getFixedPhoneNumber() {
		// Only the digits of the device id are kept, e.g. "a1b2c3" gives "123"; an id with no
		// digits gives "".
		return getDeviceID(ctx()).replaceAll("\\D", "");
	}

	public void setStartUp(boolean startUp) {
		mStartUp = startUp;
	}

	public boolean isStartUp() {
		return mStartUp;
	}

	public void setSigningupFreeAccount(boolean signingUp) {
		mSigningupFreeAccount = signingUp;
	}

	public boolean isSigningupFreeAccount() {
		return mSigningupFreeAccount;
	}

	public boolean isdoFormsActive(Context ctx) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
		if (list != null) {
			for (ActivityManager.RunningAppProcessInfo p : list) {
				// Lower importance numbers mean more important, so foreground and above count; a
				// null manager or process list counts as not active.
				if (p.processName.equals(ctx.getPackageName())
						&& p.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return true;
				}
			}
		}
		return false;
	}

	/** Stops the app's services and ends the process. */
	public void exitdoForms() {
		Context c = ctx();
		if (c != null) {
			// The services are stopped before killProcess because nothing after that call runs
			// once the process ends.
			for (Class<?> s : new Class<?>[] { TrackingService.class, DispatchDataService.class,
					SendPendingDataService.class, SendCompletedDataService.class, GeofenceMonitorService.class }) {
				c.stopService(new Intent(c, s));
			}
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/** Starts the app again from its launcher, carrying the extras of the given intent. */
	public void reboot(Context ctx, Intent extras) {
		Intent i = new Intent(ctx, StartUpSignUpActivity.class);
		i.setAction(Intent.ACTION_MAIN);
		if (extras != null && extras.getExtras() != null) {
			i.putExtras(extras.getExtras());
		}
		// CLEAR_TASK with NEW_TASK leaves the start-up screen as the only one in its task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Reset before startActivity so the new start-up screen sees false when it is created.
		StartUpSignUpActivity.bLaunched = false;
		ctx.startActivity(i);
		// A non-Activity context has no screen to finish.
		if (ctx instanceof Activity) {
			((Activity) ctx).finish();
		}
	}

	public void setCurrentEditRecordKey(Context ctx, String key) {
		// showAcknowlegdeMessage passes this key to the recall screen as
		// DISPATCH_RECALL_CURRENT_RECORD.
		putOwn(ctx, "current_edit_record", key);
	}

	/** Dispatches left "Downloading" by a crash go back to "Received". */
	public void restoreCrashedRecordId(Context ctx) {
		// The in-memory download queue is emptied along with the database unlock, so every entry
		// can be fetched again.
		sDispatchQueue.clear();
		FileDbAdapter db = new FileDbAdapter(ctx);
		try {
			db.open();
			db.unlockAllDispatchEntry();
		} catch (Exception e) {
			Log.e(TAG, "restoreCrashedRecordId: " + e);
		} finally {
			db.close();
		}
	}

	public void traceAppInfo(Context ctx) {
		Log.i(TAG, "app " + ctx.getPackageName() + " " + getAppVersion(ctx) + ", device " + Build.MANUFACTURER + " "
				+ Build.MODEL + ", android " + Build.VERSION.RELEASE + ", account " + getMdtAccount(ctx));
	}

	public void traceInfoInAction(Context ctx, String action) {
		Log.i(TAG, "action " + action + ", account " + getMdtAccount(ctx) + ", key " + getMobileKey(ctx));
	}

	/** Partner accounts keep a trace of each submission in the report folder. */
	public void traceBayadaInfoInAction(Context ctx, String action, String info) {
		traceInfoInAction(ctx, action);
		// The action is logged for every account; only partner builds whose report folder
		// createFolder reports ready also append a line to trace.txt.
		if (!isBayadaAccount(ctx) || !FileUtils.createFolder(GlobalConstants.REPORT_PATH)) {
			return;
		}
		// The line holds local time to the second, the action and the caregiver id; info follows
		// with no separator of its own.
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + action
				+ " caregiver:" + getCaregiverID(ctx) + info + "\n";
		try {
			// The second argument opens the file in append mode, so each trace line goes to the
			// end instead of replacing the file.
			FileWriter w = new FileWriter(GlobalConstants.REPORT_PATH + "trace.txt", true);
			w.write(line);
			w.close();
		} catch (IOException e) {
			Log.e(TAG, "traceBayadaInfoInAction: " + e);
		}
	}

	public void printStackTrace(String where) {
		// A new Throwable carries the current call stack, so the debug log shows where this was
		// called from without anything being thrown.
		Log.d(TAG, where, new Throwable(where));
	}

	// ---------------------------------------------------------------- settings (ServerPreferences keys)

	private static boolean setting(Context ctx, String key, boolean dflt) {
		return settings(ctx).getBoolean(key, dflt);
	}

	/** Connection mode "1" sends over Wi-Fi only. */
	public boolean isSendOverWifiOnly(Context ctx) {
		// Every other mode, including the default "0", allows any connection.
		return "1".equals(settings(ctx).getString(ServerPreferences.KEY_ACCOUNT_CONNECTION_MODE, "0"));
	}

	public boolean isImmediatelyDownloadDispatch(Context ctx) {
		return setting(ctx, ServerPreferences.KEY_IMMEDIATELY_DOWNLOAD_DISPATCH, false);
	}

	public boolean isPortraitMode(Context ctx) {
		return setting(ctx, ServerPreferences.KEY_PORTRAIT_MODE, false);
	}

	public boolean isSystemAutoLockScreen(Context ctx) {
		// Auto-rotate off (0) counts as a locked screen; a missing setting reads as 1, not locked.
		return Settings.System.getInt(ctx.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 0;
	}

	public boolean isQuestionViewMode(Context ctx) {
		return setting(ctx, ServerPreferences.KEY_QUESTIONVIEW_MODE, false);
	}

	/** Full question view: the question-view setting on big screens, its small-screen twin otherwise. */
	public boolean isShowFullQuestion(Context ctx) {
		// The five-inch line from isBiggerThanFiveInches picks which of the two settings applies.
		return isBiggerThanFiveInches(ctx) ? isQuestionViewMode(ctx)
				: setting(ctx, ServerPreferences.KEY_SHOW_QUESTION_VIEW_IN_SMALL_SCREEN, false);
	}

	public boolean isTransparencyQuestionView(Context ctx) {
		return setting(ctx, ServerPreferences.KEY_APPLY_TRANSPARENCY_QUESTION_VIEW, false);
	}

	public boolean isRememberMode(Context ctx) {
		return setting(ctx, ServerPreferences.KEY_REMEMER_MODE, false);
	}

	public boolean isCopyMode(Context ctx) {
		return setting(ctx, ServerPreferences.KEY_COPY_MODE, false);
	}

	public boolean isShowNextButton(Context ctx) {
		// Defaults to true, unlike the other menu and view settings here, which default to false.
		return setting(ctx, ServerPreferences.KEY_FORM_MENU, true);
	}

	public boolean isShowPageView(Context ctx) {
		return setting(ctx, ServerPreferences.KEY_SHOW_PAGE_VIEW, false);
	}

	public boolean isRemoveSaveOptionFromMenu(Context ctx) {
		return setting(ctx, ServerPreferences.KEY_REMOVE_SAVE_OPTION_FROM_MENU, false);
	}

	public boolean isRemoveSaveAndSendOptionFromMenu(Context ctx) {
		return setting(ctx, ServerPreferences.KEY_REMOVE_SAVE_AND_SEND_OPTION_FROM_MENU, false);
	}

	public boolean isRemovePageOptionFromMenu(Context ctx) {
		return setting(ctx, ServerPreferences.KEY_REMOVE_PAGE_OPTION_FROM_MENU, false);
	}

	public boolean isNeedAutoSaveBeforeTakingPict(Context ctx) {
		return setting(ctx, ServerPreferences.KEY_BEHAVIOR_AUTO_SAVE_BEFORE_TAKING_PICTURE, false);
	}

	public boolean isNeedToRemoveSignature(Context ctx) {
		return setting(ctx, ServerPreferences.KEY_REMOVE_SIGNATURE, false);
	}

	public boolean isPreventBulkComplete(Context ctx) {
		return setting(ctx, ServerPreferences.KEY_PREVENT_BULK_COMPLETE, false);
	}

	public boolean isGPSTrackingOn(Context ctx) {
		// Any stored value other than "0" means tracking is on; the default is "0", off.
		return !"0".equals(settings(ctx).getString(ServerPreferences.KEY_TRACKING, "0"));
	}

	/** Sent records are kept as backups unless the purge schedule is "0" (no backup). */
	public boolean isNeedToBackup(Context ctx) {
		// The default schedule is "60", so backups are kept unless the user chose "0".
		return !"0".equals(settings(ctx).getString(ServerPreferences.KEY_AUTO_BACKUP, "60"));
	}

	public boolean isNeedToShowMenuBarPopup(Context ctx) {
		// The stored flag is the inverse: the popup shows until menu_bar_popup_hidden is true.
		return !own(ctx).getBoolean("menu_bar_popup_hidden", false);
	}

	public void setNeedToShowMenuBarPopup(Context ctx) {
		// Stores menu_bar_popup_hidden = true, so isNeedToShowMenuBarPopup returns false from then
		// on.
		putOwn(ctx, "menu_bar_popup_hidden", true);
	}

	// ---------------------------------------------------------------- network

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing manager and a missing active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isInternetReady(Context ctx) {
		return ctx != null && isNetworkAvailable(ctx);
	}

	public boolean isCellularEnabled(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/** Sending is allowed on any connection, or on Wi-Fi only when that setting is on. */
	public boolean isConnectionAcceptedForSend(Context ctx) {
		// Wi-Fi-only mode blocks sending only while the active network is mobile data; e.g.
		// Wi-Fi-only on Wi-Fi gives true, on mobile data false, and with no network both modes
		// give false.
		return isInternetReady(ctx) && !(isSendOverWifiOnly(ctx) && isCellularEnabled(ctx));
	}

	// ---------------------------------------------------------------- screens, titles, toasts

	/** Sets the layout of a screen (no window title); the portrait setting locks the orientation. */
	public void setdoFormsContentView(Activity act, int layoutId) {
		// requestWindowFeature throws once content has been set, so a second call on the same
		// screen only logs and carries on.
		try {
			act.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {
			Log.d(TAG, "setdoFormsContentView: title feature already set");
		}
		// The orientation is requested before setContentView so the first layout is already in
		// portrait.
		if (isPortraitMode(act)) {
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		act.setContentView(layoutId);
	}

	/** The title goes into the header's title text, or the window title when there is no header. */
	public void setdoFormsTitle(Activity act, String title) {
		TextView titleText = (TextView) act.findViewById(R.id.title_text);
		// Screens whose layout includes the header have a title_text view; the others fall back to
		// the window title.
		if (titleText != null) {
			titleText.setText(title);
		} else {
			act.setTitle(title);
		}
	}

	public void setdoFormsHeader(Activity act) {
		View header = act.findViewById(R.id.top_header);
		if (header instanceof doFormsHeader) {
			((doFormsHeader) header).setBrandingBanner();
		}
	}

	/**
	 * With enable false the current orientation is held (during long work); with true the
	 * screen follows the portrait setting or the sensor again.
	 */
	public void setSensorOrientation(Activity act, boolean enable) {
		if (!enable) {
			// Anything the configuration does not report as landscape is held as portrait.
			act.setRequestedOrientation(act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
					? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (isPortraitMode(act)) {
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			// UNSPECIFIED hands the choice back to the system and the sensor.
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	@SuppressWarnings("deprecation")
	public Spanned fromHtml(String html) {
		if (html == null) {
			html = "";
		}
		// API 24 and later require a flags argument; FROM_HTML_MODE_LEGACY keeps the behaviour of
		// the older one-argument call. A null text shows as empty.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
	}

	public void showCustomToast(Context ctx, String message) {
		showCustomToast(ctx, null, message);
	}

	public void showCustomToast(Context ctx, Toast toast, String message) {
		showToast(ctx, toast, message, Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0);
	}

	public void showCustomToast(Context ctx, String message, int gravity, int xOffset, int yOffset) {
		showToast(ctx, null, message, Toast.LENGTH_SHORT, gravity, xOffset, yOffset);
	}

	/** Shows the toast for durationMs milliseconds. */
	public void showCustomToast(Context ctx, String message, int durationMs, Toast toast) {
		// Toasts only know short and long; over 2000 ms uses LENGTH_LONG, and 1 to 1999 ms uses
		// LENGTH_SHORT and is cancelled early. E.g. 800 ms shows a short toast and cancels it
		// after 800 ms; exactly 2000 ms, 0 or a negative value give a plain short toast.
		final Toast shown = showToast(ctx, toast, message,
				durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0);
		// The cancel is posted to the main looper, so it works whichever thread calls this.
		if (shown != null && durationMs > 0 && durationMs < 2000) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					shown.cancel();
				}
			}, durationMs);
		}
	}

	/**
	 * Shows the message in the app's toast_view layout at the given gravity and offset; a
	 * passed-in toast is reconfigured and shown again rather than a new one being made. Returns
	 * null only for a null context.
	 */
	private Toast showToast(Context ctx, Toast toast, String message, int duration, int gravity, int x, int y) {
		if (ctx == null) {
			return null;
		}
		try {
			if (toast == null) {
				toast = new Toast(ctx);
			}
			View layout = View.inflate(ctx, R.layout.toast_view, null);
			((TextView) layout.findViewById(R.id.message)).setText(message);
			toast.setView(layout);
			toast.setDuration(duration);
			toast.setGravity(gravity, x, y);
		} catch (Exception e) {
			// The plain text toast keeps the duration but not the gravity or offsets.
			toast = Toast.makeText(ctx, message, duration);
		}
		toast.show();
		return toast;
	}

	/** Each entry is {EditText, message}; the first empty field is reported and focused. */
	public boolean requiredCheck(Activity act, Vector<Object[]> requiredViews, Toast toast, boolean showMessage,
			boolean requestFocus) {
		// The order of the vector decides which field is reported: only the first empty one, and
		// whitespace-only text counts as empty.
		for (Object[] entry : requiredViews) {
			TextView field = (TextView) entry[0];
			if (field.getText().toString().trim().length() == 0) {
				if (showMessage) {
					showCustomToast(act, toast, String.valueOf(entry[1]));
				}
				if (requestFocus) {
					field.requestFocus();
				}
				return false;
			}
		}
		return true;
	}

	public void showSoftInput(Activity act) {
		InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = act.getCurrentFocus();
		// Nothing happens without a focused view, since the keyboard needs a view to attach to.
		if (imm != null && focus != null) {
			imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public void hideSoftInput(View view) {
		if (view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/** Shortens a " > " title path from the front until it fits the width, e.g. "... > B > C". */
	public String getStringByWidth(String text, TextView view, int width) {
		if (text == null || view == null || width <= 0) {
			return text;
		}
		Paint paint = view.getPaint();
		String s = text;
		// Each pass drops the leading segment up to the next " > ", or one character when no
		// separator is left; e.g. "Root > A > B > C" becomes "... > A > B > C", then "... > B >
		// C". It stops once the text fits or is 4 characters or shorter.
		while (paint.measureText(s) > width && s.length() > 4) {
			String body = s.startsWith("...") ? s.substring(3) : s;
			int cut = body.indexOf(" > ", 1);
			s = "..." + (cut > 0 ? body.substring(cut) : body.substring(1));
		}
		return s;
	}

	/** Tab captions may wrap to two lines and never get cut. */
	public void adjustTabTextView(Context ctx, TabWidget tabs) {
		if (tabs == null) {
			return;
		}
		for (int i = 0; i < tabs.getChildCount(); i++) {
			// android.R.id.title is the caption of the standard tab indicator; tabs built from
			// another layout without it are left unchanged.
			View title = tabs.getChildAt(i).findViewById(android.R.id.title);
			if (title instanceof TextView) {
				((TextView) title).setSingleLine(false);
				((TextView) title).setMaxLines(2);
				((TextView) title).setEllipsize(null);
			}
		}
	}

	/** Visible buttons of the container share its width equally. */
	public void resizeButtonWidth(LinearLayout container) {
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			if (child.getVisibility() == View.VISIBLE) {
				// A width of 0 with weight 1 makes the layout split the row by weight, so visible
				// children get equal shares; invisible or gone children keep their old layout
				// parameters.
				child.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
			}
		}
	}

	public void showBarcodeNotInstalledAlert(Context ctx) {
		new AlertDialog.Builder(ctx).setMessage(ctx.getString(R.string.external_program_not_exist, ctx.getString(R.string.get_barcode)))
				.setPositiveButton(R.string.ok, null).show();
	}

	public Notification generateServiceNotification(Context ctx, String text) {
		// One channel per package, named after the app; creating it again on each call keeps the
		// existing channel with that id.
		String channelId = ctx.getPackageName() + "ServiceChannelId";
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(channelId, ctx.getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW));
			// Ongoing, so the user cannot swipe away the notification of a running foreground
			// service.
			return new Notification.Builder(ctx, channelId).setSmallIcon(R.drawable.notification_icon)
					.setContentTitle(ctx.getString(R.string.app_name)).setContentText(text).setOngoing(true).build();
		}
		return new Notification.Builder(ctx).setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(ctx.getString(R.string.app_name)).setContentText(text).setOngoing(true).build();
	}

	public void clearNotification(Context ctx, int id) {
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	// ---------------------------------------------------------------- screen size

	private static DisplayMetrics metrics(Context ctx) {
		return ctx.getResources().getDisplayMetrics();
	}

	public boolean isLargeScreen(Context ctx) {
		return ctx.getResources().getBoolean(R.bool.large_screen);
	}

	public int getScreenLayout(Context ctx) {
		// Keeps only the size bits, giving one of the Configuration SCREENLAYOUT_SIZE values.
		return ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	public double getScreenSizeInInch(Context ctx) {
		DisplayMetrics dm = metrics(ctx);
		// Physical size from pixels and dots per inch, e.g. 1080 x 1920 at 400 dpi gives 2.7 by
		// 4.8 inches, a diagonal of about 5.5 inches.
		double w = dm.widthPixels / (double) dm.xdpi;
		double h = dm.heightPixels / (double) dm.ydpi;
		return Math.sqrt(w * w + h * h);
	}

	public boolean isBiggerThanFiveInches(Context ctx) {
		// A null context gives false instead of an exception.
		return ctx != null && getScreenSizeInInch(ctx) >= 5.0;
	}

	/** Screens of seven inches and more scale the form view to their width. */
	public boolean isScalableUI(Context ctx) {
		return getScreenSizeInInch(ctx) >= 7.0;
	}

	/** The square box for images and maps: half the short side of the screen. */
	public int getBoxSize(Context ctx) {
		DisplayMetrics dm = metrics(ctx);
		// E.g. a 1080 x 1920 screen gives a 540-pixel box in either orientation.
		return Math.min(dm.widthPixels, dm.heightPixels) / 2;
	}

	/** Width of a printed page: the Zebra label width, otherwise letter width at 144 dpi. */
	public int getPrintWidth(Context ctx) {
		// isZebraPrinting is true only when ctx is a FormEntryTabletActivity, so the casts follow
		// it; without a print prompt the page width below is used.
		if (isZebraPrinting(ctx) && ((FormEntryTabletActivity) ctx).mFepForPrinting != null) {
			return ZebraPrintView.getPrinterWidth(((FormEntryTabletActivity) ctx).mFepForPrinting.getPrintType());
		}
		// 8.5 inches at 144 dpi: 8.5 x 144 = 1224 pixels.
		return 1224;
	}

	public boolean isFlipViewReady() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	// ---------------------------------------------------------------- printing and devices

	public boolean isPrinting(Context ctx) {
		if (!(ctx instanceof FormEntryTabletActivity)) {
			return false;
		}
		FormEntryTabletActivity.PrintStatus status = ((FormEntryTabletActivity) ctx).mPrintStatus;
		// Only these two print states count; any other state, or a screen that is not the tablet
		// form entry, is not printing.
		return status == FormEntryTabletActivity.PrintStatus.START || status == FormEntryTabletActivity.PrintStatus.PRINTING;
	}

	private boolean isPrinterBrand(Context ctx, int index) {
		String[] brands = ctx.getResources().getStringArray(R.array.printer_brand_values);
		// With no brand set the first array entry is assumed, so index 0 matches by default; an
		// index past the end of the array never matches.
		return brands.length > index && brands[index].equals(settings(ctx).getString(ServerPreferences.KEY_PRINTER_BRAND, brands[0]));
	}

	public boolean isZebraPrinting(Context ctx) {
		// The label-printer check is the brand at index 1 of printer_brand_values, and only while
		// a print is under way.
		return isPrinting(ctx) && isPrinterBrand(ctx, 1);
	}

	/** Brother RJ and TD label printers. */
	public boolean isBrotherRJ_TDModel(Context ctx) {
		if (!(ctx instanceof FormEntryTabletActivity) || !isPrinterBrand(ctx, 0)) {
			return false;
		}
		FormEntryPrompt fep = ((FormEntryTabletActivity) ctx).mFepForPrinting;
		// The model comes from the print prompt's print type, upper-cased, so "td2" matches like
		// "TD2"; no prompt or type gives "" and no match.
		String model = fep == null || fep.getPrintType() == null ? "" : fep.getPrintType().toUpperCase(Locale.US);
		return model.startsWith("RJ") || model.startsWith("TD");
	}

	public static String getPrinterSettingFilePath(Context ctx, String key) {
		// "" when no path was stored for the key.
		return ctx.getSharedPreferences(PRINTER_PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void setPrinterSettingFilePath(Context ctx, String path, String key) {
		ctx.getSharedPreferences(PRINTER_PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, path).commit();
	}

	private static boolean manufacturer(String name) {
		// A null manufacturer counts as no match; the name passed in must be lower case.
		return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase(Locale.US).contains(name);
	}

	public boolean isGarminDevice(Context ctx) {
		return manufacturer("garmin");
	}

	public boolean isHoneywellBrand() {
		return manufacturer("honeywell");
	}

	public boolean isXT30Model() {
		return Build.MODEL != null && Build.MODEL.toUpperCase(Locale.US).contains("XT30");
	}

	public boolean isAMLBrand() {
		return manufacturer("aml");
	}

	public boolean isKeyenceBrand() {
		return manufacturer("keyence");
	}

	public boolean isDatalogicBrand() {
		return manufacturer("datalogic");
	}

	public boolean isAMobileBrand() {
		return manufacturer("amobile");
	}

	public boolean isCameraReady(Context ctx) {
		return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	public boolean isPackageInstalled(String packageName, Context ctx) {
		if (StringUtils.isNullOrEmpty(packageName)) {
			return false;
		}
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed; any
			// other outcome means it is.
			ctx.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The package of an installed app given by its label (or already by its package name). */
	public String getPackageName(Context ctx, String appName) {
		// Text that is already an installed package name is returned as it is.
		if (isPackageInstalled(appName, ctx)) {
			return appName;
		}
		PackageManager pm = ctx.getPackageManager();
		// Installed apps are searched by label, ignoring case; the first match wins.
		for (ApplicationInfo info : pm.getInstalledApplications(0)) {
			if (appName.equalsIgnoreCase(String.valueOf(pm.getApplicationLabel(info)))) {
				return info.packageName;
			}
		}
		// With no match the given text comes back unchanged.
		return appName;
	}

	/** The scanner screen: the device's own scanner activity, or the ZXing scanner. */
	public Intent getBarcodeCaptureIntent(Context ctx) {
		// The device's own scanner screens are tried in order and both are skipped when
		// ZXING_MODE_FLAG is set, which leaves the in-app PDF417 scanner.
		if (!CommonConsts.ZXING_MODE_FLAG && isHoneywellBrand()) {
			return new Intent(ctx, HoneywellActivity.class);
		}
		if (!CommonConsts.ZXING_MODE_FLAG && ZebraActivity.isDataWedgeExist(ctx)) {
			return new Intent(ctx, ZebraActivity.class);
		}
		return new Intent(ctx, Pdf417ScanActivity.class);
	}

	/** PDF417 results arrive as raw bytes (ZXing SCAN_RESULT_BYTES), else as text. */
	public String getPDF417Data(Intent data) {
		byte[] raw = data.getByteArrayExtra("SCAN_RESULT_BYTES");
		if (raw != null) {
			try {
				// ISO-8859-1 maps each byte to one character of the same value, so a binary
				// payload comes through unchanged.
				return new String(raw, "ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "getPDF417Data: " + e);
			}
		}
		// The text result is the fallback when there are no raw bytes or they cannot be converted.
		return data.getStringExtra("SCAN_RESULT");
	}

	// ---------------------------------------------------------------- images

	private static final int MAX_DECODE_SIZE = 2048;

	/** Decodes an image file, sampled down so neither side exceeds 2048 pixels. */
	public Bitmap decodeFile(String path) {
		return decodeFileByWidth(path, MAX_DECODE_SIZE, MAX_DECODE_SIZE);
	}

	/** Decodes an image file sampled down to about the given size. */
	public Bitmap decodeFileByWidth(String path, int width, int height) {
		// A null path or missing file gives null before any decoding.
		if (path == null || !new File(path).exists()) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the size into opts, so no pixels are allocated.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// The sample size is worked out from that size, then the second pass decodes the pixels at
		// the reduced scale.
		opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, width, height);
		opts.inJustDecodeBounds = false;
		try {
			return BitmapFactory.decodeFile(path, opts);
		} catch (OutOfMemoryError e) {
			// Running out of memory gives null instead of crashing the caller.
			Log.e(TAG, "decodeFileByWidth out of memory: " + path);
			return null;
		}
	}

	public Bitmap decodeByteArray(byte[] data, int length) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, length, opts);
		opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, MAX_DECODE_SIZE, MAX_DECODE_SIZE);
		opts.inJustDecodeBounds = false;
		try {
			return BitmapFactory.decodeByteArray(data, 0, length, opts);
		} catch (OutOfMemoryError e) {
			// Out of memory gives null here too, without a log line.
			return null;
		}
	}

	static int sampleSize(int w, int h, int maxW, int maxH) {
		int sample = 1;
		// Doubles the sample until both sides fit, integer division included; e.g. 5000 x 3000
		// into 2048 needs 4 (1250 x 750), while 4096 wide needs only 2, since 2048 is not over
		// 2048. A limit of 0 or less returns 1.
		while (maxW > 0 && maxH > 0 && (w / sample > maxW || h / sample > maxH)) {
			sample *= 2;
		}
		return sample;
	}

	/** Scales the bitmap to fit inside maxWidth x maxHeight, keeping its aspect ratio. */
	public Bitmap rescaleBitmapAspectRatio(Bitmap bmp, int maxWidth, int maxHeight) {
		if (bmp == null || maxWidth <= 0 || maxHeight <= 0) {
			return bmp;
		}
		// The smaller of the two ratios keeps the whole image inside the box; e.g. 4000 x 3000
		// into 800 x 800 uses 0.2 and gives 800 x 600. Smaller bitmaps are scaled up the same way,
		// e.g. 400 x 300 gives 800 x 600.
		float ratio = Math.min(maxWidth / (float) bmp.getWidth(), maxHeight / (float) bmp.getHeight());
		int w = Math.max(1, Math.round(bmp.getWidth() * ratio));
		int h = Math.max(1, Math.round(bmp.getHeight() * ratio));
		// When the size does not change, the same bitmap is returned, not a copy.
		return (w == bmp.getWidth() && h == bmp.getHeight()) ? bmp : Bitmap.createScaledBitmap(bmp, w, h, true);
	}

	/** Map images are cached in GEO_PATH; the "GeopointImage" preferences map a key to its file. */
	public Bitmap getGeoPointImage(Context ctx, String key) {
		// The stored path, not the key, names the file; a key never saved gives null.
		String path = ctx.getSharedPreferences(FormViewUtils.GEOPOINT_IMAGE_PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
		return path.equals("") ? null : decodeFile(path);
	}

	public void setGeoPointImage(Context ctx, Bitmap bmp, String key) {
		if (bmp == null || !FileUtils.createFolder(GlobalConstants.GEO_PATH)) {
			return;
		}
		// The file name is the MD5 of the key, so saving the same key again overwrites its file.
		String path = GlobalConstants.GEO_PATH + getMd5Hash(key) + ".jpg";
		try {
			FileOutputStream out = new FileOutputStream(path);
			// JPEG at quality 90; the path is stored only after the file was written and closed.
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			ctx.getSharedPreferences(FormViewUtils.GEOPOINT_IMAGE_PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, path).commit();
		} catch (IOException e) {
			Log.e(TAG, "setGeoPointImage: " + e);
		}
	}

	// ---------------------------------------------------------------- text, numbers, dates

	/** The hex MD5 of s; no text (a form without a printer setting file) hashes as "". */
	public static String getMd5Hash(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest((s == null ? "" : s).getBytes("UTF-8"));
			// %032x pads with leading zeros, which BigInteger drops, so a digest that starts with
			// a zero byte still prints 32 hex digits.
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			return String.valueOf(s.hashCode());
		}
	}

	private static BigDecimal toDecimal(Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		// Commas are dropped as thousands separators before parsing, so "1,234.5" gives 1234.5;
		// text that is not a number throws NumberFormatException, which isNumber relies on.
		return new BigDecimal(String.valueOf(value).replace(",", "").trim());
	}

	/** Plain decimal text without grouping or trailing zeros, e.g. 12.50 gives "12.5". */
	public String decimalFormatText(Object value) {
		if (value == null) {
			return "";
		}
		// Rounded half up to UNSET_DECIMAL_PLACE decimals, then trailing zeros stripped;
		// toPlainString keeps a value such as 100 from printing in exponent form after stripping.
		BigDecimal d = toDecimal(value).setScale(CommonConsts.UNSET_DECIMAL_PLACE, RoundingMode.HALF_UP).stripTrailingZeros();
		// Zero returns "0" directly, so a zero of any scale, e.g. 0.000, prints the same.
		return d.signum() == 0 ? "0" : d.toPlainString();
	}

	/** Plain decimal text with minFraction to maxFraction decimals, e.g. (2.5, 2, 2) gives "2.50". */
	public String decimalFormatText(Object value, int minFraction, int maxFraction) {
		if (value == null) {
			return "";
		}
		// US symbols keep the point as decimal separator whatever the device locale; e.g. (2.345,
		// 0, 2) gives "2.35" and (1234, 0, 2) gives "1234" with grouping off.
		DecimalFormat df = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
		df.setGroupingUsed(false);
		df.setMinimumFractionDigits(minFraction);
		df.setMaximumFractionDigits(maxFraction);
		df.setRoundingMode(RoundingMode.HALF_UP);
		return df.format(toDecimal(value));
	}

	public String percentFormatText(BigDecimal value) {
		return decimalFormatText(value) + "%";
	}

	/** Thousands separators in the integer part: "-1234567.89" gives "-1,234,567.89". */
	public String addCommaToText(String text) {
		if (text == null || !isNumber(text)) {
			return text;
		}
		// Existing commas are removed first, so "12,34" comes out as "1,234"; a leading "+" is
		// dropped and a "-" kept.
		String s = text.replace(",", "").trim();
		String sign = s.startsWith("-") ? "-" : "";
		s = s.startsWith("-") || s.startsWith("+") ? s.substring(1) : s;
		int dot = s.indexOf('.');
		String intPart = dot >= 0 ? s.substring(0, dot) : s;
		StringBuilder sb = new StringBuilder(intPart);
		// Inserts from the right end of the integer part, every third digit; e.g. "1234567" gets a
		// comma at 4 and then at 1, giving "1,234,567".
		for (int i = intPart.length() - 3; i > 0; i -= 3) {
			sb.insert(i, ',');
		}
		return sign + sb + (dot >= 0 ? s.substring(dot) : "");
	}

	/** Captions are shown through fromHtml: keep their line breaks and runs of spaces. */
	public String processSpecialChars(String text) {
		if (text == null) {
			return "";
		}
		// CRLF is turned into one break first, so it does not give two; each pair of spaces
		// becomes "&nbsp; ", so three spaces give "&nbsp;" and two plain spaces, which fromHtml
		// shows as three.
		return text.replace("\r\n", "\n").replace("\n", "<br/>").replace("  ", "&nbsp; ");
	}

	public String toUpperCaseAMPM(String text) {
		if (text == null) {
			return null;
		}
		// Matches am, pm, a.m. or p.m. at the start of a word in any case, e.g. "10 am" gives "10
		// AM" and "p.m." gives "P.M.".
		Matcher m = Pattern.compile("\\b(am|pm|a\\.m\\.|p\\.m\\.)", Pattern.CASE_INSENSITIVE).matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, m.group(1).toUpperCase(Locale.US));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public boolean isNumber(String text) {
		if (StringUtils.isNullOrEmpty(text)) {
			return false;
		}
		try {
			// The parse is only a test; its value is discarded.
			toDecimal(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** 0 when the text is a number, 1 otherwise. */
	public int isValidNumber(String text) {
		// Inverted on purpose to the usual boolean: 0 means valid.
		return isNumber(text) ? 0 : 1;
	}

	/** 0 when the address is valid, 1 otherwise. */
	public int isValidEmail(String email) {
		return email != null && StringUtils.validEmail(email.trim()) ? 0 : 1;
	}

	/** 0 when every address of a "," or ";" separated list is valid, 1 otherwise. */
	public int isValidEmails(String emails) {
		if (StringUtils.isNullOrEmpty(emails)) {
			return 1;
		}
		for (String email : emails.split("[,;]")) {
			if (isValidEmail(email) != 0) {
				return 1;
			}
		}
		return 0;
	}

	/** Degrees, minutes and seconds with the hemisphere, e.g. 10.5 "lat" gives 10°30'0.00"N. */
	public String formatGps(double coordinate, String type) {
		String hemisphere = "lat".equals(type) ? (coordinate < 0 ? "S" : "N") : (coordinate < 0 ? "W" : "E");
		double c = Math.abs(coordinate);
		// Whole degrees, then the fraction times 60 gives minutes and its fraction times 60 gives
		// seconds; e.g. -73.9857 "lon" gives 73°59'8.52"W. Any type other than "lat" is treated as
		// longitude.
		int degrees = (int) c;
		double minutesFull = (c - degrees) * 60;
		int minutes = (int) minutesFull;
		double seconds = (minutesFull - minutes) * 60;
		// Locale.US keeps the decimal point in the seconds whatever the device language.
		return String.format(Locale.US, "%d\u00B0%d'%.2f\"%s", degrees, minutes, seconds, hemisphere);
	}

	/** A location answer as "lat lon alt acc": commas and runs of blanks become single spaces. */
	public String parseLocationString(String location) {
		if (location == null) {
			return "";
		}
		// E.g. "12.5,45.1, 0,  5" gives "12.5 45.1 0 5".
		return location.replace(",", " ").trim().replaceAll("\\s+", " ");
	}

	/**
	 * Rounds a time to the minute interval: rounding "up", "down", or nearest otherwise.
	 * E.g. 10:07 with interval 15 gives 10:00 (down or nearest) or 10:15 (up).
	 */
	public Date roundingDateTime(int minuteInterval, String rounding, Date date) {
		// An interval of 0 or 1 leaves the time untouched, seconds included.
		if (date == null || minuteInterval <= 1) {
			return date;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int minutes = cal.get(Calendar.MINUTE);
		// Intervals count from the top of the hour, so with 7 the steps are 0, 7, 14 ... 56.
		int rest = minutes % minuteInterval;
		// Nearest rounds down when the remainder is under half the interval; e.g. 10:08 with 15
		// has remainder 8, and 16 is not under 15, so it goes up to 10:15.
		if ("up".equalsIgnoreCase(rounding)) {
			minutes += rest == 0 ? 0 : minuteInterval - rest;
		} else if ("down".equalsIgnoreCase(rounding) || rest * 2 < minuteInterval) {
			minutes -= rest;
		} else {
			minutes += minuteInterval - rest;
		}
		// Minutes are cleared and added back, so a result of 60 rolls into the next hour; e.g.
		// 10:53 up with 15 gives 11:00.
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.MINUTE, minutes);
		return cal.getTime();
	}

	/** A numeric calculation result shown with the question's decimals, commas and percent sign. */
	public String getFormatCalculateText(FormEntryPrompt fep) {
		String text = fep.getAnswerText();
		if (!isNumber(text)) {
			return text == null ? "" : text;
		}
		BigDecimal value = toDecimal(text);
		// Percent answers are stored as fractions; e.g. 0.125 with one decimal becomes 12.500,
		// then "12.5", then "12.5%".
		if (fep.isPercent()) {
			value = value.multiply(new BigDecimal(100));
		}
		int decimals = fep.isDecPlaceNull() ? CommonConsts.UNSET_DECIMAL_PLACE : fep.getDecPlace();
		// With no decimal setting the value keeps up to UNSET_DECIMAL_PLACE decimals without
		// trailing zeros; with one, exactly that many are shown.
		String s = fep.isDecPlaceNull() ? decimalFormatText(value) : decimalFormatText(value, decimals, decimals);
		if (fep.isShowComma()) {
			s = addCommaToText(s);
		}
		return fep.isPercent() ? s + "%" : s;
	}

	// ---------------------------------------------------------------- form engine queries

	private static TreeElement element(FormEntryModel m, FormIndex fi) {
		if (m == null || fi == null || fi.getReference() == null) {
			return null;
		}
		// Returns null when the model, index or its reference is missing.
		FormInstance instance = m.getForm().getInstance();
		TreeElement e = instance.resolveReference(fi.getReference());
		// A repeat with no instance yet does not resolve, so its template node is used instead.
		return e != null ? e : instance.getTemplatePath(fi.getReference());
	}

	/** A table (grid) group is a node of data type 18. */
	public boolean isTableGroup(FormEntryModel m, FormIndex fi) {
		TreeElement e = element(m, fi);
		return e != null && e.dataType == TABLE_DATA_TYPE;
	}

	public boolean isUseCheckList(FormEntryModel m, FormIndex fi) {
		TreeElement e = element(m, fi);
		// The flag is compared as text, so "0" and "false" mean off and anything else on; a
		// missing element is off.
		String flag = e == null ? "0" : String.valueOf(e.bUseCheckList);
		return isTableGroup(m, fi) && !"0".equals(flag) && !"false".equals(flag);
	}

	/** A facings table: a table whose lookup filters its rows by an aisle column. */
	public boolean isLUFacings(FormEntryModel m, FormIndex fi) {
		return isTableGroup(m, fi) && facingsLookup(element(m, fi)) != null;
	}

	private static Lookup facingsLookup(TreeElement table) {
		// Children are checked in order and the first lookup that names both an aisle column and a
		// key field is taken.
		for (int i = 0; table != null && i < table.getNumChildren(); i++) {
			Lookup lu = table.getChildAt(i).getLookup();
			if (lu != null && !StringUtils.isNullOrEmpty(lu.aisleColumn) && lu.lookupField != null) {
				return lu;
			}
		}
		return null;
	}

	public boolean isPOD(FormEntryModel m, FormIndex fi) {
		TreeElement e = element(m, fi);
		return e != null && e.isPOD();
	}

	public boolean isVariableCountRepeat(FormEntryModel m, FormIndex fi) {
		// True only for a repeat group whose repeat count comes from another node.
		IFormElement e = m.getForm().getChild(fi);
		return e instanceof GroupDef && ((GroupDef) e).getRepeat() && ((GroupDef) e).getCountReference() != null;
	}

	public boolean isVariableCountRepeat(FormEntryModel m, TreeReference ref) {
		GroupDef g = FormDef.findGroupDefByRef(ref, m.getForm());
		return g != null && g.getRepeat() && g.getCountReference() != null;
	}

	public int getVariableCountRepeat(FormEntryModel m, FormIndex fi) {
		return m.getVariableCountRepeat(fi);
	}

	/**
	 * The store a facings table is filtered by: the answer of the question named like the key
	 * column of the table's lookup. With no index the first facings table of the form is used.
	 */
	public String getStoreIdValue(FormEntryController fc, FormIndex fi) {
		FormEntryModel m = fc.getModel();
		TreeElement root = m.getForm().getInstance().getRoot();
		// lu stays null when fi is null or the given table has no facings lookup; the loop then
		// takes the first table in depth-first order that has one.
		Lookup lu = fi != null ? facingsLookup(element(m, fi)) : null;
		for (TreeElement e : descendants(root)) {
			if (lu != null) {
				break;
			}
			if (e.dataType == TABLE_DATA_TYPE) {
				lu = facingsLookup(e);
			}
		}
		if (lu == null) {
			return "";
		}
		// Only the first name of a comma separated key field is used, e.g. "StoreId,Region" looks
		// for StoreId; names are matched ignoring case.
		String key = lu.lookupField.split(",")[0].trim();
		// The first node in depth-first order with that name and a value wins; an empty answer
		// there skips to later nodes.
		for (TreeElement e : descendants(root)) {
			if (key.equalsIgnoreCase(e.getName()) && e.getValue() != null) {
				return e.getValue().getDisplayText();
			}
		}
		return "";
	}

	/**
	 * Depth-first, parents before children, with root itself left out; a null root gives an empty
	 * list.
	 */
	private static List<TreeElement> descendants(TreeElement root) {
		List<TreeElement> out = new ArrayList<TreeElement>();
		for (int i = 0; root != null && i < root.getNumChildren(); i++) {
			TreeElement child = root.getChildAt(i);
			out.add(child);
			out.addAll(descendants(child));
		}
		return out;
	}

	/** The prompt of the question bound to the node (a repeat template matches its first instance). */
	public FormEntryPrompt getFormEntryPromptByTreeElement(FormEntryController fc, TreeElement node) {
		if (node == null) {
			return null;
		}
		FormEntryModel m = fc.getModel();
		// genericize removes the instance indexes on both sides, so any instance of a repeated
		// question matches the first one the walk meets.
		TreeReference target = node.getRef().genericize();
		FormIndex idx = FormIndex.createBeginningOfFormIndex();
		// Walks every form index from the start and returns null when none is a question bound to
		// the node.
		for (idx = m.getForm().incrementIndex(idx); idx.isInForm(); idx = m.getForm().incrementIndex(idx)) {
			if (m.getEvent(idx) == FormEntryController.EVENT_QUESTION && idx.getReference().genericize().equals(target)) {
				return m.getQuestionPrompt(idx);
			}
		}
		return null;
	}

	/**
	 * Score per category: {possible, scored, order}. A question with a score category adds the
	 * highest numeric choice value as possible and the chosen value as scored; categories keep
	 * their first-seen order. A non-empty filter keeps only the categories it names.
	 */
	public Hashtable<String, float[]> scoreAnswers(FormEntryController fc, String filter) {
		Hashtable<String, float[]> scores = new Hashtable<String, float[]>();
		FormEntryModel m = fc.getModel();
		// Spaces around the commas are dropped, so "Safety , Quality" gives two names; names then
		// match exactly, case included.
		List<String> wanted = StringUtils.isNullOrEmpty(filter) ? null : Arrays.asList(filter.split("\\s*,\\s*"));
		for (FormIndex idx = m.getForm().incrementIndex(FormIndex.createBeginningOfFormIndex()); idx.isInForm(); idx = m
				.getForm().incrementIndex(idx)) {
			if (m.getEvent(idx) != FormEntryController.EVENT_QUESTION) {
				continue;
			}
			FormEntryPrompt fep = m.getQuestionPrompt(idx);
			String category = fep.getCategory();
			// Questions without a category, summary controls, questions without choices and
			// categories outside the filter add nothing.
			if (StringUtils.isNullOrEmpty(category) || fep.isScoreSummaryControl() || fep.getSelectChoices() == null
					|| (wanted != null && !wanted.contains(category))) {
				continue;
			}
			float possible = 0;
			// possible is the largest numeric choice value and never below 0, so choices that are
			// all negative add 0.
			for (SelectChoice choice : fep.getSelectChoices()) {
				if (isNumber(choice.getValue())) {
					possible = Math.max(possible, toDecimal(choice.getValue()).floatValue());
				}
			}
			float[] score = scores.get(category);
			if (score == null) {
				// The third slot records the category's position when first seen: 0 for the first,
				// 1 for the second, and so on.
				score = new float[] { 0, 0, scores.size() };
				scores.put(category, score);
			}
			score[0] += possible;
			String answer = fep.getAnswerValue() == null ? null : String.valueOf(fep.getAnswerValue().getValue());
			// A select-one answer carries a Selection, whose choice value is used; other answers
			// use their text. E.g. choices 0, 1 and 2 with 1 chosen add 2 possible and 1 scored.
			if (fep.getAnswerValue() != null && fep.getAnswerValue().getValue() instanceof Selection) {
				answer = ((Selection) fep.getAnswerValue().getValue()).getValue();
			}
			// A missing or non-numeric answer still counts toward possible but adds nothing to
			// scored.
			if (isNumber(answer)) {
				score[1] += toDecimal(answer).floatValue();
			}
		}
		return scores;
	}

	/** True when another row of the same table holds the same answer in this column. */
	public boolean isDupplicatedInSameColumn(FormEntryModel m, FormIndex fi, IAnswerData answer) {
		TreeElement cell = element(m, fi);
		// The cell must have a row above it and a table above that; otherwise there are no sibling
		// rows to compare.
		if (answer == null || cell == null || cell.getParent() == null || cell.getParent().getParent() == null) {
			return false;
		}
		TreeElement row = cell.getParent();
		String text = answer.getDisplayText();
		// Sibling rows are the table's children with the row's name; the current row is skipped by
		// identity, not by content.
		for (Object o : row.getParent().getChildrenWithName(row.getName())) {
			TreeElement other = ((TreeElement) o).getChild(cell.getName(), 0);
			// Compares display text with the same-named cell at multiplicity 0 in each other row.
			if (o != row && other != null && other.getValue() != null && text.equals(other.getValue().getDisplayText())) {
				return true;
			}
		}
		return false;
	}

	public boolean isAllowDupplicated(FormEntryModel m, TreeReference ref) {
		TreeElement e = m.getForm().getInstance().resolveReference(ref);
		return e != null && e.isShowDuplicateValue();
	}

	/** Length or value bounds of the question's constraint, e.g. ". >= 3 and . <= 9" gives {"3", "9"}. */
	public void getMinMaxOfConstraint(FormEntryPrompt fep, FormEntryModel m, String[] minMax) {
		Constraint c = fep.getTreeElement().getConstraint();
		if (c == null || c.constraint == null) {
			return;
		}
		String expr = c.constraint instanceof XPathConditional ? ((XPathConditional) c.constraint).xpath : c.constraint.toString();
		// Only integer literals after a comparison are read; each match overwrites the earlier
		// one, so the last lower and last upper bound win.
		Matcher mt = Pattern.compile("(>=|<=|>|<)\\s*(\\d+)").matcher(expr);
		while (mt.find()) {
			int n = Integer.parseInt(mt.group(2));
			String op = mt.group(1);
			// Strict bounds move by one: ". > 3 and . < 10" gives {"4", "9"}; a side with no bound
			// keeps whatever minMax held.
			if (op.startsWith(">")) {
				minMax[0] = String.valueOf(op.equals(">") ? n + 1 : n);
			} else {
				minMax[1] = String.valueOf(op.equals("<") ? n - 1 : n);
			}
		}
	}

	/** Columns of a lookup table that arrive encrypted (kept by the form synchronizer). */
	public static List<String> getEncryptedColumns(Context ctx, String table) {
		List<String> cols = new ArrayList<String>();
		String value = ctx.getSharedPreferences(ENCRYPTED_COLUMNS_PREFS_NAME, Context.MODE_PRIVATE).getString(table, "");
		// Blank entries are skipped and names trimmed, e.g. "name, ssn," gives [name, ssn]; an
		// unknown table gives an empty list.
		for (String col : value.split(",")) {
			if (col.trim().length() > 0) {
				cols.add(col.trim());
			}
		}
		return cols;
	}

	/** Remembers which form uses a lookup table. */
	public void setFormPathByLookupTable(Context ctx, String table, String formPath) {
		if (table != null && formPath != null) {
			// Stored in the lookup preferences as "<table>_form_path"; null table or path stores
			// nothing.
			ctx.getSharedPreferences(LookupUtils.LOOKUP_PREFS_NAME, 0).edit().putString(table + "_form_path", formPath).commit();
		}
	}

	/** The lookup table is on the device with its key and destination columns. */
	public boolean isValidLookup(Context ctx, Lookup lookup) {
		if (lookup == null || StringUtils.isNullOrEmpty(lookup.lookupTable)) {
			return false;
		}
		List<String> cols = new ArrayList<String>();
		// Key columns come first, then the right-hand side of each "a=b" field mapping, e.g.
		// "name=Cust Name" adds Cust Name.
		if (lookup.lookupField != null) {
			cols.addAll(Arrays.asList(lookup.lookupField.split(",")));
		}
		if (!StringUtils.isNullOrEmpty(lookup.getFieldList())) {
			for (String field : lookup.getFieldList().split(",")) {
				if (field.contains("=")) {
					cols.add(field.split("=")[1]);
				}
			}
		}
		for (int i = 0; i < cols.size(); i++) {
			// Each column is wrapped in double quotes before the table check, so names with spaces
			// are passed intact.
			cols.set(i, "\"" + cols.get(i).trim() + "\"");
		}
		FileDbAdapter db = new FileDbAdapter(ctx);
		try {
			db.openReadOnly();
			// With no columns at all, null is passed and only the table is checked; any failure to
			// open or query counts as not valid.
			return db.isValidLookupTable(lookup.lookupTable, cols.isEmpty() ? null : cols.toArray(new String[0]));
		} catch (Exception e) {
			return false;
		} finally {
			db.closeReadOnly();
		}
	}

	/**
	 * A signature made in bulk is written beside the record's internal copy; it is moved next to
	 * the record so the widget finds it. Returns the instance path the widget works with.
	 */
	public String reLocationSignature(Context ctx, String instancePath, FormEntryPrompt prompt) {
		String answer = prompt.getAnswerText();
		if (instancePath == null || StringUtils.isNullOrEmpty(answer)) {
			return instancePath;
		}
		File folder = new File(instancePath).getParentFile();
		File target = new File(folder, answer);
		// The internal copy has the same relative path with APP_PATH swapped for
		// INTERNAL_APP_PATH.
		File internal = new File(new File(instancePath.replace(GlobalConstants.APP_PATH, GlobalConstants.INTERNAL_APP_PATH))
				.getParentFile(), answer);
		// Moves only when the record folder has no such file; the internal copy is deleted only
		// after copyFile reports success, so a failed copy keeps it.
		if (!target.exists() && internal.exists() && FileUtils.copyFile(internal, target)) {
			internal.delete();
		}
		// The instance path is returned unchanged in every case.
		return instancePath;
	}

	// ---------------------------------------------------------------- records, media and forms on disk

	public String getFormEntryIntent(Activity act) {
		return FormViewUtils.getInstance().getFormEntryIntent(act);
	}

	/** Whether the form of a listed record is on the device (a form row with an existing file). */
	public boolean checkExistFormPath(String projectId, String formId, String formKey) {
		return getFormPath(ctx(), projectId, formId, formKey) != null;
	}

	private static String getFormPath(Context ctx, String projectId, String formId, String formKey) {
		FileDbAdapter db = new FileDbAdapter(ctx);
		Cursor c = null;
		try {
			db.openReadOnly();
			c = db.fetchFormByProjectFormKey(projectId, formId, formKey);
			if (c != null && c.getCount() > 0) {
				String path = c.getString(c.getColumnIndex(FileDbAdapter.KEY_FILEPATH));
				// A row whose file has been deleted counts as no form, so records of that form are
				// treated as missing their form.
				return path != null && new File(path).exists() ? path : null;
			}
		} catch (Exception e) {
			Log.e(TAG, "getFormPath: " + e);
		} finally {
			if (c != null) {
				c.close();
			}
			db.closeReadOnly();
		}
		return null;
	}

	/** Records can be retrieved only for forms that are on the device. */
	public boolean isAllowRetrieve(Context ctx, String formKey) {
		FileDbAdapter db = new FileDbAdapter(ctx);
		Cursor c = null;
		try {
			db.openReadOnly();
			c = db.fetchFormByFormId(formKey);
			// True as soon as any form row matches formKey; the file on disk is not checked here.
			return c != null && c.getCount() > 0;
		} finally {
			if (c != null) {
				c.close();
			}
			db.closeReadOnly();
		}
	}

	private static String mediaStamp() {
		// Milliseconds are included, so two names made within the same second still differ.
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
	}

	/**
	 * A new media file in the record's folder: type (P photo, D drawing, S signature), form id
	 * and time, keeping the extension of fileName, e.g. ".../S_F1_20240304_140509_123.jpg".
	 */
	public String getNewMediaName(Context ctx, String type, String instancePath, String fileName, String formId) {
		String folder = instancePath.substring(0, instancePath.lastIndexOf('/') + 1);
		int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
		// fileName's extension counts only when its dot comes after the last '/', so
		// "dir.v2/photo" gets ".jpg"; a null fileName also gets ".jpg".
		String ext = dot >= 0 && dot > fileName.lastIndexOf('/') ? fileName.substring(dot) : ".jpg";
		String base = folder + type + "_" + formId + "_" + mediaStamp();
		String name = base + ext;
		// A taken name gets _2, _3 and so on before the extension until a free one is found.
		for (int i = 2; new File(name).exists(); i++) {
			name = base + "_" + i + ext;
		}
		return name;
	}

	/** A new name for an edited media file, in its folder and with its form id. */
	public String getNewMediaName(Context ctx, String path, String type) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		String[] parts = name.split("_");
		// Reads the form id back from names built above, like "P_F1_" plus the stamp: at least
		// three parts and a one-letter first part give F1, anything else "UNKNOWN_FORM_ID".
		String formId = parts.length >= 3 && parts[0].length() == 1 ? parts[1] : "UNKNOWN_FORM_ID";
		return getNewMediaName(ctx, type, path, name, formId);
	}

	public boolean isSignatureFile(String fileName) {
		// Only the file name is checked, not the folders above it.
		return fileName != null && fileName.substring(fileName.lastIndexOf('/') + 1).startsWith("S_");
	}

	/** Links to media in a downloaded record end with "&fileName=<file>". */
	public boolean validateMediaLink(String text) {
		return text != null && text.startsWith("http") && text.contains("fileName=");
	}

	public String parseMediaFileNameFromLink(String link) {
		// Takes the text after the last "fileName=" up to any next "&", then URL-decodes; e.g.
		// "...&fileName=my%20pic.jpg&v=2" gives "my pic.jpg".
		String name = link.substring(link.lastIndexOf("fileName=") + "fileName=".length());
		int amp = name.indexOf('&');
		return Uri.decode(amp >= 0 ? name.substring(0, amp) : name);
	}

	/**
	 * Fetches every media link of a downloaded record into its folder. Stops when the task is
	 * cancelled; returns the number of files fetched.
	 */
	public int downloadMediaFiles(String instancePath, String folder, String formId, AsyncTask<?, ?, ?> task) {
		int count = 0;
		try {
			String xml = new String(FileUtils.getFileAsBytes(new File(instancePath)), "UTF-8");
			// The record XML is matched as raw text: a link is element text starting with http or
			// https that holds fileName=.
			Matcher m = Pattern.compile(">\\s*(https?://[^<\\s]*fileName=[^<\\s]*)\\s*<").matcher(xml);
			while (m.find()) {
				if (task != null && task.isCancelled()) {
					break;
				}
				// Raw XML text keeps "&amp;" escaped, so it is turned back into "&" before the
				// request.
				String link = m.group(1).replace("&amp;", "&");
				if (downloadFileToTemp(link, folder + "/" + parseMediaFileNameFromLink(link), null)) {
					count++;
				}
			}
		} catch (Exception e) {
			// A read error ends the loop and returns the count reached so far; a failed single
			// download is skipped and the loop goes on.
			Log.e(TAG, "downloadMediaFiles: " + e);
		}
		return count;
	}

	/** Copies a record's folder under destRoot and returns the path of the copied record. */
	public String createNewInstanceFolder(String instancePath, String destRoot) {
		File src = new File(instancePath);
		File folder = src.getParentFile();
		if (folder == null || !folder.exists() || !FileUtils.createFolder(destRoot)) {
			return null;
		}
		File dest = new File(destRoot, folder.getName());
		// The copy keeps the record folder's name and adds _2, _3 and so on when that name is
		// taken under destRoot.
		for (int i = 2; dest.exists(); i++) {
			dest = new File(destRoot, folder.getName() + "_" + i);
		}
		if (!FileUtils.createFolder(dest.getAbsolutePath())) {
			return null;
		}
		File[] files = folder.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			// Only plain files are copied, not subfolders; the first failed copy returns null and
			// leaves the partial copy in place.
			if (files[i].isFile() && !FileUtils.copyFile(files[i], new File(dest, files[i].getName()))) {
				return null;
			}
		}
		return new File(dest, src.getName()).getAbsolutePath();
	}

	/** Deletes backups older than the purge schedule (days), or all of them; returns how many. */
	public int purgeBackupData(Context ctx, boolean all) {
		int days;
		try {
			// A setting that is not a number counts as 60 days.
			days = Integer.parseInt(settings(ctx).getString(ServerPreferences.KEY_AUTO_BACKUP, "60"));
		} catch (NumberFormatException e) {
			days = 60;
		}
		// A schedule of 0 or less keeps every backup unless all is true.
		if (!all && days <= 0) {
			return 0;
		}
		// The limit is formatted as yyyyMMddHHmmss text, so string order matches time order for
		// create dates stored in the same format; days * 86400000L is long arithmetic and does not
		// overflow.
		String limit = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(System.currentTimeMillis() - days * 86400000L));
		int count = 0;
		FileDbAdapter db = new FileDbAdapter(ctx);
		Cursor c = null;
		try {
			db.open();
			c = db.fetchFilesByType(FileDbAdapter.TYPE_BACKUP, null, null);
			// Starts where fetchFilesByType leaves the cursor and stops once it passes the last
			// row.
			while (c != null && !c.isAfterLast()) {
				String created = c.getString(c.getColumnIndex(FileDbAdapter.KEY_CREATE_DATE));
				String path = c.getString(c.getColumnIndex(FileDbAdapter.KEY_FILEPATH));
				long id = c.getLong(c.getColumnIndex(FileDbAdapter.KEY_ID));
				// All values of the row are read before the cursor moves and before the folder and
				// row are deleted.
				c.moveToNext();
				if (all || (created != null && created.compareTo(limit) < 0)) {
					// Deletes the whole folder that holds the backup file, the path up to its last
					// '/'.
					FileUtils.deleteFolder(path.substring(0, path.lastIndexOf('/') + 1));
					db.deleteFile(id);
					count++;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "purgeBackupData: " + e);
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
		return count;
	}

	/** Deletes app logs older than the log purge schedule in days ("1000000" keeps them). */
	public void purgeMobileAppLogs(Context ctx) {
		long days;
		try {
			days = Long.parseLong(settings(ctx).getString(ServerPreferences.KEY_PURGE_MOBILE_APP_LOGS, "30"));
		} catch (NumberFormatException e) {
			days = 30;
		}
		// E.g. the default 30 keeps logs changed in the last 30 days; "1000000" days puts the
		// limit before 1970, so nothing is deleted.
		long limit = System.currentTimeMillis() - days * 86400000L;
		File[] logs = new File(GlobalConstants.LOGCAT_PATH).listFiles();
		for (int i = 0; logs != null && i < logs.length; i++) {
			// Only plain files directly in LOGCAT_PATH are checked, not subfolders.
			if (logs[i].isFile() && logs[i].lastModified() < limit) {
				logs[i].delete();
			}
		}
	}

	/** A record needs the bulk signature again when one of its bulk-signature fields is empty. */
	public boolean isNeedToReBulk(File instance, String bulkSignature) {
		if (StringUtils.isNullOrEmpty(bulkSignature) || !instance.exists()) {
			return false;
		}
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(instance);
			for (String field : bulkSignature.split(",")) {
				// Element names are matched at any depth; one blank element of any listed name
				// makes the answer true.
				NodeList nodes = doc.getElementsByTagName(field.trim());
				for (int i = 0; i < nodes.getLength(); i++) {
					if (nodes.item(i).getTextContent().trim().length() == 0) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			// A parse failure counts as not needing the signature.
			Log.e(TAG, "isNeedToReBulk: " + e);
		}
		return false;
	}

	/** A record is complete when every required question of its form has an answer. */
	public boolean isCompletedRecord(String instancePath) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(instancePath));
			// The form is the .xmlorg copy beside the record with the same base name; with no copy
			// the record counts as complete.
			String formPath = instancePath.substring(0, instancePath.lastIndexOf('.')) + ".xmlorg";
			if (!new File(formPath).exists()) {
				return true;
			}
			String form = new String(FileUtils.getFileAsBytes(new File(formPath)), "UTF-8");
			// Required fields are found by matching bind elements whose required attribute comes
			// after nodeset and reads exactly true().
			Matcher m = Pattern.compile("<bind[^>]*nodeset=\"([^\"]+)\"[^>]*required=\"true\\(\\)\"").matcher(form);
			while (m.find()) {
				String name = m.group(1).substring(m.group(1).lastIndexOf('/') + 1);
				// Only the last step of the bind path is used, so every element of that name
				// anywhere in the record must have text.
				NodeList nodes = doc.getElementsByTagName(name);
				for (int i = 0; i < nodes.getLength(); i++) {
					if (nodes.item(i).getTextContent().trim().length() == 0) {
						return false;
					}
				}
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "isCompletedRecord: " + e);
			// Any parse or read error counts as incomplete.
			return false;
		}
	}

	// ---------------------------------------------------------------- per-record flags

	private static SharedPreferences records(Context ctx) {
		return ctx.getSharedPreferences(RECORD_PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static void putRecord(Context ctx, String path, String what, Object value) {
		SharedPreferences.Editor ed = records(ctx).edit();
		if (value instanceof Boolean) {
			// Keys are the record path, "#" and the flag name, e.g. ".../rec.xml#trigger".
			ed.putBoolean(path + "#" + what, (Boolean) value);
		} else if (value instanceof Long) {
			ed.putLong(path + "#" + what, (Long) value);
		} else {
			// Values other than Boolean and Long are stored as text, null as "".
			ed.putString(path + "#" + what, value == null ? "" : value.toString());
		}
		ed.commit();
	}

	private static boolean recordFlag(Context ctx, String path, String what) {
		return records(ctx).getBoolean(path + "#" + what, false);
	}

	public void setRetrieveTypeOfRecord(Context ctx, String path, String type) {
		putRecord(ctx, path, "retrieveType", type);
		// The download time is stamped as well, which getStatusOfRecord compares with the file's
		// modified time.
		putRecord(ctx, path, "downloaded", System.currentTimeMillis());
	}

	public String getRetrieveTypeOfRecord(Context ctx, String path) {
		return records(ctx).getString(path + "#retrieveType", "");
	}

	public boolean isRetrieveRecord(String path) {
		// Reads through the static context, so it works where no Context is at hand.
		return path != null && !getRetrieveTypeOfRecord(ctx(), path).equals("");
	}

	/** A retrieved record has status "saved" once it was saved after its download, "" before. */
	public String getStatusOfRecord(Context ctx, String path) {
		long downloaded = records(ctx).getLong(path + "#downloaded", 0);
		// E.g. a record stamped at download whose file was written after that reads "saved"; a
		// record never stamped (0) reads "" whatever its file time.
		return downloaded > 0 && new File(path).lastModified() > downloaded ? "saved" : "";
	}

	/** Encrypted answers of retrieved or dispatched records stay hidden unless the account may view them. */
	public boolean isRetrieveDispatchEncryptedRecord(String path) {
		Context c = ctx();
		String account = getMdtAccount(c);
		// All three must hold: the record was retrieved or lies under DISPATCH_PATH, the account
		// uses field encryption, and it lacks the right to view encrypted fields.
		return path != null && (isRetrieveRecord(path) || path.contains(GlobalConstants.DISPATCH_PATH))
				&& AesUtilsIOS.getInstance().isFieldEncryption(c, account)
				&& !AesUtilsIOS.getInstance().isViewEncryptedFields(c, account);
	}

	public void setRecordNeedToTrigger(Context ctx, String path, boolean need) {
		putRecord(ctx, path, "trigger", need);
	}

	public boolean isRecordNeedToTrigger(Context ctx, String path) {
		return recordFlag(ctx, path, "trigger");
	}

	public void setLocalRecordNeedToTrigger(Context ctx, String path, boolean need) {
		putRecord(ctx, path, "localTrigger", need);
	}

	public boolean isLocalRecordNeedToTrigger(Context ctx, String path) {
		return recordFlag(ctx, path, "localTrigger");
	}

	public void setLocalRecordNeedToClearSignature(Context ctx, String path, boolean need) {
		putRecord(ctx, path, "clearSignature", need);
	}

	public boolean isLocalRecordNeedToClearSignature(Context ctx, String path) {
		return recordFlag(ctx, path, "clearSignature");
	}

	public void setRecordForwardReplyToSender(Context ctx, String path, boolean reply) {
		putRecord(ctx, path, "replyToSender", reply);
	}

	public boolean isRecordForwardReplyToSender(Context ctx, String path) {
		return recordFlag(ctx, path, "replyToSender");
	}

	/** Time zone offset (minutes) the record was made in, "" when unknown. */
	public void setTimezoneOfRecord(Context ctx, String path, String timezone) {
		putRecord(ctx, path, "timezone", timezone);
	}

	public String getTimezoneOfRecord(Context ctx, String path) {
		return records(ctx).getString(path + "#timezone", "");
	}

	/** The server key (sms_key) of the record stored at path, "" when it has none. */
	public String getRecordKey(String path) {
		FileDbAdapter db = new FileDbAdapter(ctx());
		Cursor c = null;
		try {
			db.openReadOnly();
			c = db.fetchFilesByPath(path, null);
			// "" when no files row has this path.
			return c != null && c.getCount() > 0 ? c.getString(c.getColumnIndex(FileDbAdapter.KEY_SMS_KEY)) : "";
		} finally {
			if (c != null) {
				c.close();
			}
			db.closeReadOnly();
		}
	}

	/** Marks a retrieved record that is sent as a new record (InstanceUploaderTask sends it without key). */
	public String createRetrievePrefix() {
		// The current time in milliseconds makes each prefix value distinct.
		return RETRIEVE_PREFIX + System.currentTimeMillis();
	}

	public boolean containsRetrievePrefix(String smsKey) {
		// Matches the prefix anywhere in the key, and a null key gives false.
		return smsKey != null && smsKey.contains(RETRIEVE_PREFIX);
	}

	// ---------------------------------------------------------------- server calls

	/** GETs url into path (replacing it); true on status 200. */
	public boolean downloadFileToTemp(String url, String path, DownloadFileListener listener) {
		try {
			HttpConnUtil conn = new HttpConnUtil(url, HttpConnUtil.METHOD.GET);
			conn.excecute();
			// The listener hears the status code before the cancel check, even for a failed
			// request.
			if (listener != null) {
				listener.setResponseCode(conn.getReponseCode());
			}
			// A cancel noticed after the response still discards the body, so nothing is written.
			if (conn.getReponseCode() != 200 || conn.getOutputByte() == null
					|| (listener != null && listener.isDownloadCancelled())) {
				return false;
			}
			// The parent folder is created when missing, so callers may pass a path in a folder
			// that does not exist yet.
			File file = new File(path);
			if (file.getParentFile() != null) {
				FileUtils.createFolder(file.getParent());
			}
			// append false replaces an existing file, and only after a 200 with a body; any
			// exception returns false.
			FileOutputStream out = new FileOutputStream(file, false);
			out.write(conn.getOutputByte());
			out.close();
			return true;
		} catch (Exception e) {
			Log.e(TAG, "downloadFileToTemp " + url + ": " + e);
			return false;
		}
	}

	private static String withMobileKey(String url, String key) {
		// A URL that already holds "id=" is left alone; otherwise id goes after "?" or "&" as
		// needed, e.g. "list" gives "list?id=K" and "list?x=1" gives "list?x=1&id=K".
		return url.contains("id=") ? url : url + (url.contains("?") ? "&" : "?") + "id=" + Uri.encode(key);
	}

	/** GETs the form list into CACHE_PATH/formsynclist.xml; returns the status code (0 on failure). */
	public int downloadFormListN(Context ctx, String url, DownloadFileListener listener) {
		String key = getMobileKey(ctx);
		try {
			// A missing mobile key still sends the request with an empty id; IOException gives 0.
			return fetchToFile(withMobileKey(url, key == null ? "" : key), GlobalConstants.CACHE_PATH + FORM_LIST_FILE, listener);
		} catch (IOException e) {
			Log.e(TAG, "downloadFormListN: " + e);
			return 0;
		}
	}

	/** GETs url; a 200 body replaces target (any old target is removed first). Returns the status. */
	private int fetchToFile(String url, String target, DownloadFileListener listener) throws IOException {
		File file = new File(target);
		// The old file is deleted before the request, so a failed or non-200 answer leaves no list
		// rather than a stale one.
		file.delete();
		HttpConnUtil conn = new HttpConnUtil(url, HttpConnUtil.METHOD.GET);
		conn.excecute();
		int code = conn.getReponseCode();
		if (listener != null) {
			listener.setResponseCode(code);
			// A cancelled listener gets the code back without the body being written, even on 200.
			if (listener.isDownloadCancelled()) {
				return code;
			}
		}
		if (code == 200 && conn.getOutputByte() != null) {
			FileUtils.createFolder(file.getParent());
			FileOutputStream out = new FileOutputStream(file);
			out.write(conn.getOutputByte());
			out.close();
		}
		return code;
	}

	/**
	 * Asks the server whether the account may work: 200 fine, 900 locked, 971/981/984 blocked
	 * (0 when the server cannot be reached).
	 */
	public int checkAccount(Context ctx, String phoneNumber, String pin) {
		// Both time-outs default to 60 seconds.
		return checkAccount(ctx, phoneNumber, pin, false, false, 60000);
	}

	public int checkAccount(Context ctx, String phoneNumber, String pin, boolean showProgress, boolean quiet, int timeoutMs) {
		Context c = ctx != null ? ctx : ctx();
		String key = getMobileKey(c);
		// Without a registered key no request is made; the HTTP status itself is the answer, and
		// any exception gives 0.
		if (key == null) {
			return 0;
		}
		try {
			// timeoutMs is used for both the connect and read time-outs.
			HttpConnUtil conn = new HttpConnUtil("https://account-server.example/checkAccount?id=" + Uri.encode(key), "UTF-8",
					HttpConnUtil.METHOD.GET, timeoutMs, timeoutMs);
			conn.excecute();
			return conn.getReponseCode();
		} catch (Exception e) {
			Log.e(TAG, "checkAccount: " + e);
			return 0;
		}
	}

	/** POSTs the parameters ({name, value} pairs) as a query and returns the answer text. */
	public static String queryJSON(String url, String[][] params) throws IOException {
		StringBuilder sb = new StringBuilder(url);
		for (int i = 0; params != null && i < params.length; i++) {
			// Each value is URL-encoded and "?" starts the query only when url has none; e.g. "q"
			// with {{"a", "1 2"}} gives "q?a=1%202".
			sb.append(i == 0 && !url.contains("?") ? "?" : "&").append(params[i][0]).append('=').append(Uri.encode(params[i][1]));
		}
		HttpConnUtil conn = new HttpConnUtil(sb.toString());
		conn.excecute();
		// Any status other than 200 gives null.
		return conn.getReponseCode() == 200 ? conn.getOuputStr() : null;
	}

	// ---------------------------------------------------------------- dispatches (jobs)

	public Vector<String> getDispatchQueue() {
		// Returns the shared static queue itself, so changes made by callers affect
		// downloadDispatchEntry's duplicate check.
		return sDispatchQueue;
	}

	/** GETs the list of new dispatches into CACHE_PATH/dispatchsynclist.xml; returns the status. */
	public int downloadDispatchListN(String url, DownloadFileListener listener) throws IOException {
		String key = getMobileKey(ctx());
		// No registered key gives 0 without a request.
		return key == null ? 0 : fetchToFile(withMobileKey(url, key), GlobalConstants.CACHE_PATH + DISPATCH_LIST_FILE, listener);
	}

	private int downloadDispatchList() {
		try {
			return downloadDispatchListN(RECORD_LIST_URL, null);
		} catch (IOException e) {
			Log.e(TAG, "downloadDispatchList: " + e);
			return 0;
		}
	}

	/**
	 * Reads the downloaded dispatch list into {forms (projectId, formId), new records, records
	 * already on the device}. A record row is {url, projectId, projectName, formId, recordName,
	 * formKey, smsKey, timezone, startTime, endTime}. With check, only records whose form is on
	 * the device count, and those stored already go to the third list.
	 */
	public Vector<ArrayList<String[]>> getNewRecord(boolean check) {
		Vector<ArrayList<String[]>> result = new Vector<ArrayList<String[]>>();
		ArrayList<String[]> forms = new ArrayList<String[]>();
		ArrayList<String[]> newRecords = new ArrayList<String[]>();
		ArrayList<String[]> existing = new ArrayList<String[]>();
		// The three lists are added before parsing, so the vector always has three entries, empty
		// when the file is missing and partly filled when parsing fails midway.
		result.add(forms);
		result.add(newRecords);
		result.add(existing);
		File list = new File(GlobalConstants.CACHE_PATH + DISPATCH_LIST_FILE);
		if (!list.exists()) {
			return result;
		}
		try {
			NodeList records = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(list).getElementsByTagName("record");
			for (int i = 0; i < records.getLength(); i++) {
				String[] row = parseRecord((Element) records.item(i));
				// Rows without a project id or form id are skipped entirely.
				if (row[1].equals("") || row[3].equals("")) {
					continue;
				}
				// Every kept row adds its project and form, duplicates included, even when its
				// form is not on the device.
				forms.add(new String[] { row[1], row[3] });
				// Without check every kept row counts as new.
				if (!check) {
					newRecords.add(row);
				} else if (isStoredRecord(row[6])) {
					// With check, a server key already in the database goes to the third list.
					existing.add(row);
				} else if (checkExistFormPath(row[1], row[3], row[5])) {
					// Otherwise the record counts as new only when its form is on the device; the
					// rest appear only in the forms list.
					newRecords.add(row);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getNewRecord: " + e);
		}
		return result;
	}

	static String[] parseRecord(Element r) {
		String recordName = r.getAttribute("recordName");
		String display = "";
		NamedNodeMap attrs = r.getAttributes();
		for (int k = 0; k < attrs.getLength(); k++) {
			if (attrs.item(k).getNodeName().startsWith("displayField_")) {
				// All displayField_ values are joined with " | " in the order the attribute map
				// lists them, e.g. "Smith | Main St".
				display += (display.equals("") ? "" : " | ") + attrs.item(k).getNodeValue();
			}
		}
		// The display fields win; without them recordName is used, and without that the form name.
		if (!display.trim().equals("")) {
			recordName = display;
		} else if (recordName.equals("")) {
			recordName = r.getAttribute("formName");
		}
		return new String[] { r.getAttribute("url"), r.getAttribute("projectId"), r.getAttribute("projectName"),
				r.getAttribute("formId"), recordName, r.getAttribute("formKey"), r.getAttribute("id"),
				r.getAttribute("timezone"), r.getAttribute("startTime"), r.getAttribute("endTime") };
	}

	private boolean isStoredRecord(String smsKey) {
		FileDbAdapter db = new FileDbAdapter(ctx());
		Cursor c = null;
		try {
			db.openReadOnly();
			// A record is stored when a dispatch row has this server key.
			c = db.fetchDispatchBySmsKey(smsKey);
			return c != null && c.getCount() > 0;
		} finally {
			if (c != null) {
				c.close();
			}
			db.closeReadOnly();
		}
	}

	/** Downloads every new dispatch record at once; returns how many were stored. */
	public int downloadDispatchData() {
		Context c = ctx();
		if (c == null || downloadDispatchList() != 200) {
			return 0;
		}
		// Only new records whose form is on the device, as getNewRecord(true) gives them.
		ArrayList<String[]> rows = getNewRecord(true).get(1);
		// The counter gets the number of rows found before any download, while the return value
		// counts the records actually stored.
		GCMUtils.addDownloadedTotal(rows.size());
		int count = 0;
		for (String[] row : rows) {
			if (storeDispatchRecord(c, row, null) != null) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Without a row id: lists new dispatches as entries (type dispatch, status Received, the
	 * record url as path) to be downloaded when opened; returns how many were added. With a row
	 * id: downloads that entry's record; returns 1 when it was stored.
	 */
	public int downloadDispatchEntries(String caller, String rowId) {
		Context c = ctx();
		if (c == null) {
			return 0;
		}
		Log.i(TAG, "downloadDispatchEntries from " + caller + ", row " + rowId);
		// With a row id only that entry is downloaded, and no list request is made.
		if (rowId != null) {
			return downloadDispatchEntry(c, rowId) ? 1 : 0;
		}
		if (downloadDispatchList() != 200) {
			return 0;
		}
		int count = 0;
		FileDbAdapter db = new FileDbAdapter(c);
		try {
			db.open();
			for (String[] row : getNewRecord(true).get(1)) {
				// The record URL is stored as the entry's path; a result of -1 means the entry was
				// not created, and that row is neither saved, reported nor counted.
				if (db.createDispatchEntry(row[0], FileDbAdapter.TYPE_DISPATCH, CommonConsts.RECEIVED, row[1], row[2], row[3],
						row[4], row[5], row[6]) != -1) {
					db.updateStartEndTime(row[0], row[8], row[9]); // the agenda and calendar list the entry on its day
					// The whole row is saved tab-joined under "entry#" plus the server key, so
					// downloadDispatchEntry can rebuild it later.
					own(c).edit().putString("entry#" + row[6], TextUtils.join("\t", row)).commit();
					// Entries are reported as received when listed, not when their record is
					// fetched later.
					reportReceived(c, row[6]);
					count++;
				}
			}
		} finally {
			db.close();
		}
		return count;
	}

	private boolean downloadDispatchEntry(Context c, String rowId) {
		String smsKey = null;
		String url = null;
		FileDbAdapter db = new FileDbAdapter(c);
		Cursor cur = null;
		try {
			db.open();
			cur = db.fetchDispatchEntry(rowId);
			if (cur != null && cur.getCount() > 0) {
				url = cur.getString(cur.getColumnIndex(FileDbAdapter.KEY_FILEPATH));
				smsKey = cur.getString(cur.getColumnIndex(FileDbAdapter.KEY_SMS_KEY));
				// The entry is marked DOWNLOADING in the database before the queue check below.
				db.lockDispatchEntry(url, CommonConsts.DOWNLOADING);
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
			db.close();
		}
		// A missing entry, or one already being fetched, returns false; a duplicate call finds its
		// row id in the queue.
		if (url == null || sDispatchQueue.contains(rowId)) {
			return false;
		}
		sDispatchQueue.add(rowId);
		try {
			String saved = own(c).getString("entry#" + smsKey, "");
			// The -1 limit keeps trailing empty fields, so a row ending in empty start and end
			// times still has 10 parts.
			String[] row = saved.split("\t", -1);
			// Fewer than 10 parts, e.g. no saved row, leaves only the URL and the server key
			// known.
			if (row.length < 10) {
				row = new String[] { url, "", "", "", "", "", smsKey, "", "", "" };
			}
			// The URL from the database wins over the one in the saved row.
			row[0] = url;
			// Passing the row id makes storeDispatchRecord update this entry instead of adding a
			// row, and skips reporting it as received a second time.
			boolean stored = storeDispatchRecord(c, row, rowId) != null;
			if (stored) {
				own(c).edit().remove("entry#" + smsKey).commit();
			} else {
				// A failed download unlocks the entry so it can be tried again; the saved row is
				// kept for that retry.
				FileDbAdapter unlock = new FileDbAdapter(c);
				unlock.open();
				unlock.unlockDispatchEntry(rowId);
				unlock.close();
			}
			return stored;
		} finally {
			// The id leaves the queue whether the download succeeded, failed or threw.
			sDispatchQueue.remove(rowId);
		}
	}

	/** Downloads one dispatch entry in the background and tells the job list when it is done. */
	public void downloadSingleDispatchEntries(final String rowId) {
		new Thread(new Runnable() {
			public void run() {
				// Runs on its own new thread on each call, so the caller is not blocked.
				int count = downloadDispatchEntries("downloadSingleDispatchEntries", rowId);
				Intent i = new Intent(DispatchDataService.BROADCAST_ACTION);
				i.putExtra(DispatchDataService.KEY_COUNT, count);
				// The broadcast carries the number stored, 0 or 1, for the job list to refresh.
				ctx().sendBroadcast(i);
			}
		}).start();
	}

	/**
	 * Downloads a dispatch record (and its media) into DISPATCH_PATH beside a copy of its form,
	 * stores it with an empty status, as the job list and the recall expect of a job not yet viewed
	 * (a new row, or the entry rowId), and tells the server it was received.
	 */
	String storeDispatchRecord(Context c, String[] row, String rowId) {
		try {
			HttpConnUtil conn = new HttpConnUtil(row[0], HttpConnUtil.METHOD.GET);
			conn.excecute();
			// A non-200 answer or an empty body stores nothing and returns null.
			if (conn.getReponseCode() != 200 || StringUtils.isNullOrEmpty(conn.getOuputStr())) {
				return null;
			}
			// Tabs and line breaks become spaces before validateFileName, and the name is cut to
			// 100 characters.
			String name = FileUtils.validateFileName(row[4].replaceAll("[\\r\\n\\t]", " "));
			name = name.length() > 100 ? name.substring(0, 100) : name;
			String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
			String folder = GlobalConstants.DISPATCH_PATH + name + "_" + stamp;
			// Folder names carry the time to the second; a clash adds _2, _3 and so on.
			for (int i = 2; new File(folder).exists(); i++) {
				folder = GlobalConstants.DISPATCH_PATH + name + "_" + stamp + "_" + i;
			}
			if (!FileUtils.createFolder(folder)) {
				return null;
			}
			// The XML file is named after its folder, so folder X_stamp holds X_stamp.xml.
			String xml = folder + "/" + new File(folder).getName() + ".xml";
			FileOutputStream out = new FileOutputStream(xml);
			out.write(conn.getOutputByte());
			out.close();
			String formPath = getFormPath(c, row[1], row[3], row[5]);
			if (formPath != null) {
				// The .xmlorg copy beside the record is what isCompletedRecord reads; with no form
				// on the device no copy is made.
				FileUtils.copyFile(new File(formPath), new File(xml.substring(0, xml.length() - 4) + ".xmlorg"));
			}
			// Media failures do not fail the record; downloadMediaFiles only counts what it
			// fetched.
			downloadMediaFiles(xml, folder, row[3], null);
			FileDbAdapter db = new FileDbAdapter(c);
			try {
				db.open();
				// No row id adds a new files row; a row id turns the listed entry into the stored
				// record.
				if (rowId == null) {
					db.createRecordFile(xml, FileDbAdapter.TYPE_DISPATCH, "", row[1], row[2], row[3],
							row[4], row[5], row[6]);
				} else {
					db.updateDispatchEntry(rowId, xml, FileDbAdapter.TYPE_DISPATCH, "");
				}
				// Start and end times are written only when at least one of them is present.
				if (!row[8].equals("") || !row[9].equals("")) {
					db.updateStartEndTime(xml, row[8], row[9]);
				}
			} finally {
				db.close();
			}
			setTimezoneOfRecord(c, xml, row[7]);
			// Every stored dispatch is flagged for triggering under its new XML path.
			setRecordNeedToTrigger(c, xml, true);
			if (rowId == null) {
				reportReceived(c, row[6]);
			}
			return xml;
		} catch (Exception e) {
			Log.e(TAG, "storeDispatchRecord " + row[0] + ": " + e);
			// Any exception gives null; a folder already created stays on disk.
			return null;
		}
	}

	private void reportReceived(Context c, String smsKey) {
		try {
			// A failed report is only logged and does not undo the stored record.
			HttpConnUtil conn = new HttpConnUtil(DISPATCH_STATUS_URL + "?id=" + Uri.encode(smsKey) + "&status="
					+ CommonConsts.RECEIVED + "&mobileKey=" + Uri.encode(getMobileKey(c)));
			conn.excecute();
		} catch (Exception e) {
			Log.e(TAG, "reportReceived " + smsKey + ": " + e);
		}
	}

	// ---------------------------------------------------------------- recalls

	/** A recalled dispatch waiting for the user's acknowledgement (DISPATCH_RECALL_PREFS_NAME). */
	public static class DispatchRecallRecord {
		/**
		 * Wraps the stored JSON; the getters use optString, so a missing key reads as "".
		 */
		private final JSONObject json;

		DispatchRecallRecord(JSONObject json) {
			this.json = json;
		}

		public String getRecordKey() {
			return json.optString("smskey");
		}

		public String getRecordName() {
			return json.optString("recordName");
		}

		public String getRecallBy() {
			return json.optString("recalledBy");
		}

		public String getFilePath() {
			return json.optString("filePath");
		}

		public String getMobileKey() {
			return json.optString("mobileKey");
		}

		public String getNotificationID() {
			return json.optString("notificationID");
		}

		public String getStatus() {
			return json.optString("status");
		}

		public void setStatus(String status) {
			try {
				// Changes only the in-memory JSON; setDispatchRecallRecord must be called to store
				// the new status.
				json.put("status", status);
			} catch (JSONException e) {
				Log.e(TAG, "setStatus: " + e);
			}
		}
	}

	private static SharedPreferences recalls(Context ctx) {
		return ctx.getSharedPreferences(DISPATCH_RECALL_PREFS_NAME, 0);
	}

	public Hashtable<String, DispatchRecallRecord> getNotFailedDispatchRecallRecords(Context ctx) {
		Hashtable<String, DispatchRecallRecord> result = new Hashtable<String, DispatchRecallRecord>();
		// Keys of the map are the preference keys, which are the server keys.
		for (Map.Entry<String, ?> e : recalls(ctx).getAll().entrySet()) {
			try {
				DispatchRecallRecord rec = new DispatchRecallRecord(new JSONObject(String.valueOf(e.getValue())));
				// ACK_FAILED records are left out and every other status is kept; values that are
				// not valid JSON are logged and skipped.
				if (!"ACK_FAILED".equals(rec.getStatus())) {
					result.put(e.getKey(), rec);
				}
			} catch (JSONException ex) {
				Log.e(TAG, "recall record " + e.getKey() + ": " + ex);
			}
		}
		return result;
	}

	public void setDispatchRecallRecord(Context ctx, DispatchRecallRecord rec) {
		// Stored under the record's smskey field, replacing any earlier value for that key.
		recalls(ctx).edit().putString(rec.getRecordKey(), rec.json.toString()).commit();
	}

	public void removeDispatchRecallRecord(Context ctx, String recordKey) {
		recalls(ctx).edit().remove(recordKey).commit();
	}

	/** Opens the recall notice for the user to acknowledge, if any recall waits. */
	public void showAcknowlegdeMessage(Context ctx) {
		if (getNotFailedDispatchRecallRecords(ctx).isEmpty()) {
			return;
		}
		Intent i = new Intent(ctx, DispatchRecallActivity.class);
		// Passes the record being edited, if any, so the recall screen knows what is open.
		i.putExtra("DISPATCH_RECALL_CURRENT_RECORD", own(ctx).getString("current_edit_record", ""));
		// NEW_TASK lets a non-Activity context start the screen.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(i);
	}

	/** Queues a recall of a dispatch stored on this mobile, with a notification; false when unknown. */
	boolean saveRecall(Context ctx, String smsKey, String recalledBy) {
		// An already queued key returns false, so each recall is counted and notified once.
		if (recalls(ctx).contains(smsKey)) {
			return false;
		}
		FileDbAdapter db = new FileDbAdapter(ctx);
		Cursor c = null;
		try {
			db.openReadOnly();
			c = db.fetchDispatchBySmsKey(smsKey);
			// Only dispatches known to this mobile's database are queued.
			if (c == null || c.getCount() == 0) {
				return false;
			}
			// The low 12 bits of the key's hash (0 to 4095) are added to 5000, giving ids from
			// 5000 to 9095; two keys can share an id, and the later notification then replaces the
			// earlier.
			int id = 5000 + (smsKey.hashCode() & 0xfff);
			String name = c.getString(c.getColumnIndex(FileDbAdapter.KEY_FORMNAME));
			JSONObject json = new JSONObject();
			// recordName and formName both take the form name column.
			json.put("mobileKey", getMobileKey(ctx)).put("smskey", smsKey)
					.put("projectId", c.getString(c.getColumnIndex(FileDbAdapter.KEY_PROJECT_ID))).put("recordName", name)
					.put("formId", c.getString(c.getColumnIndex(FileDbAdapter.KEY_FORMID))).put("formName", name)
					.put("recalledBy", recalledBy).put("status", "RECALL")
					.put("keyID", c.getString(c.getColumnIndex(FileDbAdapter.KEY_ID)))
					.put("filePath", c.getString(c.getColumnIndex(FileDbAdapter.KEY_FILEPATH))).put("notificationID", String.valueOf(id));
			// The record is saved before the notification, so a failure in posting it still leaves
			// the recall queued.
			recalls(ctx).edit().putString(smsKey, json.toString()).commit();
			Notification n = generateServiceNotification(ctx, ctx.getString(R.string.dispatch_recall_message, name, recalledBy));
			// Replacing the flags with AUTO_CANCEL drops the ongoing flag set by
			// generateServiceNotification, so a tap clears the notice.
			n.flags = Notification.FLAG_AUTO_CANCEL;
			Intent open = new Intent(ctx, DispatchRecallActivity.class).putExtra("DISPATCH_RECALL_CURRENT_RECORD", "");
			// The notification id doubles as request code, giving each notice its own
			// PendingIntent.
			n.contentIntent = PendingIntent.getActivity(ctx, id, open, PendingIntent.FLAG_IMMUTABLE);
			((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, n);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "saveRecall " + smsKey + ": " + e);
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
			db.closeReadOnly();
		}
	}

	/** Fetches the recalled dispatches of this mobile; returns how many new recalls were queued. */
	public int downloadRecallDispatchData() {
		Context c = ctx();
		String key = c == null ? null : getMobileKey(c);
		if (key == null) {
			return 0;
		}
		int count = 0;
		try {
			// The same list endpoint with recall=true answers with the recalled records.
			HttpConnUtil conn = new HttpConnUtil(RECORD_LIST_URL + "?id=" + Uri.encode(key) + "&recall=true", HttpConnUtil.METHOD.GET);
			conn.excecute();
			if (conn.getReponseCode() != 200 || StringUtils.isNullOrEmpty(conn.getOuputStr())) {
				return 0;
			}
			NodeList records = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(conn.getOutputByte())).getElementsByTagName("record");
			for (int i = 0; i < records.getLength(); i++) {
				Element r = (Element) records.item(i);
				// Only recalls newly queued by saveRecall are counted; known or unknown dispatches
				// add nothing.
				if (saveRecall(c, r.getAttribute("id"), r.getAttribute("recalledBy"))) {
					count++;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "downloadRecallDispatchData: " + e);
		}
		return count;
	}

	/** Answers a push request for a dispatch status; a recall answer is queued for the user. */
	public void getDispatchStatusResult(final String reqId) {
		// Runs on its own new thread, so the push handler returns at once.
		new Thread(new Runnable() {
			public void run() {
				Context c = ctx();
				try {
					HttpConnUtil conn = new HttpConnUtil(DISPATCH_STATUS_URL + "?reqID=" + Uri.encode(reqId) + "&mobileKey="
							+ Uri.encode(String.valueOf(getMobileKey(c))), HttpConnUtil.METHOD.GET);
					conn.excecute();
					String body = conn.getOuputStr();
					// Only a 200 answer whose body starts as a JSON object is read; other answers
					// are dropped.
					if (conn.getReponseCode() == 200 && body.trim().startsWith("{")) {
						JSONObject json = new JSONObject(body);
						// Only errorcode 988 with a newly queued recall opens the acknowledgement
						// screen.
						if ("988".equals(json.optString("errorcode"))
								&& saveRecall(c, json.optString("id"), json.optString("recalledby"))) {
							showAcknowlegdeMessage(c);
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "getDispatchStatusResult: " + e);
				}
			}
		}).start();
	}

	// ---------------------------------------------------------------- location and tracking

	private static boolean hasLocationPermission(Context ctx) {
		// Either fine or coarse permission is enough.
		return ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/** Without the permission an Activity asks for it (the request screen starts tracking after). */
	public boolean checkRunTimePermission(Context ctx) {
		if (hasLocationPermission(ctx)) {
			return true;
		}
		// A non-Activity context only gets false; no screen is started.
		if (ctx instanceof Activity) {
			ctx.startActivity(new Intent(ctx, RequestLocationActivity.class));
		}
		return false;
	}

	public Intent startForegroundTrackingService(Context ctx, String startFrom) {
		Intent i = new Intent(ctx, TrackingService.class);
		i.putExtra("action_from", startFrom);
		// From Android O a background start must go through startForegroundService, after which
		// the service has to call startForeground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ctx.startForegroundService(i);
		} else {
			ctx.startService(i);
		}
		return i;
	}

	private static void saveLastLocation(Context ctx, Location loc) {
		// The keys, including the spelling lastAltitute, must match the ones getLastLocation
		// reads; values are stored as text.
		ctx.getSharedPreferences(GeoPointActivity.PREFS_NAME, 0).edit().putString("lastLatitude", Double.toString(loc.getLatitude()))
				.putString("lastLongitude", Double.toString(loc.getLongitude()))
				.putString("lastAltitute", Double.toString(loc.getAltitude()))
				.putString("lastAccuracy", Float.toString(loc.getAccuracy())).commit();
	}

	/** Starts listening to GPS and network fixes; each fix becomes the last known location. */
	public void initLocations() {
		final Context c = ctx();
		LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		// Registers only once per process; no location manager leaves mLocationListener null so a
		// later call tries again.
		if (lm == null || mLocationListener != null) {
			return;
		}
		mLocationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				saveLastLocation(c, location);
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};
		for (String provider : lm.getProviders(true)) {
			// Each enabled provider reports at most every 60 seconds or 10 metres, delivered on
			// the main looper; this class never removes the listener.
			lm.requestLocationUpdates(provider, 60000, 10, mLocationListener, Looper.getMainLooper());
		}
	}

	/** The last saved fix as {latitude, longitude, altitude, accuracy}, or null. */
	public double[] getLastLocation(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences(GeoPointActivity.PREFS_NAME, 0);
		// A saved location wins over the system's last known one, however old it is.
		if (p.contains("lastLatitude")) {
			return new double[] { Double.parseDouble(p.getString("lastLatitude", "0")), Double.parseDouble(p.getString("lastLongitude", "0")),
					Double.parseDouble(p.getString("lastAltitute", "0")), Double.parseDouble(p.getString("lastAccuracy", "0")) };
		}
		// Used only when nothing was saved yet.
		Location loc = lastKnown(ctx);
		return loc == null ? null : new double[] { loc.getLatitude(), loc.getLongitude(), loc.getAltitude(), loc.getAccuracy() };
	}

	private static Location lastKnown(Context ctx) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		if (lm == null || !hasLocationPermission(ctx)) {
			return null;
		}
		for (String provider : lm.getProviders(true)) {
			Location loc = lm.getLastKnownLocation(provider);
			// The reading with the smallest accuracy radius wins, whatever its age.
			if (loc != null && (best == null || loc.getAccuracy() < best.getAccuracy())) {
				best = loc;
			}
		}
		return best;
	}

	/**
	 * A fix no worse than maxError metres, waiting up to timeoutSeconds for one; the best fix seen
	 * when none is good enough, null without any (or without permission, which is then asked for).
	 */
	public Location captureLocation(int timeoutSeconds, int maxError) {
		final Context c = ctx();
		if (!hasLocationPermission(c)) {
			// The permission screen starts only once; later calls return null straight away.
			if (!bRequestPermission) {
				bRequestPermission = true;
				c.startActivity(new Intent(c, RequestLocationPermissionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
			return null;
		}
		Location known = lastKnown(c);
		// A known reading within maxError and less than 2 minutes (120000 ms) old is returned
		// without listening.
		if (known != null && known.getAccuracy() <= maxError && System.currentTimeMillis() - known.getTime() < 120000) {
			return known;
		}
		LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		// A one-element array lets the listener replace the best reading; it starts as the known
		// one, so an old but present reading can still be returned.
		final Location[] best = { known };
		final int limit = maxError;
		final CountDownLatch done = new CountDownLatch(1);
		// Updates arrive on this thread's looper, so the caller can block on the latch without
		// stopping delivery.
		HandlerThread thread = new HandlerThread("captureLocation");
		thread.start();
		LocationListener listener = new LocationListener() {
			public void onLocationChanged(Location loc) {
				if (best[0] == null || loc.getAccuracy() < best[0].getAccuracy()) {
					best[0] = loc;
				}
				// The first reading within the limit releases the wait; worse ones are only kept
				// when they beat the current best.
				if (loc.getAccuracy() <= limit) {
					done.countDown();
				}
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};
		try {
			for (String provider : lm.getProviders(true)) {
				// Every enabled provider reports as often as it can, with no time or distance
				// minimum.
				lm.requestLocationUpdates(provider, 0, 0, listener, thread.getLooper());
			}
			// The calling thread blocks here for up to timeoutSeconds.
			done.await(timeoutSeconds, TimeUnit.SECONDS);
		} catch (Exception e) {
			Log.e(TAG, "captureLocation: " + e);
		} finally {
			// Updates are removed and the thread stopped on every path, including a timeout or
			// exception.
			lm.removeUpdates(listener);
			thread.quit();
		}
		// The best reading is saved for getLastLocation even when it is worse than maxError.
		if (best[0] != null) {
			saveLastLocation(c, best[0]);
		}
		return best[0];
	}

	/** Compass heading in degrees (0 = north), measured for up to timeoutSeconds; 0 without sensors. */
	public double captureDirection(int timeoutSeconds) {
		SensorManager sm = (SensorManager) ctx().getSystemService(Context.SENSOR_SERVICE);
		// Both the accelerometer and the magnetic sensor are needed; missing either gives 0
		// without waiting.
		if (sm == null || sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null || sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) {
			return 0;
		}
		final float[] gravity = new float[3];
		final float[] geomagnetic = new float[3];
		final double[] heading = { 0 };
		// A heading needs one reading from each sensor, so nothing is computed until both flags
		// are set.
		final boolean[] seen = { false, false };
		final CountDownLatch done = new CountDownLatch(1);
		SensorEventListener listener = new SensorEventListener() {
			public void onSensorChanged(SensorEvent event) {
				boolean accel = event.sensor.getType() == Sensor.TYPE_ACCELEROMETER;
				System.arraycopy(event.values, 0, accel ? gravity : geomagnetic, 0, 3);
				seen[accel ? 0 : 1] = true;
				float[] r = new float[9];
				// getRotationMatrix fails during free fall or a bad reading; the loop then waits
				// for the next event.
				if (seen[0] && seen[1] && SensorManager.getRotationMatrix(r, null, gravity, geomagnetic)) {
					float[] orientation = new float[3];
					SensorManager.getOrientation(r, orientation);
					// Azimuth comes in radians from -π to π; in degrees, adding 360 and taking the
					// remainder maps it to 0 to 360, e.g. -90 becomes 270.
					heading[0] = (Math.toDegrees(orientation[0]) + 360) % 360;
					done.countDown();
				}
			}

			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		// Sensor events arrive on this thread, so the caller can wait on the latch.
		HandlerThread thread = new HandlerThread("captureDirection");
		thread.start();
		Handler handler = new Handler(thread.getLooper());
		sm.registerListener(listener, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI, handler);
		sm.registerListener(listener, sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI, handler);
		try {
			// Without a heading before the timeout, 0 is returned.
			done.await(timeoutSeconds, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so the caller still sees the interruption.
			Thread.currentThread().interrupt();
		} finally {
			sm.unregisterListener(listener);
			thread.quit();
		}
		return heading[0];
	}

	/** Location parameters appended to a status update, "" without a fix. */
	public String getLocationStringForStatus(Location loc) {
		if (loc == null) {
			return "";
		}
		// Locale.US keeps a decimal point in the numbers, which a query string needs.
		return String.format(Locale.US, "&latitude=%s&longitude=%s&altitude=%s&accuracy=%s", loc.getLatitude(), loc.getLongitude(),
				loc.getAltitude(), loc.getAccuracy());
	}

	/** The id of the user variable with the given data name, null when the account has none. */
	private static String variableId(Context ctx, String dataName) {
		for (CustomLayoutUtils.UserVariables v : CustomLayoutUtils.getInstance().getUserVariables(ctx)) {
			// Data names match ignoring case; the first match wins.
			if (dataName.equalsIgnoreCase(v.DataName)) {
				return v.ID;
			}
		}
		return null;
	}

	private static void updateVariable(Context ctx, String dataName, Object value) {
		String id = variableId(ctx, dataName);
		// A variable the account does not define is silently skipped.
		if (id != null) {
			CustomLayoutUtils.getInstance().updateUserVariable(ctx, id, value);
		}
	}

	public void updateLastTripStartTimeVariable(Context ctx, long time) {
		// A time of 0 stores null, clearing the variable instead of setting the 1970 epoch.
		updateVariable(ctx, "LastTripStartTime", time == 0 ? null : new Date(time));
	}

	public void updateLastTripStopTimeVariable(Context ctx, long time) {
		updateVariable(ctx, "LastTripStopTime", time == 0 ? null : new Date(time));
	}

	public void updateLastTripKilometersVariable(Context ctx, double km) {
		updateVariable(ctx, "LastTripKilometers", km);
	}

	public void updateLastTripMilesVariable(Context ctx, double miles) {
		updateVariable(ctx, "LastTripMiles", miles);
	}

	public double getLastTripKilometersVariable(Context ctx) {
		String id = variableId(ctx, "LastTripKilometers");
		String value = id == null ? "" : CustomLayoutUtils.getInstance().getUserVariableValue(ctx, id);
		// A missing or non-numeric value reads as 0.0.
		return isNumber(value) ? toDecimal(value).doubleValue() : 0.0;
	}

	// ---------------------------------------------------------------- partner (caregiver) accounts

	private static final String DEVICE_SETTINGS_URL = "http://device-settings.example/api/DeviceSettingApi/";

	public String getCaregiverID(Context ctx) {
		return own(ctx).getString("caregiver_id", "");
	}

	public void setCaregiverID(Context ctx, String id) {
		putOwn(ctx, "caregiver_id", id);
	}

	public String getCaregiverName(Context ctx) {
		return own(ctx).getString("caregiver_name", "");
	}

	public void setCaregiverName(Context ctx, String name) {
		putOwn(ctx, "caregiver_name", name);
	}

	/** The signed-in caregiver's name from the caregiver list, or the one saved before. */
	public String getCaregiverNameForHeader(Context ctx) {
		FileDbAdapter db = new FileDbAdapter(ctx);
		try {
			// The name from the caregiver list wins; an empty name or any failure falls back to
			// the saved one.
			String name = db.getCaregiverNameByID(db.getCaregiverJson(), getCaregiverID(ctx));
			return StringUtils.isNullOrEmpty(name) ? getCaregiverName(ctx) : name;
		} catch (Exception e) {
			return getCaregiverName(ctx);
		}
	}

	private static JSONObject deviceSettings(Context ctx) {
		try {
			// Device settings are the JSON body that checkBayadaAccount kept; none stored reads as
			// an empty object.
			return new JSONObject(own(ctx).getString("device_settings", "{}"));
		} catch (JSONException e) {
			// Text that is not valid JSON also reads as an empty object, so every option gives its
			// default.
			return new JSONObject();
		}
	}

	public String getRoleID(Context ctx) {
		return deviceSettings(ctx).optString("RoleID", "");
	}

	/** Role "1" (administrator) sees the records of every caregiver. */
	public boolean isBayadaAdminRole(Context ctx, String roleID) {
		return "1".equals(roleID);
	}

	public boolean isBayadaCaregiverReadonly(Context ctx) {
		return deviceSettings(ctx).optBoolean("ReadOnly", false);
	}

	/** Idle minutes before the partner app locks. */
	public int getBayadaTimeOut(Context ctx) {
		// 0 when the settings have no TimeOut.
		return deviceSettings(ctx).optInt("TimeOut", 0);
	}

	public boolean isBayadaAutoLogout(Context ctx) {
		return own(ctx).getBoolean("bayada_auto_logout", false);
	}

	public void updateBayadaAutoLogout(Context ctx) {
		// Copies the current AutoLogout value out of the device settings into its own key.
		putOwn(ctx, "bayada_auto_logout", deviceSettings(ctx).optBoolean("AutoLogout", false));
	}

	/**
	 * Checks the device against the partner's device register before it registers: 200 when the
	 * device may be used (its settings are kept), the register's error code (1004, 1007, 400, 404)
	 * otherwise, 0 when the device has no id or the register cannot be reached.
	 */
	public int checkBayadaAccount(Context ctx, String phoneNumber) {
		String device = getIMEIOrMACFForBayadaAccount(ctx);
		if (StringUtils.isNullOrEmpty(device)) {
			return 0;
		}
		try {
			// The account and device id go into the URL path, Base64 encoded by
			// getEncodedBayadaAccount.
			HttpConnUtil conn = new HttpConnUtil(DEVICE_SETTINGS_URL + getEncodedBayadaAccount(ctx, device), HttpConnUtil.METHOD.GET);
			conn.excecute();
			String body = conn.getOuputStr();
			// A non-200 HTTP status is returned as it is.
			if (conn.getReponseCode() != 200) {
				return conn.getReponseCode();
			}
			JSONObject json = new JSONObject(body);
			// A 200 body with an errorcode field returns that code and keeps nothing.
			if (json.has("errorcode")) {
				return json.optInt("errorcode");
			}
			// Only a body without errorcode is kept as device_settings.
			putOwn(ctx, "device_settings", body);
			return 200;
		} catch (Exception e) {
			// Any failure, including a body that is not JSON, gives 0.
			Log.e(TAG, "checkBayadaAccount: " + e);
			return 0;
		}
	}

	/** Signs the caregiver out: their cached report data goes, the next one signs in afresh. */
	public void logoutBayada(Context ctx) {
		setCaregiverID(ctx, "");
		setCaregiverName(ctx, "");
		// putOwn with null removes the key, so getBayadaLastUpdateDate returns "-1" again.
		putOwn(ctx, "bayada_last_update", null);
		// The confirmation key lives in the default preferences, so it is removed there.
		settings(ctx).edit().remove(BAYADA_LOGON_CONFIRM).commit();
		FileUtils.deleteFile(GlobalConstants.REPORT_PATH + "reportlist.xml");
	}

	public String getIMEIOrMACFForBayadaAccount(Context ctx) {
		return getDeviceID(ctx);
	}

	/** Account and device id as one URL path segment (Base64, no line breaks). */
	public String getEncodedBayadaAccount(Context ctx, String device) {
		// URL_SAFE uses "-" and "_" instead of "+" and "/", and NO_WRAP leaves out line breaks, so
		// the result fits in one path segment.
		return Base64.encodeToString((getBayadaAccount(ctx) + ":" + device).getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
	}

	public String getEncodedPhoneNumberForBayadaAccount(Context ctx) {
		return Base64.encodeToString(getMobileID(ctx).getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
	}

	public String createBayadaUpdateDate(Context ctx) {
		// The current time in the same yyyyMMddHHmmss form used for backups.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}

	/** When the report list was last refreshed, "-1" before the first time. */
	public String getBayadaLastUpdateDate(Context ctx) {
		return own(ctx).getString("bayada_last_update", "-1");
	}

	public void setBayadaLastUpdateDate(Context ctx, String date, boolean success) {
		// A failed refresh keeps the earlier date.
		if (success) {
			putOwn(ctx, "bayada_last_update", date);
		}
	}

	/** Refreshes the cached caregiver list and the caregiver names of stored records. */
	public void downloadBayadaCachedData(Context ctx, DownloadFileListener listener) {
		FileUtils.createFolder(GlobalConstants.REPORT_PATH);
		String path = GlobalConstants.REPORT_PATH + "employee.xml";
		String temp = path + ".new";
		// The list is downloaded beside the old one and replaces it only when not cancelled and
		// the old file is gone; a failure at any step keeps the old list.
		if (downloadFileToTemp("http://caregivers.example/api/CaregiverManagementApi/CaregiversMobile", temp, listener)
				&& (listener == null || !listener.isDownloadCancelled()) && (!new File(path).exists() || new File(path).delete())
				&& new File(temp).renameTo(new File(path))) {
			// Caregiver names in the database are updated only after the new list is in place.
			FileDbAdapter db = new FileDbAdapter(ctx);
			try {
				db.open();
				db.updateBayadaCaregiveInfo();
			} finally {
				db.close();
			}
		}
		// Removes a leftover download; after a successful rename there is nothing left to remove.
		new File(temp).delete();
	}
}
