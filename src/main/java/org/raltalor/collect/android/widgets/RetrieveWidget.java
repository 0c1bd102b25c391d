/*
 * An ActionWidget whose only added behaviour lives in its displayBoundary constructor. There,
 * auto-stamped prompts get their visible action button and image hidden, and a button still
 * visible gets a minimum height from table_row_min_height. The other constructors and overrides
 * only delegate to ActionWidget.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.renvorio.powereqmobile.android.R;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public class RetrieveWidget extends ActionWidget {
	public RetrieveWidget(Context context) {
		super(context);
	}
	
	public RetrieveWidget(Context context, FormEntryPrompt p, QuestionView qv,
			QuestionView.OnQuestionViewChangeListener qvChangeListener) {
		super(context,p,qv,qvChangeListener);
	}
	
	public RetrieveWidget(Context context, FormEntryPrompt p, QuestionView qv,
			QuestionView.OnQuestionViewChangeListener qvChangeListener, boolean displayBoundary) {
		super(context,p,qv,qvChangeListener,displayBoundary);
		// Auto-stamped prompts hide their action controls
		if (displayBoundary && p.isAutoStamp()) {
			// INVISIBLE, not GONE, keeps the hidden controls' space in the layout. Controls that
			// are already non-visible are left as they are.
			if(actionButton != null && actionButton.getVisibility() == VISIBLE) {
				actionButton.setVisibility(INVISIBLE);
			}
			if(actionImage != null && actionImage.getVisibility() == VISIBLE) {
				actionImage.setVisibility(INVISIBLE);
			}
		}
		
		// This runs after the hiding step, so only a button that is still visible gets the minimum
		// row height.
		if (actionButton != null && actionButton.getVisibility() == VISIBLE) {
			float height = getResources().getDimension(R.dimen.table_row_min_height);
			// The dimension is in pixels and is cut to an int by the cast.
			actionButton.setMinHeight((int) height);
		}
	}
	
	public RetrieveWidget(Context context, AttributeSet attrs)
	{
		super(context,attrs);
	}
	
	@Override
	public void buildView(FormEntryPrompt p) {
		super.buildView(p);
	}
	
	@Override
	public void performAction() {
		super.performAction();
	}
}
