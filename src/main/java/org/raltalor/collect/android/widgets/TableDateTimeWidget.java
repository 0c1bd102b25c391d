/*
 * Shows a date, time or date-time answer in a table cell or form view as read-only text, and takes
 * new values from a popup picker run by PopupControler or, through the now button, from the
 * current moment. The constructors inflate the layout and size the views. They then call
 * buildView, which calls setAnswer to format the stored answer and setDateTimeTo to seed the
 * mDatePicker/mTimePicker fields. Those two pickers, not the displayed text, are what getAnswer
 * reads back: it rebuilds a Date, fixes the fields the data type ignores, rounds it and wraps it
 * as DateData, TimeData or DateTimeData. The popup callback, clicks, focus, rotation and onLayout
 * all update the shared dateTime value and the isShowPopup/isRotateScreen flags. When
 * CommonConsts.IMPROVED_SPEED_MODE_FLAG is set, the popup controller is created lazily by
 * initPopupController before a show instead of in the constructor.
 */
package org.raltalor.collect.android.widgets;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.listeners.IPopupDispatchListener;
import com.renvorio.doforms.android.popup.PopupControler;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.views.TimePickerAdvanced;
import com.renvorio.powereqmobile.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

/**
 * Table cell widget for entering a date, time or date-time through a popup
 * picker.
 */
