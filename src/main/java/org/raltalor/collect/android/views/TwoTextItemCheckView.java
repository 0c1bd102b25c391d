/*
 * Makes a RelativeLayout row usable as a Checkable list item by passing all checked state to the
 * child CheckBox twolinecheckbox, which must already be inflated before any call.
 */
package org.raltalor.collect.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.renvorio.powereqmobile.android.R;

public class TwoTextItemCheckView extends RelativeLayout implements Checkable {

	public TwoTextItemCheckView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public TwoTextItemCheckView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwoTextItemCheckView(Context context) {
		super(context);
	}

	@Override
	public boolean isChecked() {
		CheckBox cb = (CheckBox) findViewById(R.id.twolinecheckbox);
		return cb.isChecked();
	}

	@Override
	public void setChecked(boolean is_checked) {
		CheckBox cb = (CheckBox) findViewById(R.id.twolinecheckbox);
		cb.setChecked(is_checked);		
	}

	@Override
	public void toggle() {
		CheckBox cb = (CheckBox) findViewById(R.id.twolinecheckbox);
		// Toggling reads the CheckBox's current state, because this view keeps no checked state of
		// its own.
		cb.setChecked(!cb.isChecked());		
	}

}
