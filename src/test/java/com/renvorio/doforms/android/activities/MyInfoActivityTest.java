/*
 * Tests the screen that edits user variables. Two text variables are stored as JSON in the layout
 * preferences before the activity is built. The view tree is then walked to gather the edit fields
 * and the done button. Saved values are read back by variable ID through CustomLayoutUtils.
 */
package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.renvorio.doforms.android.utilities.CustomLayoutUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyInfoActivityTest {

	private MyInfoActivity mActivity;
	private final List<EditText> mFields = new ArrayList<EditText>();
	private Button mDone;

	@Before
	public void showVariables() {
		// The commit must land before the activity is built so the screen finds both variables. V1
		// has Ask "false" and V2 has Ask "true"; the tests assume the fields appear in that order.
		RuntimeEnvironment.getApplication().getSharedPreferences(CustomLayoutUtils.LAYOUT_PREFS_NAME, 0).edit()
				.putString(CustomLayoutUtils.USER_VARIABLES, "[{\"Caption\":\"Truck\",\"Hint\":\"\",\"DataName\":\"truck\","
						+ "\"Type\":\"text\",\"ID\":\"V1\",\"Ask\":\"false\",\"Edit\":\"true\",\"Sync\":\"false\",\"Index\":0},"
						+ "{\"Caption\":\"Depot\",\"Hint\":\"\",\"DataName\":\"depot\",\"Type\":\"text\",\"ID\":\"V2\","
						+ "\"Ask\":\"true\",\"Edit\":\"true\",\"Sync\":\"false\",\"Index\":1}]")
				.commit();
		mActivity = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		collect(mActivity.getWindow().getDecorView());
	}

	/**
	 * Depth-first walk that adds each EditText in visiting order. mDone keeps the last Button
	 * visited, so the tests treat the screen as having a single button.
	 */
	private void collect(View view) {
		if (view instanceof EditText) {
			mFields.add((EditText) view);
		} else if (view instanceof Button) {
			mDone = (Button) view;
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private String stored(String id) {
		return CustomLayoutUtils.getInstance().getUserVariableValue(mActivity, id);
	}

	@Test
	public void savesTheEditedVariables() {
		mFields.get(0).setText("T-7");
		mFields.get(1).setText("North");
		mDone.performClick();

		assertEquals("T-7", stored("V1"));
		assertEquals("North", stored("V2"));
	}

	@Test
	public void keepsNothingWhileAnAskedVariableIsEmpty() {
		mFields.get(0).setText("T-7");
		mDone.performClick();

		assertEquals("", stored("V1"));
	}
}
