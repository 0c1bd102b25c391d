/*
 * Presents a time question as a time picker with a text readout and Now and Clear buttons.
 * buildView must run first: it stores the prompt that setTextValue and getAnswer read, configures
 * the picker, loads any existing answer and wires the listeners. The readout holds the answer
 * state: while it shows the placeholder, getAnswer returns null; otherwise the picker's hour,
 * minute and second become a rounded TimeData. Hour 24, possible when midnight is allowed, is
 * stored as 00:00:00 on the day after the base date.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.views.TimePickerAdvanced;
import com.renvorio.powereqmobile.android.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * Displays a TimePicker widget.
 *
 */
public class TimeWidget extends LinearLayout implements IQuestionWidget,
		IShadedTableLayout {
	private TimePickerAdvanced mTimePicker;
	private TextView mTextValue;
	private Button mNowButton;
	private Button mClearButton;

	/**
	 * Date reused between getAnswer calls; for data types other than TIME its day part is kept and
	 * only the time fields are replaced.
	 */
	private Date currentAnswer = null;
	private FormEntryPrompt prompt;
	/**
	 * Placeholder shown when there is no answer; setTextValue shortens it to the hours-and-minutes
	 * form when seconds are hidden, and getAnswer compares the readout against it.
	 */
	private String EMPTY_STRING = "__:__:__";

	public TimeWidget(final Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.time_widget, this, true);

		mTimePicker = (TimePickerAdvanced) findViewById(R.id.timePicker2);

		mNowButton = (Button) findViewById(R.id.now_button2);
		mClearButton = (Button) findViewById(R.id.clear_button);
		mTextValue = (TextView) findViewById(R.id.date_time_value);
	}

	/*
	 * Allow current answer to be null
	 */
	@Override
	public void clearAnswer() {
		// Moves the picker to the current clock time but shows the placeholder, so getAnswer
		// reports no answer until a value is set.
		Calendar c = new GregorianCalendar();
		mTimePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setCurrentMinute(c.get(Calendar.MINUTE));
		mTimePicker.setCurrentSecond(c.get(Calendar.SECOND));
		setTextValue(false);
	}

	public void setTextValue (boolean hasValue) {
		if (hasValue) {
			// getting string with building time first
			Date selectedDate = new Date(1970 - DateUtils.YEARSHIFT, 0, 1);
			// Hour 24 is end-of-day midnight, so it becomes 00:00:00 on day 2 of the base date
			// instead of day 1 and compares later than every other time of that day.
			if (mTimePicker.getCurrentHour() == 24) {
				selectedDate.setDate(2);
				selectedDate.setHours(0);
				selectedDate.setMinutes(0);
				selectedDate.setSeconds(0);

			} else {
				selectedDate.setHours(mTimePicker.getCurrentHour());
				selectedDate.setMinutes(mTimePicker.getCurrentMinute());
				selectedDate.setSeconds(mTimePicker.getCurrentSecond());
			}
			// Rounds to the prompt's minute interval before formatting, so the readout matches the
			// value getAnswer later returns.
			Date newData = CommonUtils.getInstance().roundingDateTime(prompt.getMinuteInterval(), prompt.getRounding(), selectedDate);
			String formatStr = DateUtils.DEFAULT_TIME_FORMAT;
			// An explicit display format takes precedence; otherwise the pattern follows the
			// picker's 12- or 24-hour mode, with seconds dropped when they are hidden.
			if(prompt != null && prompt.getDisplayFormat() != null
					&& !prompt.getDisplayFormat().equals("")){
				String strValue = DateUtils.formatDate(newData, prompt.getDisplayFormat());
				mTextValue.setText(strValue);
			}else{
				if (!mTimePicker.is24HourView()) {
					formatStr = DateUtils.TIME_FORMAT_12H;
				} else {
					formatStr = DateUtils.TIME_FORMAT_24H;
				}
				if (!prompt.isShowSeconds()) {
					// removing seconds
					formatStr = formatStr.replace(":ss", "");
					Log.i("TimeWidget", "setTextValue formatStr:" + formatStr);
				}

				// In 24-hour mode a midnight value is shown as fixed midnight text instead of
				// being formatted.
				if (prompt.isMilitaryTime()
						&& DateUtils.isMidnight(newData)){
					if (prompt.isShowSeconds()) {
						mTextValue.setText(DateUtils.MIDNIGHT_TEXT);
					} else {
						mTextValue.setText(DateUtils.MIDNIGHT_SHORT_TEXT);
					}
				} else {
					String strValue = DateUtils.formatDate(newData,
							formatStr);
					mTextValue.setText(strValue);
				}
			}
		} else {
			// removing seconds text
			if (!prompt.isShowSeconds()) {
				EMPTY_STRING = "__:__";
			}
			mTextValue.setText(EMPTY_STRING);

		}
	}

	public void hideValueAndButtons() {
		LinearLayout lo = (LinearLayout)this
				.findViewById(R.id.text_button_holder);
		if (lo != null) {
			lo.setVisibility(View.GONE );
		}
	}

	@Override
	public IAnswerData getAnswer() {
		mTimePicker.clearFocus();
		if (mTextValue.getText().toString().equals(EMPTY_STRING)) {
			return null;
		} else {
			mTimePicker.clearFocus();
			if (currentAnswer == null) {
				currentAnswer = new Date();
			}

			// TIME answers are anchored to the same base day as the readout, so only the time of
			// day varies; hour 24 again moves to day 2.
			if (prompt.getDataType() == Constants.DATATYPE_TIME) {
				if (mTimePicker.getCurrentHour() == 24) {
					currentAnswer.setYear(1970 - DateUtils.YEARSHIFT);
					currentAnswer.setMonth(0);
					currentAnswer.setDate(2);
					currentAnswer.setHours(0);
					currentAnswer.setMinutes(0);
					currentAnswer.setSeconds(0);
				} else {
					currentAnswer.setYear(1970 - DateUtils.YEARSHIFT);
					currentAnswer.setMonth(0);
					currentAnswer.setDate(1);
					currentAnswer.setHours(mTimePicker.getCurrentHour());
					currentAnswer.setMinutes(mTimePicker.getCurrentMinute());
					currentAnswer.setSeconds(mTimePicker.getCurrentSecond());
				}
			} else {
				currentAnswer.setMinutes(mTimePicker.getCurrentMinute());
				currentAnswer.setHours(mTimePicker.getCurrentHour());
				currentAnswer.setSeconds(mTimePicker.getCurrentSecond());
			}

			currentAnswer = CommonUtils.getInstance().roundingDateTime(prompt.getMinuteInterval(), prompt.getRounding(), currentAnswer);
			return new TimeData(currentAnswer);
		}
	}

	@Override
	public void buildView(final FormEntryPrompt prompt) {
		// Stored first because setTextValue, called below, reads the prompt.
		this.prompt = prompt;

		if (!prompt.isShowSeconds()) {
			// dont show seconds...
			mTimePicker.hideSeconds();
		}

		if (prompt.isReadOnly() == false) {
			mTimePicker.setFocusable(true);
			mTimePicker.setEnabled(true);
		} else {
			mTimePicker.setFocusable(false);
			mTimePicker.setFocusable(false);
			mTimePicker.setClickable(false);
			mTimePicker.setLongClickable(false);

			setReadOnlyText(getContext(), mTimePicker);

			mTextValue.setFocusable(false);
			mTextValue.setClickable(false);
			mTextValue.setLongClickable(false);
			mTextValue.setTextColor(getContext().getResources().getColor(
					R.color.readonly_text_color));

			// the widget as a whole...
			this.setFocusable(false);
			this.setClickable(false);
			this.setLongClickable(false);
		}

		if (prompt.getDataType() == Constants.DATATYPE_TIME) {

			if (prompt.isMilitaryTime()) {
				mTimePicker.setAllowedMidnight(true);
			}
		}

        // Set before the stored answer is loaded and formatted, because setTextValue picks its
        // pattern from the picker's 24-hour mode.
        mTimePicker.setIs24HourView(prompt.isMilitaryTime());

		if (prompt.getAnswerValue() != null) {
			// A string answer carries no time to copy, so the current date and time are shown
			// instead; otherwise only hour, minute and second are copied onto today's date.
			if (prompt.getAnswerValue() instanceof StringData) {
				// generating date based on current day
				currentAnswer = new Date();
			} else {
				Date dTime = (Date) prompt.getAnswerValue().getValue();

				currentAnswer = new Date();
				currentAnswer.setMinutes(dTime.getMinutes());
				currentAnswer.setHours(dTime.getHours());
				currentAnswer.setSeconds(dTime.getSeconds());
			}

			mTimePicker.setCurrentMinute(currentAnswer.getMinutes());
			mTimePicker.setCurrentHour(currentAnswer.getHours());
			mTimePicker.setCurrentSecond(currentAnswer.getSeconds());

			setTextValue(true);
			// An existing answer that may not be edited locks the picker and hides both buttons,
			// even when the question itself is not read-only.
			if (!prompt.isAllowEdit()) {
				mNowButton.setVisibility(View.GONE);
				mClearButton.setVisibility(View.GONE);
				mTimePicker.setFocusable(false);
				mTimePicker.setFocusable(false);
				mTimePicker.setClickable(false);
				mTimePicker.setLongClickable(false);

				setReadOnlyText(getContext(), mTimePicker);

				mTextValue.setFocusable(false);
				mTextValue.setClickable(false);
				mTextValue.setLongClickable(false);
				mTextValue.setTextColor(getContext().getResources().getColor(
						R.color.readonly_text_color));

				// the widget as a whole...
				this.setFocusable(false);
				this.setClickable(false);
				this.setLongClickable(false);
			}
		} else {
			setTextValue(false);
		}

		mTimePicker
				.setOnTimeChangedListener(new TimePickerAdvanced.OnTimeChangedListener() {
					@Override
					public void onTimeChanged(TimePickerAdvanced view, int hour,
											  int minute, int second) {
						setTextValue(true);
					}

				});

		if (!prompt.isShowNowBtn()) {
			mNowButton.setVisibility(GONE);
		}

		mNowButton.setEnabled(!prompt.isReadOnly());
		// Now jumps to the current time; when seconds are hidden they are zeroed so the stored
		// time carries none.
		mNowButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// set the picker to the current time
				clearAnswer();
				if (!prompt.isShowSeconds()) {
					mTimePicker.setCurrentSecond(0);
				}
				setTextValue(true);
			}
		});

		mClearButton.setEnabled(!prompt.isReadOnly());
		// Clear only resets the readout; the picker keeps its values, but getAnswer returns null
		// because the text equals the placeholder.
		mClearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setTextValue(false);
			}
		});

		// Without the interval limit the picker steps by single minutes, though the answer is
		// still rounded to the prompt's interval.
		if (!prompt.isLimitUserToIntervalValue()) {
			mTimePicker.setmMinuteInterval(1);
		} else {
			mTimePicker.setmMinuteInterval(prompt.getMinuteInterval());
		}

	}

	/**
	 * Walks the view tree depth-first, greying every TextView and making every descendant, groups
	 * included, non-clickable and non-focusable.
	 */
	private static void setReadOnlyText(Context c, ViewGroup vg) {
		int childCount = vg.getChildCount();
		for (int i = 0; i < childCount; ++i) {
			View child = vg.getChildAt(i);
			if (child instanceof ViewGroup) {
				TimeWidget
						.setReadOnlyText(c, (ViewGroup) child);
			} else if (child instanceof TextView) {
				((TextView) child).setTextColor(c.getResources().getColor(
						R.color.readonly_text_color));
			}
			child.setClickable(false);
			child.setFocusable(false);
			child.setLongClickable(false);
		}
	}

	@Override
	public void setFocus(Context context) {
		// hide the soft keypad if it was open
		InputMethodManager inputManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Time input needs no keyboard, so focusing this question closes any open soft keyboard.
		inputManager.hideSoftInputFromWindow(getWindowToken(), 0);
	}

	@Override
	protected void dispatchRestoreInstanceState(
			SparseArray<Parcelable> container) {
		// The readout is read before the superclass restores the picker, and the placeholder is
		// reapplied afterwards so a cleared answer stays cleared after the restore.
		String textBeforeRotation = mTextValue.getText().toString();
		// this should handle restoring the timepicker.
		super.dispatchRestoreInstanceState(container);
		if (textBeforeRotation.equals(EMPTY_STRING)) {
			setTextValue(false);
		}
	}

	@Override
	public void setShadedTextColor(ColorStateList csl) {
		mTextValue.setTextColor(csl);
	}

    public void refresh() {

    }
}
