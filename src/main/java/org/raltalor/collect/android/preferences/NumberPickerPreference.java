/*
 * A dialog preference that edits an int with a number picker view, which is created the first time
 * the dialog is shown. Until that view exists, the min, max and value are held in fields, with
 * defaults of 100 and 500 for the bounds. onCreateDialogView then pushes these fields into the
 * view and nulls them, and from then on every getter and setter goes through IMPL to the view. The
 * constructor converts a stored value of another type to an int. Dependents are disabled while the
 * value lies outside the range.
 */
package org.raltalor.collect.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.renvorio.doforms.android.views.NumberPicker;

/**
 * Menu with preference to enter an integer
 */
public class NumberPickerPreference extends DialogPreference {
    private static final String TAG = "NumberPickerPreference";

    /**
     * The strategy for all picker operations; the static block selects VersionNumberPicker, which
     * casts each view to NumberPicker.
     */
    private static NumberPickerImpl IMPL;
    static {
        IMPL = new VersionNumberPicker();
    }

    private View numberPicker;

    private Integer min = 100;
    private Integer max = 500;
    private Integer val;
    private int lastVal = -1;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        String key = getKey();
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // With no stored entry there is nothing to convert.
        if (!p.contains(key)) return;
        Object value = p.getAll().get(key);
        Log.d(TAG, "Old value: " + value +" - "+value.getClass());
        // Convert a value stored with another type into an int
        if (!(value instanceof Integer)) {
            // For example, the string "250" is replaced by the int 250. An unparsable value is
            // still removed, because putInt is skipped but commit applies the removal.
            SharedPreferences.Editor e = p.edit();
            e.remove(key);
            try {
                e.putInt(key, Integer.parseInt(value + ""));
            } catch (NumberFormatException ex) {
            }
            e.commit();
        }
    }

    @Override
    protected View onCreateDialogView() {
        // The view is built once and reused on later openings. Each cached field is applied once
        // and then nulled, so later reads come from the view.
        if (numberPicker == null) {
            numberPicker = IMPL.getNumberPicker(getContext());
            if (this.val != null) {
                IMPL.setValue(numberPicker, this.val);
                this.val = null;
            }
            if (this.min != null) {
                IMPL.setMinValue(numberPicker, this.min);
                this.min = null;
            }
            if (this.max != null) {
                IMPL.setMaxValue(numberPicker, this.max);
                this.max = null;
            }
        }
        // A reused view may still belong to the previous dialog's layout, and Android rejects
        // adding a view that already has a parent.
        ViewParent parent = numberPicker.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(numberPicker);
        }
        return numberPicker;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        Log.d(TAG, String.format("onBindDialogView - lastVal:%d val:%d", lastVal, getValue()));
        // A positive lastVal restores the picker to the value shown when the dialog was last
        // bound. For example, if the dialog opens at 300, the user scrolls to 350 and cancels,
        // reopening shows 300 again.
        if (lastVal > 0) {
            setValue(lastVal);
        } else {
            lastVal = getValue();
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        int val = getValue();
        Log.d(TAG, String.format("onDialogClosed - %s:%d", positiveResult, val));
        if (positiveResult && callChangeListener(val)) {
            boolean persitRes = persistInt(val);
            Log.d(TAG, "Persist: "+persitRes);
            // After a different value is saved, lastVal is reset so the next bind records the new
            // value instead of restoring the old one.
            if (val != lastVal) {
                lastVal = -1; // For next onBindDialogView
            }
        }
    }

    @Override
    public boolean shouldDisableDependents() {
        int val = getValue();
        // For example, with bounds 100 to 500 and no value yet set, getValue returns 0, which
        // disables dependents.
        return val < getMinValue() || val > getMaxValue() || super.shouldDisableDependents();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default falls back to 0 when the attribute is absent, and it is applied at once
        // as the value.
        int val = a.getInt(index, 0);
        setValue(val);
        return val;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, min serves as the fallback for a missing persisted int.
        setValue(restoreValue ? getPersistedInt(min) : (Integer) defaultValue);
    }

    public void setMinValue(int min) {
        if (this.numberPicker == null) {
            this.min = min;
        } else {
            IMPL.setMinValue(this.numberPicker, min);
        }
    }

    public int getMinValue() {
        return numberPicker != null ? IMPL.getMinValue(this.numberPicker) :
                min==null ? Integer.MIN_VALUE : min;
    }

    public void setMaxValue(int max) {
        if (this.numberPicker == null) {
            this.max = max;
        } else {
            IMPL.setMaxValue(this.numberPicker, max);
        }
    }

    public int getMaxValue() {
        return numberPicker != null ? IMPL.getMaxValue(this.numberPicker) :
                max==null ? Integer.MAX_VALUE : max;
    }

    public void setValue(int value) {
        if (this.numberPicker == null) {
            this.val = value;
        } else {
            IMPL.setValue(this.numberPicker, value);
        }
    }

    public int getValue() {
        // Before a value is set and while there is no view, this returns 0.
        return numberPicker != null ? IMPL.getValue(this.numberPicker) : val==null ? 0 : val;
    }

    /**
     * Abstracts the picker view, so the preference works only with View and int values.
     */
    private interface NumberPickerImpl {
        public void setMinValue(View numberPicker, int min);
        public int getMinValue(View numberPicker);
        public void setMaxValue(View numberPicker, int max);
        public int getMaxValue(View numberPicker);
        public void setValue(View numberPicker, int value);
        public int getValue(View numberPicker);
        public View getNumberPicker(Context context);
    }

    /**
     * Maps the value operations to the picker's setCurrent and getCurrent.
     */
    private static class VersionNumberPicker implements NumberPickerImpl {

        @Override
        public void setMinValue(View numberPicker, int min) {
            ((NumberPicker) numberPicker).setMinValue(min);
        }

        @Override
        public int getMinValue(View numberPicker) {
            return ((NumberPicker) numberPicker).getMinValue();
        }

        @Override
        public void setMaxValue(View numberPicker, int max) {
            ((NumberPicker) numberPicker).setMaxValue(max);
        }

        @Override
        public int getMaxValue(View numberPicker) {
            return ((NumberPicker) numberPicker).getMaxValue();
        }

        @Override
        public void setValue(View numberPicker, int value) {
            ((NumberPicker) numberPicker).setCurrent(value);
        }

        @Override
        public int getValue(View numberPicker) {
            return ((NumberPicker) numberPicker).getCurrent();
        }

        @Override
        public View getNumberPicker(Context context) {
            return new NumberPicker(context);
        }

    }

    /**
     * Every operation does nothing or returns 0, and getNumberPicker returns null. The static
     * initializer does not select this class.
     */
    private static class NewNumberPicker implements NumberPickerImpl {

        @Override
        public void setMinValue(View numberPicker, int min) {
        }

        @Override
        public int getMinValue(View numberPicker) {
            return 0;
        }

        @Override
        public void setMaxValue(View numberPicker, int max) {
        }

        @Override
        public int getMaxValue(View numberPicker) {
            return 0;
        }

        @Override
        public void setValue(View numberPicker, int value) {
        }

        @Override
        public int getValue(View numberPicker) {
            return 0;
        }

        @Override
        public View getNumberPicker(Context context) {
            return null;
        }

    }
}
