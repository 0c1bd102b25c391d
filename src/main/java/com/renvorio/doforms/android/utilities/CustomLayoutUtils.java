/*
 * Keeps per-account branding and behaviour settings for the app. A server JSON response is handed
 * in through setJsonRes, and updateCustomLayoutItems copies each recognised key into one private
 * SharedPreferences file named LAYOUT_PREFS_NAME, downloading images into the branding and
 * form-icon folders whenever a stored URL differs from the new one. Per-form icon and shading
 * records wait in two vectors until the same call writes them, after which the JSON and both
 * vectors are cleared. The getters read the file back and fall back to a resource or literal
 * default when a key is absent or unusable, so screens never touch the JSON. User variables,
 * account variables, date and time settings and geofences are refreshed from the same response,
 * and every caller shares the one instance from getInstance.
 */
package com.renvorio.doforms.android.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvorio.doforms.android.adapters.ProjectFormChooserAdapter;
import com.renvorio.doforms.android.app.App;
import com.renvorio.doforms.android.services.GeofenceMonitorService;
import com.renvorio.doforms.android.shippo.ShippoUtils;
import com.renvorio.doforms.android.tablet.activities.TabletProjectFormChooserList;
import com.renvorio.doforms.android.views.doFormsSimpleCursorAdapter3;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Singleton holding the pending JSON and queued form records; every setting it writes lives in the
 * one preference file, so keys from different features share a single name space.
 */
public class CustomLayoutUtils {
    public static final String ACCOUNT_VARIABLES = "accountVariables";
    private static final String TAG = "CustomLayoutUtils";
    public static final String LAYOUT_PREFS_NAME = "layout pref name";

    /**
     * Each color key is both the JSON field name and the preference name; updateCustomColors
     * copies exactly the keys listed in mColorItems.
     */
    public static final String COLOR_BODY = "mb_body_color";
    public static final String COLOR_FORM_TEXT = "mb_form_icon_text_color";
    public static final String COLOR_HEADER = "mb_header_color";
    public static final String COLOR_MENU_ICON = "mb_menu_icon_color";
    public static final String COLOR_SELECTION_TEXT = "mb_selection_text_color";
    public static final String COLOR_NOTICE_ALERT_BAR = "mb_notice_alert_bar_color";
    public static final String COLOR_NOTICE_ALERT_TEXT = "mb_notice_alert_text_color";
    public static final String COLOR_NOTICE_TEXT = "mb_notice_text_color";

    public static final String COLOR_NAVBAR = "mb_icon_unselected_color";
    public static final String COLOR_NAVBAR_SELECTED = "mb_icon_selected_color";
    public static final String COLOR_NAVBAR_TEXT = "mb_icon_text_color";

    public static final String COLOR_FORM_BUTTON_COLOR = "mb_form_button_color";

    /**
     * Created eagerly with the class, so getInstance needs no locking; the private constructor
     * keeps every caller on this object and its shared queues and JSON.
     */
    private static CustomLayoutUtils instance = new CustomLayoutUtils();

    
    private CustomLayoutUtils() {

    }

   
    /**
     * Pending per-form records: filled by setCustomFormLayout and setCustomFormShading, written by
     * updateCustomFormLayout and updateCustomFormShading, and emptied at the end of
     * updateCustomLayoutItems so a later call does not process them again.
     */
    Vector<CustomFormLayout> mCustomFormLayout = new Vector<CustomFormLayout>();
    Vector<CustomFormLayout> mCustomFormShading = new Vector<CustomFormLayout>();

    /**
     * One record type serves two shapes: the four-argument constructor fills only the icon fields
     * and the long constructor fills only the shading fields, leaving every other field null.
     */
    public class CustomFormLayout {
        String formKey;
        String formIconText;
        String formIconUrl;
        String formIconColor;
        
        String shading;
        String textColor;
        String headingColor;
        String borderAroundHeading;
        String borderAroundAnswer;
        String buttonShaded;
        String buttonShadedColor;
        String buttonTextColor;
        String buttonActiveTextColor;
        String labelShading;
        String labelLinesColor;
        String labelHeadingColor;
        String labelTextColor;
        String rowShading;
        String rowTextColor;
        String rowColor;
        String answerColor;
        String answerBGColor;
        String borderAnswerColor;
        
        /**
         * Suffixes appended to a form key to build preference names; for a form key "f1" the icon,
         * text and color are stored under "f1_ICON", "f1_TEXT" and "f1_COLOR".
         */
        final static String ICON = "_ICON";
        final static String TEXT = "_TEXT";
        final static String COLOR = "_COLOR";
        
        /**
         * Suffixes for the shading keys; setFormShading and the shading getters spell these same
         * strings out literally, so renaming one here would not change what is stored or read.
         */
        final static String ANSWER_TEXT_COLOR = "_ANSWER_TEXT_COLOR";
        final static String BORDER_ANSWER_COLOR = "_BORDER_ANSWER_COLOR";
        final static String HEADING_COLOR = "_HEADING_COLOR";
        final static String ROW_SHADING = "_ROW_SHADING";
        final static String ROW_COLOR = "_ROW_COLOR";
        final static String ROW_TEXT_COLOR = "_ROW_TEXT_COLOR";
        final static String BORDER_AROUND_HEADING = "_BORDER_AROUND_HEADING";
        final static String BORDER_AROUND_ANSWER = "_BORDER_AROUND_ANSWER";
        final static String SHADING = "_SHADING";
        final static String TEXT_COLOR = "_TEXT_COLOR";
        public final static String HEADING_ACTIVE_TEXT_COLOR = "_activeTextColor";
        final static String BUTTON_SHADED = "_BUTTON_SHADED";
        final static String BUTTON_SHADED_COLOR = "_BUTTON_SHADED_COLOR";
        final static String BUTTON_TEXT_COLOR = "_BUTTON_TEXT_COLOR";
        final static String BUTTON_ACTIVE_TEXT_COLOR = "_BUTTON_ACTIVE_TEXT_COLOR";
        final static String LABEL_SHADING = "_LABEL_SHADING";
        final static String LABEL_SHADING_LINES_COLOR = "_LABEL_SHADING_LINES_COLOR";
        final static String LABEL_SHADING_HEADING_COLOR = "_LABEL_SHADING_HEADING_COLOR";
        final static String LABEL_SHADING_TEXT_COLOR = "_LABEL_SHADING_TEXT_COLOR";
        final static String ANSWER_BG_TEXT_COLOR = "_ANSWER_BG_TEXT_COLOR";

        public CustomFormLayout(String formKey, String formIconText, String formIconUrl, String formIconColor) {
            this.formKey = formKey;
            this.formIconText = formIconText;
            this.formIconUrl = formIconUrl;
            this.formIconColor = formIconColor;
        }
        
        /**
         * All twenty arguments are Strings, so a swapped pair compiles silently; the order here
         * (rowColor before rowTextColor, borderAnswerColor before answerBGColor) must match the
         * call in setCustomFormShading exactly.
         */
        public CustomFormLayout(String formKey, String shading, String textColor, String headingColor, String borderAroundHeading, String buttonShaded, String buttonShadedColor, String buttonTextColor,
                                                String buttonActiveTextColor, String labelShading, String labelLinesColor, String labelHeadingColor, String labelTextColor, String rowShading,
                                                String rowColor, String rowTextColor, String borderAroundAnswer, String answerColor, String borderAnswerColor, String answerBGColor) {
            this.formKey = formKey;
            this.shading = shading;
            this.textColor = textColor;
            this.headingColor = headingColor;
            this.borderAroundHeading = borderAroundHeading;
            this.borderAroundAnswer = borderAroundAnswer;
            this.buttonShaded = buttonShaded;
            this.buttonShadedColor = buttonShadedColor;
            this.buttonTextColor = buttonTextColor;
            this.buttonActiveTextColor = buttonActiveTextColor;
            this.labelShading = labelShading;
            this.labelLinesColor = labelLinesColor;
            this.labelHeadingColor = labelHeadingColor;
            this.labelTextColor = labelTextColor;
            this.rowShading = rowShading;
            this.rowTextColor = rowTextColor;
            this.rowColor = rowColor;
            this.answerColor = answerColor;
            this.answerBGColor = answerBGColor;
            this.borderAnswerColor = borderAnswerColor;
        }
        
        

        /**
         * Only the icon fields appear, so shading records print with null text and URL.
         */
        @Override
        public String toString() {
            return "formKey: " + formKey + ", formIconText:" + formIconText + ", formIconUrl:" + formIconUrl;
        }

        
    }

    /**
     * Only queues the record; nothing is stored or downloaded until updateCustomFormLayout runs.
     * Duplicate form keys are all queued and processed in order, so the last record's text and
     * color are what remain.
     */
    public void setCustomFormLayout(String formKey, String formIconText, String formIconUrl, String formIconColor) {
        mCustomFormLayout.add(new CustomFormLayout(formKey, formIconText, formIconUrl, formIconColor));
    }
    
    /**
     * Only queues the shading values; updateCustomFormShading later writes them through
     * setFormShading, and the queue is cleared at the end of updateCustomLayoutItems.
     */
    public void setCustomFormShading(String formKey,
    		   			                    String shading,
    					                    String textColor,
    					                    String headingColor,
    					                    String borderAroundHeading,
    					                    String buttonShaded,
    					                    String buttonShadedColor,
    					                    String buttonTextColor,
    					                    String buttonActiveTextColor,
    					                    String labelShading,
    					                    String labelLinesColor,
    					                    String labelHeadingColor,
    					                    String labelTextColor,
    					                    String rowShading,
    					                    String rowColor,
    					                    String rowTextColor,
    					                    String borderAroundAnswer,
    					                    String answerColor,
                                            String borderAnswerColor,
                                            String answerBGColor) {
        mCustomFormShading.add(new CustomFormLayout(formKey,
                                                    shading,
                                                    textColor,
                                                    headingColor,
                                                    borderAroundHeading,
                                                    buttonShaded,
                                                    buttonShadedColor,
                                                    buttonTextColor,
                                                    buttonActiveTextColor,
                                                    labelShading,
                                                    labelLinesColor,
                                                    labelHeadingColor,
                                                    labelTextColor,
                                                    rowShading,
                                                    rowColor,
                                                    rowTextColor,
                                                    borderAroundAnswer,
                                                    answerColor,
                                                    borderAnswerColor,
                                                    answerBGColor));
    }

    /**
     * Removes every key in the layout file in one commit, including variables and flags, then
     * deletes both image folders; afterwards every stored URL reads as "", so the next update
     * downloads every image again.
     */
    public void clearAllCustomItems(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();

        Log.i(TAG, "clearAllCustomItems deleteFolder: " + GlobalConstants.FORM_ICON_PATH);
        FileUtils.deleteFolder(GlobalConstants.FORM_ICON_PATH);

        Log.i(TAG, "clearAllCustomItems deleteFolder: " + GlobalConstants.BRANDING_PATH);
        FileUtils.deleteFolder(GlobalConstants.BRANDING_PATH);
    }

    /**
     * Current server response: null until setJsonRes and again once updateCustomLayoutItems
     * finishes. Only updateCustomLayoutItems checks it for null; the individual update methods
     * read it directly.
     */
    JSONObject mJsonRes;

    public void setJsonRes(JSONObject jsonRes) {
        mJsonRes = jsonRes;
    }

    public JSONObject getJsonRes() {
        return mJsonRes;
    }

    /**
     * Keys copied by updateCustomColors; each is stored only if present in the JSON and accepted
     * by setCustomColor.
     */
    String mColorItems[] = { COLOR_BODY, COLOR_FORM_TEXT, COLOR_HEADER, COLOR_MENU_ICON, COLOR_SELECTION_TEXT , 
    		COLOR_NOTICE_ALERT_BAR, COLOR_NOTICE_ALERT_TEXT, COLOR_NOTICE_TEXT,
    		COLOR_NAVBAR, COLOR_NAVBAR_SELECTED, COLOR_NAVBAR_TEXT, COLOR_FORM_BUTTON_COLOR};

