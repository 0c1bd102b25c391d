/*
 * Form widget that shows only a save-and-send button. It inflates a layout, passes the prompt to
 * the button, and sends click listeners to both the container and the button. The question-widget
 * methods hold no answer: getAnswer returns null and the others do nothing.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.views.doFormsButton;
import com.renvorio.powereqmobile.android.R;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;

public class TabletSaveAndSendWidget extends LinearLayout implements
		ITabletQuestionWidget {

	private doFormsButton mSaveAndSendButton;

	public TabletSaveAndSendWidget(Context blankContext, FormEntryPrompt fep) {
		super(blankContext);

		final LayoutInflater inflater = (LayoutInflater) blankContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.tablet_save_and_send_widget, this, true);

		mSaveAndSendButton = (doFormsButton) findViewById(R.id.save_and_send_button);

		// The prompt is passed only when the layout contains the button.
		if (mSaveAndSendButton != null)
			mSaveAndSendButton.setFormEntryPrompt(fep);
	}

	@Override
	public void setOnClickListener(View.OnClickListener clickListener) {
		super.setOnClickListener(clickListener);
		mSaveAndSendButton.setOnClickListener(clickListener);
	}

	public void buildView(FormEntryPrompt prompt) {

	}

	@Override
	public void setAnswer(FormEntryPrompt prompt) {

	}

	public IAnswerData getAnswer() {
		return null;
	}

	public void clearAnswer() {

	}

	public void refresh() {

	}

	@Override
	public void cleanUp() {

	}

	public void setFocus(Context context) {

	}

}
