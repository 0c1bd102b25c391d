/*
 * Provides the FileDbAdapter storage hooks on the platform's android.database.sqlite classes, with
 * no passphrase. open() hands out a writable handle and, when TRANSACTION_FLAG is set, begins a
 * transaction that close() marks successful and ends. openReadOnly() takes a readable handle
 * without a transaction, and closeReadOnly() releases it. The protected primitives forward the
 * base class's SQL to that handle. DatabaseHelper creates the files, mobile, notices and geofence
 * tables and recreates them on upgrade.
 */
package org.raltalor.collect.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class FileDbAdapterNormal extends FileDbAdapter {

    private SQLiteDatabase mDb;
    private DatabaseHelper mDbHelper;

    /**
     * Open the files database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     *
     * @return this (self reference, allowing this to be chained in an
     * initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public FileDbAdapterNormal open() throws SQLException, SQLiteDatabaseCorruptException {
        // Each call replaces mDbHelper, so only the latest helper is closed later.
        mDbHelper = new DatabaseHelper(mCtx);
        try {
            // If the file is missing or its version differs, this runs the helper's onCreate or
            // onUpgrade.
            mDb = mDbHelper.getWritableDatabase();
            // Every write until close() falls inside this one transaction.
            if (TRANSACTION_FLAG) {
                mDb.beginTransaction();
            }
        } catch (SQLiteDatabaseCorruptException e) {
            Log.e("FileDbAdapter", "open Exception: " + e.getClass().getName() + ", mCtx: " + mCtx);
            e.printStackTrace();
            // On corruption, control passes to openRestoreDBActivity and the exception is
            // swallowed. Callers still receive this.
            if (e.getClass().getName().contains("SQLiteDatabaseCorruptException")) {
                openRestoreDBActivity();
            }
        }
        return this;
    }

    @Override
    public FileDbAdapterNormal openReadOnly() throws SQLException, SQLiteDatabaseCorruptException {
        // This is a constant true, so only TRANSACTION_FLAG picks the branch below.
        final boolean SV_READ_ONLY_FOR_SEARCH_ONLY = true;

        try {
            // The read path skips beginTransaction. It must be closed with closeReadOnly(), not
            // close(), which would end a transaction never begun.
            if (SV_READ_ONLY_FOR_SEARCH_ONLY && TRANSACTION_FLAG) {
                mDbHelper = new DatabaseHelper(mCtx);
                mDb = mDbHelper.getReadableDatabase();
            } else {
                // When transactions are off, a writable handle serves reads as well.
                open();
            }
        } catch (SQLiteDatabaseCorruptException e) {
            Log.e("FileDbAdapter", "openReadOnly Exception: " + e.getClass().getName() + ", mCtx: " + mCtx);
            e.printStackTrace();
            if (e.getClass().getName().contains("SQLiteDatabaseCorruptException")) {
                openRestoreDBActivity();
            }
        }
        return this;
    }

    @Override
    public void closeReadOnly() {
        // This closes the helper and leaves any transaction state on mDb untouched.
        mDbHelper.close();
    }

    @Override
    public void close() {
        // Committing before closing keeps the session's writes; ending the transaction unmarked
        // would discard them.
        if (TRANSACTION_FLAG) {
            mDb.setTransactionSuccessful();
            mDb.endTransaction();
        }
        mDbHelper.close();
    }

    public void BeginTransaction() {
        // This falls back to open() when no handle exists yet, which under TRANSACTION_FLAG itself
        // opens an outer transaction.
        if(mDb == null)
            open();

        mDb.beginTransaction();
    }

    public void EndTransaction() {
        if(mDb == null)
            open();

        // This closes the innermost transaction and commits it only if CommitTransaction was
        // called first.
        mDb.endTransaction();
    }

    public void CommitTransaction() {
        if(mDb == null)
            open();

        // This flags success without ending anything; EndTransaction applies the flag.
        mDb.setTransactionSuccessful();
    }

    /**
     * The base class sends its SQL through these wrappers, and each one requires a non-null mDb.
     */
    protected void dbExecSQL(String sql) {
        mDb.execSQL(sql);
    }

    protected Cursor rawQueryDb(String sql, String[] arg) {
        return mDb.rawQuery(sql, arg);
    }

    protected Cursor queryDb(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return mDb.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    protected long insertDb(String tableName, String nullColumnHack, ContentValues initialValues) {
        return mDb.insert(tableName, nullColumnHack, initialValues);
    }

    protected int updateDb(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDb.update(table, values, whereClause, whereArgs);
    }

    protected int deleteDb(String table, String whereClause, String[] whereArgs) {
        return mDb.delete(table, whereClause, whereArgs);
    }

    // ///////////////////////////////////////////////////////////////////////
    // Private Classes:

    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // The name and version are shared with the SQLCipher helper, so both target the same
            // file name at version 1.
            super(context, FileDbAdapter.DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // This creates the base files table; FILES_ADDED_COLUMNS then appends the extra text
            // columns to it.
            db.execSQL("create table files (_id integer primary key autoincrement, "
                    + "path text not null, hash text not null, type text not null, "
                    + "status text not null, display text not null, " + "meta text not null, createdate text, project_id text,project_name text,sms_key text,form_id text, form_name text, form_key text );");
            for (String column : FileDbAdapter.FILES_ADDED_COLUMNS) {
                db.execSQL("alter table files add column " + column + " text");
            }
            db.execSQL("create table mobile (_id integer primary key autoincrement, "
                    + "mobilekey text not null, phonenumber text not null, " + "pin text not null, nickname text not null);");
            // The notices and geofence tables come from statements defined in FileDbAdapter.
            db.execSQL(FileDbAdapter.DATABASE_CREATE_NOTICES);
            for (String sql : FileDbAdapter.GEOFENCE_TABLES) {
                db.execSQL(sql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Dropping files and mobile erases their data; onCreate then rebuilds every table.
            db.execSQL("DROP TABLE IF EXISTS files");
            db.execSQL("DROP TABLE IF EXISTS mobile");
            onCreate(db);
        }
    }

    /**
     * Raising this value is what makes onUpgrade run on existing installs.
     */
    private static final int DATABASE_VERSION = 1;
}
