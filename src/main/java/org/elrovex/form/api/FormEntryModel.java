package org.elrovex.form.api;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.IFormElement;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;

/**
 * The state of filling in a form: the form and the current index, with questions about indexes
 * (what is there, is it relevant or read-only) and prompts for them.
 */
public class FormEntryModel {
    private FormDef form;
    private FormIndex currentFormIndex;

    /** set while if/then/else calculates must overwrite their targets even with equal values */
    public boolean bResetIfThenElse;
    /** set while the form is initialized, when auto-stamped fields get the current time */
    public boolean bAutoStampInInitialize;
    /** set while the form is initialized (lookup checks then keep existing values) */
    public boolean bInInitialize;

    public FormEntryModel(FormDef form) {
        this.form = form;
        // A new model always starts at the beginning of the form.
        this.currentFormIndex = FormIndex.createBeginningOfFormIndex();
        // The root node is given a reference back to this model. This is skipped when the form has
        // no instance or no root yet.
        if (form.getInstance() != null && form.getInstance().getRoot() != null) {
            form.getInstance().getRoot().model = this;
        }
    }

    public FormDef getForm() {
        return form;
    }

    public FormIndex getFormIndex() {
        return currentFormIndex;
    }

    public void setQuestionIndex(FormIndex index) {
        currentFormIndex = index;
    }

    public String getFormTitle() {
        return form.getTitle();
    }

    public String[] getLanguages() {
        String[] languages = form.getLocalizer() == null ? null : form.getLocalizer().getAvailableLocales();
        // An empty locale list is reported as null, so callers only need to test for null.
        return languages == null || languages.length == 0 ? null : languages;
    }

    public String getLanguage() {
        return form.getLocalizer() == null ? null : form.getLocalizer().getLocale();
    }

    public int getEvent() {
        return getEvent(currentFormIndex);
    }

    /** what is at index: one of the FormEntryController.EVENT_* values */
    public int getEvent(FormIndex index) {
        // The beginning and end indexes have no form element, so they are checked before getChild.
        if (index.isBeginningOfFormIndex()) return FormEntryController.EVENT_BEGINNING_OF_FORM;
        if (index.isEndOfFormIndex()) return FormEntryController.EVENT_END_OF_FORM;
        IFormElement element = form.getChild(index);
        if (!(element instanceof GroupDef)) return FormEntryController.EVENT_QUESTION;
        if (!((GroupDef) element).getRepeat()) return FormEntryController.EVENT_GROUP;
        // If a repeat index has no instance node yet, it is the prompt to add a new instance.
        return form.getInstance().resolveReference(form.getChildInstanceRef(index)) == null
                ? FormEntryController.EVENT_PROMPT_NEW_REPEAT : FormEntryController.EVENT_REPEAT;
    }

    public FormEntryPrompt getQuestionPrompt() {
        return getQuestionPrompt(currentFormIndex);
    }

    public FormEntryPrompt getQuestionPrompt(FormIndex index) {
        return new FormEntryPrompt(form, index);
    }

    public FormEntryCaption getCaptionPrompt() {
        return getCaptionPrompt(currentFormIndex);
    }

    public FormEntryCaption getCaptionPrompt(FormIndex index) {
        return new FormEntryCaption(form, index);
    }

    /**
     * Whether index is shown: its node and every enclosing group must be relevant; a new repeat
     * instance must be relevant and allowed.
     */
    public boolean isIndexRelevant(FormIndex index) {
        // Indexes outside the form count as relevant; stepEvent relies on this to stop at the
        // beginning and end.
        if (!index.isInForm()) return true;
        TreeReference ref = form.getChildInstanceRef(index);
        boolean relevant;
        if (getEvent(index) == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
            relevant = form.isRepeatRelevant(ref) && form.canCreateRepeat(ref, index);
        } else {
            TreeElement node = form.getInstance().resolveReference(ref);
            // A node missing from the instance counts as relevant.
            relevant = node == null || node.isRelevant();
        }
        // Each non-terminal level of the index names an enclosing group. The walk stops at the
        // first one that is not relevant.
        for (FormIndex level = index; relevant && !level.isTerminal(); level = level.getNextLevel()) {
            TreeElement ancestor = form.getInstance().resolveReference(level.getLocalReference());
            relevant = ancestor == null || ancestor.isRelevant();
        }
        return relevant;
    }

    public boolean isIndexReadonly() {
        return isIndexReadonly(currentFormIndex);
    }

    public boolean isIndexReadonly(FormIndex index) {
        // Indexes outside the form are always read-only.
        if (!index.isInForm()) return true;
        // The new-repeat prompt is never read-only, so an instance can still be added.
        if (getEvent(index) == FormEntryController.EVENT_PROMPT_NEW_REPEAT) return false;
        TreeElement node = form.getInstance().resolveReference(form.getChildInstanceRef(index));
        // A missing node is not read-only; only a node that exists and is disabled is.
        return node != null && !node.isEnabled();
    }

    public boolean canCreateModelIfNecessary() {
        return canCreateModelIfNecessary(currentFormIndex);
    }

    /** Whether a new instance may be added at a "new repeat" index (count and maximum allow it). */
    public boolean canCreateModelIfNecessary(FormIndex index) {
        return index.isInForm() && getEvent(index) == FormEntryController.EVENT_PROMPT_NEW_REPEAT
                && form.canCreateRepeat(form.getChildInstanceRef(index), index);
    }

    /** the value of the repeat's count node, -1 when it has none */
    public int getVariableCountRepeat(FormIndex index) {
        IFormElement e = form.getChild(index);
        return e instanceof GroupDef ? form.getRepeatCount((GroupDef) e, form.getChildInstanceRef(index)) : -1;
    }

    public int getMaxRepeat(FormIndex index) {
        IFormElement e = form.getChild(index);
        // Non-group elements report no limit.
        return e instanceof GroupDef ? ((GroupDef) e).getMaxRepeat() : Integer.MAX_VALUE;
    }
}
