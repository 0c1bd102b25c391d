package org.raltalor.collect.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.renvorio.doforms.android.utilities.AesUtilsIOS;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.json.JSONArray;
import org.json.JSONObject;

public class FileDbAdapter {
    private static SQLiteDatabase memoryDatabase;

    protected Context mCtx;
    private FileDbAdapter fileDb;

    public Cursor getTableCheckListCursor(String tblName, Hashtable<String, String> checkValues,
                                          String lookupColumn, String maxSearchs, boolean allowShowDeleted,
                                          String alternativeColumnNumb, String sortType, String[] limitRoles,
                                          boolean onlyShowAssignedJob) throws SQLException {

        if (!isTableExists(tblName)) return null;
        String where = "";
        String mWHERE = "";
        if (checkValues != null) {
            Enumeration<String> keys = checkValues.keys();
            String sep = "";
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                String fValue = checkValues.get(key);

                if (fValue.equals("CHOOSE_ONE")) {
                    where = where + sep + key;
                } else if (key.equals(XPathFuncExpr.JOINED_CONDITION)) {
                    where = where + sep + fValue;
                } else {
                    String string = " trim(" + key + ") = trim('" + fValue.replace("'", "''") + "') COLLATE NOCASE";
                    String endWithChoice = "$$";
                    String endWithValue = endWithChoice + fValue;
                    String tempAnother = string + " OR substr(" + key + ",length(" + key + ")-"
                            +
                            (endWithValue.length() - 1) + ")='" + endWithChoice + fValue.replace("'", "''") + "' COLLATE NOCASE";
                    where = where + sep + "(" + tempAnother + ")";
                }

                sep = " AND ";
            }
        }

        if (!where.equals("")) {
            mWHERE = where + " AND trim(" + lookupColumn + ") <> ''";
        } else {
            mWHERE = "trim(" + lookupColumn + ") <> ''";
        }
        Log.i("FileDbAdapter", "getLookupAllCursor: WHERE: " + mWHERE + " sortType = " + sortType);
        String returnCol = "_id";
        String orderByStr = "";
        if (sortType == null || sortType.equals("")) {
            sortType = "ASC";
        }

        if (allowShowDeleted) {
            if (alternativeColumnNumb != null) {
                boolean isAlternativeColumnNumb = isColumnsExist(tblName, new String[]{alternativeColumnNumb});
                if (isAlternativeColumnNumb) {
                    orderByStr = alternativeColumnNumb + " " + sortType + "," + lookupColumn + " " + sortType;
                    returnCol = alternativeColumnNumb;
                } else {
                    orderByStr = lookupColumn + " " + sortType + ",_id" + " " + sortType;
                }
            } else {
                boolean isDateCreated = isColumnsExist(tblName, new String[]{"Date_Created"});

                if (isDateCreated) {
                    orderByStr = lookupColumn + " " + sortType + ",Date_Created,_id" + " " + sortType;
                    returnCol = "Date_Created";
                } else {
                    orderByStr = lookupColumn + " " + sortType + ",_id" + " " + sortType;
                }
            }
        } else {
            boolean isDateCreated = isColumnsExist(tblName, new String[]{"Date_Created"});

            if (isDateCreated) {
                orderByStr = "Date_Created" + " " + sortType + ",_id" + " " + sortType;
                returnCol = "Date_Created";
            } else {
                orderByStr = "_id" + " " + sortType;
            }
        }

        Cursor c;

        String strAllCol = "";
        if (limitRoles == null) {
            strAllCol = "t1.*";
        } else {
            for (String col : limitRoles) {
                strAllCol = "".equals(strAllCol) ? "t1." + col : strAllCol + ", t1." + col;
            }
        }

