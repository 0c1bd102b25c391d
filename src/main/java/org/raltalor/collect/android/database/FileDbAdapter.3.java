package org.raltalor.collect.android.database;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;
import com.renvorio.doforms.android.utilities.CommonUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Queries and updates the files table for dispatch entries, Bayada records and file status.
 */
public class FileDbAdapter {
    public static String DATABASE_NAME = "data";
    protected Context mCtx;
    
    private FileDbAdapter fileDb;
    
	public Cursor fetchFilesByPath(String filePath, String fileHash)
            throws SQLException {
		Cursor cur = null;
        // A null filePath means lookup by hash only. If both are null, this branch still runs, and
        // String.valueOf turns the null hash into the text "null".
        if ( filePath == null ) {
        	// When the account is not a Bayada account, the two last_send_edited columns are
        	// swapped for a repeat of "_id", so the projection keeps the same 17 columns in the
        	// same order. Callers that read these cursors by column position get the same layout
        	// either way.
        	cur = fileDb.queryDb(true, "files", new String[] { "_id", 
        			"path", "hash", "project_id", "project_name", "sms_key",
        			"form_id", "form_key", "form_name", "form_record_name", 
        			CommonUtils.getInstance().isBayadaAccount(mCtx)? "last_send_edited" : "_id",
        			CommonUtils.getInstance().isBayadaAccount(mCtx)? "last_send_edited_id" : "_id",
        			"type", "status", "display", "meta", "sms_key" }, 
        			"hash=?", new String[] { String.valueOf(fileHash) }, null, null, null,
                    null);
        } else if ( fileHash == null ) {
        	// Doubling single quotes keeps a path such as o'k inside the SQL literal: it becomes
        	// path='o''k'.
        	cur = fileDb.queryDb(true, "files", new String[] { "_id", 
        			"path", "hash", "project_id", "project_name", "sms_key",
        			"form_id", "form_key", "form_name", "form_record_name", 
        			CommonUtils.getInstance().isBayadaAccount(mCtx)? "last_send_edited" : "_id",
        			CommonUtils.getInstance().isBayadaAccount(mCtx)? "last_send_edited_id" : "_id",
        			"type", "status", "display", "meta", "sms_key" }, 
        			"path='" + filePath.replace("'", "''") + "'", null, null, null, null,
                    null);
        } else {
        	// With both values given, a row must match the path and the hash together.
        	cur = fileDb.queryDb(true, "files", new String[] { "_id", 
        			"path", "hash", "project_id", "project_name", "sms_key",
        			"form_id", "form_key", "form_name", "form_record_name", 
        			CommonUtils.getInstance().isBayadaAccount(mCtx)? "last_send_edited" : "_id",
        			CommonUtils.getInstance().isBayadaAccount(mCtx)? "last_send_edited_id" : "_id",
        			"type", "status", "display", "meta", "sms_key" }, 
        			"path=? and hash=?", new String[] { filePath, fileHash }, 
        			null, null, null, null);
        }
        
        // moveToFirst returns false on an empty result and leaves the cursor unpositioned. Callers
        // must check the count or that return value before reading columns.
        if (cur != null) {
            cur.moveToFirst();
        }
        return cur;
    }
	
