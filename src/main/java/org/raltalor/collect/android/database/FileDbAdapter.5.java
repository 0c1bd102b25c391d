package org.raltalor.collect.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.renvorio.doforms.android.utilities.AesUtilsIOS;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.LookupUtils;
import java.util.Arrays;
import java.util.List;
import org.raltalor.collect.android.logic.GlobalConstants;

public class FileDbAdapter {
    private FileDbAdapter fileDb;
    private static SQLiteDatabase memoryDatabase;
    protected Context mCtx;

    public void removeOrphanInstances() {
        try {
            removeOrphanInstances(GlobalConstants.INSTANCES_PATH);
            removeOrphanInstances(GlobalConstants.BACKUP_INSTANCES_PATH);
            removeOrphanInstances(GlobalConstants.DISPATCH_PATH);
        } catch (Error ex){
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Create a new Mobile using the phone number, pin, and nickname provided. If
     * mobile is successfully created return the new rowId for that mobile,
     * otherwise return a -1 to indicate failure.
     *
     * @param phonenumber the phone number
     * @param pin         the pin number
     * @param nickname    the nick name
     * @param mobilekey   the mobile key
     * @return rowId or -1 if failed
     */
    private long createMobile(String phonenumber, String pin, String nickname, String mobilekey) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("mobilekey", mobilekey);
        initialValues.put("phonenumber", phonenumber);
        initialValues.put("pin", pin);
        initialValues.put("nickname", nickname);
        long flag = -1;

        try {
            flag = fileDb.insertDb("mobile", null, initialValues);
        } catch (Exception e) {
            Log.e("FileDbAdapter", "Caught SQLiteConstraitException: " + e);
        }
        if (flag != -1)// success
            backupMobileAccountToFile();

        return flag;
    }

    /**
     * This method is for update the mobile table, first try to update the row,
     * if it failed to update it will create one
     */
    public boolean updateMobile(String phonenumber, String pin, String nickname, String mobilekey) {
        ContentValues args = new ContentValues();
        args.put("mobilekey", mobilekey);
        args.put("phonenumber", phonenumber);
        args.put("pin", pin);
        args.put("nickname", nickname);
        boolean isUpdateOrInsert = false;

        try {
            if (fileDb.updateDb("mobile", args, null, null) > 0) {
                isUpdateOrInsert = true;
            } else {
                isUpdateOrInsert = false;
            }

            if (!isUpdateOrInsert) {
                isUpdateOrInsert = (fileDb.insertDb("mobile", null, args) != -1);
            }
        } catch (Exception e) {
            Log.e("FileDbAdapter", "Caught SQLiteConstraitException: " + e);
        }

        if (isUpdateOrInsert) {// success
            backupMobileAccountToFile();
            LookupUtils.getInstance().setPODKey(mCtx, mobilekey, phonenumber);
        }

        return isUpdateOrInsert;

    }

    /**
     * This method is for modified nickname of mobile table
     */
    public boolean updateNickName(String nickname) {
        ContentValues args = new ContentValues();
        args.put("nickname", nickname);
        boolean isUpdate = false;

        try {
            if (fileDb.updateDb("mobile", args, null, null) > 0) {
                isUpdate = true;
            } else {
                isUpdate = false;
            }
        } catch (Exception e) {
            Log.e("FileDbAdapter", "Caught SQLiteConstraitException: " + e);
        }

        if (isUpdate)// success
            backupMobileAccountToFile();

        return isUpdate;
    }

    /**
     * Return a Cursor over the list of all mobile account in the database
     *
     * @return Cursor over all mobile accounts
     */
    public Cursor fetchMobile() throws SQLException {
        Cursor mCursor = fileDb.queryDb(true, "mobile", new String[]{"_id",
                        "mobilekey", "phonenumber", "pin", "nickname"}, null, null, null, null,
                null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }

    /**
     * Delete all mobile accounts
     *
     * @return true if deleted, false otherwise
     */
    public boolean deleteMobile() {
        return fileDb.deleteDb("mobile", null, null) > 0;
    }

    public Cursor fetchFormByProject(String projectId, String formid)
            throws SQLException {
        Cursor mCursor = fileDb.queryDb(true, "files", new String[]{"_id",
                "path", "hash", "type", "status", "display", "meta",
                "project_id", "form_id", "form_name"},
                "project_id=? and form_id=? and type='form'",
                new String[]{String.valueOf(projectId), String.valueOf(formid)}, null, null,
                null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor fetchFormByProjectFormKey(String projectId, String formId, String formKey)
            throws SQLException {
        Cursor mCursor = fileDb.queryDb(true, "files", new String[]{"_id",
                "path", "hash", "type", "status", "display", "meta",
                "project_id", "project_name", "form_id", "form_name", "form_version", "form_record_name"},
                "project_id=? and form_id=? and form_key=? and type='form'",
                new String[]{String.valueOf(projectId), String.valueOf(formId), String.valueOf(formKey)}, null, null,
                null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor fetchDispatchByProjectFormKey(String projectId, String formId, String smsKey)
            throws SQLException {
        Cursor mCursor = fileDb.queryDb(true, "files", new String[]{"_id",
                "path", "hash", "type", "status", "display", "meta",
                "project_id", "project_name", "form_id", "form_name"},
                "project_id=? and form_id=? and sms_key=? and (type='dispatch' OR type='draft')",
                new String[]{String.valueOf(projectId), String.valueOf(formId), String.valueOf(smsKey)}, null, null,
                null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor fetchDispatchBySmsKey(String smsKey)
            throws SQLException {
        Cursor mCursor = fileDb.queryDb(true, "files", new String[]{"_id",
                "path", "hash", "type", "status", "display", "meta",
                "project_id", "project_name", "form_id", "form_name"}, "sms_key=?",
                new String[]{String.valueOf(smsKey)}, null, null,
                null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }


    public Cursor fetchFormByFormId(String formid)
            throws SQLException {
        Cursor mCursor = fileDb.queryDb(true, "files", new String[]{"_id",
                "path", "hash", "type", "status", "display", "meta",
                "project_id", "project_name", "form_id", "form_name"}, "form_key=? AND type='form'",
                new String[]{String.valueOf(formid)}, null,
                null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor fetchFormByFormKeyProjectKey(String formid, String project_key)
            throws SQLException {
        Cursor mCursor = fileDb.queryDb(true, "files", new String[]{"_id",
                "path", "hash", "type", "status", "display", "meta",
                "project_id", "project_name", "form_id", "form_name"}, "form_key=? AND project_id=? AND type='form'",
                new String[]{String.valueOf(formid), String.valueOf(project_key)}, null,
                null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor getProjectIdByFormIdProjectName(String form_key, String project_name)
            throws SQLException {
        Cursor mCursor = fileDb.queryDb(true, "files",
                new String[]{"project_id"}, "form_key=? AND project_name=?",
                new String[]{String.valueOf(form_key), String.valueOf(project_name)}, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Gets all distinct form names, grouped by form key
     */
    public Cursor fetchAllFormName() throws SQLException {
        Cursor mCursor = fileDb.queryDb(true, "files", new String[]{"_id",
                        "path", "hash", "type", "status", "display", "meta", "project_id", "form_id",
                        "form_name", "form_key"}, "type='form'", null, "form_key", null, null,
                null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Return the form with the given form ID, including its form key
     *
     * @param formId the form ID
     */
    public Cursor fetchFormKeyByFormId(String formId)
            throws SQLException {
        Cursor mCursor = fileDb.queryDb(true, "files", new String[]{"_id",
                "path", "hash", "type", "status", "display", "meta",
                "project_id", "form_id", "form_name", "form_key", "sms_key"}, "form_id=? AND type='form'",
                new String[]{String.valueOf(formId)}, null, null,
                null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Fetch all pending form in this project
     *
     * @param projectId the project ID
     */
    public Cursor fetchPendingFormByProject(String projectId) {
        Cursor mCursor = fileDb.queryDb(true, "files",
                new String[]{"type", "project_id", "project_name", "form_id", "form_name"},
                "project_id=? and type='form_pending'", new String[]{String.valueOf(projectId)},
                null, null, "form_name COLLATE NOCASE", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }

    /**
     * Delete all pending form in this project
     *
     * @param projectId the project ID
     */
    public boolean deletePendingFormByProject(String projectId) {

        return fileDb.deleteDb("files", "project_id=? AND type='form_pending'",
                new String[]{String.valueOf(projectId)}) > 0;
    }

    /**
     * Delete all pending forms
     */
    public boolean deleteAllPendingForms() {

        return fileDb.deleteDb("files", "type='form_pending'", null) > 0;
    }

    /**
     * Delete the pending form with the given form ID in this project
     *
     * @param projectId the project ID
     * @param formKey   the form ID
     */
    public boolean deletePendingForm(String projectId, String formKey) {

        return fileDb.deleteDb("files", "project_id=? AND form_id=? AND type='form_pending'",
                new String[]{String.valueOf(projectId), String.valueOf(formKey)}) > 0;
    }

    /**
     * Gets all file by project, for displaying data
     *
     * @param projectId the project ID
     */

    public Cursor fetchFormByProject(String projectId) throws SQLException {

        String sql = "SELECT _id,path";
        sql += ",hash";
        sql += ",type";
        sql += ",status";
        sql += ",display";
        sql += ",meta";
        sql += ",project_id";
        sql += ",project_name";
        sql += ",form_id";
        sql += ",form_name";
        sql += ",form_icon_text";
        sql += ",form_key";
        sql += ",CASE WHEN form_icon_text IS NULL OR form_icon_text = '' THEN form_name ELSE form_icon_text END Sort_name";
        sql += " FROM files";
        sql += " WHERE project_id=? and type='form'";
        sql += " ORDER BY CASE WHEN custom_seq_no IS NULL OR custom_seq_no = '' THEN 999999 ELSE cast(custom_seq_no as real) END";
        sql += " , Sort_name COLLATE NOCASE";
        Log.i("FileDbAdapter", "fetchFormByProject " + sql);
        Cursor mCursor = fileDb.rawQueryDb(sql, new String[]{String.valueOf(projectId)});

        if (mCursor != null) {
            mCursor.moveToFirst();
            Log.d("FileDbAdapter", "fetchFormByProject: Count = " + mCursor.getCount());
        } else {
            Log.d("FileDbAdapter", "fetchFormByProject: Count = 0");
        }

        return mCursor;
    }

    /**
     * Gets all file by project, for displaying data
     *
     * @param projectId the project ID
     */
    public Cursor fetchFormByProject2(String projectId) {
        String sql = "SELECT _id,path,hash,type,status,display,meta,project_id,project_name,form_id,form_name,form_key,";
        sql += "form_icon_text,form_icon_url, trim(form_icon_text||form_name) as orderCol ";
        sql += " FROM files WHERE project_id=? AND ";
        sql += " type='form' ORDER BY orderCol ";
        Log.i("FileDbAdapter", "fetchFormByProject2 sql:" + sql);

        Cursor mCursor = fileDb.rawQueryDb(sql, new String[]{String.valueOf(projectId)});
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public boolean isTableExists(String tableName) {
        Cursor cursor;
        if (useMemoryDatabase(mCtx, tableName)) {
            cursor = memoryDatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tableName)});
        } else {
            cursor = fileDb.rawQueryDb("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tableName)});
        }

        boolean isTableExist = false;
        if (cursor != null) {
            isTableExist = cursor.getCount() > 0;
            cursor.close();
        }

        if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
            Log.i("FileDbAdapter", "isTableExists " + tableName + " " + isTableExist);
        }

        return isTableExist;
    }

    public String getVersionSQLite() {
        String version = "";
        Cursor cursor = fileDb.rawQueryDb("select sqlite_version() AS sqlite_version", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                version += cursor.getString(0);
            }
            cursor.close();
        }

        Log.i("FileDbAdapter", "getVersionSQLite " + version);

        return version;
    }

    public boolean renameTable(String oldTableName, String newTableName) {
        boolean isSuccess = false;

        if (isTableExists(oldTableName)) {
            String sql = "alter table '" + oldTableName + "' rename to '" + newTableName + "'";
            fileDb.dbExecSQL(sql);

            // confirm again
            isSuccess = isTableExists(newTableName);
        }

        Log.i("FileDbAdapter", "renameTable '" + oldTableName + "' to '" + newTableName + "' " + isSuccess);

        return isSuccess;
    }

    //region ENCRYPTION
    public void attachMemoryDatabase() {
        try {
            if (null == memoryDatabase) {
                // Creates a new in-memory database object.
                memoryDatabase = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void detachMemoryDatabase() {
        memoryDatabase = null;
    }

    public void cleanDecryptedTables() {
        try {
            Cursor cursor = fileDb.rawQueryDb("select DISTINCT tbl_name from sqlite_master  where tbl_name like '%_decrypted' or tbl_name like '%_org'", null);
            String tblName;
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        tblName = cursor.getString(cursor.getColumnIndex("tbl_name"));
                        if (null != tblName && (tblName.endsWith("_decrypted") || tblName.endsWith("_org"))) {
                            fileDb.dbExecSQL("drop table if exists '" + tblName + "'");
                            Log.i("FileDbAdapter", "Delete table : " + tblName);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Query in table and copy to memory, decrypted, display
     *
     * @param tableName:       Original Encrypted Table
     * @param columnsToEncypt: List of Encrypted columns for table
     * @return true once all records were processed; after an error, whether any record was copied
     */
    public boolean decryptTable(String tableName, List<String> columnsToEncypt) {
        boolean isSuccess = false;

        Cursor cursor = null;
        try {

            //Step 1: check if exist table with tableName
            if (!this.isTableExists(tableName)) {
                Log.i("FileDbAdapter", "decryptTable: Not exist table: " + tableName);
                return false;
            }

            //Step 2: query table
            String SQL = "SELECT * FROM '" + tableName + "'";
            cursor = fileDb.rawQueryDb(SQL, null);

            List<String> columnNames = null;
            if (null != cursor) {
                columnNames = Arrays.asList(cursor.getColumnNames());
            }

            if (null == columnNames || (null != columnNames && columnNames.size() == 0)) {
                //Sometime do not have any information
                Log.i("FileDbAdapter", "decryptTable: NO COLUMNS");
                return false;
            }

            //Step 3: create same tableName in memory
            String createTableName = tableName;

            //Delete old version
            memoryDatabase.execSQL("drop table if exists '" + createTableName + "'");

            StringBuffer SqlText = new StringBuffer();
            SqlText.append("CREATE TABLE '");
            SqlText.append(createTableName);
            SqlText.append("'(");

            String primaryKey = "_id integer primary key autoincrement";
            SqlText.append(primaryKey);

            for (int i = 0; i < columnNames.size(); i++) {
                if (!columnNames.get(i).equals("_id")) {
                    SqlText.append(",'");
                    SqlText.append(columnNames.get(i));
                    SqlText.append("' text");
                }
            }
            SqlText.append(");");

            String CreateSQL = SqlText.toString();
            Log.i("FileDbAdapter", "decryptTable: " + SqlText.toString());
            memoryDatabase.execSQL(CreateSQL);

            String newColValue;

            //Step 4: Copy Record to the memory table
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                int ijk = 0;
                ContentValues cv;
                do {
                    cv = new ContentValues();

                    for (int i = 0; i < columnNames.size(); i++) {
                        if (!columnNames.get(i).equals("_id")) {
                            newColValue = cursor.getString(cursor.getColumnIndex(columnNames.get(i)));
                            if (null != columnNames && columnsToEncypt.contains(columnNames.get(i))) {
                                //Decrypt
                                cv.put(columnNames.get(i), AesUtilsIOS.getInstance().decrypt2(newColValue));
                            } else {
                                //Not Decrypt
                                cv.put(columnNames.get(i), newColValue);
                            }
                        }
                    }

                    try {
                        long nRet = memoryDatabase.insertOrThrow("'" + createTableName + "'", null, cv);

                        if (nRet > 0 && ((ijk == 0) || ijk == (cursor.getCount() - 1))) {
                            Log.i("FileDbAdapter", "decryptTable: copy and decrypted record successfully at " + ijk);
                        }

                        // a record was copied
                        isSuccess = true;
                    } catch (OutOfMemoryError memoryError) {
                        Log.e("FileDbAdapter", "decryptTable OutOfMemoryError");
                        memoryError.printStackTrace();
                    } catch (Exception ex) {
                        Log.e("FileDbAdapter", "decryptTable Exception");
                        ex.printStackTrace();
                    }

                    ijk = ijk + 1;
                } while (cursor.moveToNext());
            }

            //Clean
            if (null != cursor) {
                cursor.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSuccess;
    }

    /**
     * Return true if the table has encrypted columns and exists in the memory database
     *
     * @param context
     * @param tableName
     * @return
     */
    public boolean useMemoryDatabase(Context context, String tableName) {
        if (AesUtilsIOS.getInstance().isViewEncryptedFields(context, CommonUtils.getInstance().
                getMdtAccount(context)) && null != memoryDatabase) {
            //Check if table contains columns is needed encrypted
            List<String> columnsToEncypt = CommonUtils.getEncryptedColumns(context, tableName);
            if (null != columnsToEncypt && columnsToEncypt.size() > 0) {
                Cursor cursor = memoryDatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tableName)});

                boolean isExist = false;
                if (cursor != null) {
                    isExist = cursor.getCount() > 0;

                    if (isExist) {
                        Log.i("FileDbAdapter", "useMemoryDatabase: TRUE " + tableName);
                        return true;
                    }
                }
            }
        }

        Log.i("FileDbAdapter", "useMemoryDatabase: FALSE " + tableName);

        return false;
    }

    //endregion ENCRYPTION

    /**
     * Adds the column to the table, and to its in-memory copy, when it does not exist yet.
     *
     * @return true only if the column was added
     **/
    public boolean addColumnToTable(String LOOKUP_TABLE, String columnname) {

        //Check if exist table with tableName
        if (!this.isTableExists(LOOKUP_TABLE)) {
            return false;
        }

        boolean isAlterColumn = false;
        try {
            // querying a missing column throws
            fileDb.queryDb(true, "'" + LOOKUP_TABLE + "'", new String[]{columnname}, null, null, null, null, null, null);
            Log.i("FileDbAdapter", "addColumnForTable column existed: '" + columnname + "'");

            if (useMemoryDatabase(mCtx, LOOKUP_TABLE)) {
                memoryDatabase.query(true, LOOKUP_TABLE, new String[]{columnname}, null, null, null, null, null, null);
                Log.i("FileDbAdapter", "addColumnForTable memoryDatabase column existed: '" + columnname + "'");
            }
        } catch (Exception e) {
            String sqlAlter = "ALTER TABLE '" + LOOKUP_TABLE + "' ADD COLUMN '" + columnname + "'";
            fileDb.dbExecSQL(sqlAlter);
            Log.i("FileDbAdapter", "addColumnForTable column '" + columnname + "' to table '" + LOOKUP_TABLE + "' true");

            if (useMemoryDatabase(mCtx, LOOKUP_TABLE)) {
                memoryDatabase.execSQL(sqlAlter);
                Log.i("FileDbAdapter", "addColumnForTable memoryDatabase column '" + columnname + "' to table '" + LOOKUP_TABLE + "' true");
            }

            isAlterColumn = true;
        }

        return isAlterColumn;
    }

    /**
     * Returns true if the table exists and has all the given columns.
     **/
    public boolean isValidLookupTable(String LOOKUP_TABLE, String[] columnsNames) {
        boolean isSuccess = false;
        if (isTableExists(LOOKUP_TABLE)) {
            try {
                fileDb.queryDb(true, "'" + LOOKUP_TABLE + "'", columnsNames, null, null, null, null, null, null);
                isSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.i("FileDbAdapter", "isValidLookupTable ret: " + isSuccess);
        return isSuccess;
    }

    /**
     * Returns false if some of the given columns are missing from the existing table.
     *
     * @param LOOKUP_TABLE
     * @param columnsNames
     * @return
     */
    public boolean isColumnsExist(String LOOKUP_TABLE, String[] columnsNames) {
        if (isTableExists(LOOKUP_TABLE)) {
            try {
                if (useMemoryDatabase(mCtx, LOOKUP_TABLE)) {
                    memoryDatabase.query(true, "'" + LOOKUP_TABLE + "'", columnsNames, null, null, null, null, null, null);
                } else {
                    fileDb.queryDb(true, "'" + LOOKUP_TABLE + "'", columnsNames, null, null, null, null, null, null);
                }

                Log.i("FileDbAdapter", "isColumnsExist column existed: '" + columnsNames + "'");
            } catch (Exception ex) {
                // Error
                Log.i("FileDbAdapter", "isColumnsExist column NOT existed");
                return false;
            }
        }

        // Existed
        return true;
    }

    public boolean dropTable(String TABLE_NAME) {
        if (isTableExists(TABLE_NAME)) {

            fileDb.dbExecSQL("drop table if exists '" + TABLE_NAME + "'");

        }

        return !isTableExists(TABLE_NAME);
    }
}