        if (onlyShowAssignedJob) {
            String strcmd = "SELECT " + strAllCol + "  FROM " + "'"+tblName+"'" + " t1 ";
            strcmd += " WHERE " + mWHERE + " ORDER BY " + orderByStr;

            if (maxSearchs != null && !maxSearchs.equals("")) {
                strcmd += " LIMIT " + maxSearchs;
            }

            if (useMemoryDatabase(mCtx, tblName)) {
                c = memoryDatabase.rawQuery(strcmd, null);
            } else {
                c = fileDb.rawQueryDb(strcmd, null);
            }
        } else {
            if (returnCol.equals("Date_Created")) {
                String strcmd = "SELECT DISTINCT " + strAllCol + "  FROM " + "'"+tblName+"'" + " t1 ";
                strcmd += " INNER JOIN ";
                strcmd += " (SELECT " + lookupColumn + " AS lookupCol,min(" + returnCol + ") AS minval FROM " + "'"+tblName+"'" + " WHERE " + mWHERE + " GROUP BY " + lookupColumn + " ) t2";
                strcmd += " on t1." + returnCol + "=t2.minval and t1." + lookupColumn + "=t2.lookupCol";
                strcmd += " WHERE " + mWHERE + " ORDER BY " + orderByStr;

                if (maxSearchs != null && !maxSearchs.equals("")) {
                    strcmd += " LIMIT " + maxSearchs;
                }

                if (useMemoryDatabase(mCtx, tblName)) {
                    c = memoryDatabase.rawQuery(strcmd, null);
                } else {
                    c = fileDb.rawQueryDb(strcmd, null);
                }
            } else {
                String strcmd = "SELECT DISTINCT " + strAllCol + " FROM " + "'"+tblName+"'" + " t1 ";
                strcmd += " INNER JOIN ";
                strcmd += " (SELECT " + lookupColumn + " AS lookupCol,min(" + returnCol + ") AS minval FROM " + "'"+tblName+"'" + " WHERE " + mWHERE + " GROUP BY " + lookupColumn + " ) t2";
                strcmd += " on t1." + returnCol + "=t2.minval and t1." + lookupColumn + "=t2.lookupCol";
                strcmd += " WHERE " + mWHERE + " ORDER BY " + orderByStr;

                if (maxSearchs != null && !maxSearchs.equals("")) {
                    strcmd += " LIMIT " + maxSearchs;
                }

                if (useMemoryDatabase(mCtx, tblName)) {
                    c = memoryDatabase.rawQuery(strcmd, null);
                } else {
                    c = fileDb.rawQueryDb(strcmd, null);
                }
            }
        }

        if (c != null)
            c.moveToFirst();

