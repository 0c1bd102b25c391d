/*
 * Core question-widget contract: build the view from a prompt, take focus, clear the answer and
 * return it as answer data.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;

public interface IQuestionWidget{
	public void buildView(FormEntryPrompt prompt);
	
	public void setFocus(Context context);
	public void clearAnswer();
	public IAnswerData getAnswer();
}
