package org.elrovex.formmanager.view;

/**
 * A view of one question that redraws itself when the question's state changes.
 */
public interface IQuestionWidget {
    /**
     * changeFlags tells the widget what changed in the question's state.
     */
    void refreshWidget(int changeFlags);
}