        return c;
    }

    public Cursor getLookupAllCursor(String tblName, Hashtable<String, String> checkValues, String lookupColumn,
                                     String maxSearchs, boolean allowShowDeleted, String sortType) throws SQLException {

        return getLookupAllCursor(tblName, checkValues, lookupColumn, maxSearchs, allowShowDeleted, null, sortType);
    }

    public Cursor getLookupAllCursor(String tblName, Hashtable<String, String> checkValues, String lookupColumn,
                                     String maxSearchs, boolean allowShowDeleted, String alternativeColumnNumb,
                                     String sortType) throws SQLException {

        return getLookupAllCursor(tblName, checkValues, lookupColumn, maxSearchs, allowShowDeleted, null, sortType, null);
    }

    public Cursor getLookupAllCursor(String tblName, Hashtable<String, String> checkValues, String lookupColumn,
                                     String maxSearchs, boolean allowShowDeleted, String alternativeColumnNumb,
                                     String sortType, String[] limitRoles) throws SQLException {
        if (!isTableExists(tblName)) return null;
        String where = "";
        String mWHERE = "";
        if (checkValues != null) {
            Enumeration<String> keys = checkValues.keys();
            String sep = "";
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                String fValue = checkValues.get(key);

                if (fValue.equals("CHOOSE_ONE")) {
                    where = where + sep + key;
                } else if (key.equals(XPathFuncExpr.JOINED_CONDITION)) {
                    where = where + sep + fValue;
                } else {
                    String string = " trim(" + key + ") = trim('" + fValue.replace("'", "''") + "') COLLATE NOCASE";
                    String endWithChoice = "$$";
                    String endWithValue = endWithChoice + fValue;
                    String tempAnother = string + " OR substr(" + key + ",length(" + key + ")-"
                            +
                            (endWithValue.length() - 1) + ")='" + endWithChoice + fValue.replace("'", "''") + "' COLLATE NOCASE";
                    where = where + sep + "(" + tempAnother + ")";
                }

                sep = " AND ";
            }
        }

        if (!where.equals("")) {
            mWHERE = where + " AND trim(" + lookupColumn + ") <> ''";
        } else {
            mWHERE = "trim(" + lookupColumn + ") <> ''";
        }
        Log.i("FileDbAdapter", "getLookupAllCursor: WHERE: " + mWHERE + " sortType = " + sortType);
        String returnCol = "";
        if (sortType == null || sortType.equals("")) {
            sortType = "ASC";
        }

        String orderByStr = "";

        if (allowShowDeleted) {
            if (alternativeColumnNumb != null) {
                returnCol = alternativeColumnNumb;
                boolean alternativeColumnExist = isColumnsExist(tblName, new String[]{alternativeColumnNumb});

                if (alternativeColumnExist) {
                    orderByStr = alternativeColumnNumb + " " + sortType + "," + lookupColumn + " " + sortType;
                } else {
                    returnCol = "_id";
                    orderByStr = lookupColumn + " " + sortType + ",_id" + " " + sortType;
                }
            } else {
                boolean dateCreatedColumnExist = isColumnsExist(tblName, new String[]{"Date_Created"});

                if (dateCreatedColumnExist) {
                    returnCol = "Date_Created";
                    orderByStr = lookupColumn + " " + sortType + ",Date_Created,_id" + " " + sortType;
                } else {
                    returnCol = "_id";
                    orderByStr = lookupColumn + " " + sortType + ",_id" + " " + sortType;
                }
            }
        } else {
            boolean dateCreatedColumnExist = isColumnsExist(tblName, new String[]{"Date_Created"});

            if (dateCreatedColumnExist) {
                returnCol = "Date_Created";
                orderByStr = returnCol + " " + sortType + ",_id" + " " + sortType;
            } else {
                returnCol = "_id";
                orderByStr = returnCol + " " + sortType;
            }
        }


        String strAllCol = "";
        if (limitRoles == null) {
            strAllCol = "t1.*";
        } else {
            for (String col : limitRoles) {
                strAllCol = "".equals(strAllCol) ? "t1." + col : strAllCol + ", t1." + col;
            }
        }

        Cursor c;
        if (returnCol.equals("Date_Created")) {
            String strcmd = "SELECT DISTINCT " + strAllCol + "  FROM " + "'"+tblName+"'" + " t1 ";
            strcmd += " INNER JOIN ";
            strcmd += " (SELECT " + lookupColumn + " AS lookupCol,min(" + returnCol + ") AS minval FROM " + "'"+tblName+"'" + " WHERE " + mWHERE + " GROUP BY " + lookupColumn + " ) t2";
            strcmd += " on t1." + returnCol + "=t2.minval and t1." + lookupColumn + "=t2.lookupCol";
            strcmd += " WHERE " + mWHERE + " ORDER BY " + orderByStr;
            if (maxSearchs != null && !maxSearchs.equals("")) {
                strcmd += " LIMIT " + maxSearchs;
            }
            Log.i("FileDbAdapter", "ZD #90099 - SQL: " + strcmd);
            if (useMemoryDatabase(mCtx, tblName)) {
                c = memoryDatabase.rawQuery(strcmd, null);
            } else {
                c = fileDb.rawQueryDb(strcmd, null);
            }
        } else {
            String strcmd = "SELECT DISTINCT " + strAllCol + " FROM " + "'"+tblName+"'" + " t1 ";
            strcmd += " INNER JOIN ";

            strcmd += " (SELECT " + lookupColumn + " AS lookupCol,min(" + returnCol + ") AS minval FROM " + "'"+tblName+"'" + " WHERE " + mWHERE + " GROUP BY " + lookupColumn + " ) t2";

            strcmd += " on t1." + returnCol + "=t2.minval and t1." + lookupColumn + "=t2.lookupCol";

            strcmd += " WHERE " + mWHERE + " ORDER BY " + orderByStr;
            if (maxSearchs != null && !maxSearchs.equals("")) {
                strcmd += " LIMIT " + maxSearchs;
            }
            Log.i("FileDbAdapter", "ZD #90099 - SQL: " + strcmd);
            if (useMemoryDatabase(mCtx, tblName)) {
                c = memoryDatabase.rawQuery(strcmd, null);
            } else {
                c = fileDb.rawQueryDb(strcmd, null);
            }
        }

        if (c != null) {
            c.moveToFirst();
            Log.i("FileDbAdapter", "ZD #90099 - Cursor count : " + c.getCount());
        } else {
            Log.i("FileDbAdapter", "ZD #90099 - Cursor is null : ");
        }
        return c;
    }

    public boolean createLookupTable(String tblName, String[] gridCol) {
        boolean ret = false;

        if (gridCol == null || (gridCol != null && gridCol.length == 0)) return ret;

        try {
            dropTable(tblName);

            StringBuffer sb = new StringBuffer();
            sb.append("CREATE TABLE '");
            sb.append(tblName);
            sb.append("'(");

            sb.append("_id integer primary key autoincrement");

            for (int i = 0; i < gridCol.length; i++) {
                sb.append(",'" + gridCol[i] + "' text");
            }
            sb.append(");");

            String execStr = sb.toString();
            Log.i("FileDbAdapter", "createLookupTable: " + sb.toString());
            fileDb.dbExecSQL(execStr);

            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    public boolean createLookupRecords(String tblName, List<String[]> pds, List<String> encryptedColumns) {
        // the first row holds the column names, the remaining rows the data
        if (pds == null || (pds != null && pds.size() <= 1)) return false;
        String[] cols = pds.get(0);
        boolean ret = false;
        for (int i = 1; i < pds.size(); i++) {
            String[] arrRow = pds.get(i);

            if (arrRow != null && arrRow.length > 0) {
                ContentValues values = new ContentValues();

                for (int k = 0; k < arrRow.length; k++) {
                    if (cols.length > k) {
                        String strDecoded = arrRow[k].replaceAll("\"\"", "\"");
                        if (encryptedColumns != null && encryptedColumns.contains(cols[k])) {
                            Log.i("FileDbAdapter", "createLookupRecords " + "decrypted column[" + k + "]");
                            values.put(cols[k], AesUtilsIOS.getInstance().decrypt2(strDecoded));
                        } else {
                            values.put(cols[k], strDecoded);
                        }
                    } else {
                        Log.e("FileDbAdapter", "createLookupRecords not create column[" + k + "]: " + arrRow[k] + " due to index bigger than column size");
                    }
                }

                try {
                    fileDb.insertDb(tblName, null, values);
                    ret = true;
                } catch (OutOfMemoryError oe) {
                    Log.e("FileDbAdapter", "createLookupRecords " + "OutOfMemoryError: at " + i + " record");
                    oe.printStackTrace();
                } catch (Exception e) {
                    Log.e("FileDbAdapter", "createLookupRecords " + "Exception: at " + i + " record");
                    e.printStackTrace();
                    break;
                }

            }
        }

        return ret;
    }

    public List<String> updateLookupRecords(String tblName, JSONObject jsonRes) {
        Log.i("FileDbAdapter", "updateLookupRecords jsonRes:" + jsonRes);
        List<String> retList = new ArrayList<>();
        try {
            if (jsonRes.has("listDestination")) {
                JSONArray listDestination = jsonRes.getJSONArray("listDestination");
                if (listDestination != null && listDestination.length() > 0) {
                    for (int i = 0; i < listDestination.length(); i++) {
                        String tmpRet = this.updateLookupRecord(tblName, listDestination.getJSONObject(i), null);
                        if (!StringUtils.isNullOrEmpty(tmpRet) && !retList.contains(tmpRet)) {
                            retList.add(tmpRet);
                        }
                    }
                }
            }else{
                String tmpRet = this.updateLookupRecord(tblName, jsonRes, null);
                if (!StringUtils.isNullOrEmpty(tmpRet) && !retList.contains(tmpRet)) {
                    retList.add(tmpRet);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retList;
    }

    public String updateLookupRecord(String tblName, JSONObject jsonRes, FormEntryPrompt llqp) {
        Log.i("FileDbAdapter", "updateLookupRecord jsonRes:" + jsonRes);
        String recordKey = null;
        try {
            addColumnToTable(tblName, "record_key");
            List<String> encryptedColumns = CommonUtils.getEncryptedColumns(mCtx, tblName);
            boolean isUseMemory = useMemoryDatabase(mCtx, tblName);
            JSONArray keys = jsonRes.names();
            JSONArray values = jsonRes.toJSONArray(keys);
            ContentValues originalVal = new ContentValues();
            ContentValues decryptVal = new ContentValues();
            if (values != null && values.length() > 0) {
                recordKey = "";
                boolean isValidData = false;
                for (int i = 0; i < values.length(); i++) {
                    values.getString(i);

                    if ("recordKey".equals(keys.getString(i))) {
                        recordKey = values.getString(i);
                    } else {
                        if (isColumnsExist(tblName, new String[]{keys.getString(i)})) {
                            if (!"".equals(keys.getString(i))) {
                                Log.i("FileDbAdapter", "updateLookupRecord " + keys.getString(i) + "=" + values.getString(i));
                                isValidData = true;
                                String strDecoded = values.getString(i).replaceAll("\"\"", "\"");

                                if (isUseMemory) {
                                    if (encryptedColumns != null && encryptedColumns.contains(keys.getString(i))) {
                                        decryptVal.put(keys.getString(i), AesUtilsIOS.getInstance().decrypt2(strDecoded));
                                    } else {
                                        decryptVal.put(keys.getString(i), strDecoded);
                                    }
                                }

                                originalVal.put(keys.getString(i), strDecoded);
                            }
                        } else {
                            Log.e("FileDbAdapter", "updateLookupRecord continue due to column [" + keys.getString(i) + "] not existed");
                        }
                    }
                }

                if (!"".equals(recordKey)) {
                    if (isValidData) {
                        String id = "";
                        Cursor cursor = getRetrieveLookupData(tblName, new String[]{"_id", "record_key"}, recordKey);
                        if (cursor != null && cursor.getCount() >= 1) {
                            id = cursor.getString(cursor.getColumnIndex("_id"));
                        }
                        if (cursor != null)
                            cursor.close();

                        if (!id.equals("")) {
                            String whereStr = "_id = " + id;
                            if (isUseMemory) {
                                int count = memoryDatabase.update("'" + tblName + "'", decryptVal, whereStr, null);
                                Log.i("FileDbAdapter", "updateLookupRecord decrypt table count:" + count + ", whereStr:" + whereStr);
                            }

                            int count = fileDb.updateDb("'" + tblName + "'", originalVal, whereStr, null);
                            Log.i("FileDbAdapter", "updateLookupRecord original table count:" + count + ", whereStr:" + whereStr);
                        } else {
                            if (isUseMemory) {
                                decryptVal.put("record_key", recordKey);
                                long id2 = memoryDatabase.insert("'" + tblName + "'", null, decryptVal);
                                Log.i("FileDbAdapter", "updateLookupRecord insert decrypt table new id:" + id2);
                            }

                            originalVal.put("record_key", recordKey);
                            long id3 = fileDb.insertDb("'" + tblName + "'", null, originalVal);
                            Log.i("FileDbAdapter", "updateLookupRecord insert original table new id:" + id3);
                        }
                    } else {
                        Log.i("FileDbAdapter", "updateLookupRecord not exist destination => not update");
                    }
                } else {
                    Log.i("FileDbAdapter", "updateLookupRecord recordKey null => not update");
                    recordKey = null;
                }
            }
        } catch (OutOfMemoryError e4) {
            Log.e("FileDbAdapter", "updateLookupRecord OutOfMemoryError");
            e4.printStackTrace();
            recordKey = null;
        } catch (Exception e5) {
            e5.printStackTrace();
            recordKey = null;
        }

        Log.i("FileDbAdapter", "updateLookupRecord END table: " + tblName + ", ret:" + recordKey);
        return recordKey;
    }

	public void create200000Recs(){
        for(int i=0;i<200000;i++){
            ContentValues values=new ContentValues();
            values.put("Id",i);
            values.put("Name2",i+"Basiaabcdefghijkl");
            values.put("Email1","user1@mail.example");
            values.put("Email2","user2@mail.example");
            values.put("Address1","P.O. Box 100, 1 Sample St.");
            values.put("Name22",i+"Basiaabcdefghijkl");
            values.put("Email12","user1@mail.example");
            values.put("Email22","user2@mail.example");
            values.put("Address12","P.O. Box 100, 1 Sample St.");
            values.put("Name23",i+"Basiaabcdefghijkl");
            values.put("Email13","user1@mail.example");

            try{
                fileDb.insertDb("lookupThree", null, values);
            }catch(Exception e){
                Log.e("FileDbAdapter", "create200000Recs " + "Exception: at " + i);
                e.printStackTrace();
                break;
            }
        }
    }
}
