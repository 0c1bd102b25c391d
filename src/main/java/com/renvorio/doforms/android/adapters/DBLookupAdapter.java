/*
 * Supplies rows from a local lookup table to a filterable drop-down list, one text row per cursor
 * record. The caller sets the table, filters, lookup column and sort through setLookUpInfo, and
 * optionally setMaxRows, before filtering starts. For each typed constraint,
 * runQueryOnBackgroundThread fetches a new cursor through FileDbAdapter. newView and bindView then
 * write the lookup column's text into the layout chosen by setDropDrowResId. The label given to
 * setDropDownTextSize(String) is stored as a fraction and applied to each newly created item view.
 */
package com.renvorio.doforms.android.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.support.v4.R;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.CommonConsts;

import java.util.Hashtable;

import org.raltalor.collect.android.database.FileDbAdapter;

public class DBLookupAdapter extends CursorAdapter {
	
	public static final int TEXT_SIZE_STEP = 5;
	
	/**
	 * Kept as strings because the row limit is passed to the FileDbAdapter query methods as a
	 * String.
	 */
	public static final String LOOKUP_RECORD_LIMIT = "500";
	public static final String CHECKLIST_RECORD_LIMIT = "200";
	
	Hashtable<String, String> mFilters;
	Context mContext; 
	FileDbAdapter fda = null;
	
	String lookupName = "";
	String tableName = "";
	boolean isSortLookupList = true;
	boolean searchWildCard = false;
	String sortType = "";
	String maxRows = LOOKUP_RECORD_LIMIT;
	boolean isUseChooseOneForLookupField = false;
	int DEFAULT_LAYOUT_ID = android.R.layout.simple_dropdown_item_1line;
	int dropDrowResId = android.R.layout.simple_dropdown_item_1line;
	/**
	 * Fraction of the layout's own text size that is added to it: 0 leaves the size unchanged,
	 * -0.5 halves it and 0.5 makes it 1.5 times as large.
	 */
	float dropDownTextSize = 0;