    /**
     * Opens the form database once for all queued icon records. For each record it downloads the
     * icon when the URL changed, stores the icon text and color, then writes URL and text to the
     * database. An exception on one record skips the remaining ones, and finally closes the
     * database in every case.
     */
    public void updateCustomFormLayout(Context context) {
        FileDbAdapter db = new FileDbAdapter(context);
        try {
            db.open();
            for (CustomFormLayout customFormLayout : mCustomFormLayout) {
                Log.i(TAG, "updateCustomFormLayout " + customFormLayout);
                setFormIcon(context, customFormLayout.formKey, customFormLayout.formIconUrl);
                setFormIconText(context, customFormLayout.formKey, customFormLayout.formIconText);
                setFormIconColor(context, customFormLayout.formKey, customFormLayout.formIconColor);
                db.updateFormIconUrlAndText(customFormLayout.formKey, customFormLayout.formIconUrl, customFormLayout.formIconText);
            }
        } catch (Exception e) {
            Log.e(TAG, "updateCustomFormLayout error: ");
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Keys absent from the JSON keep their stored value, and invalid colors are dropped by
     * setCustomColor, leaving the old one. One exception, such as a non-string value, ends the
     * loop and skips the remaining keys.
     */
    public void updateCustomColors(Context context) {

        try {
            for (String item : mColorItems) {
                if (mJsonRes.has(item)) {
                    Log.i(TAG, "updateCustomColors " + item + ": " + mJsonRes.getString(item));
                    setCustomColor(context, item, mJsonRes.getString(item));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "updateCustomColors error: ");
            e.printStackTrace();
        }

    }

    /**
     * For each icon name, setCustomBitmap downloads the image only when its URL changed, after
     * turning escaped slashes into plain ones. The tint key stores a color only when the image
     * entry was present and the tint was allowed; in every other case the stored tint is removed,
     * so an icon that loses its entry also loses its tint.
     */
    public void updateCustomBitmaps(Context context) {

        try {
            for (String item : mBitmapItems) {
                boolean useIconColor = false;
                if (mJsonRes.has(item)) {
                    Log.i(TAG, "updateCustomBitmaps " + item + ": " + mJsonRes.getString(item));
                    setCustomBitmap(context, item, mJsonRes.getString(item).replace("\\/", "/"));
                    // the icon color is kept only for URLs without "blobKey=" and "img/mobile"
                    useIconColor = !mJsonRes.getString(item).contains("blobKey=")
                            && !mJsonRes.getString(item).contains("img/mobile");
                }

                // The tint key is the bitmap name plus "_color", e.g. "mb_mmb_forms_icon" gives
                // "mb_mmb_forms_icon_color".
                String colorItem = item + BITMAP_MENU_BAR_ICON_COLOR_SUFFIX;
                if (mJsonRes.has(colorItem) && useIconColor) {
                    Log.i(TAG, "updateCustomBitmaps color:" + colorItem + ": " + mJsonRes.getString(colorItem));
                    setCustomColor(context, colorItem, mJsonRes.getString(colorItem));
                } else {
                    Log.d(TAG, "updateCustomBitmaps clear color of " + colorItem);
                    // Removal is committed per item, separately from the writes done by
                    // setCustomColor.
                    context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE).edit().remove(colorItem).commit();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "updateCustomBitmaps error: ");
            e.printStackTrace();
        }

    }

    /**
     * Unlike the other copy loops, this one catches per item, so one bad value does not skip the
     * rest. setCustomBoolean turns the text into a boolean with Boolean.valueOf, so only "true" in
     * any letter case becomes true; "1" or "yes" become false.
     */
    public void updateCustomBooleans(Context context) {

        for (String item : mBooleanItems) {
            if (mJsonRes.has(item)) {
                try {
                    Log.i(TAG, "updateCustomBooleans " + item + ": " + mJsonRes.getString(item));
                    setCustomBoolean(context, item, mJsonRes.getString(item).replace("\\/", "/"));
                } catch (Exception e) {
                    Log.e(TAG, "updateCustomBooleans error on item: " + item);
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Values are stored as received with no validation; getters that need numbers, such as
     * getFormIconTextNumberLine, parse them when read.
     */
    public void updateCustomText(Context context) {

        try {
            for (String item : mTextItems) {
                if (mJsonRes.has(item)) {
                    Log.i(TAG, "updateCustomText " + item + ": " + mJsonRes.getString(item));
                    setCustomText(context, item, mJsonRes.getString(item));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "updateCustomText error: ");
            e.printStackTrace();
        }

    }
    
    /**
     * Text keys that are also JSON field names; most are listed again as literals in mTextItems,
     * which is what updateCustomText actually copies.
     */
    public static final String TEXT_NAVBAR_TEXT = "mb_selection_text";

    public static final String TEXT_MENU_BAR_ICON_FORM = "mb_mmb_forms_icon_text";
    public static final String TEXT_MENU_BAR_ICON_PROJECT = "mb_mmb_project_icon_text";
    public static final String TEXT_MENU_BAR_ICON_DISPATCH = "mb_mmb_job_icon_text";
    public static final String TEXT_MENU_BAR_ICON_REVIEW = "mb_mmb_review_icon_text";
    public static final String TEXT_MENU_BAR_ICON_SENT = "mb_mmb_send_icon_text";
    public static final String TEXT_MENU_BAR_ICON_RETRIEVE = "mb_mmb_retrieve_icon_text";
    public static final String TEXT_MENU_BAR_ICON_REPORT = "mb_mmb_report_icon_text";
    public static final String TEXT_MENU_BAR_ICON_NOTICE = "mb_mmb_notices_icon_text";
    public static final String TEXT_MENU_BAR_ICON_SETTINGS = "mb_mmb_settings_icon_text";
    public static final String TEXT_MENU_BAR_ICON_UPDATE = "mb_mmb_update_icon_text";
    public static final String TEXT_MENU_BAR_ICON_HELP = "mb_mmb_help_icon_text";
    public static final String TEXT_MENU_BAR_ICON_LOGOUT = "mb_mmb_logout_icon_text";
    public static final String TEXT_MENU_BAR_ICON_EXIT = "mb_mmb_exit_icon_text";
    public static final String TEXT_MENU_BAR_ICON_MY_INFO = "mb_mmb_myinformation_icon_text";

    /**
     * Activity-time keys copied as plain text by updateCustomText; nothing here parses them.
     */
    public static final String TIME_IN_ACT = "timeInActivity";
    public static final String TIME_IN_ACT_PROJECT = "timeInActivitySpecificFormProject";
    public static final String TIME_IN_ACT_FORM = "timeInActivitySpecificFormForm";

    /**
     * Keys copied verbatim as strings by updateCustomText, including numeric and positional
     * settings such as the icon-text line count and WALLPAPER_POSITION; their readers parse them
     * at use time.
     */
    String mTextItems[] = { TEXT_NAVBAR_TEXT, 
    		"mb_mmb_forms_icon_text", "mb_mmb_project_icon_text", "mb_mmb_job_icon_text", 
    		"mb_mmb_review_icon_text", "mb_mmb_send_icon_text","mb_mmb_retrieve_icon_text",
    		"mb_mmb_settings_icon_text", "mb_mmb_update_icon_text", "mb_mmb_help_icon_text",
    		"mb_mmb_exit_icon_text", "mb_mmb_notices_icon_text", "mb_mmb_logout_icon_text",
    		"mb_mmb_myinformation_icon_text", VALUE_FORM_ICON_TEXT_NUMBER_LINE, WALLPAPER_POSITION, 
    		"activityTimeoutAfter",
    		"errorMessage",
    		"retryLockTime",
    		"errorRetryTimes",
    		"hint",
    		DISCLAIMER_MESSAGE,
    		"timeInActivity",
    		"timeInActivitySpecificFormProject",
    		"timeInActivitySpecificFormForm"};
    
    /**
     * Boolean key copied by updateCustomBooleans through mBooleanItems.
     */
    public static final String PREVENT_SKIP_UPDATE = "preventSkipOfUpdate";

    /**
     * Keys stored with putBoolean by updateCustomBooleans, so their readers must use getBoolean;
     * reading one as a string through getCustomText fails inside its catch and returns the default
     * instead.
     */
    String mBooleanItems[] = { 
    		"isAskForPin",
    		DISCLAIMER_SHOW,
    		JOBS_BY_PROJECT, 
    		ZEBRA_KEYBOARD, 
    		OPEN_SAVED_FORM_SCAN,
    		PREVENT_SKIP_UPDATE,
    		DISPATCH_PLUS,
    		GEOTAB_ADD_INS
    		};

    /**
     * Image keys handled by updateCustomBitmaps; each name is also the file name in the branding
     * folder, as name plus ".png".
     */
    String mBitmapItems[] = { 
    		"mb_mmb_forms_icon", "mb_mmb_project_icon", "mb_mmb_job_icon", 
    		"mb_mmb_review_icon", "mb_mmb_send_icon","mb_mmb_retrieve_icon",
    		"mb_mmb_settings_icon", "mb_mmb_update_icon", "mb_mmb_help_icon",
    		"mb_mmb_exit_icon", "mb_mmb_notices_icon", "mb_mmb_logout_icon",
    		"mb_mmb_myinformation_icon",
    		BITMAP_WALLPAPER};
    /**
     * Appended to a bitmap name to form the key of that icon's tint color.
     */
    public static final String BITMAP_MENU_BAR_ICON_COLOR_SUFFIX = "_color";

    public static final String BITMAP_WALLPAPER = "mb_wall_paper";
    
    public static final String BITMAP_MENU_BAR_ICON_FORM = "mb_mmb_forms_icon";
    public static final String BITMAP_MENU_BAR_ICON_PROJECT = "mb_mmb_project_icon";
    public static final String BITMAP_MENU_BAR_ICON_DISPATCH = "mb_mmb_job_icon";
    public static final String BITMAP_MENU_BAR_ICON_REVIEW = "mb_mmb_review_icon";
    public static final String BITMAP_MENU_BAR_ICON_SENT = "mb_mmb_send_icon";
    public static final String BITMAP_MENU_BAR_ICON_RETRIEVE = "mb_mmb_retrieve_icon";

    public static final String BITMAP_MENU_BAR_ICON_REPORT = "mb_mmb_report_icon";
    public static final String BITMAP_MENU_BAR_ICON_NOTICE = "mb_mmb_notices_icon";
    public static final String BITMAP_MENU_BAR_ICON_SETTINGS = "mb_mmb_settings_icon";
    public static final String BITMAP_MENU_BAR_ICON_UPDATE = "mb_mmb_update_icon";
    public static final String BITMAP_MENU_BAR_ICON_HELP = "mb_mmb_help_icon";
    public static final String BITMAP_MENU_BAR_ICON_LOGOUT = "mb_mmb_logout_icon";
    public static final String BITMAP_MENU_BAR_ICON_EXIT = "mb_mmb_exit_icon";    
    public static final String BITMAP_MENU_BAR_ICON_MY_INFO = "mb_mmb_myinformation_icon";

    /**
     * Each row ties one navigation button together: [0] the show key used as prefix for the _btn,
     * _in_drop_down and _in_form_view settings, [1] the bitmap name callers pass to find the row,
     * and [2] the JSON field whose value is stored under [0] plus _in_form_view. A bitmap name
     * with no row is reported hidden by every visibility check.
     */
    String mShowNavItems[][] = { { SHOW_MENU_BAR_ICON_FORM, BITMAP_MENU_BAR_ICON_FORM,FORM_VIEW_BAR_ICON_FORM }, 
                                    { SHOW_MENU_BAR_ICON_PROJECT, BITMAP_MENU_BAR_ICON_PROJECT, FORM_VIEW_BAR_ICON_PROJECT },
                                    { SHOW_MENU_BAR_ICON_REVIEW, BITMAP_MENU_BAR_ICON_REVIEW, FORM_VIEW_BAR_ICON_REVIEW },
                                    { SHOW_MENU_BAR_ICON_SEND, BITMAP_MENU_BAR_ICON_SENT, FORM_VIEW_BAR_ICON_SENT },
                                    { SHOW_MENU_BAR_ICON_GETDATA,BITMAP_MENU_BAR_ICON_RETRIEVE, FORM_VIEW_BAR_ICON_RETRIEVE},
                                    { SHOW_MENU_BAR_ICON_NOTICE,BITMAP_MENU_BAR_ICON_NOTICE, FORM_VIEW_BAR_ICON_NOTICE },
                                    { SHOW_MENU_BAR_ICON_JOB,BITMAP_MENU_BAR_ICON_DISPATCH, FORM_VIEW_BAR_ICON_DISPATCH },
                                    { SHOW_MENU_BAR_ICON_HELP,BITMAP_MENU_BAR_ICON_HELP, FORM_VIEW_BAR_ICON_HELP },
                                    { SHOW_MENU_BAR_ICON_SETTINGS,BITMAP_MENU_BAR_ICON_SETTINGS, FORM_VIEW_BAR_ICON_SETTINGS },
                                    { SHOW_MENU_BAR_ICON_UPDATE,BITMAP_MENU_BAR_ICON_UPDATE, FORM_VIEW_BAR_ICON_UPDATE },
                                    { SHOW_MENU_BAR_ICON_EXIT,BITMAP_MENU_BAR_ICON_EXIT, FORM_VIEW_BAR_ICON_EXIT },
                                    { SHOW_MENU_BAR_ICON_LOGOUT,BITMAP_MENU_BAR_ICON_LOGOUT, FORM_VIEW_BAR_ICON_LOGOUT },
                                    { SHOW_MENU_BAR_ICON_MY_INFO ,BITMAP_MENU_BAR_ICON_MY_INFO, FORM_VIEW_BAR_ICON_MY_INFO }};

    /**
     * Prefixes rather than complete keys: the stored names add _BTN, _IN_DROP_DOWN or
     * _IN_FORM_VIEW, e.g. "show_forms" becomes "show_forms_btn".
     */
    public static final String SHOW_MENU_BAR_ICON_FORM = "show_forms";
    public static final String SHOW_MENU_BAR_ICON_PROJECT = "show_projects";
    public static final String SHOW_MENU_BAR_ICON_JOB = "show_dispatch";
    public static final String SHOW_MENU_BAR_ICON_REVIEW = "show_review";
    public static final String SHOW_MENU_BAR_ICON_SEND = "show_send";
    public static final String SHOW_MENU_BAR_ICON_GETDATA = "show_get_data";

    public static final String SHOW_MENU_BAR_ICON_NOTICE = "show_notices";
    public static final String SHOW_MENU_BAR_ICON_SETTINGS = "show_settings";
    public static final String SHOW_MENU_BAR_ICON_UPDATE = "show_update";
    public static final String SHOW_MENU_BAR_ICON_HELP = "show_help";
    public static final String SHOW_MENU_BAR_ICON_LOGOUT = "show_logout";
    public static final String SHOW_MENU_BAR_ICON_EXIT = "show_exit";    
    public static final String SHOW_MENU_BAR_ICON_MY_INFO = "show_myinformation";
    /**
     * Comma-separated list of bitmap names, written by setCustomMenuOrder and split by
     * getCustomMenuOrder.
     */
    public static final String MENU_BAR_ICON_ORDER = "mb_mbb_icon_order";

    /**
     * JSON field names only; their values are stored under the show key plus _IN_FORM_VIEW, except
     * the three review sub-keys and the display key, which keep their own names.
     */
    public static final String FORM_VIEW_BAR_ICON_FORM = "show_form_view_forms_btn";
    public static final String FORM_VIEW_BAR_ICON_PROJECT = "show_form_view_projects_btn";
    public static final String FORM_VIEW_BAR_ICON_DISPATCH = "show_form_view_dispatch_btn";
    public static final String FORM_VIEW_BAR_ICON_REVIEW = "show_form_view_review_btn";
    public static final String FORM_VIEW_BAR_ICON_REVIEW_INCOMPLETE = "show_form_view_incomplete_btn";
    public static final String FORM_VIEW_BAR_ICON_REVIEW_COMPLETE = "show_form_view_complete_btn";
    public static final String FORM_VIEW_BAR_ICON_REVIEW_SENT = "show_form_view_sent_btn";
    public static final String FORM_VIEW_BAR_ICON_SENT = "show_form_view_send_btn";
    public static final String FORM_VIEW_BAR_ICON_RETRIEVE = "show_form_view_get_data_btn";
    public static final String FORM_VIEW_BAR_ICON_REPORT = "show_form_view_report_btn";
    public static final String FORM_VIEW_BAR_ICON_NOTICE = "show_form_view_notices_btn";
    public static final String FORM_VIEW_BAR_ICON_SETTINGS = "show_form_view_settings_btn";
    public static final String FORM_VIEW_BAR_ICON_UPDATE = "show_form_view_update_btn";
    public static final String FORM_VIEW_BAR_ICON_HELP = "show_form_view_help_btn";
    public static final String FORM_VIEW_BAR_ICON_LOGOUT = "show_form_view_logout_btn";
    public static final String FORM_VIEW_BAR_ICON_EXIT = "show_form_view_exit_btn";
    public static final String FORM_VIEW_BAR_ICON_MY_INFO = "show_form_view_myinformation_btn";
    public static final String FORM_VIEW_BAR_DISPLAY_ICONS_COM = "show_form_view_display_icons_com";

    public static final String _BTN = "_btn";
    public static final String _IN_DROP_DOWN = "_in_drop_down";
    public static final String _IN_FORM_VIEW = "_in_form_view";

	/**
	 * Linear search of mShowNavItems by bitmap name. A missing stored value counts as visible
	 * through the "true" default, and the comparison is exact, so "True" reads as hidden. An
	 * unknown bitmap name matches no row, returns false and logs "null_btn".
	 */
	public boolean isNavItemsBtnVisible(Context context, String bitmapName) {
		boolean visible = false;
		String showItem = null;
		for (String[] navItem : mShowNavItems) {
			if (navItem[1].equals(bitmapName)) {
				showItem = navItem[0];
				if (getCustomText(context, showItem + _BTN, "true").equals("true")) {
					visible = true;
				}
				break;
			}
		}
		Log.i(TAG, "isNavItemsBtnVisible " + showItem + _BTN + ": " + visible);
		return visible;
	}

	/**
	 * Same lookup as isNavItemsBtnVisible with the _in_drop_down setting; a missing value again
	 * counts as visible.
	 */
	public boolean isNavItemsDropDownVisible(Context context, String bitmapName) {
		boolean visible = false;
		String showItem = null;
		for (String[] navItem : mShowNavItems) {
			if (navItem[1].equals(bitmapName)) {
				showItem = navItem[0];
				if (getCustomText(context, showItem + _IN_DROP_DOWN, "true").equals("true")) {
					visible = true;
				}
				break;
			}
		}
		Log.i(TAG, "isNavItemsDropDownVisible " + showItem + _IN_DROP_DOWN + ": " + visible);
		return visible;
	}

	/**
	 * Unlike the other two checks, the default is "false", so a button shows in the form view only
	 * when its setting is explicitly "true".
	 */
	public boolean isNavItemsFormViewVisible(Context context, String bitmapName) {
		boolean visible = false;
		String showItem = null;
		for (String[] navItem : mShowNavItems) {
			if (navItem[1].equals(bitmapName)) {
				showItem = navItem[0];
				if (getCustomText(context, showItem + _IN_FORM_VIEW, "false").equals("true")) {
					visible = true;
				}
				break;
			}
		}
		Log.i(TAG, "isNavItemsFormViewVisible " + showItem + _IN_FORM_VIEW + ": " + visible);
		return visible;
	}

	/**
	 * The bar and drop-down flags are stored under their own names, while the form-view flag is
	 * read from column [2] and stored under column [0]; e.g. JSON "show_form_view_forms_btn" is
	 * saved as "show_forms_in_form_view". An exception ends the loop, so later rows and the
	 * display setting are skipped.
	 */
	public void updateNavItemsVisible(Context context) {
		try {
			for (String[] navItem : mShowNavItems) {
				if (mJsonRes.has(navItem[0] + _BTN)) {
					String item = navItem[0] + _BTN;
					Log.i(TAG, "updateNavItemsVisible " + item + ": " + mJsonRes.getString(item));
					setCustomText(context, item, mJsonRes.getString(item));
				}
				if (mJsonRes.has(navItem[0] + _IN_DROP_DOWN)) {
					String item = navItem[0] + _IN_DROP_DOWN;
					Log.i(TAG, "updateNavItemsVisible " + item + ": " + mJsonRes.getString(item));
					setCustomText(context, item, mJsonRes.getString(item));
				}
				if (mJsonRes.has(navItem[2])) {
					String item = navItem[0] + _IN_FORM_VIEW;
					Log.i(TAG, "updateNavItemsVisible " + item + ": " + mJsonRes.getString(navItem[2]));
					setCustomText(context, item, mJsonRes.getString(navItem[2]));

					// The three review sub-button settings are copied only when the review row's
					// form-view field is present, and keep their JSON names.
					if (SHOW_MENU_BAR_ICON_REVIEW.equals(navItem[0])) {
						if (mJsonRes.has(FORM_VIEW_BAR_ICON_REVIEW_INCOMPLETE)) {
							Log.i(TAG, "updateNavItemsVisible " + FORM_VIEW_BAR_ICON_REVIEW_INCOMPLETE + ": "
									+ mJsonRes.getString(FORM_VIEW_BAR_ICON_REVIEW_INCOMPLETE));
							setCustomText(context, FORM_VIEW_BAR_ICON_REVIEW_INCOMPLETE,
									mJsonRes.getString(FORM_VIEW_BAR_ICON_REVIEW_INCOMPLETE));
						}
						if (mJsonRes.has(FORM_VIEW_BAR_ICON_REVIEW_COMPLETE)) {
							Log.i(TAG, "updateNavItemsVisible " + FORM_VIEW_BAR_ICON_REVIEW_COMPLETE + ": "
									+ mJsonRes.getString(FORM_VIEW_BAR_ICON_REVIEW_COMPLETE));
							setCustomText(context, FORM_VIEW_BAR_ICON_REVIEW_COMPLETE,
									mJsonRes.getString(FORM_VIEW_BAR_ICON_REVIEW_COMPLETE));
						}
						if (mJsonRes.has(FORM_VIEW_BAR_ICON_REVIEW_SENT)) {
							Log.i(TAG, "updateNavItemsVisible " + FORM_VIEW_BAR_ICON_REVIEW_SENT + ": "
									+ mJsonRes.getString(FORM_VIEW_BAR_ICON_REVIEW_SENT));
							setCustomText(context, FORM_VIEW_BAR_ICON_REVIEW_SENT,
									mJsonRes.getString(FORM_VIEW_BAR_ICON_REVIEW_SENT));
						}
					}
				}
			}

			// Read back by isNavItemsFormViewAtLast.
			if (mJsonRes.has(FORM_VIEW_BAR_DISPLAY_ICONS_COM)) {
				Log.i(TAG, "updateNavItemsVisible " + FORM_VIEW_BAR_DISPLAY_ICONS_COM + ": "
						+ mJsonRes.getString(FORM_VIEW_BAR_DISPLAY_ICONS_COM));
				setCustomText(context, FORM_VIEW_BAR_DISPLAY_ICONS_COM,
						mJsonRes.getString(FORM_VIEW_BAR_DISPLAY_ICONS_COM));
			}
		} catch (Exception e) {
			Log.e(TAG, "updateNavItemsOrder error: ");
			e.printStackTrace();
		}
	}

	/**
	 * True when the setting is unset or exactly "last"; any other stored text gives false.
	 */
	public boolean isNavItemsFormViewAtLast(Context context) {
		boolean atLast = getCustomText(context, FORM_VIEW_BAR_DISPLAY_ICONS_COM, "last").equals("last");
		Log.i(TAG, "isNavItemsFormViewAtLast " + atLast);
		return atLast;
	}

	/**
	 * Runs only when the JSON holds the order; each row may then delete its bitmap name by plain
	 * substring replacement, which leaves the separating commas, e.g. "a,b,c" with b removed
	 * becomes "a,,c". An exception skips storing, so the previous order stays.
	 */
	public void updateNavItemsOrder(Context context) {
		String orderStr = null;
		try {
			if (mJsonRes.has(MENU_BAR_ICON_ORDER)) {
				orderStr = mJsonRes.getString(MENU_BAR_ICON_ORDER);
				Log.i("MENU_BAR_ICON_ORDER", orderStr);
				for (String[] navItem : mShowNavItems) {
					orderStr = removeNavButtonInOrder(orderStr, navItem[0], navItem[1]);
				}
				setCustomMenuOrder(context, orderStr);
			}
			Log.i(TAG, "updateNavItemsOrder " + orderStr);
		} catch (Exception e) {
			Log.e(TAG, "updateNavItemsOrder error: ");
			e.printStackTrace();
		}
	}

	// Drops the button from the order when it is hidden both in the bar and in the drop down
	private String removeNavButtonInOrder(String orderStr, String showItem, String bitmapName) throws JSONException {
		// Runs only when the bare show key is present; both suffixed fields must then exist,
		// because getString throws JSONException for a missing field and the caller's catch skips
		// storing the order. The name is removed only when both values are exactly "false".
		if (mJsonRes.has(showItem)) {
			String btnVisible = mJsonRes.getString(showItem + _BTN);
			String dropDownVisible = mJsonRes.getString(showItem + _IN_DROP_DOWN);
			if (btnVisible.equals("false") && dropDownVisible.equals("false")) {
				orderStr = orderStr.replace(bitmapName, "");
			}
		}
		return orderStr;
	}

    /**
     * Each entry is stored with its own type by updateSelectionText: font size as int, hide and
     * show-image as booleans, and the image as a downloaded URL.
     */
    String mSelectionText [] = { 
    		"mb_selection_text_font_size",
    		"mb_selection_text_hide",
    		"mb_selection_text_show_image",
    		"mb_selection_text_image"};
    public static final String MB_SELECTION_TEXT_FONT_SIZE = "mb_selection_text_font_size";
    public static final String MB_SELECTION_TEXT_HIDE = "mb_selection_text_hide";
    public static final String MB_SELECTION_TEXT_SHOW_IMAGE = "mb_selection_text_show_image";
    public static final String MB_SELECTION_TEXT_IMAGE = "mb_selection_text_image";

    /**
     * Bottom banner settings; the graphics entry is a downloaded image, the other three are plain
     * text.
     */
    public static final String BOTTOM_BANNER_GRAPHICS = "mmbBottomBorderGraphics";
    public static final String BOTTOM_BORDER_TYPE = "mmbBottomBorderType";
    public static final String BOTTOM_BORDER_URL_PATH = "mmbBottomBorderURLPath";
    public static final String BOTTOM_BORDER_FIT_TO_SCREEN = "mmbBottomBorderGraphicsStyle";
    
    String mBottomBanner[] = { 
    		BOTTOM_BANNER_GRAPHICS,
    		BOTTOM_BORDER_TYPE,
    		BOTTOM_BORDER_URL_PATH,
    		BOTTOM_BORDER_FIT_TO_SCREEN};

    /**
     * Colors are validated and stored as text; thicknesses and MMB_SCREEN_SIZE are stored as ints
     * by updateFormListAppearence.
     */
    public static final String FORM_LIST_DIVIDER_COLOR = "mmbListByRowColor1";
    public static final String FORM_LIST_DIVIDER_THICKNESS = "mmbListbyRowThickness";
    public static final String FORM_LIST_PROJECT_TEXT_COLOR = "mmbProjectListTextColor";
    public static final String FORM_LIST_TEXT_COLOR = "mmbListByRowTextColor1";
    public static final String FORM_LIST_PROJECT_DIVIDER_COLOR = "mmbProjectDividerColor";
    public static final String FORM_LIST_PROJECT_DIVIDER_THICKNESS = "mmbProjectDividerThickness";

    public static final String MMB_SCREEN_SIZE = "mmbScreensize";

    String mFormListAppearence [] = { 
    		FORM_LIST_DIVIDER_COLOR,
    		FORM_LIST_DIVIDER_THICKNESS,
    		FORM_LIST_TEXT_COLOR,
    		FORM_LIST_PROJECT_DIVIDER_COLOR,
    		FORM_LIST_PROJECT_DIVIDER_THICKNESS,
    		FORM_LIST_PROJECT_TEXT_COLOR,
    		MMB_SCREEN_SIZE
    		};

    /**
     * MAIN_MENU_GRAPHIC and the wide banner are downloaded images; the remaining keys, including
     * the narrow screen size, are stored as plain text.
     */
    public static final String MAIN_MENU_GRAPHIC = "mmbMainMenuGraphics";
    public static final String MAIN_MENU_BANNER_WIDE_GRAPHIC = "mmbHeaderBannerWideGraphic";
    public static final String MAIN_MENU_BANNER_NARROW_GRAPHIC_SCREEN_SIZE = "mmbHeaderBannerGraphicScreenSize";

    public static final String MAIN_MENU_GRAPHIC_CAPTION = "mmbMainMenuText";
    public static final String MAIN_MENU_GRAPHIC_HINT = "mmbMainMenuHint";
    public static final String MAIN_MENU_GRAPHIC_APPEARANCCE = "mmbMainMenuGraphicsApperance";

    public static final String MAIN_MENU_GRAPHIC_STYLE = "assMainMenuGraphicsStyle";
    String mMainMenuGraphic [] = {
    		MAIN_MENU_GRAPHIC,
    		MAIN_MENU_GRAPHIC_CAPTION ,
    		MAIN_MENU_GRAPHIC_HINT, 
    		MAIN_MENU_GRAPHIC_APPEARANCCE,
    		MAIN_MENU_GRAPHIC_STYLE,
    		MAIN_MENU_BANNER_WIDE_GRAPHIC,
    		MAIN_MENU_BANNER_NARROW_GRAPHIC_SCREEN_SIZE
    		};
    /**
     * Home page, auto-start and default project settings, each copied by its own setter from the
     * JSON.
     */
    public static final String SHOW_HOME_PAGE = "showHomePage";
    public static final String IS_AUTO_START_FORM = "isAutoStartForm";
    public static final String IS_AUTO_START_FORM_IN_DEFAULT_PROJECT = "isAutoStartFormInDefaultProject";
    public static final String DEFAULT_PROJECT = "defaultProject";
    /**
     * Fixed names removed by clearAccountVariables before each update; updateAccountVariables may
     * store further names taken from the JSON, and those are not in this list.
     */
    private static final String ACCOUNT_VAR_COMPANY_NAME = "accVarCompanyName";
    private static final String ACCOUNT_VAR_ADDRESS = "accVarAddress";
	private static final String ACCOUNT_VAR_CITY = "accVarCity";
	private static final String ACCOUNT_VAR_STATE = "accVarState";
	private static final String ACCOUNT_VAR_ZIP_CODE = "accVarZipCode";
	private static final String ACCOUNT_VAR_PHONE_NUMBER = "accVarPhoneNumber";
	private static final String ACCOUNT_VAR_FAX_NUMBER = "accVarFaxNumber";
	private static final String ACCOUNT_VAR_WEBSITE = "accVarWebsite";
	private static final String ACCOUNT_VAR_LICENCE_NUMBER = "accVarLicenceNumber";
	private static final String ACCOUNT_VAR_TAG_LINE = "accVarTagLine";
	private static final String ACCOUNT_VAR_DEFAULT_TAX_RATE = "accVarDefaultTaxRate";
	private static final String ACCOUNT_VAR_USING_PAYMENT = "accVarUsingPayment";
	private static final String ACCOUNT_VAR_USING_PRINTER = "accVarUsingPrinter";	
	private static final String ACCOUNT_VAR_VARIABLE1 = "accVarAccountVariable1";
	private static final String ACCOUNT_VAR_VARIABLE2 = "accVarAccountVariable2";	
	
	private static final String[] accountVariableKeys = { 
		ACCOUNT_VAR_COMPANY_NAME, 
		ACCOUNT_VAR_ADDRESS, 
		ACCOUNT_VAR_CITY,
		ACCOUNT_VAR_STATE, 
		ACCOUNT_VAR_ZIP_CODE,
		ACCOUNT_VAR_PHONE_NUMBER,
		ACCOUNT_VAR_FAX_NUMBER,
		ACCOUNT_VAR_WEBSITE,
		ACCOUNT_VAR_LICENCE_NUMBER,
		ACCOUNT_VAR_TAG_LINE,
		ACCOUNT_VAR_DEFAULT_TAX_RATE,
		ACCOUNT_VAR_USING_PAYMENT,
		ACCOUNT_VAR_USING_PRINTER,
		ACCOUNT_VAR_VARIABLE1,
		ACCOUNT_VAR_VARIABLE2	
		};
	/**
	 * Copied as strings by updateDateTimeFormat; the readers parse the text themselves, and keys
	 * absent from the JSON keep their previous values.
	 */
	private static final String ACCOUNT_DATE_FORMAT = "dateFormat";
	private static final String ACCOUNT_TIME_FORMAT = "timeFormat";
	private static final String ACCOUNT_DISPLAY_AS_MILITARY = "timeMilitary";
	private static final String ACCOUNT_TIME_ZONE_FLG = "timeZoneFlg";
	private static final String ACCOUNT_DEVICE_TIME = "deviceTime";
	private static final String ACCOUNT_TIME_ZONE_EDIT = "timezoneEdit";
	private static final String ACCOUNT_DEFAULT_TIME_ZONE_ID = "timezoneId";
	private static final String ACCOUNT_DEFAULT_TIME_ZONE_IN_MILLIS = "timezoneInMillis";
	private static final String ACCOUNT_DAY_LIGHT_SAVINGS_TIME = "dayligthSavingsTime";
	
	private static final String[] dateTimeFormatKeys = {
		ACCOUNT_DATE_FORMAT,
		ACCOUNT_TIME_FORMAT,
		ACCOUNT_DISPLAY_AS_MILITARY,
		ACCOUNT_TIME_ZONE_FLG,
		ACCOUNT_DEVICE_TIME,
		ACCOUNT_TIME_ZONE_EDIT,
		ACCOUNT_DEFAULT_TIME_ZONE_ID,
		ACCOUNT_DEFAULT_TIME_ZONE_IN_MILLIS,
		ACCOUNT_DAY_LIGHT_SAVINGS_TIME
	};

	/**
	 * Downloads only when the stored URL differs, so an unchanged URL, including both empty, costs
	 * nothing. The new URL is recorded only after a successful download, so a failed one is
	 * retried on the next update.
	 */
	public void setCustomBitmap(Context context,
			String name,
			String url) {

		Log.i(TAG, "setCustomBitmap: name:" + name + ", url:" + url);
		SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		
		String currentUrl = prefs.getString(name, "");
		Log.i(TAG, "setCustomBitmap current url:" + currentUrl);

		if (currentUrl != null
				&& !currentUrl.equals(url)) {
			int result = downloadCustomGraphic(context, name, url);
			if (result == 200) {
				Log.i(TAG, "setCustomBitmap download image successfully - name:" + name);
				editor.putString(name, url);
				editor.commit();
			}
		}
	}

	

	/**
	 * Same change check as setCustomBitmap, but the key is the form key plus "_ICON" and the file
	 * goes to the form-icon folder. After a successful download the cached bitmap for that file
	 * path is evicted so lists show the new icon.
	 */
	public void setFormIcon(Context context,
			String formName,
			String url) {
		String name = formName + CustomFormLayout.ICON;
		Log.i(TAG, "setFormIcon: name:" + name + ", url:" + url);
		SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();

		String currentUrl = prefs.getString(name, "");
		Log.i(TAG, "setFormIcon current url:" + currentUrl);

		if (currentUrl != null
				&& !currentUrl.equals(url)) {
			int result = downloadFormIcon(context, name, url);
			if (result == 200) {
				Log.i(TAG, "setFormIcon download image successfully - name:" + name);
				editor.putString(name, url);
				editor.commit();

                // Must follow the commit, because getFormIconUri returns a URI only when the icon
                // key is stored.
                Uri fileUri = getFormIconUri(context, formName);
                if (fileUri != null) {
                    Log.i(TAG, "setFormIcon - formKey:" + formName + "," + fileUri.getPath());
                    BitmapCachedUtils.getInstance().clearBitmapFromMemCache(ProjectFormChooserAdapter.getMemCached(),
                            fileUri.getPath());
                }
			}
		}
		
	}
	
	/**
	 * Returns a path-only URI for the form-icon folder plus form key plus "_ICON.png" when the key
	 * is stored and the file exists. If the key is stored but the file is gone, the key is
	 * removed, so the next setFormIcon sees "" and downloads again.
	 */
	public Uri getFormIconUri(Context context, String formName) {
		String name = formName + CustomFormLayout.ICON;
		if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
			Log.i(TAG, "getFormIconUri name :" + name);

		Uri imageUri = null;
		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(name)) {
				String filePath = GlobalConstants.FORM_ICON_PATH + name + ".png";
				if (new File(filePath).exists()) {
					imageUri = Uri.parse(filePath);
				} else {
					Log.i(TAG, "getFormIconUri filePath not existed:" + filePath);
					Editor editor = prefs.edit();
					editor.remove(name);
					editor.commit();
				}
			}
		} catch (OutOfMemoryError ex) {
			Log.i(TAG, "getFormIconUri error :");
			ex.printStackTrace();
		}catch (Exception ex) {
			Log.i(TAG, "getFormIconUri error :");
			ex.printStackTrace();
		} 

		if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
			Log.i(TAG, "getFormIconUri ret:" + (imageUri != null ? imageUri.getPath() : "null"));
		return imageUri;
	}

	/**
	 * Same lookup in the branding folder, but the stored URL is kept when the file is missing, so
	 * a later update with the same URL does not download it again.
	 */
	public Uri getCustomBitmapUri(Context context, String name) {
		if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
			Log.i(TAG, "getCustomBitmapUri name :" + name);

		Uri imageUri = null;
		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(name)) {
				String filePath = GlobalConstants.BRANDING_PATH + name + ".png";
				if (new File(filePath).exists()) {
					imageUri = Uri.parse(filePath);
				} else {
					Log.i(TAG, "getCustomBitmapUri filePath not existed:" + filePath);
				}
			}
		} catch (OutOfMemoryError ex) {
			Log.i(TAG, "getCustomBitmapUri error :");
			ex.printStackTrace();
		}catch (Exception ex) {
			Log.i(TAG, "getCustomBitmapUri error :");
			ex.printStackTrace();
		} 

		if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
			Log.i(TAG, "getCustomBitmapUri ret:" + (imageUri != null ? imageUri.getPath() : "null"));
		return imageUri;
	}

	/**
	 * Overwrites the whole order; the text is stored as given, empty entries included.
	 */
	public void setCustomMenuOrder(Context context, String menuOrder) {
		Log.i(TAG, "setCustomMenuOrder: orderStr:" + menuOrder);
		SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString(MENU_BAR_ICON_ORDER, menuOrder);
		editor.commit();
	}

	/**
	 * Returns null when no order is stored or the stored text is empty. split drops trailing empty
	 * parts only, so "a,,c" gives three entries including an empty one, and a text of only commas
	 * gives an empty array rather than null.
	 */
	public String[] getCustomMenuOrder(Context context) {
		String[] orderArray = null;
		SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.contains(MENU_BAR_ICON_ORDER)) {
			orderArray = prefs.getString(MENU_BAR_ICON_ORDER, "").split(",");
			if (orderArray.length == 1 && orderArray[0].equals("")) {
				Log.i(TAG, "getCustomMenuOrder set null due to empty ret:" + orderArray);
				orderArray = null;
			}
		}

		Log.i(TAG, "getCustomMenuOrder ret:" + orderArray);
		return orderArray;
	}

	/**
	 * Invalid colors are logged and not stored, so any earlier value for that name stays in
	 * effect.
	 */
	public void setCustomColor(Context context, String name, String color) {
		Log.i(TAG, "setCustomColor: name:" + name + ", color:" + color);
		if (CommonUtils.getInstance().isValidColor(color)) {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			Editor editor = prefs.edit();
			editor.putString(name, color);
			editor.commit();
		} else {
			Log.e(TAG, "setCustomColor: invalid color ! " + color);
		}
	}
	
	/**
	 * Checks the name only, so any stored value counts, even one that getCustomColor cannot parse.
	 */
	public boolean hasCustomColor(Context context, String name) {
		SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
	   return prefs.contains(name);
	}
	
	/**
	 * Starts from the resource color and replaces it with the stored text parsed by
	 * Color.parseColor. An empty stored value, or one that parseColor rejects with
	 * IllegalArgumentException, leaves the resource color, since the exception is caught.
	 */
	public int getCustomColor(Context context, String name, int resColor) {
		if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
			Log.i(TAG, "getCustomColor name :" + name);

		int color = context.getResources().getColor(resColor);
		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(name)) {
				String colorStr = prefs.getString(name, "");
				
				if(name.equals(COLOR_NOTICE_ALERT_BAR) || name.equals(COLOR_NOTICE_ALERT_TEXT)){
					Log.i(TAG, "ALERT BAR :" + name + " colorStr: " + colorStr);	
				}
										
				if (!colorStr.equals("")) {
					color = Color.parseColor(colorStr);
				}else{
					Log.i(TAG, "getCustomColor color not existed:" + name);
				}
			}
		} catch (OutOfMemoryError ex) {
			Log.i(TAG, "getCustomColor error :");
			ex.printStackTrace();
		}catch (Exception ex) {
			Log.i(TAG, "getCustomColor error :");
			ex.printStackTrace();
		} 

		return color;
	}
	
	/**
	 * The default color depends on the banner color: unless it equals one of two exact strings,
	 * with case counting, the fallback is white; a stored menu icon color overrides either
	 * default.
	 */
	public int getCustomMenuIconColor(Context context) {
        String brandingBannerColorStr = CommonUtils.getInstance().getBrandingBannerColor(context);
        int iconColor = getCustomColor(context, COLOR_MENU_ICON,
                !brandingBannerColorStr.equals("#FFA9A9A9")
                        && !brandingBannerColorStr.equals("#FFFFFE") ? android.R.color.white
                        : R.color.default_menu_icon_color);
        
        return iconColor;
	}

	/**
	 * Suffixes for per-variable keys; a variable with ID "v1" keeps its version under
	 * "v1ValueVersion" and its changed flag under "v1ValueChanged".
	 */
	private static final String VARIABLES_VALUE_VERSUFFIX = "ValueVersion";
	private static final String VARIABLES_VALUE_CHANGED_SUFFIX = "ValueChanged";
	
	/**
	 * Stores the text unchanged; SharedPreferences treats putString with null as removal, so a
	 * null value deletes the key.
	 */
	public void setCustomText(Context context, String name, String strText) {
		Log.i(TAG, "setCustomText name :" + name);
		SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString(name, strText);
		editor.commit();
	}

	/**
	 * The key is the form key plus "_TEXT"; the text is not checked.
	 */
	public void setFormIconText(Context context, String formName, String strText) {
		String textItem = formName + CustomFormLayout.TEXT;
		Log.i(TAG, "setFormIconText name :" + textItem);
		setCustomText(context, textItem, strText);
	}

	/**
	 * Stored as raw text without the isValidColor check of setCustomColor; getFormIconColor later
	 * parses it and falls back to the resource color if parsing fails.
	 */
	public void setFormIconColor(Context context, String formName, String colorStr) {
		String colorItem = formName + CustomFormLayout.COLOR;
		Log.i(TAG, "setFormIconColor name :" + colorItem + ", color:" + colorStr);
		setCustomText(context, colorItem, colorStr);
	}

	/**
	 * An empty stored text counts as unset, so the default is returned both for a missing key and
	 * for "".
	 */
	public String getFormIconText(Context context, String formName, String defautStr) {
		String textItem = formName + CustomFormLayout.TEXT;
		if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
			Log.i(TAG, "getFormIconText name :" + textItem + ", defautStr:" + defautStr);
		String ret = getCustomText(context, textItem, defautStr);
		if (ret != null && ret.equals(""))
			ret = defautStr;
		return ret;
	}

	/**
	 * True only when a non-empty value is stored; the value is not checked for being a valid
	 * color.
	 */
	public boolean hasFormIconColor(Context context, String formName) {
		String colorItem = formName + CustomFormLayout.COLOR;
		SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.contains(colorItem)) {
			return !prefs.getString(colorItem, "").equals("");
		}

		return false;
	}

