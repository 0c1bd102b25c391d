/*
 * Host activity that shows one support fragment passed in its launching intent as a serializable
 * extra under KEY_FRAGMENT_VIEW. It places the fragment in a LinearLayout built in code and
 * finishes at once when no fragment arrives or the extra has the wrong type. Idle checking from
 * the base class is switched off, and the back key goes to the fragment first when it is an
 * EmptyBaseFragment.
 */
package com.renvorio.doforms.android.activities;

import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.fragments.EmptyBaseFragment;

public class doFormsEmptyFragment extends doFormsFragmentActivity {
	private static final String TAG = doFormsEmptyFragment.class.getSimpleName();
	public static final String KEY_FRAGMENT_VIEW = doFormsEmptyFragment.class.getName();

	private android.support.v4.app.Fragment mainFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			mainFragment = (android.support.v4.app.Fragment) getIntent()
					.getSerializableExtra(KEY_FRAGMENT_VIEW);
			// The extra is removed once read, so later reads of this intent no longer carry the
			// fragment.
			getIntent().removeExtra(KEY_FRAGMENT_VIEW);
		} catch (ClassCastException e) {
			Log.d(TAG, "Cast exception: " + e.getMessage());
		}
		if (mainFragment == null) {
			Log.w(TAG, "There is no fragment here! Close it!");
			finish();
			return;
		}

		// The container needs an id so the transaction can target it.
		final int FRAGMENT_VIEW_ID = 2208;
		LinearLayout mainView = new LinearLayout(this);
		mainView.setId(FRAGMENT_VIEW_ID);
		setContentView(mainView);

		android.support.v4.app.FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
		tran.replace(FRAGMENT_VIEW_ID, mainFragment);
		tran.commit();
	}

	/**
	 * Empty overrides keep the idle checker from running while this host is shown.
	 */
	@Override
	protected void idleChecking() {
	}

	@Override
	protected void removeIdleChecking() {
	}

    @Override
    public void onBackPressed() {
        boolean consumed = false;
        if (mainFragment instanceof EmptyBaseFragment) {
            // A true result means the fragment handled back, so the activity stays open.
            consumed = ((EmptyBaseFragment)mainFragment).onBackPressed();
        }
        if (!consumed) {
            super.onBackPressed();
        }
    }
}
