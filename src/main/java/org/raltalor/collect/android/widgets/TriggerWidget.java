/*
 * A checkbox question whose only answer is the constant OK. buildView creates the box, disables it
 * for read-only prompts and ticks it from the saved answer; getAnswer and clearAnswer then read
 * and reset that box, so they need buildView to have run first.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.renvorio.powereqmobile.android.R;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * A question the user only acknowledges: ticking the box answers "OK", clearing it removes the
 * answer.
 */
public class TriggerWidget extends LinearLayout implements IQuestionWidget {
    private static final String OK_TEXT = "OK";

    private CheckBox mTriggerButton;

    public TriggerWidget(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    public void buildView(FormEntryPrompt prompt) {
        mTriggerButton = new CheckBox(getContext());
        mTriggerButton.setText(getContext().getString(R.string.ok));
        mTriggerButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        mTriggerButton.setEnabled(!prompt.isReadOnly());
        // Any saved answer other than exactly "OK", null included, leaves the box unticked.
        mTriggerButton.setChecked(OK_TEXT.equals(prompt.getAnswerText()));
        addView(mTriggerButton);
    }

    @Override
    public void setFocus(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    @Override
    public void clearAnswer() {
        mTriggerButton.setChecked(false);
    }

    @Override
    public IAnswerData getAnswer() {
        // An unticked box gives null, meaning no answer, not an empty string.
        return mTriggerButton.isChecked() ? new StringData(OK_TEXT) : null;
    }
}
