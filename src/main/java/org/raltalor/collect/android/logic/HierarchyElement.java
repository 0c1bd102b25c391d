/*
 * Holds one row of the hierarchy list. The type and FormIndex are fixed at construction. The
 * repeat-end flag and the add-new click handler are set afterwards through their setters.
 */
package org.raltalor.collect.android.logic;

import android.graphics.drawable.Drawable;
import android.view.View;

import org.elrovex.core.model.FormIndex;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * One row of the form hierarchy list: type 1 a question, 2 the start of a repeat, 3 the end of a
 * repeat (optionally offering "add new"). The icon and colour of a question row are not shown.
 */
public class HierarchyElement {
    /**
     * Default to "" so rows from the two model-only constructors return empty text, not null; the
     * first constructor assigns its arguments as given, null included.
     */
    private String mPrimaryText = "";
    private String mSecondaryText = "";
    private final int mType;
    private final FormIndex mFormIndex;
    /**
     * Only the first constructor sets the prompt and only the other two set the model, so each row
     * carries at most one of them and the other stays null.
     */
    private FormEntryPrompt mEntryPrompt;
    private FormEntryModel mFormEntryModel;
    private boolean mIsEndOfRepeatableSection = false;
    private View.OnClickListener mNewRepeatOnClickListener;

    public HierarchyElement(String text1, String text2, Drawable icon, int color, int type, FormIndex f,
            FormEntryPrompt prompt) {
        mPrimaryText = text1;
        mSecondaryText = text2;
        mType = type;
        mFormIndex = f;
        mEntryPrompt = prompt;
    }

    public HierarchyElement(int type, FormIndex f, FormEntryModel model) {
        mType = type;
        mFormIndex = f;
        mFormEntryModel = model;
    }

    /**
     * Sets the label after delegating, so the secondary text keeps its "" default.
     */
    public HierarchyElement(String text1, int type, FormIndex f, FormEntryModel model) {
        this(type, f, model);
        mPrimaryText = text1;
    }

    public String getPrimaryText() {
        return mPrimaryText;
    }

    public String getSecondaryText() {
        return mSecondaryText;
    }

    public int getType() {
        return mType;
    }

    public FormIndex getFormIndex() {
        return mFormIndex;
    }

    public FormEntryPrompt getmEntryPrompt() {
        return mEntryPrompt;
    }

    public FormEntryModel getFormEntryModel() {
        return mFormEntryModel;
    }

    public boolean IsEndOfRepeatableSection() {
        return mIsEndOfRepeatableSection;
    }

    public void setIsEndOfRepeatableSection(boolean isEnd) {
        mIsEndOfRepeatableSection = isEnd;
    }

    public View.OnClickListener getNewRepeatOnClickListener() {
        return mNewRepeatOnClickListener;
    }

    public void setNewRepeatOnClickListener(View.OnClickListener listener) {
        mNewRepeatOnClickListener = listener;
    }
}
