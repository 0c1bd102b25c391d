/*
 * Hosts a question that only shows its label and captures no answer. Only the four-argument
 * constructor stores a QuestionView and hands it the prompt; the other three constructors leave
 * questionView null. Every answer, focus, read-only and action method is empty, and getAnswer
 * returns null.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

/**
 * Shows only the question label; this widget captures no answer.
 * 
 */
public class LabelWidget extends LinearLayout implements IQuestionWidget,IFormViewQuestionWidget {
	private static final String t = "LabelWidget";
	
	QuestionView questionView;

	public LabelWidget(Context context) {
		super(context);
	}
	public LabelWidget(Context context, AttributeSet attributesset) {
		super(context, attributesset);
	}
	public LabelWidget(Context context, AttributeSet attributesset, int i) {
		super(context, attributesset);
	}
	
	/**
	 * Keeps the QuestionView so that getQuesionView can return it, and passes the prompt on to it.
	 * The change listener is accepted but never stored.
	 */
	public LabelWidget(Context context, FormEntryPrompt prompt,QuestionView questionView, QuestionView.OnQuestionViewChangeListener listener) {
		super(context);
		this.questionView = questionView;
		
		questionView.setFormEntryPrompt(prompt);
	}
	
	@Override
	public QuestionView getQuesionView() {
		return this.questionView;
	}

	@Override
	public void clearAnswer() {
	}

	@Override
	public IAnswerData getAnswer() {
		// Returns null, the same value NFCWidget gives for an empty answer, because this widget
		// has nothing to submit.
		return null;
	}

	@Override
	public void cleanUp() {
	}

	@Override
	public void buildView(FormEntryPrompt question) {
	}

	@Override
	public void setFocus(Context context) {
	}

	@Override
	public void setReadOnly(boolean readonly) {
	}

	@Override
	public void setAnswer(FormEntryPrompt formentryprompt) {
	}
	@Override
	public void performAction() {
	}
}
