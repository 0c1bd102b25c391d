/*
 * Computes every storage path once, when the class is first loaded. Each external path is APP_PATH
 * plus a subfolder name and a trailing slash, so callers append file names directly.
 * INTERNAL_APP_PATH depends on whether the app context exists at that moment.
 */
package org.raltalor.collect.android.logic;

import android.content.Context;
import android.os.Environment;

import com.renvorio.doforms.android.app.App;

/**
 * The app's folders and files. Everything lives under APP_PATH on the external storage; a mirror
 * of it (INTERNAL_APP_PATH) sits in the app's private files folder. The image, dispatch and
 * instance folders are not final: ServerPreferences renames them to ".name" to hide them from the
 * gallery, and back.
 */
public class GlobalConstants {

    /**
     * With an external root of /sdcard this is /sdcard/formsapp/, and FORMS_PATH becomes
     * /sdcard/formsapp/forms/.
     */
    public static final String APP_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/formsapp/";

    /**
     * Fixed at class load: if App.getContext() is still null then, the fallback root from
     * internalRoot is kept for the rest of the process.
     */
    public static final String INTERNAL_APP_PATH = internalRoot() + "/formsapp/";

    /**
     * These fields can be reassigned at run time, so read them at each use; a copy kept in another
     * field keeps the old path.
     */
    public static String FORMS_PATH = APP_PATH + "forms/";
    public static String INSTANCES_PATH = APP_PATH + "instances/";
    public static String BACKUP_INSTANCES_PATH = APP_PATH + "backup/";
    public static String DISPATCH_PATH = APP_PATH + "dispatch/";
    public static String HINT_IMAGE_PATH = APP_PATH + "hintimages/";
    public static String FORM_ICON_PATH = APP_PATH + "formicons/";
    public static String BRANDING_PATH = APP_PATH + "branding/";

    /**
     * Final, so these stay put even when the reassignable folders above are renamed; FileUtils
     * writes copies of uri content into CACHE_PATH.
     */
    public static final String CACHE_PATH = APP_PATH + "cache/";
    public static final String FORMDEF_PATH = APP_PATH + "formdef/";
    public static final String REPORT_PATH = APP_PATH + "report/";
    public static final String LOGCAT_PATH = APP_PATH + "logcat/";
    public static final String FORM_THUMBNAIL_PATH = APP_PATH + "thumbnails/";
    public static final String FILE_BIN_PATH = APP_PATH + "bin/";
    public static final String PDF_PATH = APP_PATH + "pdf/";
    public static final String GPS_TRACKING_PATH = APP_PATH + "tracking/";
    public static final String POPULATE_PATH = APP_PATH + "populate/";
    public static final String GEO_PATH = APP_PATH + "geo/";
    public static final String GEOFENCE_PATH = APP_PATH + "geofence/";

    /** Where the camera writes a photo before the widget renames it. */
    public static final String TMPFILE_PATH = APP_PATH + "tmp.jpg";
    /**
     * Like TMPFILE_PATH, a single file at the top of APP_PATH rather than a folder.
     */
    public static final String FILE_START_LOG = APP_PATH + "start.log";

    /** Engine classes that a cached form definition holds by tag. */
    public static final String[] SERIALIABLE_CLASSES = {
            "org.elrovex.core.model.QuestionDef",
            "org.elrovex.core.model.GroupDef",
            "org.elrovex.core.model.DataBinding",
            "org.elrovex.core.model.condition.Condition",
            "org.elrovex.core.model.condition.Recalculate",
            "org.elrovex.core.model.condition.Lookup",
            "org.elrovex.core.model.data.StringData",
            "org.elrovex.core.model.data.LongData",
            "org.elrovex.core.model.data.BigDecimalData",
            "org.elrovex.core.model.data.DateData",
            "org.elrovex.core.model.data.TimeData",
            "org.elrovex.core.model.data.DateTimeData",
            "org.elrovex.core.model.data.GeoPointData",
            "org.elrovex.core.model.data.SelectOneData",
            "org.elrovex.core.model.data.SelectMultiData",
            "org.elrovex.model.xform.XPathReference",
            "org.elrovex.xpath.XPathConditional",
            "org.elrovex.xpath.expr.XPathArithExpr",
            "org.elrovex.xpath.expr.XPathBoolExpr",
            "org.elrovex.xpath.expr.XPathCmpExpr",
            "org.elrovex.xpath.expr.XPathEqExpr",
            "org.elrovex.xpath.expr.XPathFuncExpr",
            "org.elrovex.xpath.expr.XPathPathExpr"
    };

    /**
     * Prefers the files folder of the live app context; otherwise it builds the default internal
     * files path from the system data directory and a fixed package folder.
     */
    private static String internalRoot() {
        Context ctx = App.getContext();
        if (ctx != null) {
            return ctx.getFilesDir().getAbsolutePath();
        }
        return Environment.getDataDirectory().getAbsolutePath() + "/data/com.renvorio.powereqmobile.android/files";
    }
}
