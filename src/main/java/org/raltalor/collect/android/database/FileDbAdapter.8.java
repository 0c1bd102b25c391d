package org.raltalor.collect.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;
import com.renvorio.doforms.android.utilities.CommonUtils;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * This adapter reads and writes the files table and the geofence and notices tables. All database
 * work goes through fileDb's queryDb, updateDb, insertDb, deleteDb and the SQL hooks. Most fetch
 * methods return a cursor already moved to its first row, and the caller owns it and must close
 * it.
 */
public class FileDbAdapter {
    protected Context mCtx;
    private FileDbAdapter fileDb;

    /**
     * ========================================
     * TRANSACTION
     * ========================================
     */

    // Delete all forms whose (projectId, formId) pair is not in the given list,
    // collecting the names of the deleted forms in fNames
    public void deleteAllObsoleteFormTypes(
            ArrayList<String[]> formsWithIdentifier, List<String> fNames) {
        BeginTransaction();

        Cursor files = fetchFilesByType("form", null, null);

        // The loop assumes fetchFilesByType returns a cursor already positioned on its first row,
        // and it stops once the cursor moves past the last row.
        while (!files.isAfterLast()) {

            int pos = files.getColumnIndex("project_id");
            String pId = files.getString(pos);

            String fId = files.getString(files.getColumnIndex("form_id"));
            files.getString(files.getColumnIndex("path"));
            String name = files.getString(files.getColumnIndex("form_name"));

            // Rows with no project id or no form id are never treated as obsolete, so they are
            // left untouched.
            if (fId != null && pId != null) {
                boolean exists = false;

                // Checking to see if this form type exists in the new list
                for (String[] s : formsWithIdentifier) {
                    // Each entry of formsWithIdentifier is read as a pair: index 0 is the project
                    // id and index 1 is the form id. Both must match for the stored form to count
                    // as still present.
                    String formIdentifier = s[0];
                    String form_id = s[1];

                    if (pId.equals(formIdentifier) && fId.equals(form_id)) {
                        exists = true;
                        break;
                    }
                }

                // A form is obsolete when no pair in the new list matches it. For example, stored
                // (p1, f2) against a list holding only (p1, f1) and (p2, f2) is deleted.
                if (!exists) {
                    if (fNames == null) {
                        fNames = new ArrayList<String>();
                        fNames.add(name);
                    } else if (!fNames.contains(name)) {
                        fNames.add(name);
                    }
                    // Obsolete form type
                    deleteObsoleteForm(pId, fId);
                }
            }

            files.moveToNext();

        }
        // The cursor is closed before the commit, so its reads finish inside the transaction.
        if (files != null && !files.isClosed()) {
            files.close();
        }
        // Commit comes before End, so all deletes from this pass are kept together as one unit.
        CommitTransaction();
        EndTransaction();
    }

    /**
     * ========================================
     * UPLOAD [START]
     * ========================================
     */

    /**
     * @return Cursor fetching instances that can be uploaded
     * @throws SQLException
     */
    public Cursor fetchAvailableUploadFiles() throws SQLException {

        // The cursor is moved to its first row before it is returned. An empty result leaves it
        // after the last row.
        Cursor mCursor = fileDb.queryDb(true, "files",
                new String[]{
                        "_id", "path", "hash", "type",
                        "status", "display", "meta",
                        "project_id", "form_id", "form_name"},
                "type='instance' AND (status='complete' OR status='submitted_non_media')",
                null, null, null, null, null);

        if (mCursor != null)
            mCursor.moveToFirst();

        return mCursor;

    }

    /**
     * @return Cursor fetching instances that can be auto uploaded
     * @throws SQLException
     */
    public Cursor fetchAvailableAutoUploadFiles() throws SQLException {

        Cursor mCursor = fileDb.queryDb(true, "files",
                new String[]{
                        "_id", "path", "hash", "type",
                        "status", "display", "meta",
                        "project_id", "form_id", "form_name"},
                "type='instance' AND (status='complete' OR status='complete sending'"
                        + " OR status='submitted_non_media_sending' OR status='submitted_non_media')",
                null, null, null, null, null);

        if (mCursor != null)
            mCursor.moveToFirst();

        return mCursor;

    }

