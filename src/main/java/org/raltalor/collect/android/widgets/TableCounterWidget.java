/*
 * Table-cell version of CounterWidget. The prompt constructor passes true as an extra flag to the
 * superclass, and the context-only constructor just delegates; no behaviour is added.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public class TableCounterWidget extends CounterWidget
{
	private static final String logTag = TableCounterWidget.class.getSimpleName();

	public TableCounterWidget(Context context, FormEntryPrompt prompt,
			QuestionView qv, QuestionView.OnQuestionViewChangeListener listener) {
		super(context, prompt, qv, listener, true);
	}

	public TableCounterWidget(Context context)
	{
		super(context);
	}

}
