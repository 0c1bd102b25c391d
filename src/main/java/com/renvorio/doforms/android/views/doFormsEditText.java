package com.renvorio.doforms.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.FormIndex;

/** EditText that knows the form question it answers (a score card comment). */
public class doFormsEditText extends EditText {

    /**
     * Null until set. The caller uses it to tell which question getAnswer answers.
     */
    private FormIndex mFormIndex;

    public doFormsEditText(Context context) {
        super(context);
    }

    public doFormsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public doFormsEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FormIndex getFormIndex() {
        return mFormIndex;
    }

    public void setFormIndex(FormIndex formIndex) {
        mFormIndex = formIndex;
    }

    /** The text as an answer; null for blank text, so an empty comment is no answer. */
    public IAnswerData getAnswer() {
        String s = getText().toString();
        // Whitespace-only text counts as blank, but non-blank text is returned untrimmed.
        if (s.trim().length() == 0) {
            return null;
        }
        return new StringData(s);
    }
}