	public Cursor fetchFile(long rowId)
            throws SQLException {
        // The id is placed in quotes. SQLite's type affinity still lets '5' match the integer _id
        // 5.
        Cursor mCursor =fileDb.queryDb(true, "files", new String[] { "_id", "path",
                "hash", "type", "status", "display", "meta", "req_completed" },
                "_id='" + rowId + "'", null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
	
	/**
    *
    * @param mobilekey row id of the dispatch entry, or null/empty for the oldest one
    * @return a Cursor pointing at dispatch record(status received).
    * @throws SQLException
    *             if dispatch could not be found/retrieved
    */
   public Cursor fetchDispatchEntry(String mobilekey) throws SQLException {
	   // Without a key, "createdate ASC" with limit "1" picks the oldest Received dispatch. With a
	   // key, the result is that row only, and only while it is still Received.
	   String strCondition = "type='dispatch' AND status='Received'";
	   String[] selectionArgs = null;
	   if ((mobilekey != null) && (mobilekey.equals("") == false)) {
		   strCondition = "type='dispatch' AND status='Received' AND _id=?";
		   selectionArgs = new String[] { mobilekey };
		   Log.i("FileDbAdapter", "fetchDispatchEntry condition:" + strCondition);
	   }
       Cursor mCursor = fileDb.queryDb(true, "files", new String[] { "_id", "path",
               "project_id", "form_id", "form_key", "form_name", "sms_key", "meta" },
               strCondition, selectionArgs, null, null, "createdate ASC", "1");
       if (mCursor != null) {
           mCursor.moveToFirst();
       }
       return mCursor;
   }
	
	/**
    *
    * @param rowId of dispatch to update
    * @param filePath
    * @param type
    * @param status
    * @return true if dispatch was successfully updated
    */
   public boolean updateDispatchEntry(String rowId, String filePath, String type, String status) {
       boolean rv;
       File f = new File(filePath);
       // Create row's content
       ContentValues args = new ContentValues();
       args.put("path", f.getAbsolutePath());
       args.put("hash", FileUtils.getMd5Hash(f));
       args.put("type", type);
       args.put("status", status);
       args.put("display", generateDisplay(f.getAbsolutePath(), type));
       // Here meta is built from the file's lastModified time. updateFile uses the current time
       // instead.
       args.put("meta", generateMeta(f.lastModified(), status));
       // String.valueOf(null) gives "null", which matches no row, so a null rowId updates nothing
       // and returns false.
       rv = fileDb.updateDb("files", args, "_id=?", new String[] { String.valueOf(rowId) }) > 0;
       return rv;
   }
   
   /**
    *
    * @param rowId of dispatch to set back to status Received
    * @return true if dispatch was successfully updated
    */
   public boolean unlockDispatchEntry(String rowId) {
       boolean rv;
       // Create row's content
       ContentValues args = new ContentValues();
       // This makes the row available to fetchDispatchEntry again, since that query only looks at
       // status Received.
       args.put("status", "Received");
       rv = fileDb.updateDb("files", args, "_id=?", new String[] { String.valueOf(rowId) }) > 0;
       return rv;
   }
   
   /**
    * Sets all dispatches with status Downloading back to status Received.
    *
    * @return true if any dispatch was updated
    */
   public boolean unlockAllDispatchEntry() {
       boolean rv;
       // Create row's content
       ContentValues args = new ContentValues();
       args.put("status", "Received");
       // Any dispatch left as Downloading is returned to Received, whatever its id.
       int count = fileDb.updateDb("files", args, "status='Downloading'", null);
       rv = count > 0;
       Log.i("FileDbAdapter", "unlockAllDispatchEntry success:" + count);
       return rv;
   }
   
   /**
    * Changes the type of all dispatches to dispatch_invisible.
    *
    * @return true if any dispatch was updated
    */
   public boolean updateDispatchTypeInvisible() {
       boolean rv;
       // Create row's content
       ContentValues args = new ContentValues();
       args.put("type", "dispatch_invisible");
       // Only rows typed exactly 'dispatch' change. Rows already 'dispatch_invisible' are not
       // counted.
       int count = fileDb.updateDb("files", args, "type='dispatch'", null);
       rv = count > 0;
       Log.i("FileDbAdapter", "updateDispatchTypeInvisible count:" + count);
       return rv;
   }
   
   public boolean updateDispatchType(String mobilekey, String dispatchType) {
       boolean rv;
       // Create row's content
       ContentValues args = new ContentValues();
       args.put("type", dispatchType);
       int count = 0;
       if ((mobilekey == null) || (mobilekey.equals(""))) {
    	   // A null or empty key gives no where clause, so every row in files gets the new type,
    	   // whatever it was before.
    	   count = fileDb.updateDb("files", args, null, null);
       } else {
    	   // With a key, only rows hidden by updateDispatchTypeInvisible for that key are changed.
    	   count = fileDb.updateDb("files", args, "mobilekey=? AND type='dispatch_invisible'", new String[] { mobilekey });
       }
       rv = count > 0;
       Log.i("FileDbAdapter", "updateDispatchType count:" + count + ", mobileKey:" + mobilekey);
       return rv;
   }
   
   public boolean updateMobileKey(String rowId, String mobileKey) {
       boolean rv;
       // Create row's content
       ContentValues args = new ContentValues();
       args.put("mobilekey", mobileKey);
       int count = fileDb.updateDb("files", args, "_id=?", new String[] { String.valueOf(rowId) });
       rv = count > 0;
       Log.i("FileDbAdapter", "updateMobileKey id:" + rowId + ", count:" + count);
       return rv;
   }
   
   public boolean updateMobileKey(String mobileKey) {
       boolean rv;
       // Create row's content
       ContentValues args = new ContentValues();
       args.put("mobilekey", mobileKey);
       // Besides stamping the key, this makes hidden dispatches visible again. Only rows that have
       // no mobilekey yet are touched.
       args.put("type", "dispatch");
       // The resulting condition is " (type='dispatch' OR type='dispatch_invisible') AND mobilekey
       // ISNULL". The parentheses keep ISNULL applying to both types.
       String strCondition = " (" + "type" + "='dispatch'"
				+ " OR " + "type" + "='" + "dispatch_invisible') AND " + "mobilekey" 
				+ " ISNULL";
       int count = fileDb.updateDb("files", args, strCondition, null);
       rv = count > 0;
       
       Log.i("FileDbAdapter", "updateMobileKey count:" + count);
       return rv;
   }
   
   /**
    *
    * @param type
    * @param status
    * @param ascending order by clause
    * @return a Cursor pointing at instance.
    * @throws SQLException
    *             if instance could not be found/retrieved
    */
   public Cursor fetchFilesByType(String type, String status, String ascending) throws SQLException {
       Cursor mCursor;
       // A null type filters by status alone, and a null status filters by type alone. If both are
       // null, the first branch runs with status "null".
       if (type == null) {
    	   // The ascending argument is passed straight through as the ORDER BY clause. Null leaves
    	   // the order unspecified.
    	   mCursor = fileDb.queryDb(true, "files", new String[] { "_id", "path",
                   "hash", "type", "status", "display", "meta", "project_id", 
                   "project_name", "sms_key", "form_id", "form_key", "form_name", 
                   "createdate", "bulk_signature",
                   "start_time", "end_time" }, "status=?", new String[] { String.valueOf(status) },
                   null, null, ascending, null);
       } else if (status == null) {
    	   mCursor = fileDb.queryDb(true, "files", new String[] { "_id", "path",
                   "hash", "type", "status", "display", "meta", "project_id", "project_name", "sms_key",
                   		"form_id", "form_key", "form_name", "createdate", "bulk_signature",
                   		"start_time", "end_time" }, "type=?", new String[] { type },
                   null, null, ascending, null);
       } else {
    	   mCursor =fileDb.queryDb(true, "files", new String[] { "_id", "path",
                   "hash", "type", "status", "display", "meta", "project_id", "project_name", "sms_key",
                   		"form_id", "form_key", "form_name", "createdate", "bulk_signature",
                   		"start_time", "end_time" }, "type=? and status=?", new String[] { type, status },
                   null, null, ascending, null);
       }
       if (mCursor != null) {
           mCursor.moveToFirst();
       }
       return mCursor;
   }
   
   public Cursor fetchFilesByType(String type, String status, String ascending, String mobileKey) throws SQLException {
      Cursor mCursor;
      if (type == null) {
    	  // This overload returns 15 columns, without start_time and end_time.
    	  mCursor =fileDb.queryDb(true, "files", new String[] { "_id", "path",
                  "hash", "type", "status", "display", "meta", "project_id", "project_name", "sms_key",
                   		"form_id", "form_key", "form_name", "createdate", "bulk_signature" },
                   "status=? and project_id=?", new String[] { String.valueOf(status), String.valueOf(mobileKey) },
                   null, null, ascending, null);
      } else if (status == null) {
    	 mCursor = fileDb.queryDb(true, "files", new String[] { "_id", "path",
                  "hash", "type", "status", "display", "meta", "project_id", "project_name", "sms_key",
                   	"form_id", "form_key", "form_name", "createdate", "bulk_signature" },
                   "type=? and project_id=?", new String[] { type, String.valueOf(mobileKey) }, null,
                   null, ascending, null);
      } else {
    	 mCursor = fileDb.queryDb(true, "files", new String[] { "_id", "path",
                  "hash", "type", "status", "display", "meta", "project_id", "project_name", "sms_key",
                   	"form_id", "form_key", "form_name", "createdate", "bulk_signature" },
                   "type=? and status=? and project_id=?", new String[] { type, status, String.valueOf(mobileKey) }, null,
                   null, ascending, null);
      }
      if (mCursor != null) {
          mCursor.moveToFirst();
      }
      return mCursor;
  }
   
   public Cursor fetchBayadaFiles(String ascending) throws SQLException {
		return fetchBayadaFilesByProjectForm(ascending, null, null, null);
	}
	
	public Cursor fetchBayadaFilesByProjectForm(String ascending, String projectId, String formId, String formKey)
            throws SQLException {
		return fetchBayadaFilesByProjectForm(ascending, projectId, formId, formKey, null);
	}
	
	public Cursor fetchBayadaFilesByProjectForm(String ascending, String projectId, String formId, String formKey, String type)
            throws SQLException {
		String caregiverID = CommonUtils.getInstance().getCaregiverID(mCtx);
		String roleID = CommonUtils.getInstance().getRoleID(mCtx);
		String caregiverCondition = " and caregiver_id=?";
		List<String> selectionArgs = new ArrayList<String>();
		
		// admins see the records of all caregivers
		if (CommonUtils.getInstance().isBayadaAdminRole(mCtx, roleID) == true) {
			caregiverCondition = "";
		} else {
			selectionArgs.add(String.valueOf(caregiverID));
		}

		String condition = "type='instance' and (status='complete'";
		// The tabs are only whitespace inside the SQL. The parentheses keep the caregiver filter
		// applying to both statuses.
		condition += "\t\t\tor status='incomplete')" + caregiverCondition;
		
		if ("backup".equals(type)) {
			// The type "backup" replaces the status condition but keeps caregiverCondition. The
			// argument list built above therefore still lines up with the placeholders.
			condition = "type='"	+ type + "'" + caregiverCondition;
		}

		if (projectId != null) {
			// Project, form and key are filtered together, keyed on projectId alone. A null formId
			// or formKey becomes the text "null" and matches nothing.
			condition += " and project_id=? and form_id=? and form_key=?";
			selectionArgs.add(projectId);
			selectionArgs.add(String.valueOf(formId));
			selectionArgs.add(String.valueOf(formKey));
		}

		Log.i("FileDbAdapter", "fetchBayadaFilesByProjectForm condition:" + condition);
		Cursor mCursor = fileDb.queryDb(true, "files", new String[] { "_id", "path",
				"hash", "type", "status", "display", "meta",
				"project_id", "project_name", "sms_key",
				"form_id", "form_key", "form_name", "createdate" },
				condition, selectionArgs.toArray(new String[selectionArgs.size()]), null, null, ascending, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public Cursor fetchBayadaSavedAndSentFiles()
            throws SQLException {
	    // Both instance and backup rows are returned, with any status and for every caregiver.
	    String condition = "type='instance' or type='backup'";
	    
		Log.i("FileDbAdapter", "fetchBayadaSavedAndSentFiles condition:" + condition);
		Cursor mCursor = fileDb.queryDb(true, "files", new String[] { "_id", "path" }, 
			condition, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Each term becomes its own case-insensitive LIKE, joined by OR. For {"a","b"} the condition
	 * is (form_name LIKE '%a%' COLLATE NOCASE OR form_name LIKE '%b%' COLLATE NOCASE) AND
	 * type='form'.
	 */
	public Cursor fetchBayadaFormName(String[] arrContainsFormName) throws SQLException {
		String condition = "";
		
		if (arrContainsFormName != null && arrContainsFormName.length > 0) {
			condition += "(";
			for (String s : arrContainsFormName) {
				// The first term is the one that follows the opening parenthesis directly, so no
				// OR is placed before it.
				if (condition.equals("(") == false) {
					condition += " OR ";
				}
				condition += "form_name LIKE '%" + s.replace("'", "''") + "%' COLLATE NOCASE";
			}
			condition += ") AND type='form'";
		}
		
		String sql;
	    sql = "SELECT DISTINCT t2.form_name AS form_name FROM files t1 ";
	    if (condition.equals("") == false) {
	    	// The join keeps only backup rows whose form_key belongs to a form whose name matched.
	    	sql += " INNER JOIN ";
	    	sql += " (SELECT form_name,form_key";
	        sql += " FROM files";
	        sql += " WHERE " + condition + ") t2";
	    	sql += " ON t1.form_key = t2.form_key";
	    } 
	    sql += " WHERE type='backup'";
	    sql += " ORDER BY t2.form_name";
	    
		Log.i("FileDbAdapter", "fetchBayadaFormName sql:" + sql);
		Cursor mCursor = fileDb.rawQueryDb(sql, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public Cursor fetchBayadaCaregiverName(String formName)
            throws SQLException {
	    String sql = "SELECT DISTINCT caregiver_id, caregiver_name";
	    sql += " FROM files t1";
	    
	    // A null or empty formName skips the join, so caregivers of every backup row are listed.
	    if (formName != null && formName.equals("") == false) {
	    	sql += " INNER JOIN ";
	    	sql += " (SELECT form_key";
	        sql += " FROM files";
	        sql += " WHERE type = 'form'";
	    	sql += " AND form_name LIKE '%" + formName.replace("'", "''") + "%'";
	    	sql += " COLLATE NOCASE";
	        sql += ") t2";
	    	sql += " ON t1.form_key = t2.form_key";
	    }
	    
	    sql += " WHERE type='backup'";
	    sql += " ORDER BY caregiver_name";
	    
		Log.i("FileDbAdapter", "fetchBayadaCaregiverName sql:" + sql);
		Cursor mCursor = fileDb.rawQueryDb(sql, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/*
	 * Each entry of arrMonthsAgo holds a number of days back and a column alias; the alias column
	 * tells whether any backup record is newer than that date.
	 */
	public Cursor fetchBayadaDateRange(String formName, String caregiverId, String[][] arrMonthsAgo)
            throws SQLException {
		// An empty array returns null rather than a cursor.
		if (arrMonthsAgo.length > 0) {
			String condition = "";
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			String sql = "SELECT DISTINCT";
			for (String[] aMonthsAgo : arrMonthsAgo) {
				Date xMonthsAgo = new Date();
				if (sql.equals("SELECT DISTINCT") == false) {
					sql += ",";
				}
				// Despite the names, the first element is a number of days. Date is lenient, so
				// going back past the first of the month rolls into the previous month. A
				// non-numeric value throws NumberFormatException.
				xMonthsAgo.setDate(xMonthsAgo.getDate() - Integer.valueOf(aMonthsAgo[0]));
				// createdate is stored as yyyyMMddHHmmss text. The string comparison therefore
				// orders the same way as time does.
				condition = "createdate > '" + dateFormat.format(xMonthsAgo) + "'";
				// MAX over a boolean comparison gives 1 if any matching backup row is newer than
				// the cutoff and 0 if none is. For {"90","m3"} this gives the column
				// MAX(createdate > '<cutoff>') AS m3.
				sql += " MAX(" + condition  + ") AS " + aMonthsAgo[1];
			}
			sql += " FROM files t1";
			
			if (formName != null && formName.equals("") == false) {
				sql += " INNER JOIN ";
				sql += " (SELECT form_key";
				sql += " FROM files";
				sql += " WHERE type = 'form'";
				sql += " AND form_name LIKE '%" + formName.replace("'", "''") + "%'";
				sql += " COLLATE NOCASE";
				sql += ") t2";
				sql += " ON t1.form_key = t2.form_key";
			}
			
			sql += " WHERE type='backup'";
			
			if (caregiverId != null && caregiverId.equals("") == false) {
				sql += " AND caregiver_id=?";
			}
			
		    Log.i("FileDbAdapter", "fetchBayadaDateRange sql:" + sql);
			// An argument is supplied only when the caregiver placeholder was appended, which
			// keeps the count of arguments equal to the count of placeholders.
			String[] selectionArgs = (caregiverId != null && caregiverId.equals("") == false)
					? new String[] { caregiverId } : null;
			Cursor mCursor = fileDb.rawQueryDb(sql, selectionArgs);
			if (mCursor != null) {
				Log.i("FileDbAdapter", "fetchBayadaDateRange count:" + mCursor.getCount());
				mCursor.moveToFirst();
			}
			return mCursor;
		}
		
		return null;
	}
	
	public Cursor fetchBayadaSentRecords(String formName, String caregiverId, int numMonthsAgo, String ascending)
            throws SQLException {
		return fetchBayadaSentRecords(formName, caregiverId, numMonthsAgo, ascending, false);
	}
	
	public Cursor fetchBayadaSentRecords(String formName, String caregiverId, int numMonthsAgo, String ascending, boolean filterEdited)
            throws SQLException {
		// Get the date numMonthsAgo days back
		Date threeMonthsAgo = new Date();
		String condition = "";
	    // numMonthsAgo is subtracted as days. A value of 0 or less skips the date filter below.
	    threeMonthsAgo.setDate(threeMonthsAgo.getDate() - numMonthsAgo);
	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	    String sql = "SELECT t1.* FROM files t1";
	    
	    if (formName != null && formName.equals("") == false) {
	    	sql += " INNER JOIN ";
	    	sql += " (SELECT form_key";
	        sql += " FROM files";
	        sql += " WHERE type = 'form'";
	    	sql += " AND form_name LIKE '%" + formName.replace("'", "''") + "%'";
	    	sql += " COLLATE NOCASE";
	        sql += ") t2";
	    	sql += " ON t1.form_key = t2.form_key";
	    }
	    
	    sql += " WHERE type='backup'";
	    
		if (caregiverId != null && caregiverId.equals("") == false) {
			sql += " AND caregiver_id=?";
		}
		
		if (numMonthsAgo > 0) {
			condition = "createdate > '" + dateFormat.format(threeMonthsAgo) + "'";
			sql += " AND " + condition;
		}
	    
		if (filterEdited) {
			// Without the ISNULL branch, rows with no last_send_edited would drop out, because
			// comparing NULL with <> gives NULL.
			sql += " AND (last_send_edited <> 'edited_sent' OR last_send_edited ISNULL)";
		}
		
		// ascending is appended as a raw ORDER BY expression, and an empty value leaves the order
		// unspecified.
		if (ascending != null && ascending.equals("") == false) {
			sql += " ORDER BY " + ascending;
		}
		
	    Log.i("FileDbAdapter", "fetchBayadaSentRecord sql:" + sql);
		String[] selectionArgs = (caregiverId != null && caregiverId.equals("") == false)
				? new String[] { caregiverId } : null;
		Cursor mCursor = fileDb.rawQueryDb(sql, selectionArgs);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	
	/*
	 * copy db file to external storage
	 */
	public static void backupDBToSDCard(Context mCtx) {
		try {
			File sd = Environment.getDataDirectory();
			ContextWrapper cw = new ContextWrapper(mCtx);
			File sdCard = cw.getExternalFilesDir("");

			// The doubled slashes collapse, giving the path data/<package>/databases/data under
			// the data directory.
			String currentDBPath = "//data//" + mCtx.getPackageName() + "//databases//" + DATABASE_NAME;
			String backupDBPath = DATABASE_NAME + ".sqlite";
			File currentDB = new File(sd, currentDBPath);
			File backupDB = new File(sdCard, backupDBPath);
			
			Log.i("FileDbAdapter", "backupDBToSDCard backupDB:" + backupDB.getAbsolutePath());
			
			FileChannel src = new FileInputStream(currentDB).getChannel();
			FileChannel dst = new FileOutputStream(backupDB).getChannel();
			// The whole source size is transferred in one call, starting at position 0 of the
			// destination.
			dst.transferFrom(src, 0, src.size());
			src.close();
			dst.close();
		} catch (Exception e) {
			Toast.makeText(mCtx, e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	*
	* @return a Cursor of all the files in the database
	*/
    public Cursor fetchAllFiles() throws SQLException {
    	Cursor mCursor = fileDb.queryDb(true, "files", new String[] { "_id", "path",
                "hash", "type", "status", "display", "meta" }, null, null, null, null, null,
                null);
    	if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     *
     * @param filePath to update the file record by.
     * @param status
     * @param mobileKey sms key, not stored if empty
     * @return true if file was successfully updated
     */
    public boolean updateFile(String filePath, String status, String mobileKey) {
        boolean rv;
        File f = new File(filePath);
        // Create row's content
        ContentValues args = new ContentValues();
        // The row is located by the path exactly as given. The stored path is then rewritten to
        // its absolute form, so a relative path will not match the row next time.
        args.put("path", f.getAbsolutePath());
        args.put("hash", FileUtils.getMd5Hash(f));
        args.put("status", status);
        // Saving through here always marks the row as an instance. updatePedingFile leaves the
        // type unchanged.
        args.put("type", "instance");
        args.put("meta", generateMeta(new Date().getTime(), status));
        // With an empty key the existing sms_key is kept rather than cleared.
        if (!mobileKey.equals(""))
        	args.put("sms_key", mobileKey);
        // createdate is refreshed on every save, which moves the row in createdate-ordered lists.
        args.put("createdate", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date().getTime()));
        rv = fileDb.updateDb("files", args, "path='" + filePath.replace("'", "''") + "'", null) > 0;
        return rv;
    }
    
    public boolean updatePedingFile(String filePath, String status, String mobileKey) {
        boolean rv;
        File f = new File(filePath);
        // Create row's content
        ContentValues args = new ContentValues();
        args.put("path", f.getAbsolutePath());
        args.put("hash", FileUtils.getMd5Hash(f));
        args.put("status", status);
        args.put("meta", generateMeta(new Date().getTime(), status));
        if (!mobileKey.equals(""))
        	args.put("sms_key", mobileKey);
        args.put("createdate", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date().getTime()));
        rv = fileDb.updateDb("files", args, "path='" + filePath.replace("'", "''") + "'", null) > 0;
        return rv;
    }
    
    public boolean updateSmsKey(String filePath, String mobileKey) {
        boolean rv;
        // Create row's content
        ContentValues args = new ContentValues();
        args.put("sms_key", mobileKey);
        args.put("createdate", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date().getTime()));
        rv = fileDb.updateDb("files", args, "path='" + filePath.replace("'", "''") + "'", null) > 0;
        // The record is written out to file only when a row actually changed.
        if (rv)
    	   backupRecordToFile(new File(filePath).getAbsolutePath());
        return rv;
    }
    
    public boolean updateBayadaLastSentEdited(String rowID, String lastSentEdited) {
        boolean rv;
        // Create row's content
        ContentValues args = new ContentValues();
        args.put("last_send_edited", lastSentEdited);
        // Changing the edit flag also refreshes createdate, which affects the date filters in
        // fetchBayadaSentRecords.
        args.put("createdate", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date().getTime()));
        rv = fileDb.updateDb("files", args, "_id='" + rowID.replace("'", "''") + "'", null) > 0;
        return rv;
    }

    public boolean updateBayadaLastSentEditedId(String rowID, String lastSentEditedId) {
        boolean rv;
        // Create row's content
        ContentValues args = new ContentValues();
        args.put("last_send_edited_id", lastSentEditedId);
        args.put("createdate", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date().getTime()));
        rv = fileDb.updateDb("files", args, "_id='" + rowID.replace("'", "''") + "'", null) > 0;
        return rv;
    }

    public boolean updateBulkSignatureStatus(String filePath, String bulk_signature) {
        boolean rv;
        // Create row's content
        ContentValues args = new ContentValues();
        Log.i("FileDbAdapter", "updateBulkSignatureStatus " + filePath + "," + bulk_signature);
        args.put("bulk_signature", bulk_signature);
        rv = fileDb.updateDb("files", args, "path='" + filePath.replace("'", "''") + "'", null) > 0;
        if (rv)
        	backupRecordToFile(new File(filePath).getAbsolutePath());
        return rv;
    }
    
    public boolean updateStartEndTime(String filePath, String startTime, String endTime) {
        boolean rv;
        // Create row's content
        ContentValues args = new ContentValues();
        Log.i("FileDbAdapter", "updateStartEndTime " + filePath + ",startTime: " + startTime + ", endTime: " + endTime);
        args.put("start_time", startTime);
        args.put("end_time", endTime);
        // The start and end times are stored as given, with no backupRecordToFile call, unlike the
        // status and key updates.
        rv = fileDb.updateDb("files", args, "path='" + filePath.replace("'", "''") + "'", null) > 0;
        return rv;
    }
    
    public boolean updateRequiredCompleted(String filePath, String requiredCompleted) {
        boolean rv;
        // Create row's content
        ContentValues args = new ContentValues();
        Log.i("FileDbAdapter", "updateRequiredCompleted " + filePath + "," + requiredCompleted);
        args.put("req_completed", requiredCompleted);
        rv = fileDb.updateDb("files", args, "path='" + filePath.replace("'", "''") + "'", null) > 0;
        if (rv)
        	backupRecordToFile(new File(filePath).getAbsolutePath());
        return rv;
    }
}
