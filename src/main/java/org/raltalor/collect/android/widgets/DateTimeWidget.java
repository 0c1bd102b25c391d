/*
 * A form widget for entering a date, and optionally a time, through a date picker and a custom
 * time picker. It shows the chosen value as formatted text and turns it into an answer object.
 * buildView must run before setTextValue, getAnswer or the buttons are used: it stores the prompt
 * that those methods read, sets up the pickers and the date listener, and loads the saved answer
 * or the current time. The text view also marks emptiness: while it shows the EMPTY_STRING
 * placeholder, getAnswer returns null. Date-only mode hides the time picker and shortens both the
 * placeholder and the format.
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
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.views.TimePickerAdvanced;
import com.renvorio.powereqmobile.android.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryPrompt;

public class DateTimeWidget extends LinearLayout implements
        IQuestionWidget, IShadedTableLayout {

    private FormEntryPrompt prompt;
    private TimePickerAdvanced mTimePicker;
    private DatePicker mDatePicker;
    private DatePicker.OnDateChangedListener mDateListener;
    private boolean bAutoStamp;
    /**
     * Placeholder for "no answer". getAnswer and dispatchRestoreInstanceState compare the text
     * view against it, so it must match what setTextValue(false) last wrote. The date-only
     * constructor and setTextValue both reassign it.
     */
    private String EMPTY_STRING = "__/__/____ __:__:__";
    private String mDateTimeFormatString = DateUtils.DEFAULT_DATE_TIME_FORMAT;
    private boolean bDateOnly = false;

    private Button mNowButton;
    private Button mClearButton;

    /**
     * The deprecated java.util.Date constructor counts years from 1900, so a picker year of 2024
     * becomes 124 and is added back when a Date is read.
     */
    private static final int YEARSHIFT = 1900;

    private TextView mTextValue;

    public DateTimeWidget(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.date_time_widget, this, true);

        mTimePicker = (TimePickerAdvanced) findViewById(R.id.timePicker);
        mDatePicker = (DatePicker) findViewById(R.id.datePicker);
        mNowButton = (Button) findViewById(R.id.now_button);
        mClearButton = (Button) findViewById(R.id.clear_button);
        mTextValue = (TextView) findViewById(R.id.date_time_value);

    }

    /**
     * Inflates the same layout as the other constructor. When bDateOnly is true it also hides the
     * time picker and shortens the placeholder and format; getAnswer then returns DateData instead
     * of DateTimeData.
     */
    public DateTimeWidget(Context context, boolean bDateOnly) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.date_time_widget, this, true);

        mTimePicker = (TimePickerAdvanced) findViewById(R.id.timePicker);
        mDatePicker = (DatePicker) findViewById(R.id.datePicker);
        mNowButton = (Button) findViewById(R.id.now_button);
        mClearButton = (Button) findViewById(R.id.clear_button);
        mTextValue = (TextView) findViewById(R.id.date_time_value);

        this.bDateOnly = bDateOnly;

        if (bDateOnly) {
            mTimePicker.setVisibility(View.GONE);
            EMPTY_STRING = "__/__/____";
            mDateTimeFormatString = "MM/dd/yyyy";
        }
    }

    /**
     * Moves both pickers to the current moment but then writes the placeholder, so the answer
     * reads as empty. The Now button follows this with setTextValue(true) to fill it in.
     */
    @Override
    public void clearAnswer() {
        Calendar c = new GregorianCalendar();
        mDatePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
                .get(Calendar.DATE), mDateListener);
        mTimePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(c.get(Calendar.MINUTE));
        mTimePicker.setCurrentSecond(c.get(Calendar.SECOND));
        setTextValue(false);
    }

    /**
     * With true, it builds a Date from both pickers, rounds it by the prompt's minute interval and
     * rounding mode, and writes the formatted result. With false, it writes the placeholder. The
     * prompt is dereferenced on both paths, so buildView must have run first.
     */
    public void setTextValue(boolean string) {
        if (string) {

            Date date = new Date(mDatePicker.getYear() - YEARSHIFT, mDatePicker
                    .getMonth(), mDatePicker.getDayOfMonth());
            // The Date starts at midnight of the picked day; the hours, minutes and seconds are
            // then taken from the time picker.
            date.setMinutes(mTimePicker.getCurrentMinute());
            date.setHours(mTimePicker.getCurrentHour());
            date.setSeconds(mTimePicker.getCurrentSecond());

            date = CommonUtils.getInstance().roundingDateTime(
                    prompt.getMinuteInterval(), prompt.getRounding(), date);

            String formatStr = null;

            // A non-empty display format from the prompt wins. Otherwise a 12h or 24h pattern is
            // picked from the picker's mode, then replaced by the date pattern for the date data
            // type, and finally the ":ss" part is removed if seconds are hidden.
            if (prompt != null && prompt.getDisplayFormat() != null
                    && !prompt.getDisplayFormat().equals("")) {
                formatStr = prompt.getDisplayFormat();
            } else {
                if (!mTimePicker.is24HourView()) {
                    formatStr = DateUtils.DATE_TIME_FORMAT_12H;
                } else {
                    formatStr = DateUtils.DATE_TIME_FORMAT_24H;
                }
                // date-only data type
                if (prompt.getDataType() == Constants.DATATYPE_DATE) {
                    formatStr = "MM/dd/yyyy";
                }
                if (!prompt.isShowSeconds()) {
                    formatStr = formatStr.replace(":ss", "");
                    Log.i("DateTimeWidget", "setTextValue formatStr:" + formatStr);
                }
            }
            String formatedStringDate = DateUtils.formatDate(date, formatStr);
            mTextValue.setText(formatedStringDate);
        } else {
            // When seconds are hidden and the widget is not date-only, the placeholder drops its
            // seconds slot. The field keeps this shorter value, so later emptiness checks compare
            // against it.
            if (!prompt.isShowSeconds() && !bDateOnly) {
                EMPTY_STRING = "__/__/____ __:__";
            }
            mTextValue.setText(EMPTY_STRING);

        }
    }

    public void hideValueAndButtons() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.text_button_holder);
        if (ll != null) {
            ll.setVisibility(View.GONE);
        }
    }

    public boolean isAutoStamp() {
        return bAutoStamp;
    }

    @Override
    public IAnswerData getAnswer() {
        mDatePicker.clearFocus();
        mTimePicker.clearFocus();
        IAnswerData answer = null;
        // An empty answer is detected only by the text matching the placeholder; the picker values
        // are ignored in that case.
        if (mTextValue.getText().toString().equals(EMPTY_STRING)) {
            return answer;
        }

        mDatePicker.clearFocus();
        // Repeats the Date building and rounding in setTextValue, so the stored answer matches the
        // displayed text.
        Date date = new Date(mDatePicker.getYear() - YEARSHIFT, mDatePicker
                .getMonth(), mDatePicker.getDayOfMonth());

        mTimePicker.clearFocus();
        date.setHours(mTimePicker.getCurrentHour());
        date.setMinutes(mTimePicker.getCurrentMinute());
        date.setSeconds(mTimePicker.getCurrentSecond());

        date = CommonUtils.getInstance().roundingDateTime(
                prompt.getMinuteInterval(), prompt.getRounding(), date);

        // The answer type follows the constructor flag, not the prompt's data type.
        if (bDateOnly) {
            answer = new DateData(date);
        } else {
            answer = new DateTimeData(date);
        }
        return answer;
    }

    @Override
    public void buildView(final FormEntryPrompt prompt) {

        // Captured when buildView runs. The date listener uses it as the fallback date for
        // read-only prompts with no answer, and also as a scratch calendar for month lengths,
        // which overwrites it.
        Calendar cReadOnly = new GregorianCalendar();

        this.prompt = prompt;

        if (!prompt.isShowSeconds()) {
            mTimePicker.hideSeconds();
        }

        // An interval of 1 allows every minute; otherwise the picker is limited to the prompt's
        // interval.
        if (!prompt.isLimitUserToIntervalValue()) {
            mTimePicker.setmMinuteInterval(1);
        } else {
            mTimePicker.setmMinuteInterval(prompt.getMinuteInterval());
        }

        if (!prompt.isReadOnly()) {
            mDatePicker.setFocusable(true);
            mDatePicker.setEnabled(true);
            mTimePicker.setFocusable(true);
            mTimePicker.setEnabled(true);
        } else {
            mDatePicker.setFocusable(false);
            mTimePicker.setFocusable(false);

            mDatePicker.setFocusable(false);
            mDatePicker.setClickable(false);
            mDatePicker.setLongClickable(false);
            setReadOnlyText(getContext(), mDatePicker);

            mTimePicker.setFocusable(false);
            mTimePicker.setClickable(false);
            mTimePicker.setLongClickable(false);
            setReadOnlyText(getContext(), mTimePicker);

            mTextValue.setFocusable(false);
            mTextValue.setClickable(false);
            mTextValue.setLongClickable(false);
            mTextValue.setTextColor(getContext().getResources().getColor(
                    R.color.readonly_text_color));

            this.setFocusable(false);
            this.setClickable(false);
            this.setLongClickable(false);
        }

        // time data type
        if (prompt.getDataType() == Constants.DATATYPE_TIME && prompt.isMilitaryTime() == true) {
            mTimePicker.setAllowedMidnight(true);
        }

        mTimePicker.setIs24HourView(prompt.isMilitaryTime());

        // Refreshes the text first, then does nothing if the picker already shows the reported
        // date. Otherwise a read-only prompt is snapped back to its answer, or to the buildView
        // time, and an editable one has its day clamped.
        mDateListener = new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                // Runs before any check, so every date change fills the text, even if it showed
                // the placeholder.
                setTextValue(true);
                if (view.getYear() == year && view.getMonth() == monthOfYear
                        && view.getDayOfMonth() == dayOfMonth) {
                    return;
                }

                if (prompt.isReadOnly()) {

                    if (prompt.getAnswerValue() != null) {
                        Date date = (Date) prompt.getAnswerValue().getValue();
                        view.updateDate(date.getYear() + YEARSHIFT, date.getMonth(), date
                                .getDate());
                    } else {
                        view.updateDate(cReadOnly.get(Calendar.YEAR), cReadOnly
                                .get(Calendar.MONTH), cReadOnly.get(Calendar.DATE));
                    }
                } else {

                    // clamp the day to the last day of the selected month
                    cReadOnly.set(year, monthOfYear, 1);
                    // The day is set to 1 first so the month cannot roll over. Example: moving
                    // from Jan 31 to Feb 2023 sets Feb 1, the maximum is 28, and day 31 becomes
                    // 28.
                    int daysInThisMonth = cReadOnly.getActualMaximum(Calendar.DAY_OF_MONTH);

                    if (dayOfMonth > daysInThisMonth) {
                        view.updateDate(year, monthOfYear, daysInThisMonth);
                    } else {
                        view.updateDate(year, monthOfYear, dayOfMonth);
                    }

                }
            }
        };

        mTimePicker
                .setOnTimeChangedListener(new TimePickerAdvanced.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(
                            TimePickerAdvanced timePickerAdvanced, int hour, int minute,
                            int second) {
                        setTextValue(true);
                    }
                });

        try {
            prompt.getAnswerText();
            // A StringData answer is replaced by the current time; any other answer value is cast
            // to Date. Any exception falls to the catch and shows the placeholder.
            if (prompt.getAnswerValue() != null) {
                Date date;
                if (prompt.getAnswerValue() instanceof StringData) {
                    date = new Date();
                } else {
                    date = (Date) prompt.getAnswerValue().getValue();
                }

                mDatePicker.init(date.getYear() + YEARSHIFT, date.getMonth(), date
                        .getDate(), mDateListener);
                mTimePicker.setCurrentHour(date.getHours());
                mTimePicker.setCurrentMinute(date.getMinutes());
                mTimePicker.setCurrentSecond(date.getSeconds());

                setTextValue(true);

                // When editing is not allowed, a saved answer is locked the same way as a
                // read-only prompt, and Now and Clear are hidden.
                if (!prompt.isAllowEdit()) {
                    mNowButton.setVisibility(View.GONE);
                    mClearButton.setVisibility(View.GONE);
                    mDatePicker.setFocusable(false);
                    mTimePicker.setFocusable(false);

                    mDatePicker.setFocusable(false);
                    mDatePicker.setClickable(false);
                    mDatePicker.setLongClickable(false);
                    setReadOnlyText(getContext(), mDatePicker);

                    mTimePicker.setFocusable(false);
                    mTimePicker.setClickable(false);
                    mTimePicker.setLongClickable(false);
                    setReadOnlyText(getContext(), mTimePicker);

                    mTextValue.setFocusable(false);
                    mTextValue.setClickable(false);
                    mTextValue.setLongClickable(false);
                    mTextValue.setTextColor(getContext().getResources().getColor(
                            R.color.readonly_text_color));

                    this.setFocusable(false);
                    this.setClickable(false);
                    this.setLongClickable(false);
                }
            } else {
                // No answer: the pickers start at now but the text shows the placeholder, so
                // getAnswer returns null until a picker changes or Now is tapped.
                Date date = new Date();
                mDatePicker.init(date.getYear() + YEARSHIFT, date.getMonth(), date
                        .getDate(), mDateListener);
                mTimePicker.setCurrentHour(date.getHours());
                mTimePicker.setCurrentMinute(date.getMinutes());
                mTimePicker.setCurrentSecond(date.getSeconds());

                setTextValue(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            setTextValue(false);
        }

        if (!prompt.isShowNowBtn()) {
            mNowButton.setVisibility(View.GONE);
        }

        // Now and Clear stay visible on read-only prompts, but they are disabled.
        mNowButton.setEnabled(!prompt.isReadOnly());
        mNowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAnswer();
                // Zeroing the seconds keeps hidden, non-zero seconds out of the answer.
                if (!prompt.isShowSeconds()) {
                    mTimePicker.setCurrentSecond(0);
                }
                setTextValue(true);
            }
        });

        // date-only data type
        if (prompt.getDataType() == Constants.DATATYPE_DATE) {
            mNowButton.setText(getContext().getResources().getString(R.string.widget_date_today));
        }

        mClearButton.setEnabled(!prompt.isReadOnly());
        mClearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear only writes the placeholder; the pickers keep their values.
                setTextValue(false);
            }
        });

        // Until buildView reaches this line, isAutoStamp returns false.
        bAutoStamp = prompt.isAutoStamp();
    }

    /**
     * Moves the pickers without changing the text, so a placeholder stays and getAnswer still
     * returns null. It passes mDateListener, which is null until buildView creates it.
     */
    public void setAnswer(Date d) {

        mDatePicker.init(d.getYear() + YEARSHIFT, d.getMonth(), d.getDate(),
                mDateListener);
        mTimePicker.setCurrentHour(d.getHours());
        mTimePicker.setCurrentMinute(d.getMinutes());
        mTimePicker.setCurrentSecond(d.getSeconds());

    }

    /**
     * Recurses into nested groups; each child, whether a group or not, also loses click, focus and
     * long-click.
     */
    private static void setReadOnlyText(Context con, ViewGroup par) {
        for (int i = 0; i < par.getChildCount(); i++) {
            View v = par.getChildAt(i);
            if (v instanceof ViewGroup) {
                setReadOnlyText(con, (ViewGroup) v);
            } else if (v instanceof TextView) {
                ((TextView) v).setTextColor(con.getResources().getColor(
                        R.color.readonly_text_color));
            }
            v.setClickable(false);
            v.setFocusable(false);
            v.setLongClickable(false);
        }
    }

    @Override
    public void setFocus(Context context) {
        // hide keyboard
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only hides the soft keyboard; no child view is given focus.
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    public void refresh() {

    }

    /**
     * Reads the text before super restores the children. If it was the placeholder, it is written
     * again afterwards so an empty answer stays empty.
     */
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        String testState = mTextValue.getText().toString();
        super.dispatchRestoreInstanceState(container);
        if (testState.equals(EMPTY_STRING)) {
            setTextValue(false);
        }
    }

    @Override
    public void setShadedTextColor(ColorStateList color) {
        // Shading changes only the value text's color.
        mTextValue.setTextColor(color);
    }
}
