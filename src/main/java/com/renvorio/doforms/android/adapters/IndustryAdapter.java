/*
 * Feeds a spinner from IndustryModel objects, showing each model's name both in the closed spinner
 * and in its drop-down list.
 */
package com.renvorio.doforms.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvorio.doforms.android.data.IndustryModel;

import java.util.List;

public class IndustryAdapter extends ArrayAdapter<IndustryModel> {

	public IndustryAdapter(Context context, List<IndustryModel> industryList) {
		super(context, android.R.layout.simple_spinner_item, industryList);
		this.setDropDownViewResource(android.R.layout.simple_list_item_1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The cast relies on both built-in layouts having a TextView as their root, since no text
		// view id is passed to the superclass.
		View view = super.getView(position, convertView, parent);
		TextView tv = (TextView) view;
		setupDispIndustry(position, tv);

		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		View view = super.getDropDownView(position, convertView, parent);
		TextView tv = (TextView) view;
		setupDispIndustry(position, tv);

		return view;
	}

	/**
	 * Replaces the text the superclass set from toString with the model's name.
	 */
	private void setupDispIndustry(int position, TextView tv) {
		IndustryModel industry = getItem(position);
		tv.setText(industry.getName());
	}

}
