package org.elrovex.model.xform;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.util.restorable.IXFormyFactory;
import org.elrovex.core.model.util.restorable.RestoreUtils;
import org.elrovex.core.services.PrototypeManager;
import org.elrovex.xform.util.XFormAnswerDataParser;

/**
 * Sets up the XForms side of the engine: the classes that may appear in cached forms and the
 * answer parser used when text is turned back into answers.
 */
public class XFormsModule {

    public void registerModule() {
        // These names must match the classes' fully qualified names.
        PrototypeManager.registerPrototypes(new String[] {
                "org.elrovex.core.model.FormDef",
                "org.elrovex.core.model.QuestionDef",
                "org.elrovex.core.model.GroupDef",
                "org.elrovex.core.model.condition.Condition",
                "org.elrovex.core.model.condition.Recalculate",
                "org.elrovex.core.model.condition.RecalculateLU",
                "org.elrovex.core.model.condition.Constraint",
                "org.elrovex.model.xform.XPathReference",
                "org.elrovex.xpath.XPathConditional" });
        // The reference and form are ignored; answers are parsed from text and data type alone.
        RestoreUtils.xfFact = new IXFormyFactory() {
            public IAnswerData parseData(String text, int dataType, TreeReference ref, FormDef f) {
                return XFormAnswerDataParser.getAnswerData(text, dataType);
            }
        };
    }
}