	public int getFormIconColor(Context context, String formName) {
		String colorItem = formName + CustomFormLayout.COLOR;
		return getCustomColor(context, colorItem, R.color.places_text_white_alpha_26);
	}

	public static final String VALUE_FORM_ICON_TEXT_NUMBER_LINE = "mb_number_of_line_form_icon_text";

	/**
	 * Defaults to 2 lines when unset or empty; a stored non-numeric value makes parseInt throw
	 * NumberFormatException out of this method.
	 */
	public int getFormIconTextNumberLine(Context context) {
		String numbeLine = getCustomText(context, VALUE_FORM_ICON_TEXT_NUMBER_LINE, "");
		if (numbeLine == null || numbeLine.equals(""))
			return 2;
		else {
			return Integer.parseInt(numbeLine);
		}
	}
	
	public static final String DISCLAIMER_MESSAGE = "assDisclaimerMessage"; 
	public static final String DISCLAIMER_SHOW = "assShowDisclaimer"; 
	
	public String getDisclaimerMessage(Context context) {
		return getCustomText(context, DISCLAIMER_MESSAGE, "");
	}
	
	/**
	 * Shown by default; the flag is stored as a boolean by updateCustomBooleans, and a read
	 * failure keeps the true default.
	 */
	public boolean isShowDisclaimerMessage(final Context context) {
		boolean ret = true;
		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(DISCLAIMER_SHOW)) {
				ret = prefs.getBoolean(DISCLAIMER_SHOW, true);
			}
		} catch (OutOfMemoryError ex) {
			Log.i(TAG, "isShowDisclaimerMessage error :");
			ex.printStackTrace();
		}catch (Exception ex) {
			Log.i(TAG, "isShowDisclaimerMessage error :");
			ex.printStackTrace();
		} 
		Log.i(TAG, "isShowDisclaimerMessage ret :" + ret);
	
		return ret;
	}
	
	/**
	 * Shows the dialog only when the user has not accepted before, the message is non-empty and
	 * the show flag is on. Returns true when shown; the callback then runs only after Accept, so a
	 * caller that gets false must continue on its own. The dialog cannot be cancelled, and Accept
	 * stores the dismissal in the default preferences, so it does not appear again.
	 */
	public boolean showDisclaimerMessageDialog(final Context ctx, final Runnable callBack) {
		Log.i(TAG, "showDisclaimerMessageDialog();");
		boolean ret = false;
		String textMsg = CustomLayoutUtils.getInstance().getDisclaimerMessage(ctx);
		boolean dismiss = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(ServerPreferences.KEY_DISCLAMER_DISMISS, false);
		Log.i(TAG, "showDisclaimerMessageDialog(); dismiss: " + dismiss + ", textMsg:" + textMsg + ", isShow:" + CustomLayoutUtils.getInstance().isShowDisclaimerMessage(ctx));
		if (!dismiss && textMsg != null && !textMsg.equals("") && CustomLayoutUtils.getInstance().isShowDisclaimerMessage(ctx)) {
			View titleView = View.inflate(ctx, R.layout.disclamer_message_dialog, null);

			ImageView image = ((ImageView) titleView.findViewById(com.obvovan.sdk.lmprinter.R.id.image));
	        image.setImageResource(android.R.drawable.ic_dialog_info);

			AlertDialog dialog = new AlertDialog.Builder(ctx).create();
			dialog.setCancelable(false);
			dialog.setCustomTitle(titleView);

			TextView textMsgView = (TextView)titleView.findViewById(R.id.disclamer_text);
			textMsgView.setText(CustomLayoutUtils.getInstance().getDisclaimerMessage(ctx));

			dialog.setButton(ctx.getResources().getString(R.string.accept_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor editor = android.preference.PreferenceManager
									.getDefaultSharedPreferences(ctx).edit();
							editor.putBoolean(ServerPreferences.KEY_DISCLAMER_DISMISS, true);
							editor.commit();
							
							if (callBack != null) {
								callBack.run();
							}
						}
					});
			ret = true;
			dialog.show();
		}
		
		return ret;
	}
	/**
	 * Returns the default when the key is missing; a key stored with another type, such as a
	 * boolean, fails inside the catch and also returns the default.
	 */
	public String getCustomText(Context context, String name, String defautStr) {
		if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
			Log.i(TAG, "getCustomText name :" + name + ", defautStr:" + defautStr);
		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(name)) {
				defautStr = prefs.getString(name, defautStr);
			}
		} catch (OutOfMemoryError ex) {
			Log.i(TAG, "getCustomText error :");
			ex.printStackTrace();
		}catch (Exception ex) {
			Log.i(TAG, "getCustomText error :");
			ex.printStackTrace();
		} 

		if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
			Log.i(TAG, "getCustomText ret :" + defautStr);
		return defautStr;
	}
	
	/**
	 * Resolves the resource string first and then uses it as the default for the string overload.
	 */
	public String getCustomText(Context context, String name, int resDefaultId) {
		if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
			Log.i(TAG, "getCustomText name :" + name + ", resDefautId:" + resDefaultId);
		String retStr = getCustomText(context, name, context.getResources().getString(resDefaultId));
		
		if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
			Log.i(TAG, "getCustomText ret :" + retStr);
		
		return retStr;
	}
	
	public int downloadCustomGraphic(Context context, String name, String url) {
		if (!url.contains("http://media")){
			url = "https://branding.example/" + url;
		}
        Log.i(TAG, "downloadCustomGraphic url: " + url);
		int conn = -1;
		try {
			FileUtils.createFolder(GlobalConstants.APP_PATH);
			FileUtils.createFolder(GlobalConstants.CACHE_PATH);
			FileUtils.createFolder(GlobalConstants.BRANDING_PATH);

			String filePath = GlobalConstants.BRANDING_PATH + name + ".png";
			if (new File(filePath).exists()) {
				new File(filePath).delete();
				Log.i(TAG, "downloadCustomGraphic delete file: " + filePath);
			}

			if (CommonUtils.getInstance().downloadFileToTemp(url, filePath, null)) {
				conn = 200;
			}
		} catch (Exception e) {
			Log.e(TAG, "downloadCustomGraphic error :");
			e.printStackTrace();
		}

		Log.i(TAG, "downloadCustomGraphic Response code:" + conn);
		return conn;
	}

	/**
	 * Same steps as downloadCustomGraphic, but the URL is used as given and the file goes to the
	 * form-icon folder.
	 */
	public int downloadFormIcon(Context context, String name, String url) {
		Log.i(TAG, "downloadFormIcon url: " + url);
		int conn = -1;
		try {
			FileUtils.createFolder(GlobalConstants.APP_PATH);
			FileUtils.createFolder(GlobalConstants.CACHE_PATH);
			FileUtils.createFolder(GlobalConstants.FORM_ICON_PATH);

			String filePath = GlobalConstants.FORM_ICON_PATH + name + ".png";
			if (new File(filePath).exists()) {
				new File(filePath).delete();
				Log.i(TAG, "downloadFormIcon delete file: " + filePath);
			}

			if (CommonUtils.getInstance().downloadFileToTemp(url, filePath, null)) {
				conn = 200;
			}
		} catch (Exception e) {
			Log.e(TAG, "downloadFormIcon error :");
			e.printStackTrace();
		}

		Log.i(TAG, "downloadFormIcon Response code:" + conn);
		return conn;
	}

	/**
	 * Copied only when present, so an absent field leaves the previous home page.
	 */
	public void setHomePage(Context context) {
		Log.i(TAG, "setHomePage");

		try {
			if (mJsonRes.has(SHOW_HOME_PAGE)) {
				SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				Log.i(TAG, "setHomePage: " + mJsonRes.getString(SHOW_HOME_PAGE));
				editor.putString(SHOW_HOME_PAGE, mJsonRes.getString(SHOW_HOME_PAGE));
				editor.commit();
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the stored page or the caller's default when none is stored.
	 */
	public String getHomePage(Context context, String defaultStr) {

		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(SHOW_HOME_PAGE)) {
				defaultStr = prefs.getString(SHOW_HOME_PAGE, defaultStr);
			} else {
				Log.i(TAG, "getHomePage: use default string = " + defaultStr);
			}
		} catch (OutOfMemoryError ex) {
			Log.i(TAG, "getHomePage error :");
			ex.printStackTrace();
		}catch (Exception ex) {
			Log.i(TAG, "getHomePage error :");
			ex.printStackTrace();
		} 

		Log.i(TAG, "getHomePage ret :" + defaultStr);
		return defaultStr;
	}

	/**
	 * getBoolean also accepts the strings "true" and "false"; if the first field fails, the
	 * exception skips the second one too.
	 */
	public void setAutoStartForm(Context context) {
		Log.i(TAG, "setAutoStartForm");

		try {
			if (mJsonRes.has(IS_AUTO_START_FORM)) {
				SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				Log.i(TAG, "setAutoStartForm: isAutoStartForm = " + mJsonRes.getBoolean(IS_AUTO_START_FORM));
				editor.putBoolean(IS_AUTO_START_FORM, mJsonRes.getBoolean(IS_AUTO_START_FORM));
				editor.commit();
			}

			if (mJsonRes.has(IS_AUTO_START_FORM_IN_DEFAULT_PROJECT)) {
				SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				Log.i(TAG, "setAutoStartForm: isAutoStartFormInDefaultProject = "
						+ mJsonRes.getBoolean(IS_AUTO_START_FORM_IN_DEFAULT_PROJECT));
				editor.putBoolean(IS_AUTO_START_FORM_IN_DEFAULT_PROJECT,
						mJsonRes.getBoolean(IS_AUTO_START_FORM_IN_DEFAULT_PROJECT));
				editor.commit();
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * False when unset or unreadable.
	 */
	public boolean isAutoStartForm(Context context) {
		boolean ret = false;

		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(IS_AUTO_START_FORM)) {
				ret = prefs.getBoolean(IS_AUTO_START_FORM, false);
			}
		} catch (OutOfMemoryError ex) {
			Log.i(TAG, "isAutoStartForm error :");
			ex.printStackTrace();
		}catch (Exception ex) {
			Log.i(TAG, "isAutoStartForm error :");
			ex.printStackTrace();
		} 

		Log.i(TAG, "isAutoStartForm ret :" + ret);
		return ret;
	}

	/**
	 * False when unset or unreadable.
	 */
	public boolean isAutoStartFormInDefaultProject(Context context) {

		boolean ret = false;

		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(IS_AUTO_START_FORM_IN_DEFAULT_PROJECT)) {
				ret = prefs.getBoolean(IS_AUTO_START_FORM_IN_DEFAULT_PROJECT, false);
			}
		} catch (OutOfMemoryError ex) {
			Log.i(TAG, "isAutoStartFormInDefaultProject error :");
			ex.printStackTrace();
		}catch (Exception ex) {
			Log.i(TAG, "isAutoStartFormInDefaultProject error :");
			ex.printStackTrace();
		} 

		Log.i(TAG, "isAutoStartFormInDefaultProject ret :" + ret);
		return ret;
	}
	
	public static final String WALLPAPER_POSITION = "wallPaperPosition";

	/**
	 * Constant names must match the stored WALLPAPER_POSITION text exactly, because setWallpaper
	 * looks them up with valueOf.
	 */
	public static enum WallPos {
		Fill, Fit, Stretch, Tile, Center, 
	};
	
	/**
	 * Never returns null: the wallpaper image when its file exists, otherwise a plain drawable of
	 * the body color, which itself falls back to the given color resource.
	 */
	public Drawable getCustomWallpaper(final Context ctx, int defaultBackGround) {
		Uri wallUri = getCustomBitmapUri(ctx, BITMAP_WALLPAPER);
		
		if (wallUri != null) {
			String backGroundPath = wallUri.getPath();
			
			if (new File(backGroundPath).exists()) {
				Bitmap src = CommonUtils.getInstance().decodeFile(backGroundPath);
				return new BitmapDrawable(ctx.getResources(), src);
			}
		}
		
		int bgColor = getCustomColor(ctx, COLOR_BODY, defaultBackGround);
		Drawable wallDrawable = new ColorDrawable(bgColor);
		
		return wallDrawable;
	}
		
	/**
	 * Acts only on TabletProjectFormChooserList activities; every other activity returns early. A
	 * stored position that matches no WallPos name makes valueOf throw IllegalArgumentException,
	 * which is not caught here.
	 */
	public void setWallpaper(android.app.Activity act, WallPos defWall, int defPageColor) {
		if (act == null) {
			Log.d(TAG, "Activity is null");
			return;
		}
		
		if (!(act instanceof TabletProjectFormChooserList)) {
			Log.d(TAG, "Just apply for form list");
			
			return;
		}
		
		Drawable wallDrawable = getCustomWallpaper(act,  defPageColor);
		
		if (wallDrawable == null) {
			Log.d(TAG, "Background is null!");
			return;
		}
		
		if (wallDrawable != null && (wallDrawable instanceof BitmapDrawable)) {
			BitmapDrawable bg = ((BitmapDrawable)wallDrawable);
			String pos = getCustomText(act, WALLPAPER_POSITION, null);
			WallPos wallPos = !StringUtils.isNullOrEmpty(pos) ? 
					WallPos.valueOf(pos) : defWall;
			// Tile mode is reset to none so that gravity takes effect in every case except Tile.
			bg.setTileModeXY(null,null);
			switch (wallPos) {
				case Tile:
					bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					break;
					
				case Fill:
					bg.setGravity(android.view.Gravity.FILL);
					break;
					
				case Fit:
					bg.setGravity(android.view.Gravity.CLIP_VERTICAL | android.view.Gravity.CLIP_HORIZONTAL);
					break;
					
				case Center:
					bg.setGravity(android.view.Gravity.CENTER);
					break;
					
				// Stretch shares the FILL gravity with Fill and with the default branch.
				case Stretch:
				default:
					bg.setGravity(android.view.Gravity.FILL);
					break;
			}
		}
		
		act.getWindow().getDecorView().setBackgroundDrawable(wallDrawable);
		// A transparent cache color hint stops the list from painting a solid color over the
		// wallpaper while scrolling, and the empty view gets the same background.
		if (act instanceof ListActivity) {
			ListView lv = ((ListActivity)act).getListView();
			lv.setCacheColorHint(Color.TRANSPARENT);
			if (lv.getEmptyView() != null) {
				lv.getEmptyView().setBackgroundDrawable(wallDrawable);
			}
		}
	}
	
	/**
	 * Uses Fill and the default nav bar background color.
	 */
	public void setWallpaper(Activity act) {
		setWallpaper(act, WallPos.Fill, R.color.nav_bar_default_background);
	}
	
	/**
	 * Stored as a boolean by updateSelectionText; false when unset or unreadable.
	 */
	public boolean isHideFormListTitle(Context context) {
		boolean ret = false;
		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(MB_SELECTION_TEXT_HIDE)) {
				ret = prefs.getBoolean(MB_SELECTION_TEXT_HIDE, false);
			}
		} catch (OutOfMemoryError ex) {
			Log.i(TAG, "isHideFormListTitle error :");
			ex.printStackTrace();
		}catch (Exception ex) {
			Log.i(TAG, "isHideFormListTitle error :");
			ex.printStackTrace();
		} 
		Log.i(TAG, "isHideFormListTitle ret :" + ret);
	
		return ret;
	}
	
	/**
	 * Stored as a boolean by updateSelectionText; false when unset or unreadable.
	 */
	public boolean isShowImageInFormListTile(Context context) {
		boolean ret = false;
		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(MB_SELECTION_TEXT_SHOW_IMAGE)) {
				ret = prefs.getBoolean(MB_SELECTION_TEXT_SHOW_IMAGE, false);
			}
		} catch (OutOfMemoryError ex) {
			Log.i(TAG, "isShowImageInFormListTile error :");
			ex.printStackTrace();
		}catch (Exception ex) {
			Log.i(TAG, "isShowImageInFormListTile error :");
			ex.printStackTrace();
		} 
		Log.i(TAG, "isShowImageInFormListTile ret :" + ret);
	
		return ret;
	}
	
	/**
	 * 25 when unset; the value is stored as an int by updateSelectionText.
	 */
	public int getFormListTitleFontSize(Context context) {
		int ret = 25;
		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(MB_SELECTION_TEXT_FONT_SIZE)) {
				ret = prefs.getInt(MB_SELECTION_TEXT_FONT_SIZE, 25);
			}
		} catch (OutOfMemoryError ex) {
			Log.i(TAG, "getFormListTitleFontSize error :");
			ex.printStackTrace();
		}catch (Exception ex) {
			Log.i(TAG, "getFormListTitleFontSize error :");
			ex.printStackTrace();
		} 
		Log.i(TAG, "getFormListTitleFontSize ret :" + ret);
	
		return ret;
	}
	
	
	/**
	 * Uses MAIN_MENU_GRAPHIC and drops its stored URL when the file is missing, so the next
	 * updateMainMenuGraphic downloads it again.
	 */
	public Uri getFormListTileImage(Context context) {
		Log.i(TAG, "getFormListTileImage name :");

		Uri imageUri = null;
		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(MAIN_MENU_GRAPHIC)) {
				String filePath = GlobalConstants.BRANDING_PATH + MAIN_MENU_GRAPHIC + ".png";
				if (new File(filePath).exists()) {
					imageUri = Uri.parse(filePath);
				} else {
					Log.i(TAG, "getFormListTileImage filePath not existed:" + filePath);
					Editor editor = prefs.edit();
					editor.remove(MAIN_MENU_GRAPHIC);
					editor.commit();
				}
			}
		} catch (OutOfMemoryError ex) {
			Log.i(TAG, "getFormListTileImage error :");
			ex.printStackTrace();
		} catch (Exception ex) {
			Log.i(TAG, "getFormListTileImage error :");
			ex.printStackTrace();
		} 
		
		Log.i(TAG, "getFormListTileImage ret:" + (imageUri != null ? imageUri.getPath() : "null"));
		return imageUri;
	}

	/**
	 * One editor and commit per present item. Font size and the two flags use getInt and
	 * getBoolean, so a value of the wrong kind throws JSONException and ends the loop. The image
	 * follows the same change check as setCustomBitmap and keeps the new URL only after a
	 * successful download.
	 */
	public void updateSelectionText(Context context) {

		try {
			for (String item : mSelectionText) {
				if (mJsonRes.has(item)) {
					Log.i(TAG, "updateSelectionText " + item + ": " + mJsonRes.getString(item));
					SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
					Editor editor = prefs.edit();
					if (item.equals(MB_SELECTION_TEXT_FONT_SIZE)) {
						editor.putInt(item, mJsonRes.getInt(item));

					} else if (item.equals(MB_SELECTION_TEXT_HIDE)
							|| item.equals(MB_SELECTION_TEXT_SHOW_IMAGE)) {
						editor.putBoolean(item, mJsonRes.getBoolean(item));

					} else if (item.equals(MB_SELECTION_TEXT_IMAGE)) {
						String currentUrl = prefs.getString(item, "");
						String url = mJsonRes.getString(item).replace("\\/", "/");
						Log.i(TAG, "updateSelectionText current url:" + currentUrl);

						if (currentUrl != null
								&& !currentUrl.equals(url)) {
							int result = downloadCustomGraphic(context, item, url);
							if (result == 200) {
								Log.i(TAG, "updateSelectionText download image successfully - name:" + item);
								editor.putString(item, url);
							}
						}

					}

					editor.commit();
				}
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

	}

	
	/**
	 * Same pattern as updateSelectionText: three text settings are copied as they are, and the
	 * banner graphic is downloaded only when its URL changed.
	 */
	public void updateBottomBanner(Context context) {

		try {
			for (String item : mBottomBanner) {
				if (mJsonRes.has(item)) {
					Log.i(TAG, "updateBottomBanner " + item + ": " + mJsonRes.getString(item));
					SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
					Editor editor = prefs.edit();
					if (item.equals(BOTTOM_BORDER_TYPE)
							|| item.equals(BOTTOM_BORDER_URL_PATH)
							|| item.equals(BOTTOM_BORDER_FIT_TO_SCREEN)) {
						editor.putString(item, mJsonRes.getString(item));

					} else if (item.equals(BOTTOM_BANNER_GRAPHICS)) {
						String currentUrl = prefs.getString(item, "");
						String url = mJsonRes.getString(item).replace("\\/", "/");
						Log.i(TAG, "updateBottomBanner current url:" + currentUrl);

						if (currentUrl != null
								&& !currentUrl.equals(url)) {
							int result = downloadCustomGraphic(context, item, url);
							if (result == 200) {
								Log.i(TAG, "updateBottomBanner download image successfully - name:" + item);
								editor.putString(item, url);
							}
						}

					}

					editor.commit();
				}
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

	}

	
	/**
	 * Returns null, not a default drawable, when no banner image is stored or the file is missing.
	 */
	public Drawable getBottomBannerBitmap(Context context) {
		Uri wallUri = getCustomBitmapUri(context, BOTTOM_BANNER_GRAPHICS);
		
		Drawable wallDrawable = null;
		if (wallUri != null) {
			String backGroundPath = wallUri.getPath();
			
			if (new File(backGroundPath).exists()) {
				Bitmap src = CommonUtils.getInstance().decodeFile(backGroundPath);
				wallDrawable = new BitmapDrawable(context.getResources(), src);
				return wallDrawable;
			}
		}
		return null;
	}
	
	/**
	 * True only for the exact text "Fit to Screen".
	 */
	public boolean isBottomBannerFitToScreen(Context context) {
		boolean ret = false;
		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(BOTTOM_BORDER_FIT_TO_SCREEN)) {
				ret = prefs.getString(BOTTOM_BORDER_FIT_TO_SCREEN, "").equals("Fit to Screen");
			}
		} catch (OutOfMemoryError ex) {
			Log.i(TAG, "isBottomBannerFitToScreen error :");
			ex.printStackTrace();
		}catch (Exception ex) {
			Log.i(TAG, "isBottomBannerFitToScreen error :");
			ex.printStackTrace();
		} 
		Log.i(TAG, "isBottomBannerFitToScreen ret :" + ret);
	
		return ret;
	}
	
	/**
	 * Null when unset, distinct from "" when an empty value was stored.
	 */
	public String getBottomBannerType(Context context) {
		String ret = null;
		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(BOTTOM_BORDER_TYPE)) {
				ret = prefs.getString(BOTTOM_BORDER_TYPE, "");
			}
		} catch (OutOfMemoryError ex) {
			Log.i(TAG, "getBottomBannerType error :");
			ex.printStackTrace();
		}catch (Exception ex) {
			Log.i(TAG, "getBottomBannerType error :");
			ex.printStackTrace();
		} 
		
		Log.i(TAG, "getBottomBannerType ret :" + ret);
		return ret;
	}

	/**
	 * Null when unset, distinct from "" when an empty value was stored.
	 */
	public String getBottomBannerURLPath(Context context) {
		String ret = null;
		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(BOTTOM_BORDER_URL_PATH)) {
				ret = prefs.getString(BOTTOM_BORDER_URL_PATH, "");
			}
		} catch (OutOfMemoryError ex) {
			Log.i(TAG, "getBottomBannerURLPath error :");
			ex.printStackTrace();
		}catch (Exception ex) {
			Log.i(TAG, "getBottomBannerURLPath error :");
			ex.printStackTrace();
		} 
		
		Log.i(TAG, "getBottomBannerURLPath ret :" + ret);
		return ret;
	}

	
	/**
	 * Colors that fail isValidColor are skipped and the old value stays. Thickness and screen-size
	 * values go through getInt, which also accepts numeric strings; a value it rejects removes the
	 * key, so the getters fall back to their defaults.
	 */
	public void updateFormListAppearence(Context context) {

		try {
			for (String item : mFormListAppearence) {
				if (mJsonRes.has(item)) {
					SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
					Editor editor = prefs.edit();
					if (item.equals(FORM_LIST_DIVIDER_COLOR)
							|| item.equals(FORM_LIST_TEXT_COLOR)
							|| item.equals(FORM_LIST_PROJECT_DIVIDER_COLOR)
							|| item.equals(FORM_LIST_PROJECT_TEXT_COLOR)) {
						String strColor = mJsonRes.getString(item);
						if (CommonUtils.getInstance().isValidColor(strColor))
						    editor.putString(item, strColor);

					} else if (item.equals(FORM_LIST_DIVIDER_THICKNESS)
							|| item.equals(FORM_LIST_PROJECT_DIVIDER_THICKNESS)
							|| item.equals(MMB_SCREEN_SIZE)) {

						try {
							editor.putInt(item, mJsonRes.getInt(item));
						} catch (Exception e) {
							editor.remove(item);
						}
					}

					editor.commit();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	
	/**
	 * An empty or blank image URL removes the stored URL, which makes the getters return null even
	 * though the file is not deleted. A changed URL downloads first and is stored only on success.
	 * The other keys are copied as text.
	 */
	public void updateMainMenuGraphic(Context context) {

		try {
			for (String item : mMainMenuGraphic) {
				if (mJsonRes.has(item)) {
					SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
					Editor editor = prefs.edit();
					if (item.equals(MAIN_MENU_GRAPHIC)
							|| item.equals(MAIN_MENU_BANNER_WIDE_GRAPHIC)) {
						String currentUrl = prefs.getString(item, "");
						String url = mJsonRes.getString(item).replace("\\/", "/");
						Log.i(TAG, "updateMainMenuGraphic current url:" + currentUrl);
						Log.i(TAG, "updateMainMenuGraphic new current url:" + url);

                        if (url == null || url.trim().equals("")) {
                            editor.remove(item);
                        } else if (currentUrl != null && !currentUrl.equals(url)) {
                            int result = downloadCustomGraphic(context, item, url);
                            if (result == 200) {
                                Log.i(TAG, "updateMainMenuGraphic download image successfully - name:" + item);
                                editor.putString(item, url);
                            }
                        }

					} else {
					    editor.putString(item, mJsonRes.getString(item));
					}

					editor.commit();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Has no catch, so a stored value that Color.parseColor rejects throws
	 * IllegalArgumentException to the caller; an empty value keeps the resource color.
	 */
	public int getFormListDividerColor(Context context, int resColor) {

		int color = context.getResources().getColor(resColor);

		SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.contains(FORM_LIST_DIVIDER_COLOR)) {
			String colorStr = prefs.getString(FORM_LIST_DIVIDER_COLOR, "");		
			if (!colorStr.equals("")) {
				color = Color.parseColor(colorStr);
			}else{
				Log.i(TAG, "getFormListDividerColor color not existed:" + FORM_LIST_DIVIDER_COLOR);
			}
		}

		return color;
	}

	/**
	 * Starts from the integer resource; the stored int comes from updateFormListAppearence.
	 */
	public int getFormListDividerThickness(Context context, int resThickness) {
		int thickness = context.getResources().getInteger(resThickness);

		SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.contains(FORM_LIST_DIVIDER_THICKNESS)) {
			thickness = prefs.getInt(FORM_LIST_DIVIDER_THICKNESS, thickness);
		}

		return thickness;
	}

	/**
	 * Same rules as getFormListDividerColor for the project divider key.
	 */
	public int getFormListProjectDividerColor(Context context, int resColor) {

		int color = context.getResources().getColor(resColor);

		SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.contains(FORM_LIST_PROJECT_DIVIDER_COLOR)) {
			String colorStr = prefs.getString(FORM_LIST_PROJECT_DIVIDER_COLOR, "");
			if (!colorStr.equals("")) {
				color = Color.parseColor(colorStr);
			}else{
				Log.i(TAG, "getFormListDividerColor color not existed:" + FORM_LIST_PROJECT_DIVIDER_COLOR);
			}
		}

		return color;
	}

	/**
	 * Same rules as getFormListDividerThickness for the project divider key.
	 */
	public int getFormListProjectDividerThickness(Context context, int resThickness) {
		int thickness = context.getResources().getInteger(resThickness);

		SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.contains(FORM_LIST_PROJECT_DIVIDER_THICKNESS)) {
			thickness = prefs.getInt(FORM_LIST_PROJECT_DIVIDER_THICKNESS, thickness);
		}

		return thickness;
	}

	public int getFormListProjectTextColor(Context context, int resColor) {

		int color = context.getResources().getInteger(resColor);

		SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.contains(FORM_LIST_PROJECT_TEXT_COLOR)) {
			String colorStr = prefs.getString(FORM_LIST_PROJECT_TEXT_COLOR, "");
			if (!colorStr.equals("")) {
				color = Color.parseColor(colorStr);
			}else{
				Log.i(TAG, "getFormListDividerColor color not existed:" + FORM_LIST_PROJECT_TEXT_COLOR);
			}

		}

		return color;
	}
	
	/**
	 * Returns "" when unset.
	 */
	public String getFormListTitleCaption(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.contains(MAIN_MENU_GRAPHIC_CAPTION)) {
			return prefs.getString(MAIN_MENU_GRAPHIC_CAPTION, "");
		}
		
		return "";
	}
	
    public String getFormListTitleHint(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.contains(MAIN_MENU_GRAPHIC_HINT)) {
            return prefs.getString(MAIN_MENU_GRAPHIC_HINT, "");
        }
        
        return "";
    }
    
	public String getFormListTitleAppearace(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.contains(MAIN_MENU_GRAPHIC_APPEARANCCE)) {
			return prefs.getString(MAIN_MENU_GRAPHIC_APPEARANCCE, "");
		}
		
		return "";
	}
	
	public String getMainMenuGraphicsStyle(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.contains(MAIN_MENU_GRAPHIC_STYLE)) {
			return prefs.getString(MAIN_MENU_GRAPHIC_STYLE, "");
		}
		
		return "";
	}

	/**
	 * The value is stored as text by updateMainMenuGraphic, hence the parse; 0 means unset, empty
	 * or not a number.
	 */
	public int getBannerNarrowGraphicScreenSize(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.contains(MAIN_MENU_BANNER_NARROW_GRAPHIC_SCREEN_SIZE)) {
			String screenSizeStr = prefs.getString(MAIN_MENU_BANNER_NARROW_GRAPHIC_SCREEN_SIZE, "");
			if (screenSizeStr != null && !screenSizeStr.equals("")) {
			    try {
			        return Integer.parseInt(screenSizeStr);
			    } catch (Exception ex) {
			        return 0;
			    }
			}
		}
		
		return 0;
	}

	
	/**
	 * Drops the stored URL when the file is missing, so the next update with the same URL
	 * downloads it again.
	 */
	public Uri getHeaderBannerWideGraphic(Context context) {
		Log.i(TAG, "getBannerWideGraphic name :");

		Uri imageUri = null;
		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(MAIN_MENU_BANNER_WIDE_GRAPHIC)) {
				String filePath = GlobalConstants.BRANDING_PATH + MAIN_MENU_BANNER_WIDE_GRAPHIC + ".png";
				if (new File(filePath).exists()) {
					imageUri = Uri.parse(filePath);
				} else {
					Log.i(TAG, "getBannerWideGraphic filePath not existed:" + filePath);
					Editor editor = prefs.edit();
					editor.remove(MAIN_MENU_BANNER_WIDE_GRAPHIC);
					editor.commit();
				}
			}
		} catch (OutOfMemoryError ex) {
			Log.i(TAG, "getBannerWideGraphic error :");
			ex.printStackTrace();
		} catch (Exception ex) {
			Log.i(TAG, "getBannerWideGraphic error :");
			ex.printStackTrace();
		} 
		
		Log.i(TAG, "getBannerWideGraphic ret:" + (imageUri != null ? imageUri.getPath() : "null"));
		return imageUri;
	}

	
	/**
	 * Reads the same MAIN_MENU_GRAPHIC image and key as getFormListTileImage.
	 */
	public Uri getHeaderBannerNarrowGraphic(Context context) {
		Log.i(TAG, "getHeaderBannerNarrowGraphic name :");

		Uri imageUri = null;
		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(MAIN_MENU_GRAPHIC)) {
				String filePath = GlobalConstants.BRANDING_PATH + MAIN_MENU_GRAPHIC + ".png";
				if (new File(filePath).exists()) {
					imageUri = Uri.parse(filePath);
				} else {
					Log.i(TAG, "getHeaderBannerNarrowGraphic filePath not existed:" + filePath);
					Editor editor = prefs.edit();
					editor.remove(MAIN_MENU_GRAPHIC);
					editor.commit();
				}
			}
		} catch (OutOfMemoryError ex) {
			Log.i(TAG, "getHeaderBannerNarrowGraphic error :");
			ex.printStackTrace();
		} catch (Exception ex) {
			Log.i(TAG, "getHeaderBannerNarrowGraphic error :");
			ex.printStackTrace();
		} 
		
		Log.i(TAG, "getHeaderBannerNarrowGraphic ret:" + (imageUri != null ? imageUri.getPath() : "null"));
		return imageUri;
	}

	/**
	 * The default comes from a fixed resource; an unparsable stored value throws, as in the other
	 * form-list color getters.
	 */
	public int getFormListTextColor(Context context) {

		int color = context.getResources().getColor(R.color.form_list_text_color);

		SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.contains(FORM_LIST_TEXT_COLOR)) {
			String colorStr = prefs.getString(FORM_LIST_TEXT_COLOR, "");		
			if (!colorStr.equals("")) {
				color = Color.parseColor(colorStr);
			}else{
				Log.i(TAG, "getFormListDividerColor color not existed:" + FORM_LIST_TEXT_COLOR);
			}
		}

		return color;
	}


	/**
	 * Boolean switch written by setVariablesFlag and read by isVariablesOn.
	 */
	public static final String USER_VARIABLES_FLAG = "varaiables";
	
    /**
     * Holds the variable list as the raw JSON array text received from the server.
     */
    public static final String USER_VARIABLES = "userVariables";
    public static final String USER_VARIABLES_HEADER_TEXT = "VariableMobileHeaderText";

	/**
	 * An absent list clears every cached value, and an empty list does the same through
	 * clearUserVariables. Otherwise an old variable keeps its cached value and version only while
	 * the new list has an entry with the same ID and the same DataName, e.g. "v1" whose DataName
	 * changes from a to b loses "v1" and "v1ValueVersion". The new list text and header are then
	 * stored, and getUserVariables seeds values from the new list.
	 */
	public void updateUserVariables(Context context) {

		try {

			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			Editor editor = prefs.edit();
			if (mJsonRes.has(USER_VARIABLES)) {
				Log.i(TAG, "updateUserVariables :" + mJsonRes.getString(USER_VARIABLES));
				String str = mJsonRes.getString(USER_VARIABLES);
				// The stored text is a bare array, so it is wrapped as an object with one field
				// before JSONObject can parse it; every reader below uses the same wrapping.
				str = "{ \"aaa\" :" + str + "}";
				
				JSONObject obj = new JSONObject(str);
				JSONArray array = obj.getJSONArray("aaa");
				
				if (array==null || array.length()==0){
				    clearUserVariables(context);
				}else {
                
				if (prefs.contains(USER_VARIABLES)) {
					String str_settings = prefs.getString(USER_VARIABLES, "");
					Log.i(TAG, "updateUserVariables settings:" + str_settings);
					
					str_settings = "{ \"aaa\" :" + str_settings + "}";
					
					JSONObject obj_settings = new JSONObject(str_settings);
					JSONArray settings_array = obj_settings.getJSONArray("aaa");

					for (int i=0;i<settings_array.length();i++) {
						JSONObject home_obj = settings_array.getJSONObject(i);
						Boolean remove_flg = false;
						for (int j=0; j<array.length(); j++) {
							JSONObject new_obj = array.getJSONObject(j);
							if (new_obj.getString("ID").equals(home_obj.getString("ID"))) {
								if (!home_obj.getString("DataName").equals(new_obj.getString("DataName"))) {//if DataName has changed discard related user cached variable
									editor.remove(home_obj.getString("ID"));
									editor.remove(home_obj.getString("ID")+VARIABLES_VALUE_VERSUFFIX);
								}
								remove_flg = true;
								break;
							}
						}
						if (!remove_flg) {
							editor.remove(home_obj.getString("ID"));
							editor.remove(home_obj.getString("ID")+VARIABLES_VALUE_VERSUFFIX);
						}
						
					}
					editor.remove(USER_VARIABLES); // remove old keys 
				}   
				}
				// Runs for the empty list too, so after clearing, the stored list becomes the new
				// empty array text.
				editor.putString(USER_VARIABLES, mJsonRes.getString(USER_VARIABLES)); // save new keys 
					
	            	     

			} else {
				Log.i(TAG, "updateUserVariables clear");
				clearUserVariables(context);
			}
			
			if (mJsonRes.has(USER_VARIABLES_HEADER_TEXT)) {
				Log.i(TAG, "updateUserVariables :" + mJsonRes.getString(USER_VARIABLES_HEADER_TEXT));
				editor.putString(USER_VARIABLES_HEADER_TEXT, mJsonRes.getString(USER_VARIABLES_HEADER_TEXT));
			} else {
				Log.i(TAG, "updateUserVariables clear");
				editor.remove(USER_VARIABLES_HEADER_TEXT);
			}
			
			// This editor's removals, list and header are committed together here, separately from
			// clearUserVariables' own commit.
			editor.commit();
			
			// Called for its side effects: applying newer server values and versions to the stored
			// values; the returned list is discarded.
			getUserVariables(context);
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Values are stored under the bare ID in the same file as all branding keys, so IDs share that
	 * name space.
	 */
	public void setUserVariableValue(Context context, String ID, String value) {
		SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString(ID, value);
		
		Log.i(TAG, "setUserVariable ID:" + ID + "=" + value);
	    editor.commit();
	}
	
	/**
	 * Returns "" when no value is stored.
	 */
	public String getUserVariableValue(Context context, String ID) {
		SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
		String value =  prefs.getString(ID, "");
		Log.i(TAG, "getUserVariableValue ID:" + ID + " Value: " + value);
		return value;
	}
	
	/**
	 * Checks the bare ID key; getUserVariables uses this to decide whether a non-synced variable
	 * takes the server value.
	 */
	public boolean userVariableExist(Context context, String ID) {
		SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.contains(ID)) {
			Log.i(TAG, "userVariableExist ID: TRUE");
			return true;
		} else {
			Log.i(TAG, "userVariableExist ID: FALSE");
			return false;
		}
	}
	
	/**
	 * 0 when no version has been stored yet.
	 */
	public int getUserVariableValueVer(Context context, String ID) {
		SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(ID+VARIABLES_VALUE_VERSUFFIX, 0);
		
	}
	
	public void setUserVariableValueVer(Context context, String ID, int value) {
		SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putInt(ID+VARIABLES_VALUE_VERSUFFIX, value);
		
		Log.i(TAG, "setUserVariableValueVer ID ver:" + ID + VARIABLES_VALUE_VERSUFFIX + "=" + value);
	    editor.commit();
	}
	
	public String getUserVariableHeaderText(Context context, String value) {
		SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString(USER_VARIABLES_HEADER_TEXT, value);
	}
	
	/**
	 * Removes each listed variable's value and version and then the list, committing only when a
	 * list is stored; a list that fails to parse leaves everything in place.
	 */
	public void clearUserVariables(Context context) {
		
		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME,
					Context.MODE_PRIVATE);
			Editor editor = prefs.edit();
			if (prefs.contains(USER_VARIABLES)) {
				String str_settings = prefs.getString(USER_VARIABLES, "");
				Log.i(TAG, "clearUserVariables settings:" + str_settings);
				
				str_settings = "{ \"aaa\" :" + str_settings + "}";
				
				JSONObject obj_settings = new JSONObject(str_settings);
				JSONArray settings_array = obj_settings.getJSONArray("aaa");
				
				for (int i=0;i<settings_array.length();i++) {
					JSONObject home_obj = settings_array.getJSONObject(i);
					editor.remove(home_obj.getString("ID"));
					editor.remove(home_obj.getString("ID")+VARIABLES_VALUE_VERSUFFIX);
				}
				editor.remove(USER_VARIABLES);
				editor.commit();
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns null for a null or empty ID, no stored list, no matching ID, or a missing field,
	 * since getString throws inside the catch. Only metadata and the local version are filled;
	 * Value and Index stay unset.
	 */
	public UserVariables getUserVariable(Context context, String ID) {
		UserVariables variable = null;
		if (ID != null) {
			try {
				if (!ID.equals("")) {
					SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
					if (prefs.contains(USER_VARIABLES)) {
						String str = prefs.getString(USER_VARIABLES, "");
						Log.i(TAG, "getUserVariable str:" + str);
						str = "{ \"aaa\" :" + str + "}";

						JSONObject obj = new JSONObject(str);
						JSONArray array = obj.getJSONArray("aaa");
						for (int i = 0; i < array.length(); i++) {
							JSONObject var_obj = array.getJSONObject(i);
							if (ID.equals(var_obj.getString("ID"))) {
								variable = new UserVariables();
								variable.Caption = var_obj.getString("Caption");
								variable.Hint = var_obj.getString("Hint");
								variable.DataName = var_obj.getString("DataName");
								variable.Type = var_obj.getString("Type");
								variable.ID = var_obj.getString("ID");
								variable.Ask = var_obj.getString("Ask");
								variable.Edit = var_obj.getString("Edit");
								variable.Sync = var_obj.getString("Sync");
								variable.Version = getUserVariableValueVer(context, variable.ID);
								break;
							}
						}
					}
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (variable != null) {
			Log.d(TAG, String.format("getUserVariable: ID  = %s - Returned : %s", ID, variable.toString()));
		} else {
			Log.d(TAG, String.format("getUserVariable: ID  = %s - Returned : null", ID));
		}
		return variable;
	}

	/**
	 * Collects variables whose Sync text is "true" in any letter case and whose changed flag is
	 * set, with the locally stored value and version. Index comes from the JSON or falls back to
	 * the array position; the list is not sorted.
	 */
	public List<UserVariables> getNotSynchronizedVariablesList(Context context) {
		List<UserVariables> variables = new ArrayList<UserVariables>();
		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(USER_VARIABLES)) {
				String str = prefs.getString(USER_VARIABLES, "");
				Log.i(TAG, "getNotSynchronizedVariablesList str:" + str);
				str = "{ \"aaa\" :" + str + "}";

				JSONObject obj = new JSONObject(str);
				JSONArray array = obj.getJSONArray("aaa");
				for (int i = 0; i < array.length(); i++) {
					JSONObject var_obj = array.getJSONObject(i);
					if ("true".equalsIgnoreCase(var_obj.getString("Sync"))
							&& prefs.getBoolean(var_obj.getString("ID") + VARIABLES_VALUE_CHANGED_SUFFIX, false)) {
						UserVariables variable = new UserVariables();
						variable.Caption = var_obj.getString("Caption");
						variable.Hint = var_obj.getString("Hint");
						variable.DataName = var_obj.getString("DataName");
						variable.Type = var_obj.getString("Type");
						variable.ID = var_obj.getString("ID");
						variable.Ask = var_obj.getString("Ask");
						variable.Edit = var_obj.getString("Edit");
						variable.Sync = var_obj.getString("Sync");
						variable.Version = getUserVariableValueVer(context, variable.ID);
						variable.Value = getUserVariableValue(context, variable.ID);
						if (var_obj.has("Index")) {
							variable.Index = var_obj.getInt("Index");
						} else {
							variable.Index = i;
						}
						Log.d(TAG, "getNotSynchronizedVariablesList - Add : " + variable.toString());
						variables.add(variable);
					}
				}
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Log.d(TAG, "getNotSynchronizedVariablesList - Returned : " + variables.size());
		return variables;
	}

	/**
	 * Stored under the ID plus "ValueChanged"; getNotSynchronizedVariablesList reads it.
	 */
	public void setUserVariableChangedValueFlag(Context context, String ID, boolean changed) {
		Log.d(TAG, "setUserVariableChangedValueFlag - ID : " + ID + " Value : " + changed);
		SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putBoolean(ID + VARIABLES_VALUE_CHANGED_SUFFIX, changed);
		editor.commit();
	}

	/**
	 * Formats the value by the variable's Type: dates with the fixed patterns, integers truncated
	 * through BigDecimal ("12.7" becomes "12", "-3.9" becomes "-3"), decimals through
	 * decimalFormatText. A value that fails to parse, or a null value, is stored as "". For synced
	 * variables the changed flag is set and the version goes up by one, e.g. 3 to 4.
	 */
	public void updateUserVariable(Context context, String ID, Object value) {
		Log.d(TAG, "updateUserVariable - ID : " + ID + " Value : " + value);
		UserVariables variable = getUserVariable(context, ID);
		String valueStr = "";
		if (value != null) {
			String type = variable != null ? variable.Type : null;
			if (UserVariables.TYPE_DATE.equals(type) && value instanceof Date) {
				// SimpleDateFormat uses the device's default locale and time zone.
				valueStr = new SimpleDateFormat(UserVariables.VARIABLE_DATE_FORMAT).format((Date) value);
			} else if (UserVariables.TYPE_TIME.equals(type) && value instanceof Date) {
				valueStr = new SimpleDateFormat(UserVariables.VARIABLE_TIME_FORMAT).format((Date) value);
			} else if (UserVariables.TYPE_DATE_TIME.equals(type) && value instanceof Date) {
				valueStr = new SimpleDateFormat(UserVariables.VARIABLE_DATE_TIME_FORMAT).format((Date) value);
			} else if (UserVariables.TYPE_INTEGER.equals(type)) {
				try {
					valueStr = String.valueOf(new BigDecimal(value.toString()).longValue());
				} catch (NumberFormatException e) {
					Log.e(TAG, "updateUserVariable NumberFormatException: " + value);
				}
			} else if (UserVariables.TYPE_DECIMAL.equals(type)) {
				try {
					Double decimalValue = new BigDecimal(value.toString()).doubleValue();
					valueStr = CommonUtils.getInstance().decimalFormatText(decimalValue);
				} catch (NumberFormatException e) {
					Log.e(TAG, "updateUserVariable NumberFormatException: " + value);
				}
			} else {
				valueStr = value.toString();
			}
		}

		setUserVariableValue(context, ID, valueStr);
		if (variable != null && variable.isSync()) {
			setUserVariableChangedValueFlag(context, ID, true);
			setUserVariableValueVer(context, ID, getUserVariableValueVer(context, ID) + 1);
		}
	}

	/**
	 * Rebuilds the list from stored metadata. For a synced variable, a server ValueVersion above
	 * the local version replaces value and version (local 2, server 3 stores the server value and
	 * 3); otherwise the local value wins, and a missing server version counts as -1. A non-synced
	 * variable takes the server value only when no local value exists. A missing required field
	 * ends the loop, returning the entries gathered so far unsorted.
	 */
	public Vector<UserVariables> getUserVariables(Context context) {
		Vector<UserVariables> variables = new Vector<UserVariables>();
		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(USER_VARIABLES)) {
				String str = prefs.getString(USER_VARIABLES, "");
				Log.i(TAG, "getUserVariables str:" + str);
				str = "{ \"aaa\" :" + str + "}";

				JSONObject obj = new JSONObject(str);
				JSONArray array = obj.getJSONArray("aaa");
				for (int i = 0; i < array.length(); i++) {
					JSONObject var_obj = array.getJSONObject(i);
					UserVariables variable = new UserVariables();
					variable.Caption = var_obj.getString("Caption");
					variable.Hint = var_obj.getString("Hint");
					variable.DataName = var_obj.getString("DataName");
					variable.Type = var_obj.getString("Type");
					variable.ID = var_obj.getString("ID");
					variable.Ask = var_obj.getString("Ask");
					variable.Edit = var_obj.getString("Edit");
					variable.Sync = var_obj.getString("Sync");

					int serverVersion = -1;
					if (var_obj.has("ValueVersion")) {
						serverVersion = var_obj.getInt("ValueVersion");
					}
					if (var_obj.has("Index")) {
						variable.Index = var_obj.getInt("Index");
					} else {
						variable.Index = i;
					}

					int localVersion = getUserVariableValueVer(context, variable.ID);
					Log.d(TAG, String.format("getUserVariables: %3$s - server version: %1$d ----- local version: %2$d",
							Integer.valueOf(serverVersion), Integer.valueOf(localVersion), variable.ID));

					// Sync is compared here ignoring case, while UserVariables.isSync used by
					// updateUserVariable compares it exactly.
					if ("true".equalsIgnoreCase(variable.Sync)) {
						// a newer server value replaces the local one
						if (localVersion < serverVersion) {
							if (var_obj.has("Value")) {
								variable.Value = var_obj.getString("Value");
								setUserVariableValue(context, variable.ID, variable.Value);
							}
							setUserVariableValueVer(context, variable.ID, serverVersion);
						} else {
							variable.Value = getUserVariableValue(context, variable.ID);
						}
					} else if (!userVariableExist(context, variable.ID)) {
						if (var_obj.has("Value")) {
							variable.Value = var_obj.getString("Value");
							setUserVariableValue(context, variable.ID, variable.Value);
						} else {
							variable.Value = "";
						}
					} else {
						variable.Value = getUserVariableValue(context, variable.ID);
					}

					variables.add(variable);
					Log.d(TAG, String.format("getUserVariables:Added Variable %s", variable.Caption));
				}

				// Sorted by Index ascending, so the server's Index, or the array position when
				// absent, sets the display order.
				Collections.sort(variables, new Comparator<UserVariables>() {
					@Override
					public int compare(UserVariables lhs, UserVariables rhs) {
						return lhs.Index - rhs.Index;
					}
				});
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return variables;
	}
	
	/**
	 * Fields hold the JSON entry's texts as given; Version is the local counter and Index the sort
	 * position, neither taken from Value.
	 */
	public class UserVariables {
		/**
		 * Patterns use a 12-hour clock with an AM/PM marker; dates are month, day and four-digit
		 * year.
		 */
		public static final String VARIABLE_DATE_TIME_FORMAT = "MM/dd/yyyy hh:mm:ss aa";
		public static final String VARIABLE_TIME_FORMAT = "hh:mm:ss aa";
		public static final String VARIABLE_DATE_FORMAT = "MM/dd/yyyy";
		
		public static final String TYPE_DATE = "date";
		public static final String TYPE_TIME = "time";
		public static final String TYPE_DATE_TIME = "datetime";
		public static final String TYPE_PHONE_NUMBER = "phoneNumber";
		public static final String TYPE_EMAIL = "email";
		public static final String TYPE_INTEGER = "integer";
		public static final String TYPE_DECIMAL = "decimal";
		public static final String TYPE_TEXT_NUM_LOCK = "textNumLock";
		
		public String Caption;
		public String Hint;
		public String DataName;
		public String Value;
		public String Type;
		public String ID;
		public String Ask;
		public String Edit;
		public String Sync;
		public int Version;
		public int Index;
		
		/**
		 * Exact, case-sensitive comparison with "true".
		 */
		public boolean isSync() {
			Log.i(TAG, "isSync : " + Sync);
			if ("true".equals(Sync)) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * Exact, case-sensitive comparison with "true".
		 */
		public boolean isEditable() {
			Log.i(TAG, "isEditable : " + Edit);
			if ("true".equals(Edit)) {
				return true;
			} else {
				return false;
			}
		}
		
		@Override
		public String toString() {
			String value = "ID: " + ID;
			value += ",Caption: " + Caption;
			value += ",Value: " + Value;
			return value;
		}
		
	}

	/**
	 * Copied only when present; the value goes through getBoolean, so the strings "true" and
	 * "false" are also accepted.
	 */
	public void setVariablesFlag(Context context) {
		Log.i(TAG, "setVariablesFlag");

		try {
			if (mJsonRes.has(USER_VARIABLES_FLAG)) {
				SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				Log.i(TAG, "setVariablesFlag: " + mJsonRes.getBoolean(USER_VARIABLES_FLAG));
				editor.putBoolean(USER_VARIABLES_FLAG, mJsonRes.getBoolean(USER_VARIABLES_FLAG));
				editor.commit();
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final String FULL_SCREEN_SCAN = "fullScreenScan";
	
	/**
	 * Copied only when present; a value getBoolean rejects leaves the previous setting.
	 */
	public void setFullScreenScan(Context context) {
		try {
			if (mJsonRes.has(FULL_SCREEN_SCAN)) {
				SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				Log.i(TAG, "setFullScreenScan: " + mJsonRes.getBoolean(FULL_SCREEN_SCAN));
				editor.putBoolean(FULL_SCREEN_SCAN, mJsonRes.getBoolean(FULL_SCREEN_SCAN));
				editor.commit();
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isFullScreenScan(Context context) {
		boolean ret = false;
		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(FULL_SCREEN_SCAN)) {
				ret = prefs.getBoolean(FULL_SCREEN_SCAN, false);
			}
		} catch (OutOfMemoryError ex) {
			Log.i(TAG, "isFullScreenScan error :");
			ex.printStackTrace();
		}catch (Exception ex) {
			Log.i(TAG, "isFullScreenScan error :");
			ex.printStackTrace();
		} 
		Log.i(TAG, "isFullScreenScan ret :" + ret);
	
		return ret;
	}
	
	/**
	 * False when unset or unreadable.
	 */
	public boolean isVariablesOn(Context context) {
		boolean ret = false;
		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(USER_VARIABLES_FLAG)) {
				ret = prefs.getBoolean(USER_VARIABLES_FLAG, false);
			}
		} catch (OutOfMemoryError ex) {
			Log.i(TAG, "isVariablesOn error :");
			ex.printStackTrace();
		}catch (Exception ex) {
			Log.i(TAG, "isVariablesOn error :");
			ex.printStackTrace();
		} 
		Log.i(TAG, "isVariablesOn ret :" + ret);
	
		return ret;
	}

	public static final String SHOW_TERM_AND_CONDITIONS = "show_terms_and_conditions";
	
	public void setShowTermAndConditions(Context context) {
		Log.i(TAG, "setShowTermAndConditions");

		try {
			if (mJsonRes.has(SHOW_TERM_AND_CONDITIONS)) {
				SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				Log.i(TAG, "setShowTermAndConditions: " + mJsonRes.getBoolean(SHOW_TERM_AND_CONDITIONS));
				editor.putBoolean(SHOW_TERM_AND_CONDITIONS, mJsonRes.getBoolean(SHOW_TERM_AND_CONDITIONS));
				editor.commit();
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when unset; once stored, the stored boolean decides.
	 */
	public boolean isShowTermAndConditions(Context context) {
		boolean ret = true;
		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(SHOW_TERM_AND_CONDITIONS)) {
				ret = prefs.getBoolean(SHOW_TERM_AND_CONDITIONS, false);
			}
		} catch (OutOfMemoryError ex) {
			Log.i(TAG, "isShowTermAndConditions error :");
			ex.printStackTrace();
		}catch (Exception ex) {
			Log.i(TAG, "isShowTermAndConditions error :");
			ex.printStackTrace();
		} 
		Log.i(TAG, "isShowTermAndConditions ret :" + ret);
	
		return ret;
	}
	
	public static final String MB_IS_HIGHLIGHT_LAST_FORM = "mb_is_highlight_last_form";
	
	public void setHighlightLastForm(Context context) {
		Log.i(TAG, "setHighlightLastForm");

		try {
			if (mJsonRes.has(MB_IS_HIGHLIGHT_LAST_FORM)) {
				SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				Log.i(TAG, "setHighlightLastForm: " + mJsonRes.getBoolean(MB_IS_HIGHLIGHT_LAST_FORM));
				editor.putBoolean(MB_IS_HIGHLIGHT_LAST_FORM, mJsonRes.getBoolean(MB_IS_HIGHLIGHT_LAST_FORM));
				editor.commit();
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when unset or unreadable.
	 */
	public boolean isHighlightLastForm(Context context) {
		boolean ret = true;
		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(MB_IS_HIGHLIGHT_LAST_FORM)) {
				ret = prefs.getBoolean(MB_IS_HIGHLIGHT_LAST_FORM, true);
			}
		} catch (OutOfMemoryError ex) {
			Log.i(TAG, "isHighlightLastForm error :");
			ex.printStackTrace();
		}catch (Exception ex) {
			Log.i(TAG, "isHighlightLastForm error :");
			ex.printStackTrace();
		} 
		Log.i(TAG, "isHighlightLastForm ret :" + ret);
	
		return ret;
	}
	
	
	/**
	 * Writes each queued shading record; an exception on one record skips the rest.
	 */
	public void updateCustomFormShading(Context context) {
	    
		try {
			for (CustomFormLayout customFormShading : mCustomFormShading) {
				setFormShading(context, customFormShading);
			}
		} catch (Exception e) {
			Log.e(TAG, "updateCustomFormShading error: ");
			e.printStackTrace();
		}
	}

	/**
	 * Writes each attribute under the form key plus a literal suffix, e.g. "f1_ROW_COLOR". Flags
	 * go through Boolean.valueOf, so null or any text other than "true" becomes false. Colors go
	 * through setCustomColor and are skipped when invalid. Label shading and the two answer colors
	 * are stored as raw text, where a null value removes the key.
	 */
	private void setFormShading(Context context,
			CustomFormLayout formLayout) {
		if (formLayout != null) {
			setCustomBoolean(context, formLayout.formKey + "_SHADING", formLayout.shading);
			setCustomColor(context, formLayout.formKey + "_TEXT_COLOR", formLayout.textColor);
			setCustomColor(context, formLayout.formKey + "_BORDER_ANSWER_COLOR", formLayout.borderAnswerColor);
			setCustomColor(context, formLayout.formKey + "_HEADING_COLOR", formLayout.headingColor);
			setCustomBoolean(context, formLayout.formKey + "_ROW_SHADING", formLayout.rowShading);
			setCustomColor(context, formLayout.formKey + "_ROW_TEXT_COLOR", formLayout.rowTextColor);
			setCustomColor(context, formLayout.formKey + "_ROW_COLOR", formLayout.rowColor);

			setCustomBoolean(context, formLayout.formKey + "_BORDER_AROUND_HEADING", formLayout.borderAroundHeading);
			setCustomBoolean(context, formLayout.formKey + "_BORDER_AROUND_ANSWER", formLayout.borderAroundAnswer);

			setCustomBoolean(context, formLayout.formKey + "_BUTTON_SHADED", formLayout.buttonShaded);
			setCustomColor(context, formLayout.formKey + "_BUTTON_SHADED_COLOR", formLayout.buttonShadedColor);
			setCustomColor(context, formLayout.formKey + "_BUTTON_TEXT_COLOR", formLayout.buttonTextColor);
			setCustomColor(context, formLayout.formKey + "_BUTTON_ACTIVE_TEXT_COLOR", formLayout.buttonActiveTextColor);
			
			setCustomText(context, formLayout.formKey + "_LABEL_SHADING", formLayout.labelShading);
			setCustomColor(context, formLayout.formKey + "_LABEL_SHADING_LINES_COLOR", formLayout.labelLinesColor);
			setCustomColor(context, formLayout.formKey + "_LABEL_SHADING_HEADING_COLOR", formLayout.labelHeadingColor);
			setCustomColor(context, formLayout.formKey + "_LABEL_SHADING_TEXT_COLOR", formLayout.labelTextColor);

			setCustomText(context, formLayout.formKey + "_ANSWER_TEXT_COLOR", formLayout.answerColor);
			setCustomText(context, formLayout.formKey + "_ANSWER_BG_TEXT_COLOR", formLayout.answerBGColor);
		}
	}
	
	/**
	 * Boolean.valueOf maps null and any text other than "true" in any letter case to false.
	 */
	public void setCustomBoolean(Context context, String name, String strValue) {
		Log.i(TAG, "setCustomBoolean: name:" + name + ", value:" + strValue + "="+Boolean.valueOf(strValue));
		SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putBoolean(name, Boolean.valueOf(strValue));
		editor.commit();
	}
	
	/**
	 * Returns the default when the key is missing or holds a non-boolean value.
	 */
	public boolean getCustomBoolean(Context context, String name, boolean valueDef) {
		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(name)) {
				valueDef = prefs.getBoolean(name, valueDef);
			}
		} catch (OutOfMemoryError ex) {
			Log.i(TAG, "getCustomBoolean error :");
			ex.printStackTrace();
		}catch (Exception ex) {
			Log.i(TAG, "getCustomBoolean error :");
			ex.printStackTrace();
		} 
		return valueDef;
	}
 
	/**
	 * Shading getters read the per-form keys written by setFormShading; the flags default to false
	 * and the colors to resources.
	 */
	public boolean isRowShading(Context context, String formName) {
		return getCustomBoolean(context, formName + "_ROW_SHADING", false);
	}
	
    public int getRowTextColor(Context context, String formName) {
        return getCustomColor(context, formName + "_ROW_TEXT_COLOR", R.color.shading_text_color);
    }

    public int getRowColor(Context context, String formName) {
        return getCustomColor(context, formName + "_ROW_COLOR", R.color.shading_fill_color);
    }
	public boolean isShading(Context context, String formName) {
		return getCustomBoolean(context, formName + "_SHADING", false);
	}
	
    public int getTextColor(Context context, String formName) {
        return getCustomColor(context, formName + "_TEXT_COLOR", R.color.shading_text_color);
    }    
    
    /**
     * Reads the form key plus "_activeTextColor", the HEADING_ACTIVE_TEXT_COLOR suffix.
     */
    public int getActiveTextColor(Context context, String formName) {
        return getCustomColor(context, formName + "_activeTextColor", R.color.cell_border_selected_color);
    }
    
    public int getBorderAnswerColor(Context context, String formName) {
    	return getCustomColor(context, formName + "_BORDER_ANSWER_COLOR", R.color.cell_border_selected_color);
    }
    
    public int getHeadingColor(Context context, String formName) {
        return getCustomColor(context, formName + "_HEADING_COLOR", R.color.shading_fill_color);
    }
	
	public boolean isBorderAroundHeading(Context context, String formName) {
		return getCustomBoolean(context, formName + "_BORDER_AROUND_HEADING", false);
	}
	
    public boolean isBorderAroundAnswer(Context context, String formName) {
        return getCustomBoolean(context, formName + "_BORDER_AROUND_ANSWER", false);
    }
	
	public boolean isShadedButton(Context context, String formName) {
		return getCustomBoolean(context, formName + "_BUTTON_SHADED", false);
	}
	
	/**
	 * Returns the raw stored text, or "" when unset; the caller parses it.
	 */
	public String getAnswerTextColor(Context context, String formName) {
        String shadeValue = getCustomText(context, formName + "_ANSWER_TEXT_COLOR", "");
        
        return shadeValue;
    }    
	
	public String getAnswerBGTextColor(Context context, String formName) {
        String shadeValue = getCustomText(context, formName + "_ANSWER_BG_TEXT_COLOR", "");
        
        return shadeValue;
    }  
	
	public int getButtonShadedColor(Context context, String formName) {
		return getCustomColor(context, formName + "_BUTTON_SHADED_COLOR", R.color.shading_button_fill_color);
	}
	
	/**
	 * ColorStateList uses the first state set that matches: selected, then disabled, then enabled.
	 * A selected button therefore takes the selected color even while enabled, and only the
	 * enabled color is customised per form.
	 */
	public ColorStateList getButtonTextColor(Context context, String formName) {
		int textColor = getCustomColor(context, formName + "_BUTTON_TEXT_COLOR", R.color.shading_enabled_text_color);
	
		ColorStateList retList = new ColorStateList(
			
			new int[][] {
				new int[] { android.R.attr.state_selected}, 
				new int[] { -android.R.attr.state_enabled}, 
				new int[] { android.R.attr.state_enabled},
				},
				
			//now for each state/state combination we have to provide an int(colour value) that should be applied;
			new int[] { 
				context.getResources().getColor(R.color.shading_selected_text_color),
				context.getResources().getColor(R.color.shading_disable_text_color),
				textColor,
				}
			);
		
		return retList;
	}
	
	/**
	 * The pressed state is listed first so it wins over enabled; the enabled and disabled states
	 * both use the same custom shading color.
	 */
	public Drawable getButtonShadingColor(Context context, String formName) {
		int shadingColor = getCustomColor(context, formName + "_BUTTON_SHADED_COLOR", R.color.shading_button_fill_color);
		
		StateListDrawable stateDrawable = new StateListDrawable();
		
		// Specify different bg drawables for different state transitions			
		stateDrawable.addState(
				new int[] {
					android.R.attr.state_pressed
				}, new ColorDrawable(context.getResources().getColor(R.color.shading_button_pressed_color)));
		stateDrawable.addState(
				new int[] {
					-android.R.attr.state_enabled
				}, new ColorDrawable(shadingColor));
		stateDrawable.addState(
				new int[] {
					android.R.attr.state_enabled
				}, new ColorDrawable(shadingColor));
		
		return stateDrawable;
	}
	
	public int getButtonEnableTextColor(Context context, String formName) {
		int textColor = getCustomColor(context, formName + "_BUTTON_TEXT_COLOR", R.color.shading_enabled_text_color);
		
		return textColor;
	}
	
	public int getButtonActiveTextColor(Context context, String formName) {
		int textColor = getCustomColor(context, formName + "_BUTTON_ACTIVE_TEXT_COLOR", R.color.shading_selected_text_color);
		
		return textColor;
	}
	
	/**
	 * "undefined" and empty text count as unset and give 0; any other non-numeric text makes
	 * parseInt throw NumberFormatException to the caller.
	 */
	public int getLabelShading(Context context, String formName) {
		
		String shadingStr = getLabelShadingSetting(context, formName, CustomFormLayout.LABEL_SHADING);
		if (shadingStr != null && !shadingStr.equals("") && !shadingStr.equals("undefined")) {
			return Integer.parseInt(shadingStr);
		} else {
			return 0;
		}
	}
	
	/**
	 * "undefined" and empty text keep the resource color; other text that parseColor rejects
	 * throws to the caller.
	 */
	public int getLabelLinesColor(Context context, String formName) {
		int color = context.getResources().getColor(R.color.shading_label_lines_color);
		
		String colorStr = getLabelShadingSetting(context, formName, CustomFormLayout.LABEL_SHADING_LINES_COLOR);
		if (colorStr != null && !colorStr.equals("") && !colorStr.equals("undefined")) {
			color = Color.parseColor(colorStr);
		}
		return color;
	}
	
	/**
	 * Empty text keeps the resource color; parse failures are not caught here.
	 */
	public int getLabelTextColor(Context context, String formName) {
		int color = context.getResources().getColor(R.color.shading_label_text_color);
		String colorStr = getLabelShadingSetting(context, formName, CustomFormLayout.LABEL_SHADING_TEXT_COLOR);
		if (colorStr != null && !colorStr.equals("")) {
			color = Color.parseColor(colorStr);
		}
		
		return color;	
	}
	
	public int getLabelHeadingColor(Context context, String formName) {
		int color = context.getResources().getColor(R.color.shading_label_heading_color);
		String colorStr = getLabelShadingSetting(context, formName, CustomFormLayout.LABEL_SHADING_HEADING_COLOR);
		if (colorStr != null && !colorStr.equals("")) {
			color = Color.parseColor(colorStr);
		}		
		
		return color;
	}
	
	/**
	 * Reads per-form label settings stored as text by setFormShading; returns "" when unset or
	 * unreadable.
	 */
	private String getLabelShadingSetting(Context context, String formName, String labelSetting) {
		String retValue = "";
		String name = formName + labelSetting;
		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(name)) {
				retValue = prefs.getString(name, "");
			}
		} catch (OutOfMemoryError ex) {
			Log.i(TAG, "getLabelShading error :");
			ex.printStackTrace();
		}catch (Exception ex) {
			Log.i(TAG, "getLabelShading error :");
			ex.printStackTrace();
		}  
		Log.d(TAG, "Label Shading = " + retValue);
		return retValue;
	}

	
	public static final  String JOBS_BY_PROJECT = "assDisplayFornListJobsByProject";

	/**
	 * Stored as a boolean through mBooleanItems; false when unset or unreadable.
	 */
	public boolean isShowJobsByProject(Context context) {
		boolean ret = false;
		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(JOBS_BY_PROJECT)) {
				ret = prefs.getBoolean(JOBS_BY_PROJECT, false);
			}
		} catch (OutOfMemoryError ex) {
			Log.i(TAG, "isShowJobsByProject error :");
			ex.printStackTrace();
		}catch (Exception ex) {
			Log.i(TAG, "isShowJobsByProject error :");
			ex.printStackTrace();
		} 
		Log.i(TAG, "isShowJobsByProject ret :" + ret);
	
		return ret;
	}
	
	public static final String ZEBRA_KEYBOARD = "zebra_keyboard";
	
	/**
	 * Stored as a boolean through mBooleanItems; false when unset or unreadable.
	 */
	public boolean isZebraKeyboard(Context context) {
		boolean ret = false;
		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(ZEBRA_KEYBOARD)) {
				ret = prefs.getBoolean(ZEBRA_KEYBOARD, false);
			}
		} catch (OutOfMemoryError ex) {
			Log.i(TAG, "isZebraKeyboard error :");
			ex.printStackTrace();
		}catch (Exception ex) {
			Log.i(TAG, "isZebraKeyboard error :");
			ex.printStackTrace();
		} 
		Log.i(TAG, "isZebraKeyboard ret :" + ret);
	
		return ret;
	}

	/**
	 * Copied only when present, so an absent field keeps the previous project.
	 */
	public void setDefaultProject(Context context) {
		Log.i(TAG, "setDefaultProject");

		try {
			if (mJsonRes.has(DEFAULT_PROJECT)) {
				SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				Log.i(TAG, "setDefaultProject: " + mJsonRes.getString(DEFAULT_PROJECT));
				editor.putString(DEFAULT_PROJECT, mJsonRes.getString(DEFAULT_PROJECT));
				editor.commit();
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getDefaultProject(Context context, String defaultStr) {

		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(DEFAULT_PROJECT)) {
				defaultStr = prefs.getString(DEFAULT_PROJECT, defaultStr);
			} else {
				Log.i(TAG, "getDefaultProject: use default string = " + defaultStr);
			}
		} catch (OutOfMemoryError ex) {
			Log.i(TAG, "getDefaultProject error :");
			ex.printStackTrace();
		}catch (Exception ex) {
			Log.i(TAG, "getDefaultProject error :");
			ex.printStackTrace();
		} 

		Log.i(TAG, "getDefaultProject ret :" + defaultStr);
		return defaultStr;
	}
	
	public static final String OPEN_SAVED_FORM_SCAN = "openFormScan";

	/**
	 * Stored as a boolean through mBooleanItems; false when unset or unreadable.
	 */
	public boolean isAllowedScanForOpenSavedForm(Context context) {
		boolean ret = false;
		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(OPEN_SAVED_FORM_SCAN)) {
				ret = prefs.getBoolean(OPEN_SAVED_FORM_SCAN, false);
			}
		} catch (OutOfMemoryError ex) {
			Log.i(TAG, "isAllowedScanForOpenSavedForm error :");
			ex.printStackTrace();
		}catch (Exception ex) {
			Log.i(TAG, "isAllowedScanForOpenSavedForm error :");
			ex.printStackTrace();
		} 
		Log.i(TAG, "isAllowedScanForOpenSavedForm ret :" + ret);
	
		return ret;
	}
	
    /**
     * Clears the fixed account keys first, even when the JSON has no account variables. The
     * field's text is then parsed as a JSON object, and each of its keys is stored as a string
     * under its own name, so an unparsable object leaves the fixed keys cleared.
     */
    public void updateAccountVariables(Context context) {

        try {
            Log.i(TAG, "updateAccountVariables: Start");
            clearAccountVariables(context);

            if (mJsonRes.has(ACCOUNT_VARIABLES)) {
                Log.i(TAG, "updateAccountVariables :" + mJsonRes.getString(ACCOUNT_VARIABLES));
                String str = mJsonRes.getString(ACCOUNT_VARIABLES);
                JSONObject obj = new JSONObject(str);
                Iterator<String> iterator = obj.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    setVariable(context, key, obj.getString(key));
                }
             }
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.i(TAG, "updateAccountVariables: END");
    }

    public void setVariable(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putString(key, value);

        Log.i(TAG, "setVariable ID:" + key + "=" + value);
        editor.commit();
    }
	
    /**
     * Returns null when the key is missing, distinct from "" for an empty stored value.
     */
    public Object getVariable(Context context, String key) {
        Object value = null;
        SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.contains(key)) {
            value = prefs.getString(key, "");
            Log.i(TAG, "getVariable ID:" + key + " Value: " + value);
        } else {
            Log.i(TAG, "getVariable ID:" + key + " NOT FOUND: ");
        }
        
        return value;
    }
    
	/**
	 * Removes only the names in accountVariableKeys, in one commit.
	 */
	private void clearAccountVariables(Context context) {
		
		try {
			SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME,
					Context.MODE_PRIVATE);
			Editor editor = prefs.edit();
			for (String varKey : accountVariableKeys) {
				editor.remove(varKey);
			}
			editor.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


    public static final String SQUARE_APPLICATION_ID = "squareApplicationID";
    /**
     * Removal and the optional new value share one editor, so an absent field clears the ID and a
     * present one replaces it in a single commit.
     */
    public void updateSquareApplicationID(Context context) {

        try {
            Log.i(TAG, "updateSquareApplicationID: Start");

            SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
            Editor editor = prefs.edit();
            editor.remove(SQUARE_APPLICATION_ID);

            if (mJsonRes.has(SQUARE_APPLICATION_ID)) {
                String str = mJsonRes.getString(SQUARE_APPLICATION_ID);
                Log.i(TAG, "updateSquareApplicationID :" + str);
                editor.putString(SQUARE_APPLICATION_ID, str);
            }
            editor.commit();
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.i(TAG, "updateSquareApplicationID: END");
    }

    public String getSquareApplicationID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(SQUARE_APPLICATION_ID, "");
    }
    
    /**
     * Writes all present keys in one commit; an exception before the commit discards the whole
     * batch.
     */
    public void updateDateTimeFormat(Context context) {
        Log.i(TAG, "updateDateTimeFormat: Start");
        
        try {
            SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME, Context.MODE_PRIVATE);
            Editor editor = prefs.edit();
            String value;
            for (String key : dateTimeFormatKeys) {
                if (mJsonRes.has(key)) {
                    value = mJsonRes.getString(key);
                    editor.putString(key, value);
                    Log.i(TAG, "updateDateTimeFormat :" + key + " = " + value);
                }
            }    
            editor.commit();
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        Log.i(TAG, "updateDateTimeFormat: END");
    }
    
    /**
     * Returns "" when no format is stored.
     */
    public String getDateFormat(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME,
                Context.MODE_PRIVATE);
        return prefs.getString(ACCOUNT_DATE_FORMAT, "");
    }

    public String getTimeFormat(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME,
                Context.MODE_PRIVATE);
        return prefs.getString(ACCOUNT_TIME_FORMAT, "");
    }

    /**
     * True only for the exact text "true".
     */
    public boolean isTimeZoneInFormat(Context context) {
        
        boolean timezonePattern = false;
        
        try {
            SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME,
                    Context.MODE_PRIVATE);
            String value = prefs.getString(ACCOUNT_TIME_ZONE_FLG, "");
            
            if (value != null && value.equals("true")) {
                timezonePattern = Boolean.valueOf(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        Log.i(TAG, "isTimeZoneInFormat " + timezonePattern);
        return timezonePattern;
    }
    
    /**
     * Boolean.valueOf makes "TRUE" count as true; unset or empty gives false.
     */
    public boolean isDisplayAsMilitary(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME,
                    Context.MODE_PRIVATE);
            String value = prefs.getString(ACCOUNT_DISPLAY_AS_MILITARY, "");
            if (value != null && !value.equals("")) {
                return Boolean.valueOf(value);
            }
        } catch (Exception ex) {
        }
        
        return false;
    }
    
    /**
     * isUnifiedTime is true only when the stored text equals ACCOUNT_DEVICE_TIME_UNIFIED; an unset
     * value reads as ACCOUNT_DEVICE_TIME_DEVICE.
     */
    private static final String ACCOUNT_DEVICE_TIME_DEVICE = "5";
    private static final String ACCOUNT_DEVICE_TIME_UNIFIED = "6";

    public boolean isUnifiedTime(Context context) {
        boolean ret = false;
        
        try {
            SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME,
                    Context.MODE_PRIVATE);
            String value = prefs.getString(ACCOUNT_DEVICE_TIME, ACCOUNT_DEVICE_TIME_DEVICE);
            ret = ACCOUNT_DEVICE_TIME_UNIFIED.equals(value) ? true : false;            
        } catch (Exception e) {
            e.printStackTrace();
        }    
        Log.i(TAG, "isUnifiedTime:" + ret);
        return ret;
    }
   
    /**
     * True only for the exact text "true"; unset reads as "false".
     */
    public boolean isDaylightSavingTime(Context context) {
        boolean ret = false;
        
        try {
            SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME,
                    Context.MODE_PRIVATE);
            String value = prefs.getString(ACCOUNT_DAY_LIGHT_SAVINGS_TIME, "false");

            ret = "true".equals(value) ? true : false;
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        Log.i(TAG, "isDaylightSavingTime:" + ret);
        return ret;
    }
    
    /**
     * Parses the stored text as a long, e.g. "3600000" gives 3600000; unset gives 0, and
     * non-numeric text is caught and also gives 0.
     */
    public long getTimeZoneInMilis(Context context) {
        long timeInMilis = 0;
        try {
            SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME,
                    Context.MODE_PRIVATE);
            String value = prefs.getString(ACCOUNT_DEFAULT_TIME_ZONE_IN_MILLIS, "0");
            timeInMilis = Long.valueOf(value);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        Log.i(TAG, "getTimeZoneInMilis:" + timeInMilis);
        return timeInMilis;
    }
    
    private static final String GEOFENCE = "Geofence"; 
    private static final String GEOFENCE_ENABLE_KEY = "is_geofence_enable";
    private static final String GEOFENCE_CUSTOMER = "GeofenceCustomer";
    
    /**
     * Enabled by default when updateGeofence has never stored the flag.
     */
    public boolean isGeofenceEnale(Context context) {
        boolean enabled = getCustomBoolean(context, GEOFENCE_ENABLE_KEY, true);
        Log.i(TAG, "isGeofenceEnale:" + enabled);

        return enabled;
    }
    
    /**
     * Collects the keys of stored customer and mobile geofences, removes from that list every key
     * present in the new response, deletes what remains, then adds every parsed geofence. Example:
     * stored A and B, response with customer A and mobile C, deletes B and adds A and C. A JSON
     * parse error on the customer array or mobile entry skips the storage step and the change
     * broadcast.
     */
    public void updateGeofence(Context context) {
        FileDbAdapter geofenceDB = null;
        try {
            Log.i(TAG, "updateGeofence: Start");
            if (mJsonRes.has("geofence")) {
                setCustomBoolean(context, GEOFENCE_ENABLE_KEY, mJsonRes.getString("geofence"));
                
                // Start or stop follows the flag just stored; the context's application object
                // must be App, or the cast throws and the catch skips the rest of the update.
                App app = (App)context.getApplicationContext();
                app.startStopGeofenceService();
            }

            // Ends up holding only the keys that no longer appear in the response; these are the
            // ones deleted.
            List<String> unchangeGeofenceKey = new ArrayList<String>();
            FileDbAdapter fileDB = new FileDbAdapter(context);
            Cursor cursor = null;
            try {
                fileDB.openReadOnly();
                cursor = fileDB.getGeofencesByTypes(Arrays.asList("customer", "mobile"));
                if (cursor != null && cursor.getCount() > 0) {                    
                    do {
                        unchangeGeofenceKey.add(cursor.getString(cursor.getColumnIndex("geofence_key")));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                
                fileDB.closeReadOnly();
            }
            
            List<GeofenceInf> geofences = new ArrayList<GeofenceInf>();
            String unitKey = CommonUtils.getInstance().getMobileKey(context);
            
            // parse customer geofence
            if (mJsonRes.has(GEOFENCE_CUSTOMER)) {
                Log.i(TAG, "updateGeofence customer :" + GEOFENCE_CUSTOMER + ":" + mJsonRes.getString(GEOFENCE_CUSTOMER));
                JSONArray arrays = mJsonRes.getJSONArray(GEOFENCE_CUSTOMER);
                if (arrays != null && arrays.length() > 0) {
                    for (int index = 0; index < arrays.length(); index++) {
                        JSONObject obj = arrays.getJSONObject(index);
                        if (obj != null) {
                            // A bad entry is skipped by its own catch, so the other customer
                            // geofences are still kept.
                            try {
                                GeofenceInf entry = new GeofenceInf();
                                entry.setGeofenceKey(obj.getString("Key"));
                                entry.setName(obj.getString("Name"));
                                entry.setAddress(obj.getString("Address"));
                                entry.setRadius(obj.getInt("Radius"));
                                entry.setLatitude(obj.getDouble("Latitude"));
                                entry.setLongitude(obj.getDouble("Longitude"));
                                entry.setGeofenceType("customer");
                                entry.setMobileUnitKey(unitKey);
                                geofences.add(entry);
                                
                                if (unchangeGeofenceKey.contains(entry.getGeofenceKey())) {
                                    unchangeGeofenceKey.remove(entry.getGeofenceKey());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            
            if (mJsonRes.has(GEOFENCE)) {
                String str = mJsonRes.getString(GEOFENCE);
                Log.i(TAG, "updateGeofence mobile:" + str);
                JSONObject obj = new JSONObject(str);
                try {
                    GeofenceInf entry = new GeofenceInf();
                    entry.setGeofenceKey(obj.getString("Key"));
                    entry.setName(obj.getString("Name"));
                    entry.setAddress(obj.getString("Address"));
                    entry.setRadius(obj.getInt("Radius"));
                    entry.setLatitude(obj.getDouble("Latitude"));
                    entry.setLongitude(obj.getDouble("Longitude"));
                    entry.setGeofenceType("mobile");
                    entry.setMobileUnitKey(unitKey);
                    geofences.add(entry); 
                    
                    if (unchangeGeofenceKey.contains(entry.getGeofenceKey())) {
                        unchangeGeofenceKey.remove(entry.getGeofenceKey());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }                    

            try {
                geofenceDB = new FileDbAdapter(context);
                geofenceDB.open();
                
                if (unchangeGeofenceKey.size() > 0) {
                    geofenceDB.deleteGeofenceData(unchangeGeofenceKey);
                }
                
                if (geofences.size() > 0) {
                    for (GeofenceInf entry : geofences) {
                        geofenceDB.addGeofence(entry);
                    }
                }
                
                geofenceDB.close();                                    
            } catch (Exception e) {
                // storage errors are ignored, the change broadcast is still sent
            }
            
            Log.i(TAG, "Send broadcast : " + GeofenceMonitorService.GEOFENCE_CHANGED);
            context.sendBroadcast(new Intent(GeofenceMonitorService.GEOFENCE_CHANGED));
            
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (geofenceDB != null) {
                try {
                    geofenceDB.close();
                } catch (Exception e) {
                }
            }
        }
        
        Log.i(TAG, "updateGeofence: END");
    }

    private static final String NOTIFICATION_EMAIL_KEY = "NotificationEmail";

    /**
     * Called only from updateCustomLayoutItems; an absent field keeps the previous address.
     */
    private void updateMobileEmail(Context context) {
        try {
            if (mJsonRes.has(NOTIFICATION_EMAIL_KEY)) {
                String str = mJsonRes.getString(NOTIFICATION_EMAIL_KEY);
                Log.i(TAG, "updateMobileEmail: " + str);
                setCustomText(context, NOTIFICATION_EMAIL_KEY, str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public String getMobileEmail(Context context) {
        String email = "";
        try {
            email = getCustomText(context, NOTIFICATION_EMAIL_KEY, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getMobileEmail: " + email);
        return email;
    }
   
    /**
     * The int stored by updateFormListAppearence; 0 when unset or removed after a bad value.
     */
    public int getMinScreenSizeFor4Icons(Context context) {
        int screenSize = 0;
        
        SharedPreferences prefs = context.getSharedPreferences(LAYOUT_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs.contains(MMB_SCREEN_SIZE)) {
            screenSize = prefs.getInt(MMB_SCREEN_SIZE, 0);
        }
        
        Log.i(TAG, "getMinScreenSizeFor4Icons: " + screenSize);
        return screenSize;
    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException. Four columns are
     * used only when a minimum is set and the screen is larger, e.g. minimum 7 with an 8.3 screen;
     * otherwise the column count comes from the resource.
     */
    public int getFormListColumnCount(Context context) {
        int columnCount;
        
        double screenSizeInInch = CommonUtils.getInstance().getScreenSizeInInch((Activity)context);
        
        int minScreeSize = getMinScreenSizeFor4Icons(context);
        if (minScreeSize > 0 && minScreeSize < screenSizeInInch) {
            columnCount = 4;
        } else {
            columnCount = context.getResources().getInteger(R.integer.gridview_num_column);
        }
        
        return columnCount;
    }
    
    public static final String CUSTOMER_KEY = "CustomerKey";
    /**
     * Only when the key is present does this also reset a dependent authorization code to empty
     * and then call its getter.
     */
    private void updateCustomerKey(Context context) {
        try {
            if (mJsonRes.has(CUSTOMER_KEY)) {
                String str = mJsonRes.getString(CUSTOMER_KEY);
                Log.i(TAG, "CustomerKey: " + str);
                setCustomText(context, CUSTOMER_KEY, str);
                
                ShippoUtils.updateAuthorizationCode(context, "");
                ShippoUtils.getAuthorizationCode(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public String getCustomerKey(Context context) {
        return getCustomText(context, CUSTOMER_KEY, "");
    }
        
    public static final String DISPATCH_PLUS = "dispatch_plus";
    /**
     * Stored as a boolean through mBooleanItems; false when unset.
     */
    public boolean canAccessDispatchScheduler(Context context) {
        boolean canAccess = false;
        try {
            canAccess = getCustomBoolean(context, DISPATCH_PLUS, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "canAccessDispatchScheduler" + canAccess);
        return canAccess;
    }
    
    private static final String GOOGLE_MAP_KEY = "googleMapKey4Android";
    /**
     * Stores the key as text and logs only that it arrived, not its value.
     */
    private void updateGoogleMapKey(Context context) {
        try {
            if (mJsonRes.has(GOOGLE_MAP_KEY)) {
                String str = mJsonRes.getString(GOOGLE_MAP_KEY);
                Log.i(TAG, "googleMapKey received");
                setCustomText(context, GOOGLE_MAP_KEY, str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public String getGoogleMapKey(Context context) {
        return getCustomText(context, GOOGLE_MAP_KEY, "");
    }
    
    public static final String GEOTAB_ADD_INS = "geotabAddIns";
    /**
     * Stored as a boolean through mBooleanItems; false when unset.
     */
    public boolean isGeotabAddInsEnable(Context context) {
        boolean canAccess = false;
        try {
            canAccess = getCustomBoolean(context, GEOTAB_ADD_INS, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "isGeotabAddInsEnable" + canAccess);
        return canAccess;
    }
    
    /**
     * Does nothing when no JSON was set. The order matters: all JSON-driven updates run first, the
     * JSON is then dropped, and the queued form records are written and cleared, so a repeated
     * call without new data changes nothing. The gallery setting from the default preferences is
     * applied again at the end.
     */
    public void updateCustomLayoutItems(Context cnt) {
        if (mJsonRes != null) {
            updateCustomColors(cnt);
            updateCustomText(cnt);
            updateCustomBooleans(cnt);
            updateCustomBitmaps(cnt);
            updateNavItemsVisible(cnt);
            updateNavItemsOrder(cnt);
            setHomePage(cnt);
            setAutoStartForm(cnt);
            setHighlightLastForm(cnt);
            updateSelectionText(cnt);
            updateBottomBanner(cnt);
            updateMainMenuGraphic(cnt);
            updateFormListAppearence(cnt);
            updateUserVariables(cnt);
            updateAccountVariables(cnt);
            setDefaultProject(cnt);
            setShowTermAndConditions(cnt);
            setVariablesFlag(cnt);
            updateSquareApplicationID(cnt);
            updateDateTimeFormat(cnt);
            updateGeofence(cnt);
            updateMobileEmail(cnt);
            setFullScreenScan(cnt);	
            updateCustomerKey(cnt);
            updateGoogleMapKey(cnt);
            
            //clean up
            mJsonRes = null;
            // Resets a static height on the cursor adapter class to 0.
            doFormsSimpleCursorAdapter3.textViewHeight = 0;
            
            updateCustomFormLayout(cnt);
            updateCustomFormShading(cnt);
            
            mCustomFormLayout.clear();
            mCustomFormShading.clear();

            // hide or show the images in the gallery
            boolean hideImageFromGallery = PreferenceManager.getDefaultSharedPreferences(cnt).getBoolean("hide_image_from_gallery", false);
            ServerPreferences.showOrHideImageFromGallery(cnt,hideImageFromGallery);
        }
    }

    /**
     * Always returns the same eagerly created object, so its JSON and queues are shared by every
     * caller.
     */
    public static CustomLayoutUtils getInstance() {
        return instance;
    }
}
