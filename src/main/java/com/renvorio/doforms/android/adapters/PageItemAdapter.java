/*
 * Displays a list of TextView objects used as data, copying each one's text into a row and picking
 * the row border from whether that source view is selected.
 */
package com.renvorio.doforms.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvorio.powereqmobile.android.R;

public class PageItemAdapter extends ArrayAdapter<TextView> {

	public PageItemAdapter(Context context, int resource, TextView[] objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		// Both branches below set a background, so a recycled row never keeps the border of the
		// row it showed before.
		TextView pageItem = getItem(position);

		// Text
		TextView tv = (TextView) view.findViewById(android.R.id.text1);
		tv.setText(pageItem.getText());

		// Background
		if (pageItem.isSelected()) {
			view.setBackgroundDrawable(getContext().getResources().getDrawable(
					R.drawable.form_item_border_blue));
		} else {
			view.setBackgroundDrawable(getContext().getResources().getDrawable(
					R.drawable.page_list_item_border));
		}

		return view;
	}

}
