/*
 * Multi-choice question widget that shows one checkbox per select choice, ticking those whose
 * value appears in the current answer selections. buildView creates the boxes and setAnswer
 * re-ticks the existing boxes in place. Children are reached through childCount, childAt and
 * addChild, which use the shaded group when one is set and this layout otherwise.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.views.CompoundGroup;
import com.renvorio.powereqmobile.android.R;

import java.util.Vector;

import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.form.api.FormEntryPrompt;

public class TabletSelectMultiWidget extends LinearLayout implements ITabletQuestionWidget {

	Vector<SelectChoice> mItems;
	private CompoundGroup shadedWidget;

	/**
	 * Base for checkbox ids: choice i gets CHECKBOX_ID + i, so three choices get the ids 100, 101
	 * and 102.
	 */
	private final static int CHECKBOX_ID = 100;
	private boolean mCheckboxInit = true;

	public TabletSelectMultiWidget(Context context) {
		super(context);
	}

	public TabletSelectMultiWidget(Context context, FormEntryPrompt fep) {
		super(context);
		buildView(fep);
	}

	/**
	 * Appends checkboxes without removing existing children, so calling it again on the same
	 * widget adds a second set.
	 */
	public void buildView(FormEntryPrompt fep) {
		mItems = fep.getSelectChoices();

		// Vertical layout holding the check boxes
		setOrientation(LinearLayout.VERTICAL);

		// get the current selection
		Vector<Selection> ve = new Vector<Selection>();
		if (fep.getAnswerValue() != null) {
			// The answer value is cast without a check to a vector of selections; with no answer,
			// the empty vector means no box is ticked.
			ve = (Vector<Selection>) fep.getAnswerValue().getValue();
		}

		if (fep.getSelectChoices() != null) {
			for (int i = 0; i < mItems.size(); i++) {
				// The inflated XML file does not include all check boxes. They
				// are
				// programmatically added here to the layout.
				CheckBox v = (CheckBox) ((LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tablet_checkbox, null, true);
				v.setId(CHECKBOX_ID + i);
				v.setText(mItems.get(i).getCaption());
				v.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
				for (int j = 0; j < ve.size(); j++) {
					Selection s = ve.elementAt(j);
					// A choice is ticked when its value equals the value of any selection; the
					// inner loop stops at the first match.
					if (mItems.get(i).getValue().equals(s.getValue())) {
						v.setChecked(true);
						break; // this choice is selected
					}
				}
				v.setFocusable(!fep.isReadOnly());
				v.setEnabled(!fep.isReadOnly());
				addChild(v);
			}
		}
		mCheckboxInit = false;
	}

	@Override
	public void setAnswer(FormEntryPrompt fep) {
		mItems = fep.getSelectChoices();

		// get the current selection
		Vector<Selection> ve = new Vector<Selection>();
		if (fep.getAnswerValue() != null) {
			ve = (Vector<Selection>) fep.getAnswerValue().getValue();
		}

		// Update each check box from the current selection
		int widgetCount = childCount();
		// Assumes child i was built from choice i, so the choice list must keep the same order and
		// have at least as many entries as there are children. Every box is cleared before
		// matching.
		for (int i = 0; i < widgetCount; i++) {
			CheckBox v = (CheckBox) childAt(i);
			v.setChecked(false);

			for (int j = 0; j < ve.size(); j++) {
				Selection s = ve.elementAt(j);
				if (mItems.get(i).getValue().equals(s.getValue())) {
					v.setChecked(true);
					break; // this choice is selected
				}
			}
		}
	}

	/**
	 * The shaded group, when present, owns the checkboxes, so counting, lookup and adding all go
	 * through it to stay consistent.
	 */
	private int childCount() {
		if (shadedWidget == null) {
			return getChildCount();
		}
		return shadedWidget.getWidgetCount();
	}

	private View childAt(int i) {
		if (shadedWidget == null) {
			return getChildAt(i);
		}
		return shadedWidget.getWidgetAt(i);
	}

	private void addChild(View v) {
		if (shadedWidget == null) {
			addView(v);
		} else {
			shadedWidget.addView(v);
		}
	}

	@Override
	public void cleanUp() {

	}

}
