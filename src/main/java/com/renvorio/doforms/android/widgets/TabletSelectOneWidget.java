/*
 * Shows a form prompt's select-one choices as a radio group with one inflated radio button per
 * choice, and checks the button whose choice value equals the prompt's current answer. buildView
 * fills the group once. setAnswer later rechecks the existing buttons against a new answer by
 * position. mRadioChecked holds the index of the checked button, and the change listener uses it
 * to put read-only questions back on that choice.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.renvorio.powereqmobile.android.R;

import java.util.Vector;

import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.form.api.FormEntryPrompt;

public class TabletSelectOneWidget extends RadioGroup implements ITabletQuestionWidget {
	Vector<SelectChoice> mItems;

	/**
	 * Index of the choice that matches the stored answer, or -1 when none matches. Because each
	 * button's id is its index, this is also the id passed to check().
	 */
	private int mRadioChecked = -1;

	public TabletSelectOneWidget(Context context, final FormEntryPrompt prompt) {
		super(context);
		buildView(prompt);
	}

	public void buildView(final FormEntryPrompt prompt) {
		// Switch-style prompts get no radio buttons at all, so the group stays empty and mItems
		// stays unset.
		if (prompt.isShowAsSwitch()){
			return;
		}
		mItems = prompt.getSelectChoices();
		setOnCheckedChangeListener(new OnCheckedChangeListener() {
			// Calling check() here fires this listener again. The second call names the id that is
			// already checked, and RadioGroup ignores that, so the loop stops.
			public void onCheckedChanged(RadioGroup group, int checkId) {
				// keep the original choice when the question is read-only
				if (mRadioChecked != -1 && prompt.isReadOnly())
					check(mRadioChecked);
			}
		});

		// Stays null when there is no answer, so no choice value equals it and no button is
		// checked.
		String selectValue = null;
		if (prompt.getAnswerValue() != null) {
			Selection selection = (Selection) prompt.getAnswerValue().getValue();
			selectValue = selection.getValue();
		}

		// Layout for the options
		if (prompt.getSelectChoices() != null) {
			for (int i = 0; i < mItems.size(); i++) {
				LayoutInflater factory = (LayoutInflater) this.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				RadioButton rb = (RadioButton) factory.inflate(
						R.layout.tablet_radio, null, true);
				rb.setText(mItems.get(i).getCaption());
				rb.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
				// The id is the choice's index. For example, the third choice gets id 2.
				rb.setId(i);
				rb.setEnabled(!prompt.isReadOnly());
				rb.setFocusable(!prompt.isReadOnly());

				addView(rb);

				if (mItems.get(i).getValue().equals(selectValue)) {
					rb.setChecked(true);
					mRadioChecked = i;
				}
			}
		}
	}

	@Override
	public void setAnswer(final FormEntryPrompt prompt) {
		mItems = prompt.getSelectChoices();

		String selectValue = null;
		if (prompt.getAnswerValue() != null) {
			Selection selection = (Selection) prompt.getAnswerValue().getValue();
			selectValue = selection.getValue();
		}

		// Reset before the loop, so an answer that matches no choice leaves every button unchecked
		// and the read-only listener with nothing to restore.
		mRadioChecked = -1;
		clearCheck();
		// Children are matched to choices by position. This relies on the prompt's choices having
		// the same order and count as when buildView ran.
		for (int i = 0; i < this.getChildCount(); i++) {
			RadioButton rb = (RadioButton) this.getChildAt(i);
			if (mItems.get(i).getValue().equals(selectValue)) {
				rb.setChecked(true);
				mRadioChecked = i;
			}
		}
	}

	@Override
	public void cleanUp() {
	}

}
