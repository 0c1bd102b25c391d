package org.raltalor.collect.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import java.util.Enumeration;
import java.util.Hashtable;
import org.elrovex.xpath.expr.XPathFuncExpr;

public class FileDbAdapter {
	private static SQLiteDatabase memoryDatabase = null;
	protected Context mCtx = null;
	private FileDbAdapter fileDb;

	public Cursor getLookupCursor (String table, Hashtable<String, String> conditions,
			String column, String filterValue, String limit, boolean keepDistinct, boolean preFilterValue, String sortValue)
	throws SQLException {
		String sortOrder = sortValue;
		if(!isTableExists(table)) {
			return null;
		}

		String out;
		if(conditions != null) {
			//build string of conditions if any
			Enumeration<String> enumeration = conditions.keys();
			out = "";
			String andStr = "";
			while(enumeration.hasMoreElements()) {
				String mCol = enumeration.nextElement();
				String mValue = conditions.get(mCol);
				if(mValue.equals("CHOOSE_ONE")){
					// the key itself is the condition
					out = out + andStr + mCol;
				} else if (mCol.equals(XPathFuncExpr.JOINED_CONDITION)) {
					out = out + andStr + mValue;
				} else {
					String mStr = " trim(" + mCol + ") = trim('" + mValue.replace("'", "''") + "') COLLATE NOCASE";
					// or the column ends with "$$" followed by the value
					String mPrefixedVal = "$$" + mValue;
					mStr = mStr + " OR substr(" + mCol + ",length(" + mCol + ")-" + (mPrefixedVal.length() - 1) + ")='"
							+ mPrefixedVal.replace("'", "''") + "' COLLATE NOCASE";
					out = out + andStr + "(" + mStr + ")";
				}
				andStr = " AND ";
			}
		} else {
			out = "";
		}

		// preFilterValue lets the filter value match anywhere within the column text
		String prefix = preFilterValue ? "%" : "";

		String mWhere;
		if(!out.equals("")) {
			mWhere = out + " AND trim(" + column + ") <> '' AND " + column + " LIKE '" + prefix
					+ filterValue.replace("'", "''").trim() + "%' COLLATE NOCASE";
		} else {
			mWhere = "trim(" + column + ") <> '' AND " + column + " LIKE '" + prefix
					+ filterValue.replace("'", "''").trim() + "%' COLLATE NOCASE";
		}
		Log.i("FileDbAdapter", "getLookupCursor: WHERE: " + mWhere);

		if (sortValue == null || sortValue.equals("")) {
			sortOrder = "ASC";
		}

		// column whose minimum picks the representative row of each lookup value
		String minCol = "_id";
		String orderByClause;
		if (keepDistinct) {  //orderby LookupBy, display order remains the same
			if (!isColumnsExist(table, new String[]{"Date_Created"})){
				orderByClause = column + " " + sortOrder + ",_id " + sortOrder;
			}else{
				orderByClause = column + " " + sortOrder + ",Date_Created " + sortOrder + ",_id " + sortOrder;
				minCol = "Date_Created";
			}
		} else if (!isColumnsExist(table, new String[]{"Date_Created"})){
			orderByClause = "_id " + sortOrder;
		}else{
			orderByClause = "Date_Created " + sortOrder + ",_id " + sortOrder;
			minCol = "Date_Created";
		}

		Cursor cursor;
		if (minCol.equals("Date_Created")){
			String query = "SELECT DISTINCT t1.* FROM '" + table + "' t1 " + " INNER JOIN "
					+ " (SELECT " + column + " AS lookupCol,min(" + minCol + ") AS minval FROM '" + table + "' WHERE " + mWhere
					+ " GROUP BY " + column + " ) t2"
					+ " on t1." + minCol + "=t2.minval and t1." + column + "=t2.lookupCol"
					+ " WHERE " + mWhere + " ORDER BY " + orderByClause;
			if(limit != null && !limit.equals("")) {
				query += " LIMIT " + limit;
			}

			if (useMemoryDatabase(mCtx, table)){
				cursor = memoryDatabase.rawQuery(query, null);
			}else{
				cursor = fileDb.rawQueryDb(query,null);
			}
		}else{
			String query = "SELECT DISTINCT t1.* FROM '" + table + "' t1 " + " INNER JOIN "
					+ " (SELECT " + column + " AS lookupCol,min(" + minCol + ") AS minval FROM '" + table + "' WHERE " + mWhere
					+ " GROUP BY " + column + " ) t2"
					+ " on t1." + minCol + "=t2.minval and t1." + column + "=t2.lookupCol"
					+ " WHERE " + mWhere + " ORDER BY " + orderByClause;
			if(limit != null && !limit.equals("")) {
				query += " LIMIT " + limit;
			}

			if (useMemoryDatabase(mCtx, table)){
				cursor = memoryDatabase.rawQuery(query, null);
			}else{
				cursor = fileDb.rawQueryDb(query,null);
			}
		}

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public Cursor getExactLookupCursor (String table, int rowId, Hashtable<String, String> conditions,
			String column, String filterValue, String limit, boolean keepDistinct, String queryOrder)
	throws SQLException {
		String sortOrder = queryOrder;
		if(!isTableExists(table)) {
			return null;
		}

		String out;
		if(conditions != null) {
			//build string of conditions if any
			Enumeration<String> enumeration = conditions.keys();
			out = "";
			String andStr = "";
			while (enumeration.hasMoreElements()) {
				String mCol = enumeration.nextElement();
				String mValue = conditions.get(mCol);
				if (mValue.equals("CHOOSE_ONE")) {
					out = out + andStr + mCol;
				} else if (mCol.equals(XPathFuncExpr.JOINED_CONDITION)) {
					out = out + andStr + mValue;
				} else {
					String mStr = " trim(" + mCol + ") = trim('" + mValue.replace("'", "''") + "') COLLATE NOCASE";
					String mPrefixedVal = "$$" + mValue;
					mStr = mStr + " OR substr(" + mCol + ",length(" + mCol + ")-" + (mPrefixedVal.length() - 1) + ")='"
							+ mPrefixedVal.replace("'", "''") + "' COLLATE NOCASE";
					out = out + andStr + "(" + mStr + ")";
				}
				andStr = " AND ";
			}
		} else {
			out = "";
		}

		String mWhere;
		if (!out.equals("")) {
			mWhere = out + " AND _id = " + rowId + " AND trim(" + column + ") = trim('" + filterValue.replace("'", "''") + "') COLLATE NOCASE";
		} else {
			mWhere = "_id = " + rowId + " AND trim(" + column + ") = trim('" + filterValue.replace("'", "''") + "') COLLATE NOCASE";
		}
		Log.i("FileDbAdapter", "getExactLookupCursor with id: WHERE: " + mWhere);
		if (queryOrder == null || queryOrder.equals("")) {
			sortOrder = "ASC";
		}

		String orderByClause;
		if (keepDistinct) {  //orderby LookupBy
			orderByClause = column + " " + sortOrder;
		} else if (isColumnsExist(table, new String[]{"Date_Created"})){
			orderByClause = "Date_Created " + sortOrder + ",_id " + sortOrder;
		}else{
			orderByClause = "_id " + sortOrder;
		}

		Cursor cursor;
		if (useMemoryDatabase(mCtx, table)){
			cursor = memoryDatabase.query(true, "'"+table+"'", null,
					mWhere, null, null, null, orderByClause, limit);
		}else{
			cursor = fileDb.queryDb(true, "'"+table+"'", null,
					mWhere, null, null, null, orderByClause, limit);
		}

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public Cursor getExactLookupCursor (String table, Hashtable<String, String> conditions,
			String column, String filterValue, String limit, boolean keepDistinct, String queryOrder)
	throws SQLException {
		String sortOrder = queryOrder;
		if (!isTableExists(table)) {
			return null;
		}

		String out;
		if (conditions != null) {
			//build string of conditions if any
			Enumeration<String> enumeration = conditions.keys();
			String andStr = "";
			out = "";
			while (enumeration.hasMoreElements()) {
				String mCol = enumeration.nextElement();
				String mValue = conditions.get(mCol);
				if(mValue.equals("CHOOSE_ONE")){
					out = out + andStr + mCol;
				} else if (mCol.equals(XPathFuncExpr.JOINED_CONDITION)) {
					out = out + andStr + mValue;
				} else {
					String mStr = " trim(" + mCol + ") = trim('" + mValue.replace("'", "''") + "') COLLATE NOCASE";
					String mPrefixedVal = "$$" + mValue;
					mStr = mStr + " OR substr(" + mCol + ",length(" + mCol + ")-" + (mPrefixedVal.length() - 1) + ")='"
							+ mPrefixedVal.replace("'", "''") + "' COLLATE NOCASE";
					out = out + andStr + "(" + mStr + ")";
				}
				andStr = " AND ";
			}
		} else {
			out = "";
		}

		String mWhere;
		if (!out.equals("")) {
			mWhere = out + " AND trim(" + column + ") = trim('" + filterValue.replace("'", "''") + "') COLLATE NOCASE";
		} else {
			mWhere = " trim(" + column + ") = trim('" + filterValue.replace("'", "''") + "') COLLATE NOCASE";
		}

		Log.i("FileDbAdapter", "getExactLookupCursor 2: WHERE: " + mWhere);
		if (queryOrder == null || queryOrder.equals("")) {
			sortOrder = "ASC";
		}

		// column whose minimum picks the representative row of each lookup value
		String minCol = "_id";
		String orderByClause;
		if (keepDistinct) {
			if(!isColumnsExist(table, new String[]{"Date_Created"})){
				orderByClause = column + " " + sortOrder + ",_id " + sortOrder;
			}else{
				orderByClause = column + " " + sortOrder + ",Date_Created " + sortOrder + ",_id " + sortOrder;
				minCol = "Date_Created";
			}
		} else if(!isColumnsExist(table, new String[]{"Date_Created"})){
			orderByClause = "_id " + sortOrder;
		}else{
			orderByClause = "Date_Created " + sortOrder + ",_id " + sortOrder;
			minCol = "Date_Created";
		}

		Cursor cursor;
		if(minCol.equals("Date_Created")){
			String query = "SELECT DISTINCT t1.* FROM '" + table + "' t1 " + " INNER JOIN "
					+ " (SELECT " + column + " AS lookupCol,min(" + minCol + ") AS minval FROM '" + table + "' WHERE " + mWhere
					+ " GROUP BY " + column + " ) t2"
					+ " on t1." + minCol + "=t2.minval and t1." + column + "=t2.lookupCol"
					+ " WHERE " + mWhere + " ORDER BY " + orderByClause;
			if (limit != null && !limit.equals("")) {
				query += " LIMIT " + limit;
			}
			Log.i("FileDbAdapter", "ZD #90099 " + query);
			if (useMemoryDatabase(mCtx, table)){
				cursor = memoryDatabase.rawQuery(query, null);
			}else{
				cursor = fileDb.rawQueryDb(query,null);
			}
		}else{
			String query = "SELECT DISTINCT t1.* FROM '" + table + "' t1 " + " INNER JOIN "
					+ " (SELECT " + column + " AS lookupCol,min(" + minCol + ") AS minval FROM '" + table + "' WHERE " + mWhere
					+ " GROUP BY " + column + " ) t2"
					+ " on t1." + minCol + "=t2.minval and t1." + column + "=t2.lookupCol"
					+ " WHERE " + mWhere + " ORDER BY " + orderByClause;
			if (limit != null && !limit.equals("")) {
				query += " LIMIT " + limit;
			}
			Log.i("FileDbAdapter", "ZD #90099 " + query);
			if (useMemoryDatabase(mCtx, table)){
				cursor = memoryDatabase.rawQuery(query, null);
			}else{
				cursor = fileDb.rawQueryDb(query,null);
			}
		}

		if (cursor != null) {
			cursor.moveToFirst();
			Log.i("FileDbAdapter", "ZD #90099 Cursor count" + cursor.getCount());
		} else {
			Log.i("FileDbAdapter", "ZD #90099 Cursor is null");
		}
		return cursor;
	}

	public Cursor getLookupData(String table, String[] columns, String rowId) throws SQLException {
		if(isTableExists(table)) {

			Cursor cursor=null;


			if (useMemoryDatabase(mCtx, table)){
				cursor = memoryDatabase.query(true, "'"+table+"'", columns, "_id = '" + rowId.replace("'", "''") + "'"
						, null, null, null, null, "1");
			}else{
				cursor = fileDb.queryDb(true, "'"+table+"'", columns, "_id = '" + rowId.replace("'", "''") + "'"
						, null, null, null, null, "1");
			}

			if (cursor != null) {
				cursor.moveToFirst();
			}
			return cursor;
		} else {
			return null;
		}
	}

	public Cursor getRetrieveLookupData(String table, String[] columns, String rowId) throws SQLException {
		if(isTableExists(table)) {
			Cursor cursor=null;
			if (useMemoryDatabase(mCtx, table)){
				cursor = memoryDatabase.query(true, "'"+table+"'", columns, "record_key = '" + rowId.replace("'", "''") + "'"
						, null, null, null, null, "1");
			}else{
				cursor = fileDb.queryDb(true, "'"+table+"'", columns, "record_key = '" + rowId.replace("'", "''") + "'"
						, null, null, null, null, "1");
			}

			if (cursor != null) {
				cursor.moveToFirst();
			}
			return cursor;
		} else {
			return null;
		}
	}


	public Cursor getRetrieveLookupDataAllKey(String table, String[] columns, String rowId) throws SQLException {
		if(isTableExists(table)) {
			Cursor cursor=null;
			// rowId holds several record keys; every row whose key occurs in it is returned
			if (useMemoryDatabase(mCtx, table)){
				cursor = memoryDatabase.query(true, "'"+table+"'", columns, "instr('"+rowId.replace("'", "''")+"',record_key)" , null, null, null, null, null);
			}else{
				cursor = fileDb.queryDb(true, "'"+table+"'", columns, "instr('"+rowId.replace("'", "''")+"',record_key)" , null, null, null, null, null);
			}

			if (cursor != null) {
				cursor.moveToFirst();
			}
			Log.i("FileDbAdapter", "getRetrieveLookupDataAllKey count: " + cursor.getCount());
			return cursor;
		} else {
			return null;
		}
	}

	public Cursor getLookupData(String table, String column, String[] columns
			, int limit, boolean keepDistinct, String queryOrder) throws SQLException {
		String sortOrder = queryOrder;
		if (!isTableExists(table)) {
			return null;
		}
		if (queryOrder == null || queryOrder.equals("")) {
			sortOrder = "ASC";
		}

		String selectCol = "";
		if (keepDistinct == true) {  //orderby LookupBy, display order remains the same
			selectCol = column + " " + sortOrder;
		} else {  //order by _id
			if(isColumnsExist(table, new String[]{"Date_Created"})){
				selectCol = "Date_Created " + sortOrder + ",_id " + sortOrder;
			}else{
				selectCol = "_id " + sortOrder;
			}
		}

		Cursor cursor = null;
		Boolean distinct = true;
		if (useMemoryDatabase(mCtx, table)){
			cursor = memoryDatabase.query(distinct, "'"+table+"'", columns, "trim(" + column + ") <> ''", null,
					null, null, selectCol, String.valueOf(limit));
		}else{
			cursor = fileDb.queryDb(distinct, "'"+table+"'", columns, "trim(" + column + ") <> ''", null,
					null, null, selectCol, String.valueOf(limit));
		}

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	private String getMoreLUCondition2(String table) {

		String mSql = "";
		if(isColumnsExist(table, new String[]{"CaptionCheck"})) {
			mSql = " AND " + "CaptionCheck" + "<> 'true' " ;
		}
		return mSql;

	}

	public Cursor getFacingsLookupData(String table, String filterCol, String filterVal,
			String captionsTable, String captionCol, String[] columns
			, int limit, boolean keepDistinct, String queryOrder) throws SQLException {
		String sortOrder = queryOrder;
		if (!isTableExists(table)) {
			return null;
		}
		if (queryOrder == null || queryOrder.equals("")) {
			sortOrder = "ASC";
		}

		String selectCol = "";
		if (keepDistinct == true) {  //orderby LookupBy, display order remains the same
			selectCol = filterCol + " " + sortOrder;
		} else {  //order by _id
			if(isColumnsExist(table, new String[]{"Date_Created"})){
				selectCol = "Date_Created " + sortOrder + ",_id " + sortOrder;
			}else{
				selectCol = "_id " + sortOrder;
			}
		}

		Cursor cursor = null;
		if(useMemoryDatabase(mCtx, table)){
			cursor = memoryDatabase.query(false, "'" + table+ "'", columns, "trim(" + filterCol + ") = trim('"+ filterVal.replace("'", "''") + "')",
					null, null, null, selectCol, String.valueOf(limit));
		}else{
			cursor = fileDb.queryDb(false, "'" + table+ "'", columns, "trim(" + filterCol + ") = trim('"+ filterVal.replace("'", "''") + "')",
					null, null, null, selectCol, String.valueOf(limit));
		}

		if (cursor != null) {
			cursor.moveToFirst();
		}
		Log.i("FileDbAdapter", "getFacingsLookupData count: " + cursor.getCount());
		return cursor;
	}

	public Cursor getFacingsCaptionsData(String captionsTable) throws SQLException {

		if (!isTableExists(captionsTable)) {
			return null;
		}
		String additionalCondition = "facing_id = 'true'";
		if (isColumnsExist(captionsTable, new String[]{"CaptionCheck"})) {
			additionalCondition = "CaptionCheck = 'true'";
		} else {
			return null;
		}
		Cursor cursor = fileDb.queryDb(false, "'" + captionsTable + "'", null, additionalCondition,
				null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		Log.i("FileDbAdapter", "getFacingsCaptionsData count: " + cursor.getCount());
		return cursor;
	}

	public Cursor getFacingsColumns(String captionsTable) throws SQLException {

		if (!isTableExists(captionsTable)) {
			return null;
		}
		String additionalCondition = "facing_id = 'true'";
		Cursor cursor = fileDb.queryDb(false, "'" + captionsTable + "'", null, additionalCondition,
				null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		Log.i("FileDbAdapter", "getFacingsColumns count: " + cursor.getCount());
		return cursor;
	}

	public Cursor getSum(String funcType, String table, Hashtable<String, String> conditions,
			String column, String filterValue, String aggColumn, boolean keepDistinct, String queryOrder, String limit, boolean excludeColumn2) {
		String sortOrder = queryOrder;
		Double total = 0.0;
		if (!isTableExists(table)) {
			return null;
		}

		String out_1;
		if(conditions != null) {
			//build string of conditions if any
			Enumeration<String> enumeration = conditions.keys();
			out_1 = "";
			String andStr = "";
			while (enumeration.hasMoreElements()) {
				String mCol = enumeration.nextElement();
				String mValue = conditions.get(mCol);
				if(mValue.equals("CHOOSE_ONE")){
					out_1 = out_1 + andStr + mCol;
				} else if (mCol.equals(XPathFuncExpr.JOINED_CONDITION)) {
					out_1 = out_1 + andStr + mValue;
				} else {
					String mStr = " trim(" + mCol + ") = trim('" + mValue.replace("'", "''") + "') COLLATE NOCASE";
					String mPrefixedVal = "$$" + mValue;
					mStr = mStr + " OR substr(" + mCol + ",length(" + mCol + ")-" + (mPrefixedVal.length() - 1)
							+ ")='" + mPrefixedVal.replace("'", "''") + "' COLLATE NOCASE";
					out_1 = out_1 + andStr + "(" + mStr + ")";
				}
				andStr = " AND ";
			}
		} else {
			out_1 = "";
		}

		String out;
		if (!out_1.equals("")) {
			if (filterValue == null) {
				out = out_1 + " AND trim(" + column + ") <> ''";
			} else {
				out = out_1 + " AND trim(" + column + ") = '" + filterValue.replace("'", "''") + "'";
			}
		} else if (filterValue == null) {
			out = "trim(" + column + ") <> ''";
		} else {
			out = "trim(" + column + ") = '" + filterValue.replace("'", "''") + "'";
		}

		if (queryOrder == null || queryOrder.equals("")) {
			sortOrder = "ASC";
		}

		String orderByClause = keepDistinct
				? isColumnsExist(table, new String[]{"Date_Created"}) ? column + " " + sortOrder + ",Date_Created,_id " + sortOrder
						: column + " " + sortOrder + ",_id " + sortOrder
				: isColumnsExist(table, new String[]{"Date_Created"}) ? "Date_Created " + sortOrder + ",_id " + sortOrder : "_id " + sortOrder;

		String aggSelect;
		if(XPathFuncExpr.FUNCTION_SUM.equals(funcType)) {  //SUM
			if (excludeColumn2) {
				aggSelect = aggColumn;
			} else {
				// values of the form h:mm are summed as hours and minutes
				aggSelect = " case \twhen instr(" + aggColumn + ", ':')=0 and trim(" + aggColumn
								+ ") <> ''\tthen sum(" + aggColumn
								+ ") else cast (sum(substr(" + aggColumn
								+ ", 0,instr(" + aggColumn + ", ':'))) "
								+ "\t\t+ cast (sum(substr(" + aggColumn
								+ ", instr(" + aggColumn + ", ':')+1))/60 as integer) as integer) "
								+ " || ':' || "
								+ " printf('%02d', cast (sum(substr(" + aggColumn
								+ ", instr(" + aggColumn + ", ':')+1))"
								+ " - cast (sum(substr(" + aggColumn
								+ ", instr(" + aggColumn + ", ':')+1))/60 as integer)* 60 as integer)) end ";
			}
		} else {
			aggSelect = aggColumn;
			if (XPathFuncExpr.FUNCTION_COUNT.equals(funcType) && !excludeColumn2) {
				out += " and trim(" + aggColumn + ") <> ''";
				aggSelect = "count(" + aggColumn + ")";
			}
		}

		String query = "SELECT " + aggSelect +  " FROM '" + table +"' t1 ";
		query += " WHERE " + out + " ORDER BY " + orderByClause;

		if (limit != null && ! limit.equals("")) {
			query += " LIMIT " + limit;
		}

		Log.i("FileDbAdapter", "getSum: sql: " + query);

		Cursor cursor;
		if(useMemoryDatabase(mCtx, table)){
			cursor = memoryDatabase.rawQuery(query,null);
		} else {
			cursor = fileDb.rawQueryDb(query,null);
		}

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public Cursor getTableCheckListCursor(String table, Hashtable<String, String> conditions, String column, String filterValue
			, boolean keepDistinct, String absolutePath, boolean noQuantityFilter) throws SQLException {
		return getTableCheckListCursor(table, conditions, column, filterValue
				, keepDistinct, null, absolutePath, noQuantityFilter);
	}

	private Cursor getTableCheckListCursor(String table, Hashtable<String, String> conditions, String column, String filterValue
			, boolean keepDistinct, String value, String absolutePath, boolean noQuantityFilter) throws SQLException {

		return getTableCheckListCursor(table, conditions, column, filterValue
				, keepDistinct, null, absolutePath, null, noQuantityFilter);

	}

}
