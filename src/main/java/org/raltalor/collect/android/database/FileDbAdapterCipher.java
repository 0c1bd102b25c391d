/*
 * Runs the files database through SQLCipher, opening it with a passphrase. It supplies
 * FileDbAdapter's open, close and transaction hooks and the protected query primitives the base
 * class calls. open() loads the native libraries once per process, then opens a writable handle.
 * When TRANSACTION_FLAG is set, open() also starts one transaction that close() commits, so open
 * and close must be paired. The nested DatabaseHelper builds the schema on first creation and
 * rebuilds it when the version changes.
 */
package org.raltalor.collect.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseCorruptException;
import net.sqlcipher.database.SQLiteOpenHelper;

public class FileDbAdapterCipher extends FileDbAdapter {
    private static final String PWD = "DB_PASSWORD_PLACEHOLDER";
    /**
     * This flag is static, so loadLibs runs at most once across all instances. It is set only
     * after loadLibs returns without throwing.
     */
    private static boolean libLoaded = false;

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
    @Override
    public FileDbAdapterCipher open() throws SQLException, SQLiteDatabaseCorruptException {
        // A new helper is created on every call, replacing any earlier one without closing it
        // first.
        mDbHelper = new DatabaseHelper(mCtx);
        try {
            if (!libLoaded) {
                // The SQLCipher native libraries must be loaded before any database call.
                SQLiteDatabase.loadLibs(mCtx);
                libLoaded = true;
            }

            // Opening can run DatabaseHelper.onCreate or onUpgrade before it returns.
            mDb = mDbHelper.getWritableDatabase("DB_PASSWORD_PLACEHOLDER");
            // With this flag on, every write made until close() belongs to this single
            // transaction.
            if (TRANSACTION_FLAG) {
                mDb.beginTransaction();
            }
        } catch (SQLiteDatabaseCorruptException e) {
            Log.e("FileDbAdapter", "open Exception: " + e.getClass().getName() + ", mCtx: " + mCtx);
            e.printStackTrace();
            // The exception is not rethrown. The caller still gets this, with mDb keeping whatever
            // it held before.
            if (e.getClass().getName().contains("SQLiteDatabaseCorruptException")) {
                openRestoreDBActivity();
            }
        }
        return this;
    }
    @Override
    public FileDbAdapterCipher openReadOnly() throws SQLException, SQLiteDatabaseCorruptException {
        // This local is always true, so the branch depends only on TRANSACTION_FLAG.
        final boolean SV_READ_ONLY_FOR_SEARCH_ONLY = true;

        try {
            // With transactions on, a readable handle is opened and no transaction is started.
            // Otherwise this falls back to the writable open().
            if (SV_READ_ONLY_FOR_SEARCH_ONLY && TRANSACTION_FLAG) {
                mDbHelper = new DatabaseHelper(mCtx);
                mDb = mDbHelper.getReadableDatabase("DB_PASSWORD_PLACEHOLDER");
            } else {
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
        // This only closes the helper and ends no transaction, which matches the read-only path
        // that began none.
        mDbHelper.close();
    }

    @Override
    public void close() {
        // Marking the transaction successful before ending it commits the writes made since
        // open(). Without that mark they would be rolled back.
        if (TRANSACTION_FLAG) {
            mDb.setTransactionSuccessful();
            mDb.endTransaction();
        }
        mDbHelper.close();
    }

    public void BeginTransaction() {
        // When TRANSACTION_FLAG is set, this lazy open() already starts a transaction, so the
        // following call nests a second one inside it.
        if(mDb == null)
            open();

        mDb.beginTransaction();
    }

    public void EndTransaction() {
        if(mDb == null)
            open();

        // Without an earlier CommitTransaction, the transaction ends without being marked
        // successful.
        mDb.endTransaction();
    }

    public void CommitTransaction() {
        if(mDb == null)
            open();

        // This only marks the transaction. The commit happens at the matching EndTransaction.
        mDb.setTransactionSuccessful();
    }

    /**
     * These primitives forward straight to mDb and assume open() or openReadOnly() has already
     * succeeded.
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
            // The shared DATABASE_NAME means this helper and the non-encrypted one name the same
            // database file.
            super(context, FileDbAdapter.DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // This builds the base files table, then appends the extra text columns.
            db.execSQL("create table files (_id integer primary key autoincrement, "
                    + "path text not null, hash text not null, type text not null, "
                    + "status text not null, display text not null, " + "meta text not null, createdate text, project_id text,project_name text,sms_key text,form_id text, form_name text, form_key text );");
            // Each added column is created as plain text, in the order FILES_ADDED_COLUMNS lists
            // them.
            for (String column : FileDbAdapter.FILES_ADDED_COLUMNS) {
                db.execSQL("alter table files add column " + column + " text");
            }
            db.execSQL("create table mobile (_id integer primary key autoincrement, "
                    + "mobilekey text not null, phonenumber text not null, " + "pin text not null, nickname text not null);");
            db.execSQL(FileDbAdapter.DATABASE_CREATE_NOTICES);
            for (String sql : FileDbAdapter.GEOFENCE_TABLES) {
                db.execSQL(sql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only the files and mobile tables are dropped, losing their rows, before onCreate
            // rebuilds the schema.
            db.execSQL("DROP TABLE IF EXISTS files");
            db.execSQL("DROP TABLE IF EXISTS mobile");
            onCreate(db);
        }
    }

    /**
     * With the version at 1, onUpgrade runs only after this number is raised.
     */
    private static final int DATABASE_VERSION = 1;
}
