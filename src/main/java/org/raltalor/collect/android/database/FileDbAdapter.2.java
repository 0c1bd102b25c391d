package org.raltalor.collect.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.renvorio.doforms.android.utilities.CSVReader;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class FileDbAdapter {
	public static boolean DATABASE_BACKUP_FLAG = false;
	
    protected Context mCtx;
    protected static boolean bInTransaction = false;

    private FileDbAdapter fileDb;
    
    private static String added = "Added";
    private static String submitted = "Submitted";
    private static String submitted_non_media = "Submitted non-media";
    private static String saved = "Saved";

    private boolean restoreDBIfCorruptedForLookupTable() {
    	try {
    		if (!FileUtils.isStorageAvailable()) {
    			return false;
    		}
    		
			ArrayList<String> files = FileUtils.getFilesAsArrayList(GlobalConstants.POPULATE_PATH);
			if (files == null) {
				return false;
			}
			String extension = "";
			String tableName = "";
			String fullPath = "";

             for ( Iterator iter = files.iterator(); iter.hasNext(); ) {
                 fullPath = (String)iter.next();
                
                 extension = "";
                 int extIndex = fullPath.lastIndexOf(".");
                 int slashIndex = fullPath.lastIndexOf("/");
         		 if (extIndex != -1) {
         			extension = fullPath.substring(extIndex, fullPath.length());
         		}
                 // tableName is the text between the last '/' and the last '.'; a name with no '.'
                 // makes extIndex -1, so substring throws and the outer catch ends the whole
                 // lookup restore with false.
                 tableName = fullPath.substring(slashIndex+1, extIndex);
    			
    			// Only tables that are missing get rebuilt from their CSV, so running the restore
    			// twice does not duplicate rows in a lookup table that survived.
    			if (isTableExists(tableName)) {
    				Log.i("FileDbAdapter", "restoreDBIfCorruptedForLookupTable EXISTED tableName: " + tableName);
    				continue;
    			}

    			Log.i("FileDbAdapter", "restoreDBIfCorruptedForLookupTable tableName: " + tableName);
    			if (extension.equals(".csv")) {
    				LineNumberReader  lnn = new LineNumberReader(new FileReader(new File(fullPath)));
            		// Skipping to the end makes the reader count every line break, so
            		// getLineNumber gives the file's line count; it is used only to log progress
            		// on the last line.
            		lnn.skip(Long.MAX_VALUE);
            		Log.i("FileDbAdapter", "restoreDBIfCorruptedForLookupTable line count: " + lnn.getLineNumber() );
            		int lineTotal = lnn.getLineNumber();
            		lnn.close();
            		
    	 			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fullPath))));
    				
		          	String[] nextLine;
		          	String[] columnName = null;
		          	int lineIndex = 0;
	 				CSVReader reader = new CSVReader(in);
	 				try {
	 					// All rows of one CSV go into a single transaction; if any insert throws,
	 					// EndTransaction runs without CommitTransaction, so that table's rows are
	 					// not committed.
	 					BeginTransaction();
	 					
	 					while ((nextLine = reader.readNext()) != null) {

	 						lineIndex = lineIndex + 1;
	 						// The first CSV row is the header: it names the columns, creates the
	 						// table, and is paired with every later row, which is inserted as its
	 						// own two-element list.
	 						if (lineIndex == 1) {
	 							columnName = nextLine;
	 							// create table
	 							createLookupTable(tableName, columnName);
	 						} 
	 						else {
	 							// update the table
							    List<String[]> records = new ArrayList<String[]>();
							    records.add(columnName);
							    records.add(nextLine);

			                    // The table name is wrapped in single quotes here, unlike in
			                    // createLookupTable; the quotes are not escaped, so a file name
			                    // containing a quote changes the text passed on.
			                    createLookupRecords("'"+tableName+"'", records, null);
                                // Progress is logged every tenth line and on the final line, e.g.
                                // with 25 lines at 10, 20 and 25.
                                if ((lineIndex % 10 == 0) || lineIndex == lineTotal) {
                                    Log.i("FileDbAdapter", "restoreDBIfCorruptedForLookupTable createLookupRecords at: " + lineIndex);
			                    }
 
	 						}
	 					}
	 					// The header line is not a record, so a 25-line file reports 24 records.
	 					lineTotal = lineTotal -1;	// the first line is column name
	 					Log.i("FileDbAdapter", "restoreDBIfCorruptedForLookupTable createLookupRecords total: " + lineTotal);
	 					CommitTransaction();
	 				}
	 				finally {
	 					EndTransaction();
	 				}
    		
    			}
    		}
    	}catch(Error e)
		{
    		Log.i("FileDbAdapter", "restoreDBIfCorruptedForLookupTable Error: ");
			e.printStackTrace();
			return false;
		}
		catch (Exception e) {
			Log.i("FileDbAdapter", "restoreDBIfCorruptedForLookupTable Exception: ");
			e.printStackTrace();
			return false;
		}
		// Every path returns false, including a full successful pass, so callers cannot use the
		// result to tell success from failure.
		return false;
	}
    
    /**
     * Walks a folder recursively and, for each ".db" backup file, re-inserts a "files" row if no
     * row exists for the matching ".xml" path. Returns false only when storage is unavailable or
     * something throws.
     */
    public boolean restoreDBIfCorruptedFromFolder(String path) {

    	boolean res = true;
    	Cursor c = null;
    	
    	try {
    		Log.i("FileDbAdapter", "restoreDBIfCorruptedFromFolder folder: " + path);
    		if (!FileUtils.isStorageAvailable()) {
    			return false;
    		}
    		ArrayList<String> list = FileUtils.getFilesAsArrayList(path);
    		int totalSuccess = 0;
    		if (list != null) {
             for ( Iterator iter = list.iterator(); iter.hasNext(); ) {
                 String fullPath = (String)iter.next();
        			String extension = "";
        			int extIndex = fullPath.lastIndexOf(".");
            		if (extIndex != -1) {
            			extension = fullPath.substring(extIndex, fullPath.length());
            		}

                	if (new File(fullPath).isDirectory()) {
                		// The nested call's result and success count are dropped; only this
                		// level's count is logged.
                		restoreDBIfCorruptedFromFolder(fullPath);
                	}
            		else if (extension.equals(".db")) {
            			// A backup "name.db" belongs to the record whose path is "name.xml" in the
            			// same folder, e.g. "/a/form1.db" is checked against "/a/form1.xml".
            			String backupRecordName = fullPath.substring(0, extIndex) + ".xml";
            			c = fetchFilesByPath(backupRecordName, null);
		        		if (c.getCount() > 0) {
		        			Log.i("FileDbAdapter", "restoreDBIfCorruptedFromFolder record existed: " + backupRecordName);
		        		}
		        		else {
			        		Log.i("FileDbAdapter", "restoreDBIfCorruptedFromFolder record recovered:" + backupRecordName);
			            	int retFile = restoreFileToTable(fullPath, "files");
			            	// This holds the result of the most recent restore, 0 or 1, not a
			            	// running total, so the log shows whether the last restore succeeded.
			            	totalSuccess = retFile;
		        		}
	        			// The cursor is closed on every pass, because c is reused for each ".db"
	        			// file and only the last one would reach the finally block.
	        			if (c != null) {
	        				c.close();
	        			}
            		}
             }
    		}
			Log.i("FileDbAdapter", "restoreDBIfCorruptedFromFolder successCount:" + totalSuccess);
  		
    	} catch(Error e) {
    		Log.i("FileDbAdapter", "restoreDBIfCorruptedFromFolder Error: ");
			e.printStackTrace();
			res = false;
		} 
		catch (Exception e) {
			Log.i("FileDbAdapter", "restoreDBIfCorruptedFromFolder Exception: ");
			e.printStackTrace();
			res = false;
		}
    	finally {
    		if (c != null && !c.isClosed()) {
    			c.close();
    		}
    	}
    	
        return res;
    }

    /**
     * Reads a two-row CSV backup, header then values, and inserts one row into tableName. Returns
     * 1 if the insert succeeded, or 0 if the file is missing, has fewer than two rows, or the
     * insert throws.
     */
    private int restoreFileToTable(String fullPath, String tableName) {
    	int res = 0;
        try {
        	if (!new File(fullPath).exists()) {
        		return 0;
        	}
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fullPath))));
			CSVReader reader = new CSVReader(in);
			String[] columnNames = reader.readNext();
			if (columnNames == null) {
				return res;
			}
			String[] content = reader.readNext();
        	ContentValues values = new ContentValues();
        	if (content == null || columnNames == null) {
        		return res;
        	}
        	// The loop follows the value row's length; a value row longer than the header throws
        	// ArrayIndexOutOfBounds, which the outer catch turns into a result of 0.
        	for (int i=0; i<content.length; i++) {
        		Log.i("FileDbAdapter", "restoreFileToTable columnName["+i+"]:" + columnNames[i] + " = " + content[i]);
        		// The text "null" marks a column that held no value when backed up; leaving it out
        		// of values lets the column keep its default instead of storing the word "null".
        		if (content[i].equals("null")) {
        			continue;
        		}
        		values.put(columnNames[i], content[i]);
        	
        	}
        	
        	try {
        		fileDb.insertDb(tableName, null, values);
        		res = 1;
            } catch (Exception e) {
                Log.e("FileDbAdapter", "restoreFileToTable Caught SQLiteConstraitException: " + e);
            }
        
		}
		catch (Exception e) {
			Log.i("FileDbAdapter", "restoreFileToTable Exception: ");
			e.printStackTrace();
		}
        return res;
    }
    
    public boolean restoreDBIfCorrupted() {
    	boolean res = false;
    	try {
	    	// With backups turned off there is nothing to restore from, so this counts as success.
	    	if (!DATABASE_BACKUP_FLAG) {
	    		Log.i("FileDbAdapter", "restoreDBIfCorrupted DATABASE_BACKUP_FLAG:" + DATABASE_BACKUP_FLAG);
	    		return true;
	    	}

	    	if (DATABASE_BACKUP_FLAG) {
				// Forms are restored before instances, backups and dispatch entries, then the
				// account, then lookup tables; each step catches its own failures, so one bad
				// folder does not stop the later ones.
				restoreDBIfCorruptedFromFolder(GlobalConstants.FORMS_PATH);
				restoreDBIfCorruptedFromFolder(GlobalConstants.INSTANCES_PATH);
				restoreDBIfCorruptedFromFolder(GlobalConstants.BACKUP_INSTANCES_PATH);
				restoreDBIfCorruptedFromFolder(GlobalConstants.DISPATCH_PATH);
				
		    	restoreMobileAccount();

				restoreDBIfCorruptedForLookupTable();
				res = true;
	    	}
    	} catch(Error e) {
    		Log.i("FileDbAdapter", "restoreDBIfCorrupted Error: ");
			e.printStackTrace();
		} 
		catch (Exception e) {
			Log.i("FileDbAdapter", "restoreDBIfCorrupted Exception: ");
			e.printStackTrace();
		}
    	
        return res;
    }
    
    public void closeReadOnly() {
    	if (fileDb != null) {
    		fileDb.closeReadOnly();
    	}
    }

    public void close() {
    	if (fileDb != null) {
    		fileDb.close();
    	}
    }

    public void BeginTransaction() {
    	if (fileDb != null) {
    		fileDb.BeginTransaction();
    		// The static flag is shared by every instance and is set only when fileDb exists; with
    		// no fileDb all three transaction calls do nothing.
    		bInTransaction = true;
    	}
    }
    
    public void EndTransaction() {
    	if (fileDb != null) {
    		fileDb.EndTransaction();
    		bInTransaction = false;
    	}
    }

    public void CommitTransaction() {
    	if (fileDb != null) {
    		fileDb.CommitTransaction();
    	}
    }
    
    private String generateMeta(Long timestamp, String status) {
		// Labels are reloaded from resources on every call so they follow the current locale;
		// submitted_non_media is not reloaded and stays at its initial text.
		added = mCtx.getResources().getString(R.string.database_added);
		submitted = mCtx.getResources().getString(R.string.database_submitted);
		saved = mCtx.getResources().getString(R.string.database_saved);
    	String action = added;
    	// Any status other than the ones listed, including "available", gets the "added" label.
    	if (status.equals("submitted")) {
    		action = submitted;
    	}
    	else if (status.equals("submitted_non_media")) {
    		action = submitted_non_media;
    	}
    	else if (status.equals("complete") || status.equals("incomplete")) {
    		action = saved;
    	}

    	// Example meta: "Saved Mon, Mar 04, 2024 14:05", with " by " and the caregiver name added
    	// for that account type.
    	SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM dd, yyyy HH:mm");
    	String reportDate = sdf.format(new Date(timestamp));

        if(CommonUtils.getInstance().isBayadaAccount(mCtx)){
        	reportDate += " by " + CommonUtils.getInstance().getCaregiverName(mCtx);
        }
    	
        return (action + " " + reportDate);
    }

    private String generateDisplay(String path, String type) {
    	String name = path;
    	name = name.substring(name.lastIndexOf("/") + 1);
    	if (type.equals("instance")) {
    		// The split removes a trailing "_yyyy-MM-dd_HH-mm-ss.xml" stamp, e.g.
    		// "visit_2024-03-04_14-05-09.xml" gives "visit" followed by the data label. A name
    		// without the stamp is kept whole, extension included.
    		Pattern instanceNamePattern = Pattern.compile("\\_[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}\\_[0-9]{2}\\-[0-9]{2}\\-[0-9]{2}\\.xml$");
            String [] splitName = instanceNamePattern.split(name);
            name = splitName[0] + " " + mCtx.getString(R.string.data);
        }
        else if (type.equals("form")) {
            try {
        		name = name.substring(0, name.lastIndexOf("."));
        		name += " " + mCtx.getString(R.string.form);
            } catch (StringIndexOutOfBoundsException e) {
            	// no extension: fall back to the full path
            	name = path;
            }
        }
    	return name;
    }
    
    public long createFile(String path, String type, String status, 
    		String project_id, String project_name, 
    		String form_id, String form_name, 
    		String form_key, String record_name) {
        File file = new File(path);

        ContentValues values = new ContentValues();
        values.put("path", file.getAbsolutePath());
        values.put("type", type);
        values.put("status", status);
        values.put("hash", FileUtils.getMd5Hash(file));
        // Built from the absolute path, so display and path agree even when the caller passed a
        // relative path.
        values.put("display", generateDisplay(file.getAbsolutePath(), type));
        long fileTimestamp=file.lastModified();
        values.put("meta", generateMeta(fileTimestamp, status));
                
        values.put("project_id", project_id);
        values.put("project_name", project_name);
        values.put("form_id", form_id);
        values.put("form_name", form_name);
        values.put("form_key", form_key);
        values.put("sms_key", "");
        values.put("form_record_name", record_name);

        if(CommonUtils.getInstance().isBayadaAccount(mCtx)){
            values.put("caregiver_id", CommonUtils.getInstance().getCaregiverID(mCtx));
            values.put("caregiver_name", CommonUtils.getInstance().getCaregiverName(mCtx));
        }

        // createdate is a fixed-width "yyyyMMddHHmmss" stamp, e.g. "20240304140509", so string
        // order matches time order; createDispatchEntry stores the display format instead.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        String mCreateDate = sdf.format(date.getTime());
        
        values.put("createdate", mCreateDate);
        long id = -1;
        
        try {
            id = fileDb.insertDb("files", null, values);
        } catch (Exception e) {
            Log.e("FileDbAdapter", "Caught SQLiteConstraitException: " + e);
        }
        // The record is backed up to a file only after a successful insert; insertDb returns -1 or
        // throws on failure, and either way no backup is written.
        if (id != -1) {
        	backupRecordToFile(id);
        }
    	return id;
    }
    
    public boolean updateBayadaCaregiverInfo(String oldPath, String newPath) {
        File file = new File(newPath);
        
        ContentValues dispatchValues = new ContentValues();
        String caregiver_id = "";
        String caregiver_name = "";
        String meta = "";
        boolean hasData = false;
        // Caregiver fields are read from the old path's row and copied onto the new path's row.
        // The meta is rebuilt as "added" plus the new file's timestamp and that caregiver.
        Cursor c = fileDb.queryDb(true, "files", 
        		new String[] { 
        		"caregiver_id", 
        		"caregiver_name",
                }, 
        		"path='" + oldPath.replace("'", "''") + "'", null,
                null, null, null, null);
    	// If no row exists for oldPath, nothing is updated and false is returned. The cursor is
    	// closed only in this branch, so a returned cursor with zero rows stays open.
    	if (c != null && c.getCount() > 0) {
    		c.moveToFirst();

    		caregiver_id = c.getString(c.getColumnIndex("caregiver_id"));
    		caregiver_name = c.getString(c.getColumnIndex("caregiver_name"));

            dispatchValues.put("caregiver_id",caregiver_id);
            dispatchValues.put("caregiver_name",caregiver_name);
            
    		String date = " " + new SimpleDateFormat("EEE, MMM dd, yyyy HH:mm").format(new Date(file.lastModified()));
    		String metaMessage = mCtx.getResources().getString(R.string.database_added);
    		meta = metaMessage + date;
    		meta += " by " + caregiver_name;
    		
	        dispatchValues.put("meta", meta);
	        
			int res = fileDb.updateDb("files", dispatchValues, "path='"+ newPath.replace("'", "''") + "'", null);
			if (res > 0) {
				hasData = true;
			}
			else {
				hasData = false;
			}
			
			// The backup is rewritten only when the update matched at least one row, so a missing
			// newPath row leaves no backup written.
			if (hasData) {
				backupRecordToFile(file.getAbsolutePath());
			}
    		c.close();
		}
    	Log.i("FileDbAdapter", "updateBayadaCaregiverInfo "+ caregiver_id+ ", "+caregiver_name+", "+meta+", res: "+hasData );
    	return hasData;
    }
    
    public long createRecordFile(String path, String type, String status, 
    		String project_id, String project_name, 
    		String form_id, String form_name, 
    		String form_key, String sms_key) {
        File file = new File(path);

        ContentValues values = new ContentValues();
        values.put("path", file.getAbsolutePath());
        values.put("type", type);
        values.put("status", status);
        values.put("hash", FileUtils.getMd5Hash(file));
        values.put("display", generateDisplay(file.getAbsolutePath(), type));
        long fileTimestamp=file.lastModified();
        values.put("meta", generateMeta(fileTimestamp, status));
        
        values.put("project_id", project_id);
        values.put("project_name", project_name);
        values.put("form_id", form_id);
        values.put("form_name", form_name);
        values.put("form_key", form_key);
        values.put("sms_key", sms_key);
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        String mCreateDate = sdf.format(date.getTime());
        
        values.put("createdate", mCreateDate);
        long id = -1;
        
        try {
            id = fileDb.insertDb("files", null, values);
        } catch (Exception e) {
            Log.e("FileDbAdapter", "Caught SQLiteConstraitException: " + e);
        }
        if (id != -1) {
        	backupRecordToFile(id);
        }
    	return id;
    }    
    
    public long createDispatchEntry(String path, String type, String status, 
    		String project_id, String project_name, 
    		String form_id, String form_name, 
    		String form_key, String sms_key) {
        
        
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("type", type);
        values.put("status", status);
        // A dispatch entry has no file behind it, so hash and display hold a single space, and no
        // backup file is written for it.
        values.put("hash", " ");
        values.put("display", " ");
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM dd, yyyy HH:mm");
        String reportDate = sdf.format(new Date());
        
        values.put("meta", status + " " + reportDate);
        
        values.put("project_id", project_id);
        values.put("project_name", project_name);
        values.put("form_id", form_id);
        values.put("form_name", form_name);
        values.put("form_key", form_key);
        values.put("sms_key", sms_key);
        values.put("createdate", reportDate);
        
        long id = -1;
        
        try {
            id = fileDb.insertDb("files", null, values);
        } catch (Exception e) {
            Log.e("FileDbAdapter", "Caught SQLiteConstraitException: " + e);
        }
        
    	return id;
    }

    public long createForm(String path, String form_id, String form_name,
    		String project_id, String project_name, 
    		String form_key, String form_version, String record_name) {
        File file = new File(path);

        ContentValues values = new ContentValues();
        values.put("path", file.getAbsolutePath());
        values.put("type", "form");
        String status = "available";
        values.put("status", status);
        values.put("hash", FileUtils.getMd5Hash(file));
        values.put("display", generateDisplay(file.getAbsolutePath(), "form"));
        long fileTimestamp=file.lastModified();
        values.put("meta", generateMeta(fileTimestamp, status));
        
        values.put("form_id", form_id);
        values.put("form_name", form_name);
        values.put("form_key", form_key);
                
        values.put("project_id", project_id);
        values.put("project_name", project_name);
                
        values.put("form_version", form_version);
        values.put("form_record_name", record_name);

        long id = -1;
        try {
            id = fileDb.insertDb("files", null, values);
        } catch (Exception e) {
            Log.e("FileDbAdapter", "Caught SQLiteConstraitException: " + e);
        }
       
        if (id != -1) {
        	backupRecordToFile(id);
        }
    	return id;
    }
    
    public long createPendingForm(String form_id, String form_name,
    		String project_id, String project_name) {

        ContentValues values = new ContentValues();
     
        Log.i("FileDbAdapter", "createPendingForm: projectid: " + project_id+" ; projectname: "+project_name+" ; formid: "+form_id+" ; formname: "+form_name);
        
        // A pending form has no file yet. Fixed placeholder text fills the path, hash, display and
        // meta columns, so these rows can be told apart by type "form_pending".
        values.put("path", "form pending");
        values.put("type", "form_pending");
        String status = "available";
        values.put("status", status);
        values.put("hash","form pending");
        values.put("display", "form pending");
        values.put("meta", "form pending");
        
        values.put("form_id", form_id);
        values.put("form_name", form_name);
        values.put("form_key", "");
                
        values.put("project_id", project_id);
        values.put("project_name", project_name);
                
        values.put("form_version", "");
        values.put("form_record_name", "form pending");

        long id = -1;
        try {
            id = fileDb.insertDb("files", null, values);
        } catch (Exception e) {
            Log.e("FileDbAdapter", "Caught SQLiteConstraitException: " + e);
        }
     
    	Log.i("FileDbAdapter", "createPendingForm: id = " + id);
        
    	return id;
    }
    
    public boolean deleteFile(long rowId) {
        // rowId is a long, so quoting it needs no escaping.
        return fileDb.deleteDb("files", "_id='" + rowId + "'", null) > 0;
    }

    public boolean deleteFile(String path, String md5) {
        // A null md5 deletes by path alone and a null path deletes by hash alone. Single quotes
        // are doubled so the value stays one SQL string literal, and passing both null throws a
        // NullPointerException.
        if (md5 == null) {
        	return fileDb.deleteDb("files", "path='" + path.replace("'", "''") + "'", null) > 0;
        } else if (path == null) {
        	return fileDb.deleteDb("files", "hash='" + md5.replace("'", "''") + "'", null) > 0;
        } else {
        	return fileDb.deleteDb("files", "path='" + path.replace("'", "''") + "' and hash='" + md5.replace("'", "''") + "'", null) > 0;
        }
    }
    
    public boolean deleteFileBySmsKey(String sms_key) {
    	boolean ret = fileDb.deleteDb("files", "sms_key='" + sms_key.replace("'", "''") + "'", null) > 0;
    	Log.i("FileDbAdapter", "deleteFileBySmsKey "+ sms_key +" , ret:" + ret);
    	return ret; 
    }
    
    public boolean deleteObsoleteForm(String project_id, String form_id) {
    	// String.valueOf turns a null id into the text "null", so a null argument matches rows
    	// whose id is the word "null" instead of throwing.
    	boolean ret = fileDb.deleteDb("files", "project_id='" + String.valueOf(project_id).replace("'", "''") + "' AND form_id='" + String.valueOf(form_id).replace("'", "''") + "' AND type='" + "form" + "'", null) > 0;
    	return ret;
    }
    
    public boolean deleteObsoleteForms(String project_id, String form_id) {
    	boolean ret = fileDb.deleteDb("files", "type='" + "form" + "' AND project_id='" + String.valueOf(project_id).replace("'", "''") + "' AND form_id='" + String.valueOf(form_id).replace("'", "''") + "'", null) > 0;
    	return ret;
    }    
    
    public String getStatusByPath(String path) {
    	String ret="";
    	Cursor c = fetchFilesByPath(path, null);
    	// The status is read without moving the cursor first, so this relies on fetchFilesByPath
    	// returning a cursor already positioned on a row. It returns "" when no row matches.
    	if(c != null && c.getCount() > 0) {
    		ret = c.getString(c.getColumnIndex("status"));
    	}
    	if (c != null) {
			c.close();
		}
    	return ret;
    }

}
