/*
 * Backs a list of form names in which each row shows a text label and an optional checkbox. Check
 * marks are kept in a boolean array parallel to the names, so they survive view recycling. getView
 * builds or reuses a row, stamps it with its position, and pushes the stored mark into its
 * checkbox. The checkbox listener writes changes back into the array and reports a summary state
 * to a registered listener. setState, setItemChecked and addForms change the array directly, and
 * addForms grows the names and the array together.
 */
package com.renvorio.doforms.android.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.powereqmobile.android.R;

import java.util.List;

public class FormListAdapter extends ArrayAdapter<String> {

	/**
	 * One flag per position, sized to the list at construction. getView indexes it by row
	 * position, so the list must not outgrow it except through addForms.
	 */
	private boolean[] checkedItems;

	private List<String> forms;

	/**
	 * When false, the checkbox is hidden and no default click handler is installed.
	 */
	private boolean isShowCheckbox = true;

	/**
	 * Read once per row in the FormItem constructor, so replacing it later affects only rows
	 * created afterwards.
	 */
	private View.OnClickListener onItemClick;

	private OnCheckStateChangeListener onStateChangeListener;

	private List<String> recordKeys;

	public FormListAdapter(Context context, List<String> objects,
			boolean isShowCheckbox) {
		super(context, android.R.layout.simple_list_item_checked,
				android.R.id.text1, objects);
		checkedItems = new boolean[objects.size()];
		forms = objects;
		this.isShowCheckbox = isShowCheckbox;
		if (isShowCheckbox) {
			// By default a row click toggles its checkbox, which fires the checkbox listener that
			// records the mark.
			onItemClick = new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (arg0 instanceof FormItem) {
						CheckBox check = ((FormItem) arg0).checked;
						check.setChecked(!check.isChecked());
					}

				}
			};
		}
	}

	public void setOnItemClick(View.OnClickListener onItemClick) {
		this.onItemClick = onItemClick;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FormItem item = null;
		if (convertView == null) {
			item = new FormItem(getContext());
			item.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		} else {
			item = (FormItem) convertView;
		}
		// setPos must run before setChecked. setChecked fires the checkbox listener, which writes
		// into checkedItems[pos], so on a recycled row the old position's entry would be
		// overwritten.
		item.setPos(position);
		item.name.setText(getItem(position));
		item.checked.setChecked(checkedItems[position]);
		return item;
	}

	/**
	 * Finding any true entry leaves MIXED, and reaching the last index with none sets NONE. It
	 * never yields ALL, and an empty array gives MIXED. For example, [false, true] breaks at index
	 * 1 and returns MIXED.
	 */
	public CheckState getCheckState() {
		CheckState result = CheckState.MIXED;
		for (int i = 0; i < checkedItems.length; i++) {
			if (checkedItems[i]) {
				break;
			}
			if (i == checkedItems.length - 1) {
				result = CheckState.NONE;
			}
		}
		return result;
	}

	/**
	 * Compares each entry with its predecessor. The first difference leaves MIXED; otherwise the
	 * last index decides ALL or NONE by its value. [true, true, true] gives ALL, and arrays of
	 * length 0 or 1 skip the loop and give MIXED.
	 */
	public CheckState getCheck3State() {
		CheckState result = CheckState.MIXED;
		for (int i = 1; i < checkedItems.length; i++) {
			if (checkedItems[i] != checkedItems[i - 1]) {
				break;
			} else {
				if (i == checkedItems.length - 1) {
					result = checkedItems[i] ? CheckState.ALL : CheckState.NONE;
				}
			}
		}
		return result;
	}

	/**
	 * MIXED leaves the marks as they are, but every case still invalidates the data set so rows
	 * are redrawn.
	 */
	public void setState(CheckState state) {
		switch (state) {
		case ALL:
			for (int i = 0; i < checkedItems.length; i++) {
				if (!checkedItems[i]) {
					checkedItems[i] = true;
				}
			}
			break;
		case MIXED:
			break;
		case NONE:
			for (int i = 0; i < checkedItems.length; i++) {
				if (checkedItems[i]) {
					checkedItems[i] = false;
				}
			}
			break;
		default:
			break;
		}
		notifyDataSetInvalidated();
	}

	/**
	 * Returns the live array, so writes by the caller change the adapter's marks.
	 */
	public boolean[] getCheckedItems() {
		return checkedItems;
	}

	/**
	 * A row: a weighted label that takes the spare width, a checkbox at the end, and the list
	 * position the row currently shows.
	 */
	private class FormItem extends LinearLayout {

		public TextView name;

		public CheckBox checked;

		private int pos;

		public FormItem(Context context) {
			super(context);
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setPadding(10, 10, 10, 10);
			setOnClickListener(onItemClick);
			setupItem();
		}

		private void setupItem() {
			// name
			LinearLayout.LayoutParams l = new LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			l.weight = 1f;
			name = new TextView(this.getContext());
			name.setLayoutParams(l);
			name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext()
					.getResources().getDimension(R.dimen.form_list_textsize));

			// checkbox
			checked = new CheckBox(this.getContext());
			checked.setLayoutParams(new LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			// Fires on user toggles and also when getView sets the stored mark. It writes the slot
			// for pos, then sends the getCheckState summary to the listener if one is set.
			checked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0,
						boolean isChecked) {
					checkedItems[pos] = isChecked;
					CheckState state = getCheckState();
					if (onStateChangeListener != null) {
						onStateChangeListener.onStateChange(state);
					}
				}
			});
			addView(name);
			addView(checked);
			if (!isShowCheckbox) {
				checked.setVisibility(View.GONE);
			}
		}

		public void setPos(int pos) {
			this.pos = pos;
		}

		public int getPos() {
			return pos;
		}

	}

	/**
	 * Returns -1 for any view that is not one of this adapter's rows.
	 */
	public int getPos(View v) {
		if (v instanceof FormItem) {
			return ((FormItem) v).getPos();
		}
		return -1;
	}

	/**
	 * Ignores positions outside the array and does not notify, so a visible row shows the new mark
	 * only when it is next bound.
	 */
	public void setItemChecked(int position, boolean isChecked) {
		if (-1 < position && position < checkedItems.length) {
			checkedItems[position] = isChecked;
		}
	}

	/**
	 * New entries start unchecked because a fresh boolean array is all false, and existing marks
	 * keep their indexes. The names go into the same list object handed to the superclass, so the
	 * count grows with them.
	 */
	public void addForms(List<String> data) {
		if (data == null || data.isEmpty()) {
			return;
		}
		boolean[] tmp = checkedItems;
		checkedItems = new boolean[tmp.length + data.size()];
		System.arraycopy(tmp, 0, checkedItems, 0, tmp.length);

		forms.addAll(data);
		this.notifyDataSetChanged();
	}

	public static enum CheckState {
		ALL, MIXED, NONE;
	}

	public interface OnCheckStateChangeListener {
		void onStateChange(CheckState state);
	}

	public void setOnCheckChangeListener(OnCheckStateChangeListener listener) {

		onStateChangeListener = listener;
	}

	public void setRecordKeys(List<String> keys) {
		recordKeys = keys;
	}

	/**
	 * Returns an empty string when no keys were set or pos is out of range.
	 */
	public String getRecordKey(int pos) {
		if (-1 < pos && recordKeys != null && pos < recordKeys.size()) {
			return recordKeys.get(pos);
		}
		return "";
	}

}