	public DBLookupAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		fda = new FileDbAdapter(context);
		mContext = context;
	}
	
	public DBLookupAdapter(Context context, Cursor cursor, boolean autoRequery)
	{
		super(context, cursor, autoRequery);
		fda = new FileDbAdapter(context);
		mContext = context;			
	}
	
	public void setLookUpInfo(String tableName, Hashtable<String, String> filters, String lookupName
							, boolean isSortLookupValueList, boolean searchWildCard, String sortType, boolean isUseChooseOneForLookupField)
	{
		this.tableName = tableName;
		this.lookupName = lookupName;
		mFilters = filters;
		this.isSortLookupList = isSortLookupValueList;
		this.searchWildCard = searchWildCard;
		this.sortType = sortType;
		this.isUseChooseOneForLookupField = isUseChooseOneForLookupField;
	}

	public void setMaxRows(String maxRows)
	{
		Log.i("DBLookupAdapter", "setMaxRows: " + maxRows);
		this.maxRows = maxRows;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {	
		String captionText = convertToString(cursor);
		
		if (isUseChooseOneForLookupField) {
			// Value is stored as "underlying$$caption"
			String underlyingValue = captionText;
			// For example, "A1$$Pump" shows "Pump", and "A$$B$$C" shows "C" because the last part
			// is always the caption; text without "$$" is shown whole.
			String tmpStrs[] = captionText.split("\\$\\$");
			if (tmpStrs.length >= 2) {
				captionText = tmpStrs[tmpStrs.length-1];
				underlyingValue = tmpStrs[0];
			}
			Log.i("DBLookupAdapter", "bindView captionText: " + captionText + ", underlyingValue: " + underlyingValue);
		}
		
		if (view instanceof TextView) {
			TextView v = (TextView)view;
			v.setText(captionText);
		} else if (view instanceof ViewGroup) {
			// A layout that is a ViewGroup must hold a TextView with the id text.
			TextView v = (TextView)view.findViewById(R.id.text);
			v.setText(captionText);
		}
	}
	
	@Override
	public String convertToString(Cursor cursor) {
		String value = "";
		if (cursor != null) {
			try {
				// A lookup column missing from the cursor is caught below, so the row shows ""
				// instead of failing; a null cursor also gives "".
				int columnIndex = cursor.getColumnIndexOrThrow(lookupName);
				value = cursor.getString(columnIndex);
			} catch (Exception e) {
				e.printStackTrace();
				value = "";
			}
		}
		
		return value;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
	    	Log.i("", "newView dropDrowResId:"+dropDrowResId);
	    }
		final LayoutInflater inflater = LayoutInflater.from(context);
	    View view = inflater.inflate(dropDrowResId, parent, false);
		if (view instanceof TextView) {
			TextView textView = (TextView)view;
			textView.setText(convertToString(cursor));
			// The size is applied only when a view is created; bindView changes only the text, so
			// recycled rows keep the size set here.
			setDropDownTextSize(textView);
		} else if (view instanceof ViewGroup) {
			TextView textView = (TextView)view.findViewById(R.id.text);
			textView.setText(convertToString(cursor));
			setDropDownTextSize(textView);
		}
	    return view;
	}
	
	public int getItemHeight(Context context){
		final LayoutInflater inflater = LayoutInflater.from(context);
	    // Inflates a throwaway row with sample text and measures it with unspecified width and
	    // height to get one row's pixel height. The stored text size fraction is not applied, so
	    // the height uses the layout's default size.
	    View view = inflater.inflate(dropDrowResId, null, false);
		if (view instanceof TextView) {
			TextView textView = (TextView)view;
			textView.setText("text");
		} else if (view instanceof ViewGroup && view.findViewById(R.id.text) instanceof TextView) {
			TextView textView = (TextView)view.findViewById(R.id.text);
			textView.setText("text");
		}
	    view.measure(0, 0);
	    int height = view.getMeasuredHeight();
		Log.i("DBLookupAdapter", "getItemHeight height:" + height);
	    return height;
	}
	
	@Override 
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) { 
		Cursor cursor = getCursor();
		
		// The database is opened read-only just for this query and closed again before the cursor
		// is returned.
		fda.openReadOnly();
		
		// A null constraint returns every row up to maxRows; otherwise the typed text is matched,
		// with searchWildCard passed along.
		if (constraint == null) {
			cursor = fda.getLookupAllCursor(tableName, mFilters, lookupName, maxRows, isSortLookupList, sortType);
			fda.closeReadOnly();
			return cursor;
		} else {
			
			cursor = fda.getLookupCursor(tableName, mFilters, lookupName, constraint.toString(), maxRows, isSortLookupList, searchWildCard, sortType);
			
			fda.closeReadOnly();
			return cursor;
		} 
    }
	
	public void  	setDropDrowResId(int layoutResourceId){
		dropDrowResId = layoutResourceId;
	}
	
	public void setDropDownTextSize(String textSize){
		if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
	    	Log.i("", "setDropDownTextSize textSize:"+textSize);
	    }
		// textSize must not be null because equals is called on it; any unknown label falls back
		// to 0, the same as "medium".
		if (textSize.equals("xsmall")) {
	    	dropDownTextSize = -0.5f;
	    } else if (textSize.equals("small")) {
	    	dropDownTextSize = -0.25f;
	    } else if (textSize.equals("medium")) {
	    	dropDownTextSize = 0.0f;
	    } else if (textSize.equals("large")) {
	    	dropDownTextSize = 0.25f;
	    } else if (textSize.equals("xlarge")) {
	    	dropDownTextSize = 0.5f;
	    }else{
	    	dropDownTextSize = 0.0f;
	    }
		
	}
	
	private void setDropDownTextSize(TextView view){
		// Example: a 20px default with "small" gives 20 + (-0.25 × 20) = 15px, set in pixel units
		// so no further scaling applies.
		float newSize = view.getTextSize() + (dropDownTextSize * view.getTextSize());
		if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
	    	Log.i("", "setDropDownTextSize newSize:"+newSize+", dropDownTextSize:"+dropDownTextSize);
	    }
		
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
	}
	
	private int getTextSize(Context context){
		// Index 0 refers to the only attribute requested, textSize; -1 is returned when the style
		// does not set it.
		TypedArray a = context.obtainStyledAttributes(com.renvorio.powereqmobile.android.R.style.lookup_dropdown_item,
        		                                      new int[]{android.R.attr.textSize});
		int attributeResourceId = 0;
		int textSize = a.getDimensionPixelSize(attributeResourceId, -1);
		a.recycle();
		Log.i("", "getTextSize textSize:"+textSize);
		return textSize;
	}
}
