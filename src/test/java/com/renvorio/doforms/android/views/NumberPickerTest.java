/*
 * Drives NumberPicker through its child views: the tests press child 0 to step down, type into
 * child 1 and press child 2 to step up. Each picker steps by 25 between 100 and 500, and its
 * listener records every change it reports.
 */
package com.renvorio.doforms.android.views;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NumberPickerTest {

    /**
     * Old and new value per listener call; JUnit builds a fresh test instance for each test, so
     * the list starts empty.
     */
    private final List<int[]> changes = new ArrayList<int[]>();

    private NumberPicker accuracyPicker(int current) {
        NumberPicker p = new NumberPicker(RuntimeEnvironment.getApplication());
        p.setStep(25);
        p.setRange(100, 500);
        p.setCurrent(current);
        p.setOnChangeListener(new NumberPicker.OnChangedListener() {
            public void onChanged(NumberPicker picker, int oldVal, int newVal) {
                changes.add(new int[] { oldVal, newVal });
            }
        });
        return p;
    }

    @Test
    public void buttonsStepWithinTheRange() {
        NumberPicker p = accuracyPicker(475);
        p.getChildAt(2).performClick();
        assertEquals(500, p.getCurrent());
        p.getChildAt(2).performClick();
        assertEquals(500, p.getCurrent());
        // The second click at the 500 maximum changes nothing, so the listener fired once, for 475
        // to 500.
        assertEquals(1, changes.size());
        assertEquals(475, changes.get(0)[0]);

        p.setCurrent(110);
        p.getChildAt(0).performClick();
        // 110 minus 25 would be 85, below the minimum, so the value stops at 100.
        assertEquals(100, p.getCurrent());
    }

    @Test
    public void aValueSetOutOfRangeStaysUntilTheUserChangesIt() {
        NumberPicker p = accuracyPicker(50);
        assertEquals(50, p.getCurrent());
        p.getChildAt(2).performClick();
        // The first step up from the unclamped 50 lands on 100, the minimum.
        assertEquals(100, p.getCurrent());
    }

    @Test
    public void aTypedNumberIsKeptInRangeAndATypedWordIsUndone() {
        NumberPicker p = accuracyPicker(150);
        EditText text = (EditText) p.getChildAt(1);
        text.setText("9000");
        p.clearTextFocus();
        assertEquals(500, p.getCurrent());

        text.setText("many");
        p.clearTextFocus();
        assertEquals(500, p.getCurrent());
        // Non-numeric text leaves the value at 500 and the field is rewritten to show it.
        assertEquals("500", text.getText().toString());
    }
}