    /**
     * @return Cursor fetching last file
     * @throws SQLException
     */
    public Cursor fetchLastSavedFile() throws SQLException {

        Cursor mCursor = fileDb.queryDb(true, "files",
                new String[]{
                        "_id", "path", "hash", "type",
                        "status", "display", "meta",
                        "project_id", "form_id", "form_name", "createdate"},
                "type='form'",
                null, null, null, "createdate DESC", "1");

        if (mCursor != null)
            mCursor.moveToFirst();

        return mCursor;

    }

    /**
     * @return Cursor fetching training form
     * @throws SQLException
     */
    public Cursor fetchTrainingForm() throws SQLException {

        Cursor mCursor = fileDb.queryDb(true, "files",
                new String[]{
                        "_id", "path", "hash", "type",
                        "status", "display", "meta",
                        "project_id", "form_id", "form_name", "createdate"},
                "type='form' AND form_name='Training Form'",
                null, null, null, null, null);

        if (mCursor != null)
            mCursor.moveToFirst();

        return mCursor;

    }

    public String fetchLastInstanceId() throws SQLException {

        Cursor mCursor = fileDb.queryDb(
                true,
                "files",
                new String[]{
                        "_id", "path", "hash", "type",
                        "status", "display", "meta",
                        "project_id", "form_id", "form_name", "createdate"},
                null,
                null,
                null,
                null,
                // sorting in reverse order
                // latest first
                "_id DESC", "1");
        // The result is "0" when the table is empty, so callers always receive a numeric string.
        String id = "0";
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            int index = mCursor.getColumnIndex("_id");
            id = mCursor.getString(index);
            mCursor.close();
        }
        // This close covers the empty-result case. The branch above already closes the cursor when
        // it found a row.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        Log.i("FileDbAdapter", "fetchLastInstanceId " + id + ", c " + mCursor.isClosed());
        return id;
    }

    /**
     * ========================================
     * UPLOAD [END]
     * ========================================
     */

    /**
     * ========================================
     * FORM LIST [START]
     * ========================================
     */

    public Cursor fetchAllProjectsByFile() throws SQLException {

        // Grouping by project_id yields one row per project among forms and pending forms, sorted
        // by name without regard to letter case.
        Cursor mCursor = fileDb.queryDb(
                true,
                "files",
                new String[]{
                        "_id", "project_id", "project_name"},
                "type='form' OR type='form_pending'",
                null, "project_id", null, "project_name COLLATE NOCASE", null);

        if (mCursor != null) {
            mCursor.moveToFirst();
            Log.i("FileDbAdapter", "fetchAllProjectsByFile. Count =  " + mCursor.getCount());
        } else {
            Log.i("FileDbAdapter", "fetchAllProjectsByFile. Count =  " + 0);
        }

        return mCursor;

    }

    public Cursor fetchProjectsByProjectID(String projectID) throws SQLException {

        // This is the same grouping as fetchAllProjectsByFile, limited to one project id, so at
        // most one row comes back.
        Cursor mCursor = fileDb.queryDb(
                true,
                "files",
                new String[]{
                        "_id", "project_id", "project_name"},
                "project_id=? AND (type='form' OR type='form_pending')",
                new String[]{projectID}, "project_id", null, "project_name COLLATE NOCASE", null);

        if (mCursor != null) {
            mCursor.moveToFirst();
            Log.i("FileDbAdapter", "fetchProjectsByProjectID. Count =  " + mCursor.getCount());
        } else {

            Log.i("FileDbAdapter", "fetchProjectsByProjectID. Count =  " + 0);

        }
        return mCursor;

    }

    /**
     * @param id
     * @param name
     * @return number of updated form records
     */
    public int updateProjectName(String id, String name) {

        ContentValues args = new ContentValues();
        // Only form rows are renamed. Instance rows keep their stored project name.
        String where = "project_id=?" + " and " + "type='form'";
        args.put("project_name", name);

        return fileDb.updateDb("files", args, where, new String[]{id});

    }

    public int updateFormIconUrlAndText(String formKey, String iconURL, String iconText) {

        ContentValues args = new ContentValues();
        // Rows are matched by form key alone, limited to forms, so every form row sharing the key
        // gets the new icon.
        String where = "form_key=?" + " and " + "type='form'";
        args.put("form_icon_url", iconURL);
        args.put("form_icon_text", iconText);

        return fileDb.updateDb("files", args, where, new String[]{formKey});
    }

    /**
     * ========================================
     * FORM LIST [END]
     * ========================================
     */

    /**
     * ========================================
     * FORM DOWNLOAD [START]
     * ========================================
     */

    public Cursor fetchRecordNameByProjectFormKey(String projectId, String formId, String formKey)
            throws SQLException {

        Cursor mCursor = fileDb.queryDb(
                true,
                "files",
                new String[]{
                        "form_record_name", "form_name"},
                "project_id=?" + " and "
                        + "form_id=?" + " and "
                        + "form_key=?" + " and "
                        + "type='form'",
                new String[]{projectId, formId, formKey}, null, null, null, null);

        if (mCursor != null)
            mCursor.moveToFirst();

        return mCursor;

    }

    /**
     * @param path
     * @param status
     * @param smsKey
     * @param formName
     * @return true if a record was updated
     */
    public boolean updateFile(String path, String status, String smsKey, String formName) {
        File instanceFile = new File(path);

        ContentValues args = new ContentValues();
        args.put("form_name", formName);
        args.put("path", instanceFile.getAbsolutePath());
        args.put("hash", FileUtils.getMd5Hash(instanceFile));
        args.put("status", status);
        args.put("type", "instance");
        // Meta and createdate each read the clock separately, so they can differ by a few
        // milliseconds.
        args.put("meta", generateMeta(new Date().getTime(), status));
        // An empty smsKey leaves any stored sms_key unchanged instead of overwriting it with an
        // empty value. A null smsKey throws here.
        if (!smsKey.equals("")) {
            args.put("sms_key", smsKey);
        }
        // The date is written as yyyyMMddHHmmss, for example 20240131235959. Because the digits
        // are fixed-width, text order matches time order, which the createdate>= comparison in
        // fetchGetDataInstanceRecord relies on.
        String createDateString = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()
                .getTime());
        args.put("createdate", createDateString);

        // The path is put straight into the where text. Each single quote is doubled, so a path
        // such as a'b becomes 'a''b' and stays one SQL string literal.
        boolean result = fileDb.updateDb("files", args,
                "path='" + path.replace("'", "''") + "'", null) > 0;

        // The backup runs only when a row changed, so a path that is not in the table writes no
        // backup.
        if (result) {
            // backup changes to file
            backupRecordToFile(instanceFile.getAbsolutePath());
        }
        return result;
    }

    public int updateRecordName(String projectId, String formId, String formKey, String recordName) {

        ContentValues args = new ContentValues();
        // Unlike updateFormVersion, this filter has no type condition, so instances and other rows
        // with the same keys are renamed too.
        String where = "project_id=?" + " and " + "form_id"
                + "=?" + " and " + "form_key" + "=?";
        args.put("form_record_name", recordName);
        return fileDb.updateDb("files", args, where, new String[]{projectId, formId, formKey});

    }

    public int updateFormVersion(
            String projectId, String formId, String formKey, String version, String formPath) {

        ContentValues args = new ContentValues();

        String where = "project_id=?" + " and " + "form_id"
                + "=?" + " and " + "form_key"
                + "=?" + " and " + "type"
                + "='form'";
        String[] whereArgs = new String[]{projectId, formId, formKey};

        args.put("form_version", version);

        // The hash and the backup are only touched when a form path is given. A null path updates
        // the version alone.
        if (formPath != null) {
            Log.i("FileDbAdapter", "updateFormVersion hash: '" + FileUtils.getMd5Hash(new File(formPath)));
            args.put("hash", FileUtils.getMd5Hash(new File(formPath)));
        }

        int result = fileDb.updateDb("files", args, where, whereArgs);
        // The backup needs both a matched row and a file path. The file is hashed again from disk
        // on each call above.
        if (result > 0 && formPath != null) {
            // backup changes to file
            File formFile = new File(formPath);
            backupRecordToFile(formFile.getAbsolutePath());
        }
        return result;

    }

    public int updateFormVersionById(String id, String version, String formPath) {

        ContentValues args = new ContentValues();

        String where = "_id=?";

        args.put("form_version", version);

        if (formPath != null) {
            Log.i("FileDbAdapter", "updateFormVersionById hash: '" + FileUtils.getMd5Hash(new File(formPath)));
            args.put("hash", FileUtils.getMd5Hash(new File(formPath)));
        }

        int result = fileDb.updateDb("files", args, where, new String[]{id});
        if (result > 0 && formPath != null) {
            // backup changes to file
            File formFile = new File(formPath);
            backupRecordToFile(formFile.getAbsolutePath());
        }
        return result;

    }

    /**
     * ========================================
     * FORM DOWNLOAD [END]
     * ========================================
     */

    /**
     * ========================================
     * RECORD LIST [START]
     * ========================================
     */

    public Cursor fetchInstanceBySmsKey(String smsKey) throws SQLException {

        Cursor mCursor = fileDb.queryDb(
                true,
                "files",
                new String[]{
                        "_id", "path", "hash", "type",
                        "status", "display", "meta",
                        "project_id", "project_name", "form_key",
                        "form_id", "form_name"},
                "sms_key=? and (type='instance' OR type='pending' OR type='dispatch' )", new String[]{smsKey}, null,
                null, null, null);

        if (mCursor != null)
            mCursor.moveToFirst();

        return mCursor;

    }

    public Cursor fetchGetDataInstanceRecord(String lastCreateDate) throws SQLException {

        Cursor mCursor = fileDb.queryDb(
                true,
                "files",
                new String[]{
                        "_id", "path", "hash", "type",
                        "status", "display", "meta",
                        "project_id", "project_name", "sms_key",
                        "form_id", "form_key", "form_name", "createdate"},
                "createdate>=? " +
                        "AND status='incomplete'", new String[]{lastCreateDate}, null,
                null, null, null);

        if (mCursor != null)
            mCursor.moveToFirst();

        return mCursor;

    }

    /**
     * 1 projectId 2 formId 3 formKey
     *
     * @return fetch instance by key
     * @throws SQLException
     */
    public Cursor fetchInstanceByProjectFormKey(String projectId, String formId,
                                                String formKey) throws SQLException {

        Cursor mCursor = fileDb.queryDb(
                true,
                "files",
                new String[]{
                        "_id", "path", "hash", "type",
                        "status", "display", "meta",
                        "project_id", "project_name", "form_id",
                        "form_name", "form_key", "form_version"},
                "project_id=?" + " and "
                        + "form_id=?" + " and "
                        + "form_key=?" + " and ("
                        + "type='instance' OR type='dispatch' OR type='backup')",
                new String[]{projectId, formId, formKey}, null,
                null, null, null);

        if (mCursor != null)
            mCursor.moveToFirst();

        return mCursor;

    }

    /**
     * ========================================
     * RECORD LIST [END]
     * ========================================
     */

    /**
     * ========================================
     * RECORD LIST VIEW [START]
     * ========================================
     */

    public Cursor fetchPendingFiles(boolean returnLockedRecords) throws SQLException {

        String selection = "type='pending'";
        // When locked records are requested, pending_locked rows are returned next to plain
        // pending ones.
        if(returnLockedRecords) {
            selection = selection + " OR " + "type" + "='" + "pending_locked" + "'";
        }

        Cursor mCursor = fileDb.queryDb(
                true,
                "files",
                new String[]{
                        "_id", "path", "hash", "type",
                        "status", "display", "meta",
                        "project_id", "form_id", "form_name"},
                selection, null, null,
                null, null, null);

        if (mCursor != null)
            mCursor.moveToFirst();

        return mCursor;

    }

    public Cursor fetchBayadaPendingFiles(boolean returnLockedRecords) throws SQLException {

        String whereStatement = "";
        String typeWhereStatement = "type='pending'";

        if(returnLockedRecords) {
            typeWhereStatement = typeWhereStatement + " OR type='pending_locked'";
        }
        // The type filter is wrapped in parentheses so the caregiver condition applies to both
        // types. Without them, AND would bind only to the pending_locked branch.
        whereStatement = "(" + typeWhereStatement + ")" +
        " and caregiver_id=?";
        // The caregiver id is read from the current context on every call, so results follow
        // whichever caregiver is set at that moment.
        String[] whereArgs = new String[]{CommonUtils.getInstance().getCaregiverID(mCtx)};

        Cursor mCursor = fileDb.queryDb(
                true,
                "files",
                new String[]{
                        "_id", "path", "hash", "type",
                        "status", "display", "meta",
                        "project_id", "form_id", "form_name"},
                        whereStatement, whereArgs, null,
                null, null, null);

        if (mCursor != null)
            mCursor.moveToFirst();

        return mCursor;

    }

    public Cursor fetchInstanceByID(String id) throws SQLException {

        Cursor mCursor = fileDb.queryDb(
                true,
                "files",
                new String[]{
                        "_id", "path", "hash", "type",
                        "status", "display", "meta",
                        "project_id", "project_name", "form_id",
                        "form_name", "form_key", "form_version"},
                "_id=?", new String[]{id}, null,
                null, null, null);

        if (mCursor != null)
            mCursor.moveToFirst();

        return mCursor;

    }

    public boolean updateType(String id, String type) {
        ContentValues args = new ContentValues();
        args.put("type", type);
        return fileDb.updateDb("files", args, "_id=?", new String[]{id}) > 0;
    }

    /**
     * This moves every pending row to pending_locked. unlockPendingFiles reverses it, and both
     * ignore any row id.
     */
    public void lockPendingFiles() {
        ContentValues args = new ContentValues();
        args.put("type", "pending_locked");
        fileDb.updateDb("files", args, "type='pending'", null);
    }

    public void unlockPendingFiles() {
        ContentValues args = new ContentValues();
        args.put("type", "pending");
        fileDb.updateDb("files", args, "type='pending_locked'", null);
    }

    public boolean updateFile(String path, String type) {
        ContentValues args = new ContentValues();
        args.put("type", type);
        // The same quote doubling as in updateFile keeps a path that contains quotes inside one
        // literal.
        return fileDb.updateDb("files", args, "path='" + path.replace("'", "''") + "'",
                null) > 0;
    }

    /**
     * Despite the name, only the status column changes. The type is left as it is.
     */
    public boolean lockDispatchEntry(String path, String status) {
        ContentValues args = new ContentValues();
        args.put("status", status);
        return fileDb.updateDb("files", args, "path='" + path.replace("'", "''") + "'",
                null) > 0;
    }

    private Cursor revertCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.moveToLast();
            while (!cursor.isFirst()) {
                // TODO: Find better way to move forward without run up all
                // cursors
            }
        }
        return null;
    }

    /**
     * ========================================
     * TRACKING GEOFENCE [START]
     * ========================================
     */

    public boolean createStatusToGpsTable() {
        // The table is created only once. Existing tables keep their columns, so schema changes
        // here do not reach devices that already have it.
        if (!this.isTableExists("status_to_gps")) {
            final String sqlStr = "create table status_to_gps"
                    + "(_id integer primary key autoincrement, "
                    + "mobileUnitKey text, "
                    + "dispatchKey text, "
                    + "typeVal text, "
                    + "status text, "
                    + "date text, "
                    + "offset text, "
                    + "latitude text, "
                    + "longitude text, "
                    + "altitude text, "
                    + "accuracy text, "
                    + "geofenceKey text, "
                    + "geofenceName text"
                    + ");";
            fileDb.dbExecSQL(sqlStr);
            Log.i("FileDbAdapter", "createStatusToGpsTable" + " sqlStr:" + sqlStr);
        }

        // This always returns true, even when the table already existed.
        return true;
    }

    public boolean createEnterGeofenceTable() {
        if (!this.isTableExists("enter_geofence")) {
            final String sqlStr = "create table enter_geofence"
                    + "(_id integer primary key autoincrement, "
                    + "date text, "
                    + "geofenceKey text, "
                    + "geofenceName text"
                    + ");";
            fileDb.dbExecSQL(sqlStr);
            Log.i("FileDbAdapter", "createEnterGeofenceTable" + " sqlStr:" + sqlStr);
        }

        return true;
    }

    public boolean createExitGeofenceTable() {
        if (!this.isTableExists("exited_geofence")) {
            final String sqlStr = "create table exited_geofence"
                    + "(_id integer primary key autoincrement, "
                    + "date text, "
                    + "geofence_key text, "
                    + "record_key text"
                    + ");";
            fileDb.dbExecSQL(sqlStr);
            Log.i("FileDbAdapter", "createExitGeofenceTable" + " sqlStr:" + sqlStr);
        }

        return true;
    }

    public boolean insertStatusToGps(String mobileUnitKey,
                                     String dispatchKey, String type, String status,
                                     String date, String offset, String latitude,
                                     String longitude, String altitude,
                                     String accuracy, String geofenceKey,
                                     String geofenceName) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("mobileUnitKey", mobileUnitKey);
        initialValues.put("dispatchKey", dispatchKey);
        initialValues.put("typeVal", type);
        initialValues.put("status", status);
        initialValues.put("date", date);
        initialValues.put("offset", offset);
        initialValues.put("latitude", latitude);
        initialValues.put("longitude", longitude);
        initialValues.put("altitude", altitude);
        initialValues.put("accuracy", accuracy);
        initialValues.put("geofenceKey", geofenceKey);
        initialValues.put("geofenceName", geofenceName);

        // An insert that fails returns an id of -1 or lower, which is reported as false.
        final long id = fileDb.insertDb("status_to_gps", "", initialValues);
        if (id > 0) {
            Log.i("FileDbAdapter", "insertStatusToGps id " + id);
            return true;
        }
        return false;

    }

    public void deleteAllStatusToGps() {
        int count = fileDb.deleteDb("status_to_gps", null,
                null);

        Log.i("FileDbAdapter", "deleteAllStatusToGps" + " count:" + count);

    }

    public void deleteStatusToGps(String rowId) {
        int count = fileDb.deleteDb("status_to_gps",
                "_id =?", new String[]{rowId});
        Log.i("FileDbAdapter", "deleteStatusToGps" + " count" + count);

    }

    public boolean insertEnterGeofence(String date, String geofenceKey) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("date", date);
        initialValues.put("geofenceKey", geofenceKey);
        // The geofence name is stored empty. getCustomAndDeviceGeofence takes the name from the
        // geofence table instead.
        initialValues.put("geofenceName", "");

        final long id = fileDb.insertDb("enter_geofence", "", initialValues);
        if (id > 0) {
            Log.i("FileDbAdapter", "insertEnterGeofence id " + id + ", " + date + ", "
                    + geofenceKey);
            return true;
        } else {
            Log.i("FileDbAdapter", "insertEnterGeofence failed " + geofenceKey);
        }
        return false;

    }

    /**
     * once entered geofence , delete data associated with it
     *
     * @param key
     */
    public void deleteEnterGeofence(String key) {
        int count = fileDb.deleteDb("enter_geofence",
                "geofenceKey=?", new String[]{key});
        Log.i("FileDbAdapter", "deleteEnterGeofence" + " count" + count);
    }

    public boolean insertExitGeofence(String date, String geofenceKey, String recordKey) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("date", date);
        // This table uses snake_case column names, unlike enter_geofence, so the delete and insert
        // keys must match this spelling.
        initialValues.put("geofence_key", geofenceKey);
        initialValues.put("record_key", recordKey);

        final long id = fileDb.insertDb("exited_geofence", "", initialValues);
        if (id > 0) {
            Log.i("FileDbAdapter", "insertExitGeofence id " + id + ", " + date + ", "
                    + geofenceKey);
            return true;
        } else {
            Log.i("FileDbAdapter", "insertExitGeofence failed " + geofenceKey);
        }
        return false;

    }

    /**
     * once exited geofence , delete data associated with it
     *
     * @param key
     */
    public void deleteExitGeofence(String key) {
        int count = fileDb.deleteDb("exited_geofence",
                "geofence_key=?", new String[]{key});
        Log.i("FileDbAdapter", "deleteExitGeofence: " + count + " " + "geofence_key" + " = " + key);
    }

    public Cursor getEnterGeofence() {
        Cursor mCursor = fileDb.queryDb(
                true,
                "enter_geofence",
                null, null,
                null,
                null, null, "date"
                        + " DESC", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }

    public Cursor getAllStatusToGps() {
        Cursor mCursor = fileDb.queryDb(
                true,
                "status_to_gps",
                null, null,
                null,
                null, null, "_id"
                        + " ASC", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }

    public Cursor getGeofenceByKey(String geofence_key) {
        Log.i("FileDbAdapter", "getGeofenceByKey:" + geofence_key);

        // This uses the shorter queryDb overload, which is not distinct and has no limit.
        Cursor mCursor = fileDb.queryDb(
                "geofence", null,
                "geofence_key = ?",
                new String[]{geofence_key}, null, null, null);

        if (mCursor != null && mCursor.getCount() > 0) {
            Log.i("FileDbAdapter", "getGeofenceByKey: result: " + mCursor.getCount());
            mCursor.moveToFirst();
        } else {
            Log.i("FileDbAdapter", "getGeofenceByKey: result: NOT FOUND ");

        }

        return mCursor;
    }

    public Cursor getCustomAndDeviceGeofence() {
        // The WHERE clause tests geofence columns. Rows whose key has no match in geofence
        // therefore drop out, so the LEFT JOIN keeps only matched entries.
        String sqlStr = " SELECT g.date, g.geofenceKey, ge.name"
                + " FROM enter_geofence g "
                + " LEFT JOIN geofence"
                + " ge ON g.geofenceKey= ge.geofence_key"
                + " WHERE (geofence_type = 'customer' OR geofence_type = 'mobile')";
        Log.i("FileDbAdapter", "getCustomAndDeviceGeofence "
                +  sqlStr);
        Cursor mCursor = fileDb.rawQueryDb(sqlStr, null);
        // An empty cursor is returned as it is, without positioning, so callers must check its
        // count.
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }

    /**
     * ========================================
     * TRACKING GEOFENCE [END]
     * ========================================
     */


    /**
     * ========================================
     * NOTICES [START]
     * ========================================
     */

    public boolean createNoticesTable() {
        if (!this.isTableExists("notices")) {
            final String sqlStr = "create table notices"
                    + " (_id"
                    + " integer primary key autoincrement,"
                    + "noticeKey text not null,"
                    + "title text ,"
                    + "body text ,"
                    + "url text,"
                    + "dismissed int ,"
                    + "expiry_date text,"
                    + "dispIndex int ,"
                    + "update_date text);";

            fileDb.dbExecSQL(sqlStr);
        }
        return true;
    }

    public Cursor getNotices(boolean displayed) {
        Cursor mCursor = fileDb.queryDb(
                true,
                "notices",
                null, "dismissed=" + (displayed ? 1 : 0),
                null,
                null, null, "dispIndex"
                        + " ASC", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }

    public boolean insertNotice(String noticeKey, String title,
                                String body, String url, String expiryDate,
                                int dispIndex, String updateDate) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("noticeKey", noticeKey);
        initialValues.put("title", title);
        initialValues.put("body", body);
        initialValues.put("url", url);
        initialValues.put("expiry_date", expiryDate);
        initialValues.put("dismissed", 0); // not dismissed by default
        initialValues.put("dispIndex", dispIndex);
        initialValues.put("update_date", updateDate);

        final long id = fileDb.insertDb("notices", "", initialValues);
        return id > 0;
    }

    /**
     * Here "displayed" means dismissed: true sets dismissed to 1, and getNotices(true) then
     * returns it.
     */
    public boolean updateNotice(int id, boolean displayed) {
        ContentValues args = new ContentValues();
        if (displayed) {
            args.put("dismissed", 1);
        } else {
            args.put("dismissed", 0);
        }
        // The id is an int, so putting it directly into the where text cannot break the SQL.
        return fileDb.updateDb("notices", args, "_id=" + id, null) > 0;
    }

    /**
     * Notices the user dismissed survive this call. cleanNotices removes all of them.
     */
    public void deleteUndismissedNotices() {
        fileDb.deleteDb("notices", "dismissed=0", null);
    }

    public void deleteNotices(String noticeKey) {
        fileDb.deleteDb("notices", "noticeKey=?", new String[]{noticeKey});
    }

    public void cleanNotices() {
        fileDb.deleteDb("notices", null, null);
    }

    public Cursor getNotice(String noticeKey) {
        Cursor mCursor = fileDb.queryDb(true, "notices", null, "noticeKey=?",
                new String[]{noticeKey}, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * ========================================
     * NOTICES [END]
     * ========================================
     */

    /**
     * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
     * ABSTRACT METHODS
     * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
     */
    protected Cursor queryDb(String table, String[] columns, String whereClause, String[] whereArgs,
                             String groupBy, String having, String orderBy) {
        // The short form is a non-distinct query without a limit, passed to the full overload.
        return queryDb(false, table, columns, whereClause, whereArgs, groupBy, having, orderBy, null);
    }

    /**
     * Subclasses must override this. The base version only prints, so any table creation here
     * would do nothing.
     */
    protected void dbExecSQL(String sql) {
        // placeholder method to be overwritten by the child class
        System.out.println("dbExecSQL from abstract");
        return;
    }

    /**
     * The base version returns null, so getCustomAndDeviceGeofence returns null unless a subclass
     * overrides it.
     */
    protected Cursor rawQueryDb(String sql, String[] selectionArgs) {
        // placeholder method to be overwritten by the child class
        System.out.println("rawQueryDb from abstract");
        return null;
    }

}
