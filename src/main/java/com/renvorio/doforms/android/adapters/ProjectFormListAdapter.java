/*
 * Lists project names straight from a database cursor. The row count comes from the cursor, and
 * each row's project_name column is read as the row is drawn.
 */
package com.renvorio.doforms.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class ProjectFormListAdapter extends ArrayAdapter<String> {

	private Cursor cursor;
	
	public ProjectFormListAdapter(Context context, int resource) {
		super(context, resource);
	}

	public ProjectFormListAdapter(Context context, Cursor cursor) {
		super(context, android.R.layout.simple_list_item_1);
		this.cursor = cursor;
	}

	@Override
	public int getCount() {
		if (cursor != null) {
			return cursor.getCount();
		}
		else {
			return 0;
		}
	}

	@Override
	public int getPosition(String item) {
		// Searches the superclass's own list, which neither constructor fills.
		return super.getPosition(item);
	}

	@Override
	public String getItem(int position) {
		// Returns an empty string for every position; row text comes only from the cursor in
		// getView.
		return "";
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(
					android.R.layout.simple_list_item_1, parent, false);
		}

		if (cursor != null) {
			// Moves the shared cursor to the row being drawn, so afterwards it rests on the last
			// row bound.
			cursor.moveToPosition(position);
			TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
			tv.setText(cursor.getString(cursor
					.getColumnIndex("project_name")));
		}

		return convertView;
	}

}
