/*
 * Form-view contract: load an answer from a prompt, expose the question view, run an action, clean
 * up, and set read-only mode.
 */
package org.raltalor.collect.android.widgets;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public interface IFormViewQuestionWidget {
    void setAnswer(FormEntryPrompt prompt);
    QuestionView getQuesionView();
    void performAction();
    void cleanUp();
    void setReadOnly(boolean bReadOnly);
}
