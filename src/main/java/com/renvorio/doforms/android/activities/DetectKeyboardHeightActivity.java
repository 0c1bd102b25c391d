/*
 * Measures the soft keyboard's height. It shows an EditText with the requested input type and
 * watches global layouts of the content view. It then finishes with RESULT_OK, returning the
 * launching intent with the input type and the measured height added. Three paths can end it: the
 * layout listener once the covered gap passes a threshold, a tap on the content view, or a
 * one-second timer. The timer does nothing if the activity is already finishing.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import com.renvorio.powereqmobile.android.R;

import java.lang.reflect.Field;

/**
 * Detects the soft keyboard height.
 */
public class DetectKeyboardHeightActivity extends Activity {

	public static final String KEYBOARD_HEIGHT = "keyboard height";
	public static final String INPUT_TYPE = "input type";

	private final String tag = this.getClass().getSimpleName();
	int inputType = InputType.TYPE_NULL;
	/**
	 * Latest gap between the root view's height and the bottom of the visible frame. It is
	 * reported even when below the threshold.
	 */
	int heightDifference = 0; // the keyboard height

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.detect_keyboard_height);

		EditText editText = (EditText) findViewById(R.id.edit_text);
		final View parentLayout = findViewById(android.R.id.content);
		parentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(tag, "onClick finish heightDifference:" + heightDifference);
				Intent intent = getIntent();
				intent.putExtra(INPUT_TYPE, inputType);
				intent.putExtra(KEYBOARD_HEIGHT, heightDifference);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		// Fallback after 1000 ms that returns whatever height has been measured so far.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				Log.i(tag, "postDelayed finish heightDifference:" + heightDifference + ", finishing:" + isFinishing());
				if (!isFinishing()) {
					Intent intent = getIntent();
					intent.putExtra(INPUT_TYPE, inputType);
					intent.putExtra(KEYBOARD_HEIGHT, heightDifference);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}, 1000);
		// Runs before inputType is read from the intent. The listener reads the field only when a
		// layout happens, by which time it is set.
		checkKeyboardHeight(parentLayout);

		// Defaults to TYPE_CLASS_TEXT when the caller passes no input type.
		inputType = getIntent().getIntExtra(INPUT_TYPE, InputType.TYPE_CLASS_TEXT);

		int orientation = getResources().getConfiguration().orientation;
		editText.setInputType(inputType);

		Log.d(tag, "onCreate orientation:" + orientation + ", inputType:" + inputType);
	}

	private void checkKeyboardHeight(final View parentLayout) {
		final ViewTreeObserver viewTreeObserver = parentLayout.getViewTreeObserver();

		Log.d(tag, "checkKeyboardHeight ViewTreeObserver isAlive:" + viewTreeObserver.isAlive());
		if (viewTreeObserver.isAlive()) {
			parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					Rect r = new Rect();
					parentLayout.getWindowVisibleDisplayFrame(r);

					int heightDiff = 0;
					parentLayout.measure(0, 0);
					// Space covered at the bottom of the screen. Example: a root height of 1920
					// and r.bottom of 1100 give 820.
					heightDiff = parentLayout.getRootView().getHeight() - r.bottom;

					Log.i(tag, "checkKeyboardHeight inputType:" + inputType + ", r.top:" + r.top + ", r.bottom:"
							+ r.bottom + ", r.height:" + r.height() + ", diff:" + heightDiff + " vs " + r.bottom / 3);

					Configuration conf = getResources().getConfiguration();

					// Stays SMALL when the reflective read fails, which selects the one-third
					// threshold.
					int screenLayout = Configuration.SCREENLAYOUT_SIZE_SMALL;

					try {
						Field screenLayoutField = conf.getClass().getDeclaredField("screenLayout"); //$NON-NLS-1$

						screenLayout = screenLayoutField.getInt(conf);
					} catch (Exception e) {
						e.printStackTrace();
					}

					int screenType = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
					Log.i(tag, "checkKeyboardHeight screenType(large:3; xlarge:4):" + screenType);

					// The threshold is a third of r.bottom, or a quarter on large and xlarge
					// screens. Example: r.bottom 1100 on a normal screen gives 366; 820 > 366, so
					// the activity finishes.
					if (heightDiff > (r.bottom / ((screenType >= Configuration.SCREENLAYOUT_SIZE_LARGE) ? 4 : 3))) {
						heightDifference = parentLayout.getRootView().getHeight() - r.bottom;

						// Removed so later layouts do not set the result and finish again.
						parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

						Intent intent = getIntent();
						intent.putExtra(INPUT_TYPE, inputType);
						intent.putExtra(KEYBOARD_HEIGHT, heightDifference);
						setResult(RESULT_OK, intent);
						finish();
					} else {
						// Below the threshold, the value is kept for the timer and tap paths.
						heightDifference = parentLayout.getRootView().getHeight() - r.bottom;
					}
				}
			});
		} else {
			// Reached from onCreate before inputType is read from the intent, so this path reports
			// TYPE_NULL and a height of 0.
			Log.i(tag, "checkKeyboardHeight 2 inputType:" + inputType + ", heightDifference:" + heightDifference);
			Intent intent = getIntent();
			intent.putExtra(INPUT_TYPE, inputType);
			intent.putExtra(KEYBOARD_HEIGHT, heightDifference);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
