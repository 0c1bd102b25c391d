/*
 * Holds app-wide constants: intent action names, sentinel GPS points, feature flags, numeric
 * response codes and status strings. Some flags are plain static fields that can be changed at
 * runtime; the final ones are compile-time constants.
 */
package com.renvorio.doforms.android.utilities;

import org.elrovex.core.model.data.GeoPointData;

public final class CommonConsts {
	public static String INTENT_FORM_ENTRY = "com.renvorio.doforms.android.action.FormEntry";
	public static String INTENT_FORM_TABLET_ENTRY = "com.renvorio.doforms.android.tablet.action.FormEntry";
	public static String INTENT_PROJECT_FORM_CHOOSER_ENTRY = "com.renvorio.doforms.android.action.ProjectFormChooser";
	/**
	 * With a private constructor, inst is the only instance, even though every other member is
	 * static.
	 */
	private CommonConsts() {}
	private static CommonConsts inst = new CommonConsts();
	public static CommonConsts getInstance() {
		return inst;
	}
	/**
	 * These sentinels are told apart by the value repeated in all four slots: -1, -2 or -3.
	 */
	public static final GeoPointData GEOPOINT_NO_GPS = new GeoPointData(new double[]{-1,-1,-1,-1});
	public static final GeoPointData GEOPOINT_GPS_ERROR = new GeoPointData(new double[]{-2,-2,-2,-2});
	public static final GeoPointData GEOPOINT_LAST_LOC = new GeoPointData(new double[]{-3,-3,-3,-3});
    /**
     * Non-final, so any code can change this value at runtime, and readers see the current value.
     */
    public static boolean RUN_AUTO_SAVE_FORM = true;
	/**
	 * Final boolean and String constants with constant initializers are inlined into the classes
	 * that use them, so changing one means recompiling those classes.
	 */
	public static final boolean RUN_GUARANTEED_DELIVERY = true;
    public static boolean FLAG_USE_GCM = true;
	public static boolean NO_MENU_MODE_FLAG = true;
	public static boolean ZXING_MODE_FLAG = true;
    public static boolean NEW_TRACKING_MODE_FLAG = false;
    public static boolean IMPROVED_SPEED_MODE_FLAG = true;
    public static boolean IMPROVED_SPEED_TRACE_LOG_FLAG = false;
	public static boolean SHOW_MENU_PAGE_FLAG = true;
	public static final boolean NO_FILL_DESTINATION = false;
	public static final String IS_AUTO_COMPLETE_NFC_SCAN = "IS_AUTO_COMPLETE_NFC_SCAN";
	public static final String SEND_FROM_AUTO_COMPLETE_NFC_SCAN = "SEND_FROM_AUTO_COMPLETE_NFC_SCAN";
    public final static int MEDIA_LIMIT = 31455232;
	public static final int UNSET_DECIMAL_PLACE = 6;
    public static final String SERVER_ERROR = "error";
    public static String BAYADA_ACCOUNT = "exampleaccount";
	public static boolean CO_3911_FLAG = false;
	public static final int TITLE_COLOR = 112543;
    public static final String DOWNLOADING = "Downloading";
    public static final String RECEIVED = "Received";
    public static final String ACKNOWNLEDGED = "Acknowledged";
    public static final String COMPLETED = "Completed";
    /**
     * The codes from 200 to 500 here match standard HTTP status codes; the 800–992 range lies
     * outside the standard HTTP range.
     */
    public static final int RESPONSE_CODE_200 = 200;
    public static final int RESPONSE_CODE_201 = 201;
	public static final int RESPONSE_CODE_301 = 301;
    public static final int RESPONSE_CODE_400 = 400;
    public static final int RESPONSE_CODE_404 = 404;
    public static final int RESPONSE_CODE_500 = 500;
    public static final int RESPONSE_CODE_401 = 401;
    public static final int RESPONSE_CODE_405 = 405;
    public static final int RESPONSE_CODE_991 = 991;
    public static final int RESPONSE_CODE_992 = 992;
    public static final int RESPONSE_CODE_900 = 900;
    public static final int RESPONSE_CODE_901 = 901;
	public static final int RESPONSE_CODE_904 = 904;
    public static final int RESPONSE_CODE_918 = 918;
    public static final int RESPONSE_CODE_922 = 922;
    public static final int RESPONSE_CODE_958 = 958;
    public static final int RESPONSE_CODE_959 = 959;
    public static final int RESPONSE_CODE_960 = 960;
    public static final int RESPONSE_CODE_981 = 981;
    public static final int RESPONSE_CODE_984 = 984;
    public static final int RESPONSE_CODE_970 = 970;
    public static final int RESPONSE_CODE_971 = 971;
    public static final int RESPONSE_CODE_953 = 953;
    public static final int RESPONSE_CODE_954 = 954;
    public static final int RESPONSE_CODE_800 = 800;
    public static final int RESPONSE_CODE_899 = 899;
	public static final int RESPONSE_CODE_941 = 941;
    public static final String RESULT_NFC = "SCAN_NFC_RESULT";
    public static final String VIEWED = "Viewed";
	public static final String REJECTED = "Rejected";
	/**
	 * Mutable, so it holds shared runtime state rather than a fixed setting.
	 */
	public static boolean isCheckLockedUsers = false;
	public static final boolean ANSWER_FALSE_IF_RELEVANT = false;
	public static final int RESPONSE_CODE_406 = 406;
	public static final int RESPONSE_CODE_409 = 409;

	/**
	 * These hold the same values as RESPONSE_CODE_404 and RESPONSE_CODE_400, so one switch
	 * statement cannot use both pairs as case labels.
	 */
	public static final int RESPONSE_CODE_BAYADA_404 = 404;
	public static final int RESPONSE_CODE_BAYADA_400 = 400;
	public static final int RESPONSE_CODE_BAYADA_1004 = 1004;
	public static final int RESPONSE_CODE_BAYADA_1007 = 1007;
	public static final int RESPONSE_CODE_LK_ERROR_HEADER_2001 = 2001;
}
