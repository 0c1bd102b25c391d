package com.renvorio.doforms.android.views;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A number typed in or changed by step with the - and + buttons, which (like a typed number)
 * keep it between a minimum and a maximum. A value set from outside is shown as given, even out of range (a preference reads that
 * as "not set up"); the next change by the user brings it into range.
 */
public class NumberPicker extends LinearLayout {

    public interface OnChangedListener {
        void onChanged(NumberPicker picker, int oldVal, int newVal);
    }

    private int mMin = 0;
    private int mMax = 100;
    private int mStep = 1;
    private int mCurrent = 0;
    private OnChangedListener mListener;
    private final EditText mText;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        Button minus = new Button(context);
        minus.setText("-");
        mText = new EditText(context);
        mText.setGravity(Gravity.CENTER);
        mText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        mText.setMinEms(3);
        Button plus = new Button(context);
        plus.setText("+");
        addView(minus);
        addView(mText);
        addView(plus);
        minus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamped in change, so a value set out of range moves into it on the first press:
                // with range 0..100 and value 150, "-" gives 100.
                change(mCurrent - mStep);
            }
        });
        plus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                change(mCurrent + mStep);
            }
        });
        mText.setText(String.valueOf(mCurrent));
        // Leaving the field takes over what was typed.
        mText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    commitText();
                }
            }
        });
    }

    /** Takes over a typed number (kept in range; a non-number is undone) and leaves the field. */
    public void clearTextFocus() {
        commitText();
        mText.clearFocus();
    }

    private void commitText() {
        try {
            int typed = Integer.parseInt(mText.getText().toString().trim());
            // A typed number equal to the current one skips change, so an out-of-range value typed
            // again stays out of range.
            if (typed != mCurrent) {
                change(typed);
            }
        } catch (NumberFormatException e) {
            // Empty text, a lone "-" or a number too large for an int puts the last value back in
            // the field.
            setCurrent(mCurrent);
        }
    }

    public void setOnChangeListener(OnChangedListener listener) {
        mListener = listener;
    }

    public void setStep(int step) {
        // A step below 1 becomes 1.
        mStep = Math.max(1, step);
    }

    public void setRange(int min, int max) {
        mMin = min;
        // A max below min becomes min. The current value is not clamped to the new range.
        mMax = Math.max(min, max);
    }

    public void setMinValue(int min) {
        // Raising the minimum above the maximum raises the maximum with it. setMaxValue likewise
        // lowers the minimum.
        setRange(min, Math.max(min, mMax));
    }

    public int getMinValue() {
        return mMin;
    }

    public void setMaxValue(int max) {
        setRange(Math.min(mMin, max), max);
    }

    public int getMaxValue() {
        return mMax;
    }

    /**
     * Not clamped and not reported to the listener.
     */
    public void setCurrent(int current) {
        mCurrent = current;
        mText.setText(String.valueOf(mCurrent));
    }

    /** The value, with a number still being typed taken over first (as on leaving the field). */
    public int getCurrent() {
        // Can call the listener, when a typed number differs from the value.
        commitText();
        return mCurrent;
    }

    private int clamp(int v) {
        return Math.max(mMin, Math.min(mMax, v));
    }

    /** A change made by the user: kept in range and reported when the value moved. */
    void change(int value) {
        int old = mCurrent;
        setCurrent(clamp(value));
        // A press at either end leaves the value unchanged and reports nothing.
        if (old != mCurrent && mListener != null) {
            mListener.onChanged(this, old, mCurrent);
        }
    }
}
