/*
 * Contract for tablet answer views: fill the view from a prompt's answer, then release its
 * resources.
 */
package com.renvorio.doforms.android.widgets;

import org.elrovex.form.api.FormEntryPrompt;

public interface ITabletQuestionWidget {
    public void setAnswer(FormEntryPrompt formEntryPrompt);

    public void cleanUp();
}
