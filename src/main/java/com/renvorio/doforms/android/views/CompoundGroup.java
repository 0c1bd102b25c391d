/*
 * Lays out radio buttons or check boxes in horizontal rows. Depending on skipColumn, it either
 * starts a new row when the measured widths would pass maxWidth or fills a fixed number of
 * columns. Each button passes through addView, which keeps it in children in insertion order;
 * refreshChildren later re-flows that same list into fresh rows. The first accepted button fixes
 * the group type. Radio rows are RadioGroups that share one listener, which clears the other rows
 * so that only one radio is checked across the group and reports the change to
 * OnCheckedChangeListener.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompoundGroup extends LinearLayout {
	private static final String TAG = "CompoundGroup";

	private int columns = 3;

	private int maxWidth = 800;

	private boolean skipColumn = true;

	private CompoundType type = CompoundType.UNDEFINED;

	private List<CompoundButton> children;

	private List<LinearLayout> grpRows;

	private Map<View, Integer> rowWidths;

	private OnCheckedChangeListener checkChangeListener;

	private int radioCheckedId;
	public boolean bDrawn = false;


	/**
	 * Each RadioGroup only enforces a single choice within its own row, so this listener clears
	 * the other rows when one is checked. Those clearCheck calls fire this listener again with -1,
	 * and locked makes the nested calls return without overwriting radioCheckedId or notifying the
	 * owner.
	 */
	private RadioGroup.OnCheckedChangeListener grpRadioCheckListener = new RadioGroup.OnCheckedChangeListener() {

		private int mCheckedId = -1;

		private boolean locked = false;

		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (locked) {
				return;
			}

			// prevents from infinite recursion
			if (checkedId == -1 || mCheckedId != checkedId) {
				mCheckedId = radioCheckedId = checkedId;

				if (checkedId != -1) {
					locked = true;

					for (LinearLayout row : grpRows) {
						if (row instanceof RadioGroup && row != group) {
							((RadioGroup) row).clearCheck();
						}
					}

					locked = false;
				}

				if (checkChangeListener != null) {
					checkChangeListener.onCheckedChanged(
							CompoundGroup.this, checkedId);
				}
			}
		}
	};

	public static enum CompoundType {
		UNDEFINED, RADIO, CHECKBOX
	}

	public interface OnCheckedChangeListener {
		void onCheckedChanged(CompoundGroup group, int checkedId);
	}

	public CompoundGroup(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	@Override
	public void addView(View child) {
		if (!(child instanceof CompoundButton)) {
			Log.d(TAG, "It's not a compound button!");
			return;
		}
		
		CompoundButton cb = (CompoundButton) child;
		addView(cb, true);
	}

	/**
	 * The index and params are not used, so calls that end in this overload are placed in rows
	 * like addView(View).
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		addView(child);
	}

	@Override
	public void removeAllViews() {
		if (children != null) {
			children.clear();
		}
		if (grpRows != null) {
			grpRows.clear();
		}
		super.removeAllViews();
	}

	/**
	 * findViewById also searches the rows, so a button nested in any row is found; checking a
	 * radio fires the row listener, which clears the other rows.
	 */
	public void check(int id) {
		View child = findViewById(id);
		if (child != null && child instanceof CompoundButton) {
			((CompoundButton)child).setChecked(true);
		}
	}

	public void clearCheck() {
		if (type == CompoundType.RADIO && grpRows != null) {
			for (LinearLayout row : grpRows) {
				((RadioGroup)row).clearCheck();
			}
		} else {
			for (CompoundButton cb : children) {
				cb.setChecked(false);
			}
		}
	}

	/**
	 * Returns the id last recorded by the row listener, which becomes -1 once the checked radio is
	 * cleared.
	 */
	public int getCheckedRadioButtonId() {
		if (type != CompoundType.RADIO) {
			return -1;
		}

		return radioCheckedId;
	}

	public CompoundButton getWidgetAt(int index) {
		if (children == null || children.isEmpty()) {
			return null;
		}
		
		if (index < 0 || index >= children.size()) {
			return null;
		}

		return children.get(index);
	}

	public int getWidgetCount() {
		if (children == null) {
			return 0;
		}

		return children.size();
	}

	public void setColumns(int numColumns) {
		if (skipColumn) {
			return;
		}

		if (columns == numColumns) {
			invalidate();
			return;
		}

		columns = numColumns;
		refreshChildren();
	}

	public void setMaximumWidth(int maxWidth) {
		if (!skipColumn) {
			return;
		}

		// A non-positive or unchanged width only redraws; a new positive width re-flows every
		// button into rows.
		if (maxWidth > 0 && this.maxWidth != maxWidth) {
			this.maxWidth = maxWidth;
			refreshChildren();
		} else {
			invalidate();
		}
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.checkChangeListener = listener;
	}

	private void refreshChildren() {
		if (grpRows == null) {
			return;
		}

		// Buttons are detached from the old rows first, because Android rejects adding a view that
		// already has a parent. Passing false below keeps children from gaining duplicates.
		for (LinearLayout row : grpRows) {
			row.removeAllViews();
		}
		super.removeAllViews();

		grpRows.clear();
		
		if (rowWidths != null) {
			rowWidths.clear();
		}

		for (CompoundButton cb : children) {
			addView(cb, false);
		}

		postDelayed(new Runnable() {
			public void run() {
				Log.i("", "requestLayout");

				requestLayout();
				bDrawn = true;
			}
		}, 300);

		// While printing, the context must be a FormEntryTabletActivity; this group is recorded in
		// its compoundGroups list.
		if(CommonUtils.getInstance().isPrinting(getContext())) {
			((FormEntryTabletActivity)getContext()).compoundGroups.add(this);
		}
	}

	/**
	 * The first radio or check box sets type; later buttons of the other kind, and any other
	 * compound button, are dropped without being stored.
	 */
	private void addView(CompoundButton cb, boolean newChild) {
		// Discard all mismatched components
		if (cb instanceof RadioButton) {
			if (type == CompoundType.UNDEFINED) {
				type = CompoundType.RADIO;
			} else if (type != CompoundType.RADIO) {
				return;
			}
		} else if (cb instanceof CheckBox) {
			if (type == CompoundType.UNDEFINED) {
				type = CompoundType.CHECKBOX;
			} else if (type != CompoundType.CHECKBOX) {
				return;
			}
		} else {
			return;
		}

		cb.setEllipsize(TextUtils.TruncateAt.END);

		if (children == null) {
			children = new ArrayList<CompoundButton>();
		}
		if (grpRows == null) {
			grpRows = new ArrayList<LinearLayout>();
		}

		LinearLayout row = null;

		if (grpRows.isEmpty()) {
			row = generalRow();

			grpRows.add(row);
		} else {
			row = grpRows.get(grpRows.size() - 1);
		}

		// A full row is first stripped of trailing spacers. If none were removed, the last slot
		// holds a button and a new row starts; otherwise the button takes a freed slot. Example:
		// with 3 columns, [button, spacer, spacer] loses both spacers and the button joins that
		// row.
		if (!skipColumn && row.getChildCount() == columns) {
			int ix = columns - 1;

			while (ix >= 0) {
				View v = row.getChildAt(ix);
				if (v instanceof CompoundButton) {
					break;
				}

				row.removeViewAt(ix--);
			}

			if (ix == columns - 1) {
				row = generalRow();

				grpRows.add(row);
			}
		} else if (skipColumn) {
			// Every row made by generalRow has an entry here. Example: maxWidth 800, a row at 500
			// and a 350-wide button give 850, so a new row starts and stores 350. The width > 0
			// test lets a button wider than maxWidth still sit alone on an empty row.
			int width = rowWidths.get(row);
			int cbWidth = ViewUtils.calCompoundWidth(cb);

			if (width > 0 && (width + cbWidth > maxWidth)) {
				row = generalRow();

				grpRows.add(row);
				width = 0;
			}

			rowWidths.put(row, width + cbWidth);
		}

		if (newChild) {
			children.add(cb);
		}
		
		row.addView(cb);

		// Spacers are zero-width TextViews with weight 1 that share the row's leftover space. In
		// width mode one follows each button; in column mode they pad the row out to columns
		// cells. Their params can be changed after addView because the row has already given them
		// LinearLayout params.
		if (skipColumn) {
			TextView dummy = new TextView(getContext());
			row.addView(dummy);
			
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dummy.getLayoutParams();
			params.weight = 1;
			params.width = 0;
		} else {
			while (!skipColumn && row.getChildCount() < columns) {
				TextView dummy = new TextView(getContext());
				row.addView(dummy);
				
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dummy.getLayoutParams();
				params.weight = 1;
				params.width = 0;
			}
		}
	}

	private LinearLayout generalRow() {
	    LinearLayout row;
		if (type == CompoundType.RADIO) {
			row = new RadioGroup(getContext());
			((RadioGroup) row).setOnCheckedChangeListener(grpRadioCheckListener);
		} else {
			row = new LinearLayout(getContext());
		}

		row.setOrientation(LinearLayout.HORIZONTAL);

		LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// super.addView is needed because this class's own addView would drop a row that is not a
		// CompoundButton.
		super.addView(row, -1, rowParams);

		// rowWidths is created only in width mode; each new row starts at width 0.
		if (skipColumn && rowWidths == null) {
			rowWidths = new HashMap<View, Integer>();
		}
		rowWidths.put(row, 0);

		return row;
	}
}
