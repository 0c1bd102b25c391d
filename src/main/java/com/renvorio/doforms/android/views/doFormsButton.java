/*
 * Android Button that stores one form question (a FormEntryPrompt), so a click handler can read
 * from the clicked button which question's action to start. All three constructors only pass
 * through to Button.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import org.elrovex.form.api.FormEntryPrompt;

/** Button that carries the form question whose action it starts. */
public class doFormsButton extends Button {

    /**
     * Null until setFormEntryPrompt is called.
     */
    private FormEntryPrompt mFormEntryPrompt;

    public doFormsButton(Context context) {
        super(context);
    }

    public doFormsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public doFormsButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FormEntryPrompt getFormEntryPrompt() {
        return mFormEntryPrompt;
    }

    public void setFormEntryPrompt(FormEntryPrompt prompt) {
        mFormEntryPrompt = prompt;
    }
}
