/*
 * A text preference that accepts only numeric keyboard input and stores only positive integers.
 * setText parses the entered text and persists the number's string form when it is at least 1, or
 * an empty string otherwise. getText reports the same filtered value from the cached field.
 * Dependent preferences are notified only when the write changes whether they should be disabled.
 */
package org.raltalor.collect.android.preferences;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;

/**
 * Menu with preference to enter an integer
 */
public class EditTextIntegerPreference extends EditTextPreference {

    private Integer mInteger;
    boolean mPositiveResult = false;

    public EditTextIntegerPreference(Context context, AttributeSet attrs,
                                     int defStyle) {
        super(context, attrs, defStyle);
        // Each constructor sets a numeric keyboard on the edit field so that typed text is
        // normally digits only.
        getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public EditTextIntegerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public EditTextIntegerPreference(Context context) {
        super(context);
        getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
    }


    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Places the cursor after the existing text, so editing starts at the end of the current
        // number.
        getEditText().setSelection(getEditText().getText().toString().length());
    }


    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            if (shouldPersist()) {
                mPositiveResult = true;
            }
        }
    }

    /**
     * Saves the integer to the SharedPreferences.
     *
     * @param text The integer to save
     * @see android.preference.PreferenceManager#getDefaultSharedPreferences(
     * android.content.Context)
     */
    @Override
    public void setText(String text) {
        // Records the blocking state before the write, so dependents are notified only when the
        // write changes that state.
        final boolean wasBlocking = shouldDisableDependents();

        // For example, "42" persists "42", while "0", "-3" or "abc" all persist an empty string.
        mInteger = parseInteger(text);
        if (mInteger!=null && mInteger >= 1) {
            persistString(mInteger.toString());
        } else {
            persistString("");
        }
        final boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking);
        }
    }

    /**
     * Gets the current integer as text.
     *
     * @return The current preference value.
     */
    @Override
    public String getText() {
        // Reads the cached field, not storage, and applies the same at-least-1 rule as setText.
        return mInteger!=null && mInteger >= 1 ? mInteger.toString() : "";
    }


    /**
     * Returns null when Integer.parseInt throws NumberFormatException, which happens for null,
     * non-numeric or out-of-int-range text.
     */
    private static Integer parseInteger(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
