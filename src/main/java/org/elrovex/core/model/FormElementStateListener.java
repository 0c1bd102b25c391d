package org.elrovex.core.model;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;

/**
 * Told when a form element or an instance node changes state; changeFlag says what changed.
 */
public interface FormElementStateListener {
    /**
     * Three overloads: by body element, by instance node with its answer, or by reference alone.
     */
    void formElementStateChanged(IFormElement question, int changeFlag);

    void formElementStateChanged(TreeElement question, int changeFlag, IAnswerData answer);

    void formElementStateChanged(TreeReference questionRef, int changeFlag);
}
