package org.elrovex.form.api;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;

/**
 * Moves through a form and changes it: answers, steps, jumps, new and deleted repeats.
 */
public class FormEntryController {
    /**
     * These are the codes answerQuestion and saveAnswer return; saveAnswer always returns
     * ANSWER_OK.
     */
    public static final int ANSWER_OK = 0;
    public static final int ANSWER_CONSTRAINT_VIOLATED = 2;

    /**
     * Beginning and end of form are 0 and 1; every code from EVENT_PROMPT_NEW_REPEAT up is a
     * single bit.
     */
    public static final int EVENT_BEGINNING_OF_FORM = 0;
    public static final int EVENT_END_OF_FORM = 1;
    public static final int EVENT_PROMPT_NEW_REPEAT = 2;
    public static final int EVENT_QUESTION = 4;
    public static final int EVENT_GROUP = 8;
    public static final int EVENT_REPEAT = 16;
    public static final int EVENT_REPEAT_JUNCTURE = 32;

    private FormEntryModel model;

    public FormEntryController(FormEntryModel model) {
        this.model = model;
    }

    public FormEntryModel getModel() {
        return model;
    }

    /** Answers the current question if the answer meets its constraint. */
    public int answerQuestion(IAnswerData data) {
        return answerQuestion(model.getFormIndex(), data);
    }

    public int answerQuestion(FormIndex index, IAnswerData data) {
        TreeReference ref = model.getForm().getChildInstanceRef(index);
        // The constraint is checked against the instance node before anything is stored, so a
        // violation leaves the instance unchanged.
        if (!model.getForm().evaluateConstraint(ref, data)) return ANSWER_CONSTRAINT_VIOLATED;
        return saveAnswer(index, data);
    }

    /** Stores the answer (null clears it) without checking the constraint, and re-evaluates. */
    public int saveAnswer(FormIndex index, IAnswerData data) {
        TreeReference ref = model.getForm().getChildInstanceRef(index);
        model.getForm().setValue(data, ref);
        // This must run after setValue so that dependent calculates and conditions see the new
        // value.
        model.getForm().triggerTriggerables(ref);
        return ANSWER_OK;
    }

    public int stepToNextEvent() {
        return stepEvent(true);
    }

    public int stepToPreviousEvent() {
        return stepEvent(false);
    }

    /** Steps over everything that is not relevant; a non-relevant group is not entered. */
    private int stepEvent(boolean forward) {
        FormIndex index = model.getFormIndex();
        // When false, the next forward step skips the children of the index just left. This lets a
        // non-relevant group or repeat be passed over as a whole. Stepping backward ignores it.
        boolean descend = true;
        while (true) {
            index = forward ? model.getForm().incrementIndex(index, descend) : model.getForm().decrementIndex(index);
            // Beginning and end of form count as relevant, so the loop always stops at the edges
            // of the form.
            if (!index.isInForm() || model.isIndexRelevant(index)) break;
            int event = model.getEvent(index);
            descend = event != EVENT_GROUP && event != EVENT_REPEAT;
        }
        return jumpToIndex(index);
    }

    public int jumpToIndex(FormIndex index) {
        // There is no relevance check here; a jump may land on a hidden index.
        model.setQuestionIndex(index);
        return model.getEvent(index);
    }

    /** Adds the repeat instance at index and evaluates what depends on it. */
    public void newRepeat(FormIndex index) {
        model.getForm().createNewRepeat(index);
    }

    /** Adds the repeat instance at index without evaluating anything; returns it. */
    public TreeElement newRepeatN(FormIndex index) {
        return model.getForm().createNewRepeatN(index);
    }

    /** As newRepeatN, then numbers the new row (its autoNumber calculates). */
    public TreeElement newRepeatWithAutoNumber(FormIndex index) {
        TreeElement node = model.getForm().createNewRepeatN(index);
        // Only the triggerables named "autoNumber" are initialized, and only for the new node's
        // reference.
        model.getForm().initializeTriggerables(node.getRef(), new String[] { "autoNumber" });
        return node;
    }

    /** Removes the repeat instance containing index; returns the removed instance's index. */
    public FormIndex deleteRepeat(FormIndex index) {
        return model.getForm().deleteRepeat(index);
    }
}
