/*
 * Renders NavBarButton entries as rows that show each button's caption and take its enabled flag.
 */
package com.renvorio.doforms.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvorio.doforms.android.views.NavBarButton;

public class NavBarAdapter extends ArrayAdapter<NavBarButton> {

	public NavBarAdapter(Context context, int resource, NavBarButton[] objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row layout passed as resource must contain a TextView with id text1, because its
		// text is replaced below.
		View view = super.getView(position, convertView, parent);
		
		NavBarButton item = getItem(position);
		
		// Text
		TextView tv = (TextView) view.findViewById(android.R.id.text1);
		tv.setText(item.getCaption());
		
		// Enable/Disable
		view.setEnabled(item.isEnabled());
		
		return view;
	}

}
