package org.raltalor.collect.android.database;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.GeofenceEvent;
import com.renvorio.doforms.android.utilities.GeofenceInf;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Every database call goes through the queryDb, updateDb, deleteDb and insertDb methods of the
 * fileDb instance. The versions here only log and return null or 0, so a subclass has to override
 * them for any query to reach a table.
 */
public class FileDbAdapter {

	private FileDbAdapter fileDb;

	/**
	 * The base version returns null, so every caller checks the cursor for null before using it.
	 */
	protected Cursor queryDb(boolean distinct, String table, String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {
		System.out.println("queryDb from abstract");
		return null;
	}

	protected int updateDb(String table, ContentValues values, String whereClause,
			 String whereArgs[]) {
		System.out.println("updateDb from abstract");
		return 0;
	}
	
	protected int deleteDb(String table, String whereClause, String[] whereArgs) {
		System.out.println("deleteDb from abstract");		
		return 0;
	}
	
	protected long insertDb(String table, String nullColumnHack, ContentValues values) {
		System.out.println("insertDb from abstract");
		return 0;
	}

	// Builds "column = ? OR column = ? ..." for the given number of values
	private static String orCondition(String column, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(" OR ");
			}
			sb.append(column).append(" = ?");
		}
		return sb.toString();
	}
	
	// Fills in missing caregiver id and name of sent records
	public int updateBayadaCaregiveInfo() {
		// Counts the records that were attempted, including those whose update matched no row, so
		// it can be larger than the number actually changed.
		int ret = 0;
		//select sent records from files table
		Cursor cursor = fetchBayadaSentRecords("","", 0, "");

		if (cursor != null && cursor.getCount() > 0) {

			cursor.moveToFirst();
			JSONArray data = null;
			
			while (cursor.isAfterLast() == false) {
				
				String caregiver_id = cursor.getString(cursor.getColumnIndex("caregiver_id"));
				String caregiver_name = cursor.getString(cursor.getColumnIndex("caregiver_name"));
				
				if (caregiver_id == null || "".equals(caregiver_id)) {
					
					String path = cursor.getString(cursor.getColumnIndex("path"));
					boolean updFlag = false;
					
					String caregiverid = getCaregiverIdFromXml(new File(path));
					//update caregiver_id and caregiver_name
					ContentValues values = new ContentValues();
					values.put("caregiver_id", caregiverid);
					// The caregiver list is loaded at most once per call and reused for every
					// later record. If loading fails, data stays null, the name is left out of the
					// update, and loading is tried again on the next record.
					if (data == null) {
						data = getCaregiverJson();
					}
					if (data != null) {
						caregiver_name = getCaregiverNameByID(data, caregiverid);
						values.put("caregiver_name", caregiver_name);
					}
					//update, log and back up the record on success
					updFlag = fileDb.updateDb("files", values, "path" + "='"
						+ path.replace("'", "''") + "'", null) > 0;
					Log.i("FileDbAdapter", "updateBayadaCaregiveInfo path:" + path + ", name:" + caregiver_name + ", id:" + caregiverid);
					ret++;
					// The record is backed up only when the update changed at least one row.
					if (updFlag == true) {
						backupRecordToFile(new File(path).getAbsolutePath());
					}
				}
				cursor.moveToNext();
			}
		}
		
		Log.i("FileDbAdapter", "updateBayadaCaregiveInfo count:" + ret);
		return ret;
	}
	
	/**
	 * Returns "First L." (the first name and the first letter of the last name) for the first
	 * entry whose trimmed caregiverID equals caregiverid. Returns "" when nothing matches or a
	 * JSONException occurs.
	 */
	public String getCaregiverNameByID(JSONArray json, String caregiverid) {
		String ret = "";
		try {
			for (int i = 0; i < json.length(); ++ i) {
				JSONObject item = json.getJSONObject(i);
				String cid = "";
				if (!item.isNull("caregiverID")) {
					cid = item.getString("caregiverID").trim();
				}
				if (caregiverid.equals(cid)) {
					//get the name
					if (!item.isNull("firstName")) {
						ret = item.getString("firstName").trim();
					}
					if (!item.isNull("lastName")) {
						ret += " " + item.getString("lastName").trim().substring(0, 1) + ".";
					}
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns the cached caregiver array from employee.xml under REPORT_PATH. The file is
	 * downloaded only when it is missing, so an existing file is reused as it is. Returns null if
	 * the file is still absent or cannot be parsed.
	 */
	public JSONArray getCaregiverJson() {
		JSONArray ret = null;
		try {
			FileUtils.createFolder(GlobalConstants.REPORT_PATH);
			String path = GlobalConstants.REPORT_PATH + "employee.xml";
			if (!new File(path).exists()) {
				CommonUtils.getInstance().downloadFileToTemp("http://caregivers.example/api/CaregiverManagementApi/CaregiversMobile", path, null);
			}
			if (new File(path).exists()) {
				File fileDir = new File(path);
				FileInputStream fis = new FileInputStream(fileDir);
				StringBuffer sb = new StringBuffer("");
				byte[] buffer = new byte[1024];
				int n = 0;
				while ((n = fis.read(buffer)) != -1) {
					String str = new String(buffer, 0, n);
					sb.append(str);
				}
				// The file holds a bare JSON array, which is wrapped in an object under the key
				// "aaa" so that JSONObject can parse it and the array can be read back.
				String strJSON = "{ \"aaa\" :" + sb.toString() + "}";
				Log.i("FileDbAdapter", "getCaregiverJson:" + strJSON);
				JSONObject jsonObject = new JSONObject(strJSON);
				ret = jsonObject.getJSONArray("aaa");
				fis.close();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}		
		
		Log.i("FileDbAdapter", "getCaregiverJson acmecare user name:" + ret);
		return ret;
	}

	/**
	 * Reads the caregiverid attribute of the first "data" element in the file. Any failure, such
	 * as a missing element, a missing attribute or a parse error, leaves the result as "".
	 */
	public String getCaregiverIdFromXml(File file) {
		String caregiver_id = "";
		try {
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities of the parsed file
			factory.setExpandEntityReferences(false);
			// Parsers that reject these features throw ParserConfigurationException, which is
			// ignored so that parsing can go ahead with the defaults.
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// the parser does not support these features
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(file);
			if (document != null) {
				Node root = document.getElementsByTagName("data").item(0);
				NamedNodeMap attrs = root.getAttributes();
				Node idNode = attrs.getNamedItem("caregiverid");
				caregiver_id = idNode.getNodeValue();
			}
		
		}catch (Exception e1) {
			e1.printStackTrace();
		}
		
		Log.i("FileDbAdapter", "getCaregiverIdFromXml " + file.getAbsolutePath() + ", ret:" + caregiver_id);
		
		return caregiver_id;
	}
	
	public boolean isInTransaction() {
		return bInTransaction;
	}
	
	/**
	 * This flag is static, so every adapter instance sees the same transaction state.
	 */
	protected static boolean bInTransaction = false;
	
	// Create a table to hold Geofence objects in database
	public boolean createGeofenceTable() {
		if (!isTableExists("geofence")) {			
			fileDb.dbExecSQL("create table geofence ("
					+ "_id integer primary key autoincrement," 
					+ "geofence_key text ,"
					+ "name text," 
					+ "address text," 
					+ "latitude double,"
					+ "longitude double," 
					+ "radius int,"
					+ "geofence_type text);");
		}
		return true;
	}
	
	// Create a table to hold geofence events in database
	public boolean createGeofenceEventTable() {
		if (!isTableExists("geofence_event")) {			
			fileDb.dbExecSQL("create table geofence_event (" 
					+ "_id integer primary key autoincrement," 
					+ "geofence_key text ,"
					+ "event_date text," 
					+ "timezone_offset  int ," 
					+ "latitude double,"
					+ "longitude double," 
					+ "altitude double,"
					+ "accuracy double,"
					+ "event_type);");
		}
		return true;
	}	
	
	
	// Create a table to record pending records in geofence
	public boolean createGeofencePendingRecordTable() {
		if (!isTableExists("geofence_pending_record")) {			
			fileDb.dbExecSQL("create table geofence_pending_record (" 
					+ "_id integer primary key autoincrement," 
					+ "record_key text ,"
					+ "status text);");
		}
		return true;
	}
	
	// Add or update a Geofence
	public boolean addGeofence(GeofenceInf _geofence) {				
		
		ContentValues cv = new ContentValues();
		cv.put("geofence_key", _geofence.getGeofenceKey());
		cv.put("name", _geofence.getName());
		cv.put("address", _geofence.getAddress());
		cv.put("latitude", _geofence.getLatitude());
		cv.put("longitude", _geofence.getLongitude());
		cv.put("radius", _geofence.getRadius());
		cv.put("geofence_type", _geofence.getGeofenceType());
		cv.put("record_key",_geofence.getRecordKey());
		cv.put("mobile_unit_key",_geofence.getMobileUnitKey());
					
		boolean result = false;
		
		Cursor cGeofence = null;
		String[] keyArgs = new String[] { String.valueOf(_geofence.getGeofenceKey()) };
		cGeofence = this.fileDb.queryDb(false, "geofence", null, "geofence_key=?", keyArgs, null, null, null, null);		
		if (cGeofence != null && cGeofence.getCount() > 0) {			
			//Update the Geofence if there's already one with the same key.
			int updated = this.fileDb.updateDb("geofence", cv, "geofence_key=?", keyArgs);
			if (updated > 0) {
				result = true;
			}
		} else {
			//Insert the new Geofence if there's no one in database.
			if (this.fileDb.insertDb("geofence", "", cv) > 0) {
				result = true;
			}
		}
		
		return result;						
	}

	// Add a geofence event in database
	public boolean addGeofenceEvent(String _geofenceKey, String _eventDate, String _eventType, int _timezoneOffset) {
		
		ContentValues cv = new ContentValues();
		cv.put("geofence_key", _geofenceKey);
		cv.put("event_date", _eventDate);
		cv.put("timezone_offset", _timezoneOffset);
		cv.put("event_type", _eventType);
					
		boolean result = false;
		
		//insert geofence event
		if (this.fileDb.insertDb("geofence_event", "", cv) > 0) {
			result = true;
		}
		
		return result;						
	}
	
	// Add a new geofence event to database
	public boolean addGeofenceEvent(GeofenceEvent geofenceEvent) {				
		
		ContentValues cv = new ContentValues();
		cv.put("geofence_key", geofenceEvent.getGeofenceKey());
		cv.put("event_date", geofenceEvent.getEventDate());
		cv.put("timezone_offset", geofenceEvent.getTimezoneOffset());
		cv.put("event_type", geofenceEvent.getEventType());
		cv.put("longitude", geofenceEvent.getLongitude());
		cv.put("latitude", geofenceEvent.getLatitude());
		cv.put("altitude", geofenceEvent.getAltitude());
		cv.put("accuracy",geofenceEvent.getAccuracy());
		cv.put("mobile_unit_key",geofenceEvent.getMobileUnitKey());
					
		boolean result = false;
		
		//insert geofence event
		if (this.fileDb.insertDb("geofence_event", "", cv) > 0) {
			result = true;
		}		
			
		return result;						
	}
	
	// Add or update a pending record in database
	public boolean addGeofencePendingRecord(String _recordKey, String _status) {				
		
		ContentValues cv = new ContentValues();
		cv.put("record_key", _recordKey);
		cv.put("status", _status);									
		
		Cursor cGeofencePendingRecord = null;
		String[] keyArgs = new String[] { String.valueOf(_recordKey) };
		cGeofencePendingRecord = this.fileDb.queryDb(false, "geofence_pending_record", null, "record_key=?", keyArgs, null, null, null, null);
		if (cGeofencePendingRecord != null && cGeofencePendingRecord.getCount() > 0) {
			//Update the Geofence pending record if there's already one with the same key.
			int updated = this.fileDb.updateDb("geofence_pending_record", cv, "record_key=?", keyArgs);
			if (updated > 0) {
				Log.i("FileDbAdapter", "addGeofencePendingRecord success - update: " + _recordKey);
				return true;
			}
		} else {
			//Insert the new Geofence pending record if there's no one in database.
			if (this.fileDb.insertDb("geofence_pending_record", "", cv) > 0) {
				Log.i("FileDbAdapter", "addGeofencePendingRecord success - insert: " + _recordKey);
				return true;
			}
		}
		
		Log.i("FileDbAdapter", "addGeofencePendingRecord failed: " + _recordKey);
		return false;																			
	}

	public boolean updateGeofencePendingRecord(String _recordKey, String _status) {				
		
		ContentValues cv = new ContentValues();
		cv.put("record_key", _recordKey);
		cv.put("status", _status);									
		
		int updated = this.fileDb.updateDb("geofence_pending_record", cv, "record_key=?",
				new String[] { String.valueOf(_recordKey) });
		if (updated > 0) {
			Log.i("FileDbAdapter", "updateGeofencePendingRecord success" + _recordKey);
			return true;
		}			
		
		Log.i("FileDbAdapter", "updateGeofencePendingRecord failed" + _recordKey);
		return false;																			
	}
	
	public boolean deleteGeofenceEvent(int id) {

		boolean result = false;
		// The numeric id is placed directly in the clause, so no where arguments are needed.
		int rowAffected = this.fileDb.deleteDb("geofence_event", "_id" + " = " + id, null);
		if (rowAffected > 0) {
			result = true;
		}
		Log.i("FileDbAdapter", "deleteGeofenceEvent result" + result);
		return result;
	}
	
	public Cursor getGeofenceList(Context c) {
		Cursor gList = null;
		gList = this.fileDb.queryDb(true, "geofence", null, null, null, null, null, null, null);
		if (gList != null) {
			gList.moveToFirst();
		}
		return gList;
	}
	
	/**
	 * A null or empty key array applies no filter and returns every event.
	 */
	public Cursor getGeofenceEventList(String[] exitedGeofenceKey) {
		String condition = "";
		String[] args = null;
		if (exitedGeofenceKey != null && exitedGeofenceKey.length > 0) {
			condition = orCondition("geofence_key", exitedGeofenceKey.length);
			args = exitedGeofenceKey;
		}
		Log.i("FileDbAdapter", "getGeofenceEventList: " + condition);
		
		Cursor gEventList = null;
		//database query
		gEventList = this.fileDb.queryDb(false, "geofence_event", null,
				condition.equals("") ? null : condition, args, null, null, null, null);		
		
		if (gEventList != null) {
			gEventList.moveToFirst();
		}
		return gEventList;
	}

	/**
	 * A null or empty list gives a null-free empty condition, which deletes every row in the
	 * geofence table.
	 */
	public void deleteGeofencesByTypes(List<String> types) {
		String condition = "";
		String[] args = null;
		if (types != null && types.size() > 0) {
			condition = orCondition("geofence_type", types.size());
			args = types.toArray(new String[0]);
		}

		// Delete geofence data in geofence table.
		this.fileDb.deleteDb("geofence", condition, args);
	}

	public Cursor getGeofencesByTypes(List<String> types) {
		String condition = "";
		String[] args = null;
		if (types != null && types.size() > 0) {
			condition = orCondition("geofence_type", types.size());
			args = types.toArray(new String[0]);
		}

		Cursor gList = null;
		gList = this.fileDb.queryDb(true, "geofence", null, condition, args,
				null, null, null, null);
		if (gList != null) {
			gList.moveToFirst();
		}
		return gList;
	}

	/**
	 * The same key filter is applied to four tables. A null or empty list deletes all rows from
	 * each of them.
	 */
	public void deleteGeofenceData(List<String> exitedGeofenceKeys) {

		String condition = "";
		String[] args = null;
		if (exitedGeofenceKeys != null && exitedGeofenceKeys.size() > 0) {
			condition = orCondition("geofence_key", exitedGeofenceKeys.size());
			args = exitedGeofenceKeys.toArray(new String[0]);
		}
		Log.i("FileDbAdapter", "deleteGeofenceData: condition: " + condition);
		
		// Delete geofence data in geofence table.
		int rowAffected = this.fileDb.deleteDb("geofence", condition, args);
		Log.i("FileDbAdapter", "deleteGeofenceData: geofence: " + rowAffected);
		
		// Delete geofence event data in geofence_event table.
		rowAffected = this.fileDb.deleteDb("geofence_event", condition, args);
		Log.i("FileDbAdapter", "deleteGeofenceData: geofence_event: " + rowAffected);
		
		// Delete exited geofence.
		rowAffected = this.fileDb.deleteDb("exited_geofence", condition, args);
		Log.i("FileDbAdapter", "deleteGeofenceData: exited_geofence: " + rowAffected);

		// Delete enter geofence.
		String codition_list = condition.replace("geofence_key", "geofenceKey");
		rowAffected = this.fileDb.deleteDb("enter_geofence", codition_list,
				args);
		Log.i("FileDbAdapter", "deleteGeofenceData: enter_geofence: " + rowAffected);
	}

	/**
	 * Deletes only dispatched geofences that have a recorded exit event with a non-empty date,
	 * optionally narrowed to the given keys.
	 */
	public void deleteDispatchedGeofences(List<String> exitedGeofenceKeys) {
		String condition = "";
		String[] args = null;
		if (exitedGeofenceKeys != null && exitedGeofenceKeys.size() > 0) {
			condition = orCondition("geofence_key", exitedGeofenceKeys.size());
			args = exitedGeofenceKeys.toArray(new String[0]);
		}

		String where = "geofence_type = 'dispatched'"
				+ " AND geofence_key in (SELECT geofence_key FROM geofence_event WHERE event_date <> '' AND event_type = 'exit' ";

		if (condition != null && !condition.equals("")) {
			where += "  AND (" + condition + ")";
		}
		where += ")";
		Log.e("FileDbAdapter", where);
		
		this.fileDb.deleteDb("geofence", where, args);
	}

	public Cursor getEnterGeofenceByGeofenceKey(String geofence_key) {
		Cursor gList = null;
		gList = this.fileDb.queryDb(true, "enter_geofence", null, "geofenceKey = ?",
				new String[] { String.valueOf(geofence_key) }, null, null, "date DESC", null);
		if (gList != null) {
			gList.moveToFirst();
		}
		return gList;
	}

	/**
	 * The mobile unit key is matched against the name column of the geofence table.
	 */
	public boolean updateDispatchedGeofence(String mobile_unit_key,
			String record_key, boolean holding_until_depart,
			int send_dispatch_after) {
		
		boolean result = false;		
		
		ContentValues cv = new ContentValues();		
		cv.put("holding_until_depart",holding_until_depart);	
		cv.put("send_dispatch_after",send_dispatch_after);
		String whereClause = "name = ? AND record_key = ?";
		
		int rowAffected = this.fileDb.updateDb("geofence", cv, whereClause,
				new String[] { String.valueOf(mobile_unit_key), String.valueOf(record_key) });

		if (rowAffected > 0) {
			Log.i("FileDbAdapter", "updateDispatchedGeofence: true");
			result = true;
		} else {
			Log.i("FileDbAdapter", "updateDispatchedGeofence: false");
		}

		return result;
	}

	/**
	 * Returns the largest send_dispatch_after value among the geofences of the record, leaving out
	 * those listed in exited_geofence for that record. Returns 0 when nothing is found.
	 */
	public int getMaxSendDispatchAfter(String record_key) {
		int result = 0;
		String select_column = "geofence_key";

		Log.i("FileDbAdapter", "getMaxSendDispatchAfter: recordKey: " + record_key);

		String condition = "";
		List<String> args = new ArrayList<String>();
		// record_key must be the first argument, because "record_key = ?" comes first in the final
		// where clause and the exclusion placeholders follow it in the same order. Example: two
		// exited keys give "record_key = ? AND geofence_key != ? AND geofence_key != ?" with 3
		// arguments.
		args.add(String.valueOf(record_key));
		Cursor cursor = this.fileDb.queryDb(false, "exited_geofence", null, "record_key = ?",
				new String[] { String.valueOf(record_key) }, null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			String condition_add = "";
			do {
				try {
					String exitedGeofenceKey = cursor.getString(cursor.getColumnIndex(select_column));
					if (exitedGeofenceKey != null) {
						condition += condition_add + "geofence_key != ?";
						args.add(exitedGeofenceKey);
						condition_add = " AND ";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
			cursor.close();
		}

		String where = "record_key = ?";
		// Add condition for exited geofence key
		if (condition != null && !condition.equals("")) {
			where += " AND " + condition;
		}
		Log.i("FileDbAdapter", where);
		
		Cursor cGeofence = null;
		cGeofence = this.fileDb.queryDb(false, "geofence", new String[] { "max(send_dispatch_after)" },
				where, args.toArray(new String[0]), null, null, null, null);
		if (cGeofence != null && cGeofence.getCount() > 0) {
			cGeofence.moveToFirst();
			result = cGeofence.getInt(0);
			cGeofence.close();
		}

		Log.i("FileDbAdapter", "getMaxSendDispatchAfter: " + result);
		return result;
	}

	// Marks the files pending for geofence as locked
	public void lockPendingForGeofenceFiles() {
		ContentValues cv = new ContentValues();
		cv.put("type", "pending_for_geofence_locked");
		this.fileDb.updateDb("files", cv, "type=" + "'"
				+ "pending_for_geofence" + "'", null);		
	}

	// Marks the locked files pending for geofence as unlocked again
	public void unlockPendingForGeofenceFiles() {
		ContentValues cv = new ContentValues();
		cv.put("type", "pending_for_geofence");
		this.fileDb.updateDb("files", cv, "type=" + "'"
				+ "pending_for_geofence_locked" + "'", null);
	}

	/**
	 * Plain pending files are always included. Each flag adds one more type through OR.
	 */
	public Cursor fetchPendingFiles(boolean includeObsolete,
			boolean includeForGeofence, boolean includeForGeofenceLocked )
			throws SQLException {
		
		String whereClause = "type" + "=" + "'" + "pending" + "'";
		if (includeObsolete) {
			// Add files which are pending but locked.
			whereClause =  whereClause + " OR " + "type" + "=" + "'" + "pending_locked" + "'";
		}
		
		if (includeForGeofence) {
			// Add files which are pending for geofence
			whereClause += " OR " + "type" + "=" + "'" + "pending_for_geofence" + "'";
		}
		
		if (includeForGeofenceLocked) {
			// Add files which are pending for geofence but locked
			whereClause += " OR " + "type" + "=" + "'" + "pending_for_geofence_locked" + "'";
		}				
		
		Cursor result = this.fileDb.queryDb(true, "files", new String[] {
				"_id", "path", "hash", "type",
				"status", "display",
				"meta", "project_id",
				"form_id", "form_name",
				"sms_key", "createdate" 
				 }, whereClause,
				null, null, null, null, null);
		if (result != null) {
			result.moveToFirst();
		}
		return result;
	}
	
	public Cursor fetchPendingFiles(String form_id, String order_by )
			throws SQLException {
		
		String whereClause = "";
		String[] whereArgs = null;
		
		// When form_id is given, it is compared against the status column.
		if (form_id == null) {
			whereClause = "(" + "type" + "=" + "'" + "pending" + "' OR " + "type" + "=" + "'" + "pending_for_geofence" + "')";
		} else {
			whereClause = "(" + "type" + "=" + "'" + "pending" + "' OR " + "type" + "=" + "'" + "pending_for_geofence" + "') and " + "status=?";
			whereArgs = new String[] { form_id };
		}		
		
		Cursor result = this.fileDb.queryDb(true, "files", new String[] {
				"_id", "path", "hash", "type",
				"status", "display",
				"meta", "project_id",
				"project_name", "sms_key",
				"form_id", "form_key",
				 "form_name","createdate","bulk_signature" }, whereClause,
				whereArgs, null, null, order_by, null);
		if (result != null) {
			result.moveToFirst();
		}
		return result;
	}

	public Cursor fetchPendingForGeofenceFilesByRecordKey(String record_key)
			throws SQLException {
		String whereClause = "sms_key =? AND (type='"
				+ "pending_for_geofence" + "' OR type='"
				+ "pending_for_geofence_locked" + "')";

		Cursor result = this.fileDb.queryDb(true, "files", new String[] {
				"_id", "path", "hash", "type",
				"status", "display",
				"meta", "project_id",
				"form_id", "form_name",
				 "sms_key", "createdate"		 }, whereClause,
				new String[] { String.valueOf(record_key) }, null, null, null, null);
		if (result != null) {
			result.moveToFirst();
		}
		return result;
	}

	/**
	 * With a null or empty record_key, every dispatched geofence is deleted. The exited_geofence
	 * delete still uses the key, so a null key is matched as the string "null".
	 */
	public void deleteDispatchedGeofences(String record_key) {
		String condition = "geofence_type = 'dispatched' ";
		String[] conditionArgs = null;
		if (record_key != null && !record_key.equals("")) {
			condition = "geofence_type = 'dispatched'  AND record_key = ?";
			conditionArgs = new String[] { record_key };
		}
		Log.e("FileDbAdapter", condition);

		// Delete exited geofence with record key
		int exitedGeofenceRowAffected = this.fileDb.deleteDb("exited_geofence",
				"record_key = ?", new String[] { String.valueOf(record_key) });

		Log.i("FileDbAdapter", "deleteDispatchedGeofences: Delete from exited_geofence table : "
						+ exitedGeofenceRowAffected);
		
		//Delete geofence with record key
		int geofenceRowAffected = this.fileDb.deleteDb("geofence", condition, conditionArgs);
		Log.i("FileDbAdapter", "deleteDispatchedGeofences: Delete from geofence table : "
						+ geofenceRowAffected);
	}

	/**
	 * A null key is matched as the string "null" because of String.valueOf.
	 */
	public void deleteGeofencePendingRecords(String record_key) {
		String condition = "record_key = ? ";
		
		Log.e("FileDbAdapter", condition);

		// Delete geofence pending record data
		this.fileDb.deleteDb("geofence_pending_record", condition,
				new String[] { String.valueOf(record_key) });
	}

	// Get the list of ready to send geofence pending records.
	public Cursor fetchReadySendingGeofencePendingRecords() {
		Cursor results = this.fileDb.queryDb(true,
				"geofence_pending_record", null, "status ='"
						+ "ready_for_sending" + "'", null, null,
				null, null, null);
		if (results != null) {
			results.moveToFirst();
		}
		return results;
	}	
	
}
