package org.elrovex.core.model.util.restorable;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeReference;

/** Turns text into an answer of a data type; supplied by the XForms module. */
public interface IXFormyFactory {
    /**
     * ref and f give the question and form the text belongs to.
     */
    IAnswerData parseData(String text, int dataType, TreeReference ref, FormDef f);
}
