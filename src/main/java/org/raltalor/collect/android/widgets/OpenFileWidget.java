/*
 * A widget that adds no behaviour of its own to ActionWidget. Every constructor passes its
 * arguments on unchanged, and the buildView and performAction overrides only call the superclass,
 * so all layout and action handling comes from ActionWidget.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.AttributeSet;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public class OpenFileWidget extends ActionWidget
{
	public OpenFileWidget(Context context)
	{
		super(context);
	}
	
	public OpenFileWidget(Context context, FormEntryPrompt p, QuestionView qv,
			QuestionView.OnQuestionViewChangeListener qvChangeListener)
	{
		super(context,p,qv,qvChangeListener);
	}
	
	public OpenFileWidget(Context context, FormEntryPrompt p, QuestionView qv,
			QuestionView.OnQuestionViewChangeListener qvChangeListener, boolean displayBoundary)
	{
		super(context,p,qv,qvChangeListener,displayBoundary);
	}
	
	public OpenFileWidget(Context context, AttributeSet attrs)
	{
		super(context,attrs);
	}
	
	/**
	 * Both overrides only delegate. Code added here would run around the inherited behaviour, not
	 * in place of it.
	 */
	@Override
	public void buildView(FormEntryPrompt p) {
		super.buildView(p);
	}
	
	@Override
	public void performAction() {
		super.performAction();
	}
}
