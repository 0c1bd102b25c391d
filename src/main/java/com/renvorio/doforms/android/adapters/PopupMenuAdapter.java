/*
 * Builds popup menu rows from int[] pairs of resource ids. Index 0 is a string resource for the
 * label, and index 1 is a drawable placed left of it when the row's text view is a Button. Such
 * buttons get the shared click listener. Each label gets a custom text color, or a disabled look
 * when listed by setDisabledItems, and every row gets a fresh state-based background.
 */
package com.renvorio.doforms.android.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.ArrayList;
import java.util.List;

public class PopupMenuAdapter extends ArrayAdapter<int[]> {

	private List<int[]> items;
	View.OnClickListener mListener;

	public PopupMenuAdapter(Context context, int resource,
			int textViewResourceId, List<int[]> objects) {
		// This constructor leaves items null, so its rows get no label, icon or listener, only the
		// background.
		super(context, resource, textViewResourceId, objects);
	}

	public PopupMenuAdapter(Context context, int textViewResourceId,
			List<int[]> objects) {
		super(context, textViewResourceId, objects);
		items = objects;
	}

	public void setOnButtonClick(View.OnClickListener listener) {
		mListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.custom_popup_menu_item,
					parent, false);
		}

		if (items != null && items.size() > 0) {
			TextView view = (TextView) convertView
					.findViewById(android.support.v4.R.id.text);
			view.setText(getContext().getResources().getString(
					items.get(position)[0]));

			if (view instanceof Button) {
				final Button button = (Button) view;
				button.setOnClickListener(mListener);
				button.setCompoundDrawablesWithIntrinsicBounds(getContext()
						.getResources().getDrawable((items.get(position)[1])),
						null, null, null);
			}
			int customColor = CustomLayoutUtils.getInstance().getCustomColor(
					getContext(),
					"mb_icon_text_color",
					R.color.enabled_text_color);
			view.setTextColor(customColor);
			
			view.setLayoutParams(view.getLayoutParams());

			// Disabled entries are matched by their label's string id, and the disabled color set
			// here replaces the custom color applied just above.
			if (disabledItems.contains(items.get(position)[0])) {
				view.setEnabled(false);
				view.setTextColor(getContext().getResources().getColor(
						R.color.disabled_text_color));
			}
		}

		// States are matched in the order added and the first match wins. Unpressed, enabled and
		// unfocused gets the default color; pressed or focused while enabled gets the pressed
		// color; disabled and unpressed falls back to the default.
		StateListDrawable states = new StateListDrawable();
		ColorDrawable defaultColor = new ColorDrawable(CustomLayoutUtils
				.getInstance().getCustomColor(getContext(),
						"mb_icon_unselected_color",
						R.color.light_blue));
		states.addState(new int[] { 
			-android.R.attr.state_pressed,
			android.R.attr.state_enabled,
			-android.R.attr.state_focused }, 
			defaultColor);
		states.addState(new int[] { 
			android.R.attr.state_pressed,
			android.R.attr.state_enabled }, 
			new ColorDrawable(getContext().getResources().getColor(
						R.color.new_style_button_pressed_color)));
		states.addState(new int[] { 
			-android.R.attr.state_pressed,
			android.R.attr.state_enabled,
			android.R.attr.state_focused }, 
			new ColorDrawable(getContext().getResources().getColor(
						R.color.new_style_button_pressed_color)));
		states.addState(new int[] { 
			-android.R.attr.state_pressed,
			-android.R.attr.state_enabled }, 
			defaultColor);
		
		convertView.setBackgroundDrawable(states);

		return convertView;
	}

	/**
	 * Field initializers run before any constructor body, so this list exists even though it is
	 * declared after the methods that use it.
	 */
	private List<Integer> disabledItems = new ArrayList<Integer>();

	/**
	 * Appends to the existing keys without clearing them, so repeated calls accumulate.
	 */
	public void setDisabledItems(int[] keys) {
		for (int e : keys) {
			disabledItems.add(e);
		}
	}
}