public class TableDateTimeWidget extends LinearLayout implements
		IFormViewQuestionWidget, IQuestionWidget, ITableLayout, IPrint,IShadedTableLayout {

	private static final String TAG = "TableDateTimeWidget";
	/**
	 * java.util.Date counts years from 1900 while DatePicker uses full years, so this is
	 * subtracted when building a Date and added when seeding a picker; for example, picker year
	 * 2024 becomes Date year 124.
	 */
	private static final int YEARSHIFT = 1900;

	/**
	 * Display-only field: its input type is TYPE_NULL, so it takes no typed text, and
	 * getCopyAnswer returns exactly what it shows.
	 */
	private EditText mDateTime;
	private Button mNowButton;

	/**
	 * These two pickers hold the value that getAnswer reads; when either is null, getAnswer
	 * returns null, so clearing a value means nulling both.
	 */
	private TimePickerAdvanced mTimePicker;
	private DatePicker mDatePicker;
	boolean isFormView = false;

	/**
	 * Last chosen value, passed to popupControler.show as the popup's starting value; null means
	 * no answer yet.
	 */
	private Date dateTime = null;
	/**
	 * View that last opened the popup; onLayout needs it non-null before it dismisses the popup
	 * after a rotation.
	 */
	private View anchor;
	private PopupControler popupControler;
	/**
	 * True from the moment a popup is requested until setData, the dismiss listener or clearAnswer
	 * resets it; the click listener and reShowPopup check it to avoid stacking or reopening
	 * popups.
	 */
	private boolean isShowPopup = false;
	/**
	 * Set by onConfigurationChanged and consumed by onLayout, which uses it to close an open popup
	 * after the screen rotates.
	 */
	private boolean isRotateScreen = false;
	/**
	 * Set by setNow so the focus listener skips opening the popup once; that listener resets it on
	 * its next focus gain.
	 */
	private boolean isSetNowClick = false;

	/**
	 * Called by PopupControler when the user finishes in the popup: a non-null date is stored
	 * together with the popup's own pickers, and a null date clears the answer.
	 */
	IPopupDispatchListener popupListener = new IPopupDispatchListener() {

		@Override
		public void setData(Date data, DatePicker datePicker,
				TimePickerAdvanced timePicker) {
			// Both branches end by clearing the popup flags and notifying the question listener,
			// so a cleared value is reported just like a chosen one.
			if (data != null && prompt != null) {
				mDateTime.setText(formatDateTime(prompt, data));
				mDatePicker = datePicker;
				mTimePicker = timePicker;
				dateTime = data;
			} else {
				dateTime = null;
				mDateTime.setText("");
				mDatePicker = null;
				mTimePicker = null;
			}
			isShowPopup = false;
			isRotateScreen = false;
			listener.onEditTextChanged(questionView);
		}

	};

	/**
	 * Fills in the current moment without showing the popup: the date comes from a freshly created
	 * DatePicker, which starts at today, and the time comes from a fresh TimePickerAdvanced.
	 */
	public void setNow() {
		isSetNowClick = true;
		mDatePicker = new DatePicker(getContext());
		mTimePicker = new TimePickerAdvanced(getContext());
		// Example: a picker reading 2024, month 2, day 5 gives new Date(124, 2, 5), which is 5
		// March 2024 at 00:00, because both APIs use zero-based months.
		dateTime = new Date(mDatePicker.getYear() - YEARSHIFT,
				mDatePicker.getMonth(), mDatePicker.getDayOfMonth());

		dateTime.setMinutes(mTimePicker.getCurrentMinute());
		dateTime.setHours(mTimePicker.getCurrentHour());
		// Without seconds, both the picker and the Date get zero seconds, so a later getAnswer
		// rebuilds the same value that is displayed here.
		if (prompt.isShowSeconds()) {
			dateTime.setSeconds(mTimePicker.getCurrentSecond());
		} else {
			mTimePicker.setCurrentSecond(0);
			dateTime.setSeconds(0);
		}
		// Rounding to the prompt's minute interval happens before display, so the text matches the
		// value getAnswer will round the same way.
		dateTime = CommonUtils.getInstance().roundingDateTime(
				prompt.getMinuteInterval(), prompt.getRounding(), dateTime);

		mDateTime.setText(formatDateTime(prompt, dateTime));
		// Focus moves to the hidden dummy field before the listener is told the answer changed.
		dummyFocus.requestFocus();
		listener.onEditTextChanged(questionView);
	}

	/**
	 * Chooses the display text from the stored answer, then seeds the pickers through
	 * setDateTimeTo; any exception is only printed, leaving whatever text was already set.
	 */
	@Override
	public void setAnswer(FormEntryPrompt prompt) {
		try {
			int dataType = prompt.getDataType();
			if (prompt.getAnswerValue() != null) {
				// A StringData answer holds text instead of a Date: the literal "today" is shown
				// as the current date in the prompt's or the type's format, and any other text is
				// shown verbatim.
				if (prompt.getAnswerValue() instanceof StringData) {
					if (prompt.getAnswerText() != null
							&& prompt.getAnswerText().equals("today")) {
						Date today = new Date();
						String formatStr = "";
						if (prompt.getDisplayFormat() != null
								&& !prompt.getDisplayFormat().equals("")) {
							formatStr = prompt.getDisplayFormat();
						} else {
							// 4: date, 6: date-time, 5: time
							if (dataType == Constants.DATATYPE_DATE) {
								formatStr = DateUtils.getDateFormat(
										getContext(), prompt);
							} else if (dataType == Constants.DATATYPE_DATE_TIME) {
								formatStr = DateUtils.getDateTimeFormat(
										getContext(), prompt);
							} else if (dataType == Constants.DATATYPE_TIME) {
								formatStr = DateUtils.getTimeFormat(
										getContext(), prompt);
							}
							// When seconds are hidden, ":ss" is removed from the pattern, so a
							// pattern such as HH:mm:ss becomes HH:mm.
							if (!prompt.isShowSeconds()) {
								formatStr = formatStr.replace(":ss", "");

								Log.i(TAG, "setTextValue formatStr:"
										+ formatStr);
							}
						}
						mDateTime.setText(DateUtils.formatDate(today, formatStr));
					} else {
						mDateTime.setText(prompt.getAnswerText());
					}

				} else {
					// Every answer that is not StringData is cast to Date here; a different value
					// type ends in the catch below.
					Date aValue = (Date) prompt.getAnswerValue().getValue();
					String formatStr = "";
					if (prompt.getDisplayFormat() != null
							&& !prompt.getDisplayFormat().equals("")) {
						formatStr = prompt.getDisplayFormat();
						// A custom display format is applied as is, with none of the midnight or
						// AM/PM handling done in the default branch.
						mDateTime.setText(DateUtils.formatDate(aValue,
								formatStr));
					} else {
						if (dataType == Constants.DATATYPE_DATE) {
							formatStr = DateUtils.getDateFormat(getContext(),
									prompt);
						} else if (dataType == Constants.DATATYPE_DATE_TIME) {
							formatStr = DateUtils.getDateTimeFormat(
									getContext(), prompt);
						} else if (dataType == Constants.DATATYPE_TIME) {
							formatStr = DateUtils.getTimeFormat(getContext(),
									prompt);
						}
						if (!prompt.isShowSeconds()) {
							formatStr = formatStr.replace(":ss", "");

							Log.i(TAG, "setTextValue formatStr:" + formatStr);
						}
						// A time answer at midnight shows DateUtils' fixed midnight texts instead
						// of a formatted clock value, with the short form used when seconds are
						// hidden.
						if (dataType == Constants.DATATYPE_TIME
								&& DateUtils.isMidnight(aValue)) {
							if (!prompt.isShowSeconds()) {
								mDateTime.setText(DateUtils.MIDNIGHT_SHORT_TEXT);
							} else {
								mDateTime.setText(DateUtils.MIDNIGHT_TEXT);
							}
						} else {
							mDateTime.setText(CommonUtils.getInstance()
									.toUpperCaseAMPM(
											DateUtils.formatDate(aValue,
													formatStr)));
						}
					}
				}
				// Runs for both kinds of answer; for StringData, setDateTimeTo seeds the pickers
				// with the current moment.
				setDateTimeTo(prompt.getAnswerValue());
				// Editing is locked only once an answer exists; an unanswered cell stays editable
				// even when the prompt disallows editing.
				if (!prompt.isAllowEdit()) {
					mDateTime.setEnabled(false);
					mNowButton.setVisibility(View.GONE);
				}
			} else {
				// No answer: all value state is cleared, and so is the popup's, so a later show
				// does not start from a stale selection.
				mDateTime.setText("");
				dateTime = null;
				mDatePicker = null;
				mTimePicker = null;
				if (popupControler != null) {
					popupControler.clearAnswer();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private QuestionView questionView;
	private QuestionView.OnQuestionViewChangeListener listener;
	/**
	 * Assigned only after buildView has run in the constructors, so buildView and setAnswer must
	 * use their parameter; later callbacks such as getAnswer and setNow use this field.
	 */
	FormEntryPrompt prompt;

	/**
	 * Grid-cell constructor: the views must be found before buildView runs, and the popup
	 * controller must exist before initControlListener, which registers its dismiss listener when
	 * speed mode is off.
	 */
	public TableDateTimeWidget(Context context, FormEntryPrompt prompt,
			final QuestionView questionView,
			QuestionView.OnQuestionViewChangeListener listener) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		isFormView = false;
		ViewGroup parentLayout = (ViewGroup) inflater.inflate(
				R.layout.date_time_widget_grid, this, true);
		mNowButton = (Button) parentLayout.findViewById(R.id.mNowButton);
		mDateTime = (EditText) parentLayout.findViewById(R.id.mDateTime);
		dummyFocus = (EditText) parentLayout.findViewById(R.id.dummy_focus2);

		mDateTime.setInputType(InputType.TYPE_NULL);

		if (prompt.isShadedButton(getContext())) {
			mNowButton.setBackgroundDrawable(prompt
					.getShadedButtonDrawable(getContext()));
			mNowButton
					.setTextColor(prompt.getShadedButtonTextColor(getContext()));
		}

		Resources r = getContext().getResources();

		float margin = r.getDimension(R.dimen.table_image_button_margin);

		// Example: a margin dimension of 2px becomes 4px around the button; the vertical padding
		// doubles that to 8px, so with a 48px minimum row height the button is given 40px.
		margin = margin * 2;

		float heightPadding = margin * 2;

		float row_min_height = r.getDimension(R.dimen.table_row_min_height);

		int heightByPadding = (int) (row_min_height - heightPadding);

		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) mNowButton
				.getLayoutParams();
		layout.topMargin = (int) margin;
		layout.bottomMargin = (int) margin;
		layout.rightMargin = (int) margin;

		mDateTime.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.tablet_table_edit_text_cell_border));
		mDateTime.setTextAppearance(getContext(),
				R.style.TabletStringWidgetText);
		// The text size grows by the prompt's table size factor; for example, 20px with a factor
		// of 0.5 becomes 30px.
		mDateTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDateTime
				.getTextSize()
				+ (mDateTime.getTextSize() * prompt.getTableTextSize()));

		layout = (RelativeLayout.LayoutParams) mDateTime
				.getLayoutParams();

		// The text field gets no margins so that it fills the cell inside its bordered background.
		layout.leftMargin = 0;
		layout.topMargin = 0;
		layout.bottomMargin = 0;
		layout.rightMargin = 0;

		StringWidget.setTablePadding(getContext(), mDateTime);

		StringWidget.makeHeightByPadding(heightByPadding, mNowButton);

		buildView(prompt);

		this.questionView = questionView;
		questionView.setFormEntryPrompt(prompt);
		this.listener = listener;
		this.prompt = prompt;
		if (!CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
			popupControler = new PopupControler(getContext(), popupListener, prompt);
		}

		initControlListener();
	}

	/**
	 * @param formView
	 *            : dummy parameter selecting the form view layout
	 */
	public TableDateTimeWidget(Context context, FormEntryPrompt prompt,
			final QuestionView questionView,
			QuestionView.OnQuestionViewChangeListener listener,
			boolean formView) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The form view skips the grid's margin and height calculations and relies on the shading
		// padding helpers instead.
		isFormView = true;
		ViewGroup parentLayout = (ViewGroup) inflater.inflate(
				R.layout.date_time_widget_form_view, this, true);
		mNowButton = (Button) parentLayout.findViewById(R.id.mNowButton);
		mDateTime = (EditText) parentLayout.findViewById(R.id.mDateTime);
		dummyFocus = (EditText) parentLayout.findViewById(R.id.dummy_focus2);

		mDateTime.setTextAppearance(getContext(),
				R.style.TabletStringWidgetText);

		mDateTime.setInputType(InputType.TYPE_NULL);

		// The edit-text background is removed here, unlike the grid version, which installs a cell
		// border drawable.
		mDateTime.setBackgroundDrawable(null);

		StringWidget.setShadingFormViewPadding(getContext(), mDateTime);

		StringWidget.makeHeightByPadding(mDateTime, mNowButton);

		StringWidget.setShadingLRPadding(getContext(), mDateTime);

		if (prompt.isShadedButton(getContext())) {
			mNowButton.setBackgroundDrawable(prompt
					.getShadedButtonDrawable(getContext()));
			mNowButton
					.setTextColor(prompt.getShadedButtonTextColor(getContext()));
		}

		buildView(prompt);

		this.questionView = questionView;
		questionView.setFormEntryPrompt(prompt);
		this.listener = listener;
		this.prompt = prompt;
		if (!CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
			popupControler = new PopupControler(getContext(), popupListener, prompt);
		}
		initControlListener();
	}

	/**
	 * Lazy creation used in speed mode: the first call creates the controller and a dismiss
	 * listener that clears the popup flags; later calls change nothing.
	 */
	void initPopupController() {
		Log.i(TAG, "initPopupController popupControler:" + popupControler);
		if (popupControler == null) {
			popupControler = new PopupControler(getContext(),
					popupListener, prompt);
			popupControler
					.setOnDismissListener(new PopupControler.OnDismissListener() {

						@Override
						public void onDismiss() {
							Log.i(TAG, "onDismiss Listener");
							isShowPopup = false;
							isRotateScreen = false;
						}
					});
		}
	}

	/**
	 * Hidden field that takes focus away from mDateTime; buildView sets it to accept no input and
	 * show no cursor.
	 */
	EditText dummyFocus;

	/**
	 * Both a focus gain and a click on the text can open the popup, but only after the question
	 * listener approves and only when the prompt is not read-only; only the click path checks
	 * isShowPopup first.
	 */
	private void initControlListener() {
		mDateTime.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.i(TAG, "onFocusChange v:" + v + ": focus:" + hasFocus);
				if (hasFocus) {
					boolean isFocusChanged = true;
					if (listener != null) {
						// A false return blocks the popup; the log message ties it to the current
						// answer failing to save.
						isFocusChanged = listener.onFocusChanged(questionView,
								true);
					}
					if (isFocusChanged && !prompt.isReadOnly()) {
						if (!isSetNowClick) {
							Log.i(TAG, "setOnFocusChangeListener onFocusChange");
							InputMethodManager inputManager = (InputMethodManager) getContext()
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							inputManager.hideSoftInputFromWindow(
									mDateTime.getWindowToken(), 0);
							anchor = v;
							isShowPopup = true;
							isRotateScreen = false;

							if (CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
								initPopupController();
							}
							// The popup opens at the current value, or with no value when dateTime
							// is null.
							popupControler.show(v, dateTime);
							popupControler.setAnimStyle(5);
						}
						isSetNowClick = false;
					} else {
						Log.d(TAG,
								"onClick not act due to saving current answer not valid!");
					}
				}
			}
		});
		mDateTime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View clickedView) {

				try {
					Log.i(TAG, "setOnClickListener OnClickListener");
					boolean isClicked = true;
					if (listener != null) {
						isClicked = listener.onButtonClicked(questionView);
					}
					if (isClicked && !prompt.isReadOnly()) {

						if (!isShowPopup) {
							InputMethodManager inputManager = (InputMethodManager) getContext()
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							inputManager.hideSoftInputFromWindow(
									mDateTime.getWindowToken(), 0);

							// Focus goes to the hidden dummy field before the popup opens, so
							// mDateTime does not keep it.
							dummyFocus.requestFocus();
							anchor = clickedView;
							isShowPopup = true;
							isRotateScreen = false;
							if (CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
								initPopupController();
							}
							popupControler.show(clickedView, dateTime);
							popupControler.setAnimStyle(5);
						}
						// Reports the click as a focus gain as well; the return value is ignored
						// because the popup is already handled.
						if (listener != null) {
							listener.onFocusChanged(questionView, true);
						}
					} else {
						Log.d(TAG,
								"onClick not act due to saving current answer not valid!");
					}
				} catch (ActivityNotFoundException e) {
					Log.e(TAG, e.toString());
				}

			}
		});
		// The listener can be registered here only when the controller was created eagerly; in
		// speed mode the controller is still null, and initPopupController registers the same
		// listener later.
		if (!CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
			popupControler
					.setOnDismissListener(new PopupControler.OnDismissListener() {

						@Override
						public void onDismiss() {
							Log.i(TAG, "onDismiss Listener");
							isShowPopup = false;
							isRotateScreen = false;
						}
					});
		}
	}

	/**
	 * Builds value-holding pickers from an answer: StringData uses the current moment, and a Date
	 * answer is copied field by field; for example, Date year 124, month 2, date 5 seeds the
	 * picker with (2024, 2, 5).
	 */
	private void setDateTimeTo(IAnswerData answerData) {
		if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
			Log.i(TAG, "setDateTimeTo " + answerData);
		if (answerData != null) {
			Date d;
			if (answerData instanceof StringData) {
				d = new Date();
			} else {
				d = (Date) answerData.getValue();
			}
			if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
				Log.i(TAG, "setDateTimeTo d.getYear() " + d.getYear());
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mDatePicker = (DatePicker) inflater.inflate(
					R.layout.date_picker_with_startyear, null, true);

			mTimePicker = new TimePickerAdvanced(getContext());

			mDatePicker.init(d.getYear() + YEARSHIFT, d.getMonth(),
					d.getDate(), null);
			// A midnight value sets the hour to 24, which getAnswer turns back into the 2 January
			// midnight value for time answers, so the round trip keeps midnight distinct from the
			// start of the day.
			if (DateUtils.isMidnight(d)) {
				mTimePicker.setCurrentHour(24);
				mTimePicker.setCurrentMinute(0);
				mTimePicker.setCurrentSecond(0);
			} else {
				mTimePicker.setCurrentHour(d.getHours());
				mTimePicker.setCurrentMinute(d.getMinutes());
				mTimePicker.setCurrentSecond(d.getSeconds());
			}

			dateTime = d;

		} else {
			mDateTime.setText("");
			dateTime = null;
			mDatePicker = null;
			mTimePicker = null;
		}
	}

	/**
	 * Returns the formatted text as displayed, not the stored Date.
	 */
	public String getCopyAnswer() {
		return mDateTime.getText().toString();
	}

	/**
	 * Returns null when either picker is missing. Otherwise it rebuilds the date from the picker,
	 * replaces the fields the data type ignores, rounds the result and wraps it for the data type;
	 * any other type gives null.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public IAnswerData getAnswer() {
		IAnswerData data = null;
		Date answer = null;
		if (mDatePicker != null && mTimePicker != null) {
			answer = new Date(mDatePicker.getYear() - YEARSHIFT,
					mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
			mTimePicker.clearFocus();

			if (prompt.getDataType() == Constants.DATATYPE_TIME) {
				// hour 24 stands for midnight at the end of the day
				if (mTimePicker.getCurrentHour() == 24) {
					// Time answers are pinned to 1 January 1970; hour 24 becomes 00:00 on 2
					// January, so midnight at the end of the day differs from 00:00 on 1 January.
					answer.setYear(70);
					answer.setMonth(0);
					answer.setDate(2);
					answer.setHours(0);
					answer.setMinutes(0);
					answer.setSeconds(0);
				} else {
					answer.setYear(70);
					answer.setMonth(0);
					answer.setDate(1);
					answer.setHours(mTimePicker.getCurrentHour());
					answer.setMinutes(mTimePicker.getCurrentMinute());
					answer.setSeconds(mTimePicker.getCurrentSecond());
				}
			} else {
				// Date answers drop the picker time, so for example 14:30 on 5 March becomes 00:00
				// on 5 March before rounding.
				if (prompt.getDataType() == Constants.DATATYPE_DATE) {
					answer.setHours(0);
					answer.setMinutes(0);
					answer.setSeconds(0);
				} else {
					answer.setHours(mTimePicker.getCurrentHour());
					answer.setMinutes(mTimePicker.getCurrentMinute());
					answer.setSeconds(mTimePicker.getCurrentSecond());
				}
			}
			answer = CommonUtils.getInstance().roundingDateTime(
					prompt.getMinuteInterval(), prompt.getRounding(), answer);

		}
		if (answer != null && prompt != null) {
			int dataType = prompt.getDataType();
			switch (dataType) {
			case Constants.DATATYPE_DATE_TIME:
				data = new DateTimeData(answer);
				break;
			case Constants.DATATYPE_TIME:
				data = new TimeData(answer);
				break;
			case Constants.DATATYPE_DATE:
				data = new DateData(answer);
				break;
			}
		}

		return data;
	}

	/**
	 * Resets the display, the value, both pickers and the popup flags, and clears any selection
	 * the popup controller holds.
	 */
	@Override
	public void clearAnswer() {
		isShowPopup = false;
		isRotateScreen = false;
		mDateTime.setText("");
		dateTime = null;
		mDatePicker = null;
		mTimePicker = null;
		if (popupControler != null) {
			popupControler.clearAnswer();
		}

	}

	/**
	 * Runs from the constructors before the prompt field is set, so it works only with its
	 * parameter, which the now-button listener also captures.
	 */
	@Override
	public void buildView(final FormEntryPrompt prompt) {

		mDateTime.setHorizontallyScrolling(false);
		mDateTime.setSingleLine(false);

		if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
			Log.i(TAG, "is prompt null here? " + (prompt == null));

		setAnswer(prompt);

		// hide soft keyboard
		mDateTime.setFocusable(false);
		dummyFocus.setInputType(InputType.TYPE_NULL);
		dummyFocus.setCursorVisible(false);

		// Read-only mode disables the text and the now button and greys the text of any seeded
		// pickers, so the answer can be seen but not changed.
		if (prompt.isReadOnly()) {
			mDateTime.setFocusable(false);
			mDateTime.setClickable(false);
			mDateTime.setTextColor(getContext().getResources().getColor(
					R.color.readonly_text_color));
			mNowButton.setVisibility(View.GONE);

			if (mDatePicker != null) {
				mDatePicker.setFocusable(false);
				mDatePicker.setClickable(false);
				mDatePicker.setLongClickable(false);
				setReadOnlyText(getContext(), mDatePicker);
			}

			if (mTimePicker != null) {
				mTimePicker.setFocusable(false);
				mTimePicker.setClickable(false);
				mTimePicker.setLongClickable(false);
				setReadOnlyText(getContext(), mTimePicker);
			}

			setFocusable(false);
			setClickable(false);
			setLongClickable(false);

		} else {

			mDateTime.setTextColor(prompt.getAnswerTextColor(getContext(),
					mDateTime.getTextColors()));

		}

		// The prompt can hide the now button even when the cell is editable.
		if (!prompt.isShowNowBtn()) {
			mNowButton.setVisibility(View.GONE);
		}
		mNowButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {

					boolean isClicked = true;
					if (listener != null) {
						isClicked = listener.onButtonClicked(questionView);
					}
					if (isClicked) {

						// With the date-time picker option the button opens the popup anchored to
						// the text field; without it, the button writes the current moment through
						// setNow.
						if (prompt.isUsedDateTimePicker()) {
							InputMethodManager inputManager = (InputMethodManager) getContext()
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							inputManager.hideSoftInputFromWindow(
									mDateTime.getWindowToken(), 0);
							anchor = v;

							isShowPopup = true;
							isRotateScreen = false;

							if (CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
								initPopupController();
							}
							popupControler.show(mDateTime, dateTime);
							popupControler.setAnimStyle(5);
						} else {
							setNow();
						}
					} else {
						Log.d(TAG,
								"onClick not act due to saving current answer not valid!");
					}
				} catch (ActivityNotFoundException e) {
					Log.e(TAG, e.toString());
				}
			}
		});

		if (prompt.hasJustification()) {
			// 0: left, 1: center, 2: right
			if (prompt.getAnswerJustification() == 0) {
				mDateTime.setGravity(Gravity.LEFT);
			} else if (prompt.getAnswerJustification() == 1) {
				mDateTime.setGravity(Gravity.CENTER_HORIZONTAL);
			} else if (prompt.getAnswerJustification() == 2) {
				mDateTime.setGravity(Gravity.RIGHT);
			}
		}
		// Date-only questions label the button with the today string instead of its layout text.
		if (prompt.getDataType() == Constants.DATATYPE_DATE) {
			mNowButton.setText(getContext().getResources().getString(
					R.string.widget_date_today));
		}

		if (prompt.isGrayCaptionText()) {
			mDateTime.setHint(prompt.getLongText());
			mDateTime.setHintTextColor(Color.GRAY);
		}

		// Picks the button icon by type: time, date-time, and calendar for everything else,
		// including date.
		if (prompt.isUseImage()) {
			if (prompt.getDataType() == Constants.DATATYPE_TIME) {
				ImageUtils.setIcon(getContext(), mNowButton, R.drawable.time);
			} else if (prompt.getDataType() == Constants.DATATYPE_DATE_TIME) {
				ImageUtils.setIcon(getContext(), mNowButton,
						R.drawable.date_time);
			} else {
				ImageUtils.setIcon(getContext(), mNowButton,
						R.drawable.calendar);
			}
		}
	}

	/**
	 * Recursively walks the child views, greying every TextView leaf and descending into nested
	 * groups; EditText children count as TextViews here.
	 */
	private static void setReadOnlyText(Context context, ViewGroup viewGroup) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View v = viewGroup.getChildAt(i);

			if (v instanceof ViewGroup) {
				setReadOnlyText(context, (ViewGroup) v);
			} else if (v instanceof TextView) {

				((TextView) v).setTextColor(context.getResources().getColor(
						R.color.readonly_text_color));
			}
		}
	}

	/**
	 * Only hides the soft keyboard for this window; it does not move focus into the widget.
	 */
	@Override
	public void setFocus(Context context) {
		InputMethodManager inputManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
	}

	@Override
	public QuestionView getQuesionView() {
		return questionView;
	}

	/**
	 * Dismisses the popup if the controller has been created; a null controller in speed mode
	 * means there is nothing to close.
	 */
	@Override
	public void cleanUp() {
		Log.i(TAG, "cleanUp");
		if (popupControler != null) {
			popupControler.dismiss();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(TAG, "onConfigurationChanged TableDateTimeWidget");
		// Only records the rotation; the popup is handled in the next onLayout.
		isRotateScreen = true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
			Log.i(TAG, "onLayout TableDateTimeWidget isShowPopup: "
					+ isShowPopup);
		// After a rotation with the popup open, the popup is dismissed, focus goes to the dummy
		// field and the anchor is re-enabled; isShowPopup is cleared only if the controller's
		// dismiss callback runs.
		if (anchor != null && isShowPopup && isRotateScreen) {
			if (popupControler != null) {
				popupControler.dismiss();
			}
			isRotateScreen = false;
			dummyFocus.requestFocus();
			anchor.setEnabled(true);
		}
	}

	

	/**
	 * A custom display format wins. Otherwise the pattern depends on the data type, with ":ss"
	 * removed when seconds are hidden and AM/PM upper-cased at the end; an unknown type produces
	 * an empty string.
	 */
	public String formatDateTime(FormEntryPrompt prompt, Date newDateTime) {
		String _formatDateTime = "";
		String formatStr = "";
		if (prompt.getDisplayFormat() != null
				&& !prompt.getDisplayFormat().equals("")) {
			formatStr = prompt.getDisplayFormat();
			_formatDateTime = DateUtils.formatDate(newDateTime,
					prompt.getDisplayFormat());
		} else {
			// The type comes from the field, not the parameter; both current callers pass that
			// same field.
			int dataType = this.prompt.getDataType();
			switch (dataType) {
			case Constants.DATATYPE_DATE:
				// Calculated date questions use the full date-time pattern; the others use the
				// fixed MM/dd/yyyy pattern.
				if (prompt.isCalculate()) {
					if (prompt.isMilitaryTime()) {
						formatStr = DateUtils.DATE_TIME_FORMAT_24H;
					} else {
						formatStr = DateUtils.DATE_TIME_FORMAT_12H;
					}
				} else {
					formatStr = "MM/dd/yyyy";
				}

				if (!prompt.isShowSeconds()) {
					formatStr = formatStr.replace(":ss", "");

					Log.i(TAG, "formatDateTime dateFormat:" + formatStr);
				}

				_formatDateTime = new SimpleDateFormat(formatStr).format(Long
						.valueOf(newDateTime.getTime()));
				break;
			case Constants.DATATYPE_TIME:
				if (prompt.isMilitaryTime()) {
					formatStr = DateUtils.TIME_FORMAT_24H;
				} else {
					formatStr = DateUtils.TIME_FORMAT_12H;
				}

				if (!prompt.isShowSeconds()) {
					formatStr = formatStr.replace(":ss", "");

					Log.i(TAG, "formatDateTime dateFormat:" + formatStr);
				}

				_formatDateTime = new SimpleDateFormat(formatStr).format(Long
						.valueOf(newDateTime.getTime()));
				// The midnight text replaces the clock value only in 24-hour mode; in 12-hour mode
				// midnight is shown as formatted.
				if (prompt.isMilitaryTime()) {
					if (DateUtils.isMidnight(newDateTime)) {
						if (prompt.isShowSeconds()) {
							_formatDateTime = DateUtils.MIDNIGHT_TEXT;
						} else {
							_formatDateTime = DateUtils.MIDNIGHT_SHORT_TEXT;
						}
					}
				}
				break;
			case Constants.DATATYPE_DATE_TIME:

				if (prompt.isMilitaryTime()) {
					formatStr = DateUtils.DATE_TIME_FORMAT_24H;
				} else {
					formatStr = DateUtils.DATE_TIME_FORMAT_12H;
				}

				if (!prompt.isShowSeconds()) {
					formatStr = formatStr.replace(":ss", "");

					Log.i(TAG, "formatDateTime dateFormat:" + formatStr);
				}

				_formatDateTime = new SimpleDateFormat(formatStr).format(Long
						.valueOf(newDateTime.getTime()));
				break;
			}
		}
		return CommonUtils.getInstance().toUpperCaseAMPM(_formatDateTime);
	}

	/**
	 * Formats a millisecond time with the given pattern and returns an empty string when
	 * formatting throws, for example on an invalid pattern.
	 */
	private String formatDate(String dateFormat, long time) {
		String _formatDateTime = "";
		try {
			_formatDateTime = new SimpleDateFormat(dateFormat).format(Long
					.valueOf(time));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return _formatDateTime;
	}

	/**
	 * Width measures the widest sample text for the type with the field's paint, then adds both
	 * borders, the now button's width and right margin when the button is visible, and the text
	 * padding. For example, 100px of text, a 1px border, a 40px button with a 4px margin and 8px
	 * padding on each side gives 162.
	 */
	@Override
	public int getMinimumWidth() {
		Paint p = new Paint();

		p.setTextSize(mDateTime.getTextSize());
		p.setTypeface(mDateTime.getTypeface());

		int dataType = this.prompt.getDataType();

		// widest sample text for each data type
		String formatStr = "";
		float pixel = 0.0f;
		switch (dataType) {
		case Constants.DATATYPE_DATE:
			formatStr = "99/99/9999";
			pixel = p.measureText(formatStr);

			break;
		case Constants.DATATYPE_TIME:
			formatStr = "99:99:99";
			if (!prompt.isMilitaryTime()) {
				formatStr = formatStr + " " + "AM";
			}
			pixel = p.measureText(formatStr);

			break;
		case Constants.DATATYPE_DATE_TIME:
			formatStr = "99/99/9999" + " " + "99:99:99";
			if (!prompt.isMilitaryTime()) {
				formatStr = formatStr + " " + "AM";
			}
			pixel = p.measureText(formatStr);

			break;
		default:
			formatStr = "99:99:99";

			pixel = p.measureText(formatStr);

		}
		RelativeLayout.LayoutParams pNow = (RelativeLayout.LayoutParams) mNowButton
				.getLayoutParams();
		int w = 0;
		if (mNowButton.getVisibility() != View.GONE) {
			// measure(0, 0) passes UNSPECIFIED specs, so the button reports its natural width.
			mNowButton.measure(0, 0);

			w = mNowButton.getMeasuredWidth() + pNow.rightMargin;
		}

		float borderWidth = 0.0f;

		borderWidth = getResources().getDimension(R.dimen.shading_border_width);

		return (Math.round(pixel + (borderWidth * 2)) + w
				+ mDateTime.getPaddingLeft() + mDateTime.getPaddingRight());
	}

	/**
	 * Does not open anything; it only arms isPerformAction for a later showPopup, and only when no
	 * popup is showing and the prompt is editable and either allows edits or has no answer yet.
	 */
	@Override
	public void performAction() {

		Log.i(TAG, "performAction isShowPopup:" + isShowPopup);

		if (!isShowPopup) {
			if (prompt != null) {
				if (!prompt.isReadOnly()) {
					// In effect this is "edit allowed, or no answer value"; a read-only prompt or
					// an open popup leaves the flag unchanged.
					if (prompt.isAllowEdit()
							|| (!prompt.isAllowEdit() && (prompt
									.getAnswerValue() == null || prompt
									.getAnswerValue().getValue() == null))) {
						isPerformAction = true;
					} else {
						isPerformAction = false;
					}
				}
			}
		}
	}
	
	boolean isPerformAction = false;

	public void dismissPopup() {		
		Log.i(TAG, "dismissPopup isShowPopup:" + isShowPopup);
		if (isShowPopup) {
			if (popupControler != null) {
				popupControler.dismiss();
			}
		}
	}	

	/**
	 * Consumes the flag armed by performAction, so each performAction opens at most one popup
	 * anchored to the text field.
	 */
	public void showPopup() {
		Log.i(TAG, "showPopup 1 isShowPopup:" + isShowPopup);
		if (isPerformAction) {
			isPerformAction = false;
			anchor = mDateTime;
			isShowPopup = true;
			isRotateScreen = false;
			if (CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
				initPopupController();
			}
			popupControler.show(mDateTime, dateTime);
			popupControler.setAnimStyle(5);
		}
	}

	/**
	 * Acts only while a popup is marked as shown: it dismisses the popup first unless the keyboard
	 * is showing, then shows it again with the given text width.
	 */
	public void reShowPopup(int textWidth, boolean bKeyBoardShowed) {
		
		Log.i(TAG, "showPopup 2 isShowPopup:" + isShowPopup + ", bKeyBoardShowed:" + bKeyBoardShowed);
		if (isShowPopup) {
			if (!bKeyBoardShowed) {
				if (popupControler != null) {
					popupControler.dismiss();
				}
			}
			isPerformAction = false;
			anchor = mDateTime;
			isShowPopup = true;
			isRotateScreen = false;
			if (CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
				initPopupController();
			}
			popupControler.show(mDateTime, dateTime, textWidth, true);
			popupControler.setAnimStyle(5);
		}
	}

	@Override
	public void setShadedTextColor(ColorStateList colors) {
		mDateTime.setTextColor(colors);
	}

	/**
	 * Returning false tells the input framework that this view is not a text editor.
	 */
	@Override
	public boolean onCheckIsTextEditor() {
		return false;
	}

	@Override
	public void hideNoPrintView(String textValue) {
		// Hides the now button whatever textValue holds.
		if (mNowButton != null) {
			mNowButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a Date on 2 January 1970 at 00:00:00 local time from the current moment, then
	 * compares it with Date.equals, which compares millisecond values.
	 */
	public boolean isMidnight(Date time) {
		Date midnight = new Date();
		midnight.setYear(70);
		midnight.setMonth(0);
		midnight.setDate(2);
		midnight.setHours(0);
		midnight.setMinutes(0);
		midnight.setSeconds(0);

		if (midnight.equals(time)) {
			return true;
		}

		return false;
	}

	@Override
	public void setReadOnly(boolean isReadOnly) {
	}
}
