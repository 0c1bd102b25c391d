/*
 * Lets a form question be answered with date and time pickers and shows the picked value as
 * formatted text. buildView inflates the layout and wires the pickers and buttons. It hides
 * whichever picker a date-only or time-only question does not need, then loads the prompt's
 * answer, or the current moment, into the pickers. User changes to either picker reformat the text
 * through setTextValue, enable Set and post a focus change to the listener; isSettingAnswer
 * suppresses this while code fills the pickers. getAnswer rebuilds a rounded Date from the pickers
 * and wraps it by data type, returning null while the text shows the empty placeholder.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.views.TimePickerAdvanced;
import com.renvorio.powereqmobile.android.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public class DateTimeFormViewWidget extends LinearLayout implements IFormViewQuestionWidget, IQuestionWidget{

	/**
	 * Placeholder shown when there is no value. getAnswer compares the label against it, so
	 * buildView narrows it per data type before any text is written.
	 */
	private String EMPTY_STRING = "__/__/____ __:__:__";
	/**
	 * Pattern rewritten by buildView and setTextValue to match the data type and the 12/24-hour
	 * mode; later calls reuse whatever was last stored.
	 */
	private String DATE_FORMAT_STRING = "MM/dd/yy HH:mm:ss";
	private String DATE_FORMAT_STRING_12H = "MM/dd/yy hh:mm:ss aa";
	private String TIME_FORMAT_STRING_12H = "hh:mm:ss aa";
	private final String DATE_FORMAT = "MM/dd/yy";
	private final String DATE_TIME_FORMAT = "MM/dd/yy HH:mm:ss";
	private final String TIME_FORMAT = "HH:mm:ss";
	private final String DATE_TIME_FORMAT_12H = "MM/dd/yy hh:mm:ss aa";
	private final String TIME_FORMAT_12H = "hh:mm:ss aa";
	private QuestionView questionView;
	
	private FormEntryPrompt prompt;
	private LayoutInflater mInflater;
	private DatePicker mDatePicker;
	private TimePickerAdvanced mTimePicker;
	private DatePicker.OnDateChangedListener mDateListener;
	private TextView mTextValue;
	private Button mNowButton;
	private Button mSetButton;
	private QuestionView.OnQuestionViewChangeListener listener;

	public DateTimeFormViewWidget(Context context, FormEntryPrompt prompt, QuestionView questionView, QuestionView.OnQuestionViewChangeListener listener) {
		super(context);
		this.prompt = prompt;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		this.questionView = questionView;
		questionView.setFormEntryPrompt(prompt);
		
		this.listener = listener;
		this.prompt = prompt;
		buildView(prompt);
		
		Log.i(TAG,"VERSION.SDK:" + Build.VERSION.SDK);
		// Build.VERSION.SDK is a string and is parsed here. The chaining runs after buildView so
		// the inflated pickers' EditTexts already exist.
		if(Integer.valueOf(Build.VERSION.SDK) >= 10){
			setAllOnEditorActionListeners();
		}
	}

	/**
	 * True while code fills the pickers, so their change callbacks neither rewrite the text nor
	 * enable Set nor notify the listener.
	 */
	private boolean isSettingAnswer= false;
	public void buildView(final FormEntryPrompt prompt) {

		// Captured by the date listener, which uses it both to clamp the day and as the fallback
		// date for read-only prompts.
		final Calendar cal = new GregorianCalendar();
		ViewGroup dateTimeSelector = (ViewGroup) mInflater.inflate(R.layout.date_time_form_view, this, true);		
		mTimePicker = (TimePickerAdvanced) dateTimeSelector.findViewById(R.id.timePicker);
		mDatePicker = (DatePicker) dateTimeSelector.findViewById(R.id.datePicker);

		mNowButton = (Button) dateTimeSelector.findViewById(R.id.now_button);
		mSetButton = (Button) dateTimeSelector.findViewById(R.id.set_button);

		mTextValue = (TextView) dateTimeSelector.findViewById(R.id.date_time_value);

		mDateListener = new DatePicker.OnDateChangedListener() {
			
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				
				Log.i(TAG,"onDateChanged isSettingAnswer:"+isSettingAnswer);
				if(!isSettingAnswer){
					setTextValue(true);
					// Posting defers the listener call until the current picker event has
					// finished.
					new Handler().post(new Runnable() {
						public void run() {
							listener.onFocusChanged(questionView, true);
						}
					});
					mSetButton.setEnabled(true);
				}
				
				// Nothing more is done when the picker already holds the reported date.
				if (view.getYear() == year && view.getMonth() == monthOfYear
						&& view.getDayOfMonth() == dayOfMonth) {
					return;
				}
				
				
				Log.i(TAG,"onDateChanged view.updateDate");
				
				// A read-only prompt snaps the picker back to the stored answer, or to the
				// captured calendar's date when there is no answer.
				if(prompt.isReadOnly()){
					if(prompt.getAnswerValue()!= null){
						Date date = (Date) prompt.getAnswerValue().getValue();
						// Date.getYear counts years from 1900, so 1900 is added for the picker,
						// the same shift as YEARSHIFT.
						view.updateDate(date.getYear()+1900, date.getMonth(), date.getDate());	
					}else{
						view.updateDate(cal.get(Calendar.YEAR), cal
								.get(Calendar.MONTH), cal
								.get(Calendar.DAY_OF_MONTH));	
					}
				}else{
					// clamp the day to the last day of the chosen month
					cal.set(year, monthOfYear, 1);
					// For February of a non-leap year the maximum is 28, so a reported day 31
					// becomes 28.
					int dom = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
					if (dayOfMonth > dom) {
						view.updateDate(year, monthOfYear, dom);
					} else {
						view.updateDate(year, monthOfYear, dayOfMonth);						
					}
				}
			}
		};

		mDatePicker.setEnabled(!prompt.isReadOnly());
		// Midnight is allowed only for time-only questions in 24-hour mode.
		if (prompt.getDataType() == Constants.DATATYPE_TIME && prompt.isMilitaryTime() )
			mTimePicker.setAllowedMidnight(true); 
		mTimePicker.setIs24HourView(prompt.isMilitaryTime());
		mTimePicker.setOnTimeChangedListener(new TimePickerAdvanced.OnTimeChangedListener() {
			
			public void onTimeChanged(TimePickerAdvanced view, int hourOfDay, int minute, int second) {
				Log.i(TAG,"onTimeChanged isSettingAnswer:"+isSettingAnswer);
				if(!isSettingAnswer){					
					setTextValue(true);
					mSetButton.setEnabled(true);
					new Handler().post(new Runnable() {
						public void run() {
							listener.onFocusChanged(questionView, true);
						}
					});					
				}				
			}
		});
		mTimePicker.setEnabled(!prompt.isReadOnly());
		
		// Runs before the answer is loaded so the placeholder and pattern already match the type
		// when setAnswer writes the text.
		switch (prompt.getDataType()) {
		case Constants.DATATYPE_TIME:
			mDatePicker.setVisibility(GONE);
			EMPTY_STRING = "__:__:__";
			DATE_FORMAT_STRING = "HH:mm:ss";
			break;
		case Constants.DATATYPE_DATE:
			
			mTimePicker.setVisibility(GONE);
			EMPTY_STRING = "__/__/____";
			DATE_FORMAT_STRING = "MM/dd/yy";
			break;
		case Constants.DATATYPE_DATE_TIME:
			break;
		default:
			break;
		}
		
		try {
			if (prompt != null && prompt.getAnswerValue() != null) {
				Date date;
				// A StringData answer holds text rather than a Date, so the pickers get the
				// current moment and setAnswer decides what text to show.
				if (prompt.getAnswerValue() instanceof StringData) {
					date = new Date();
				} else {
					date = (Date) prompt.getAnswerValue().getValue();
				}
				
				isSettingAnswer= true;
				mDatePicker.init(date.getYear() + YEARSHIFT, date.getMonth(), date
						.getDate(), mDateListener);				
				mTimePicker.setCurrentHour(date.getHours());
				mTimePicker.setCurrentMinute(date.getMinutes());
				mTimePicker.setCurrentSecond(date.getSeconds());	
				isSettingAnswer= false;
				setAnswer(prompt);

			} else {				
				// With no answer the pickers show now, but setAnswer writes the placeholder, so
				// getAnswer returns null until the user changes a picker.
				Date date = new Date();
				
				isSettingAnswer= true;				
				mDatePicker.init(date.getYear() + YEARSHIFT, date.getMonth(), date
						.getDate(), mDateListener);
				mTimePicker.setCurrentHour(date.getHours());
				mTimePicker.setCurrentMinute(date.getMinutes());
				mTimePicker.setCurrentSecond(date.getSeconds());
				isSettingAnswer= false;
				setAnswer(prompt);	
			}

			
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while loading leaves the placeholder showing.
			setTextValue(false);
		}

		// Now resets the pickers to the current moment, shows it formatted and notifies the
		// listener at once. Set is disabled because there is nothing further to commit.
		mNowButton.setEnabled(!prompt.isReadOnly());
		mNowButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearAnswer();
				mSetButton.setEnabled(false);
				setTextValue(true);
				listener.onFocusChanged(questionView, true);
				listener.onEditTextChanged(questionView);
			}
		});

		// Set starts disabled and is enabled only by user picker changes. Clicking it notifies the
		// listener and disables it again.
		mSetButton.setEnabled(false);
		mSetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSetButton.setEnabled(false);
				listener.onFocusChanged(questionView, true);
				listener.onEditTextChanged(questionView);
			}
		});
	}
	
	/**
	 * Pads single digits: 7 gives "07", 12 gives "12".
	 */
	public String checkDigit(int number) {
	    return number <= 9 ? "0" + number : String.valueOf(number);
	}
	
	@Override
	public void performAction(){
		
	}
	
	@Override
	public void clearAnswer() {
		Calendar cal = new GregorianCalendar(); 
		mDatePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), mDateListener);
		mTimePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
		mTimePicker.setCurrentSecond(cal.get(Calendar.SECOND));
		setTextValue(false);
	}

	/**
	 * With hasValue false this shows the placeholder. Otherwise it builds a Date from both
	 * pickers, subtracting 1900 because the Date constructor takes years from 1900. It rounds the
	 * result with the prompt's minute interval and rounding, then picks the pattern by type. A
	 * date-time question in 24-hour view keeps the pattern already stored.
	 */
	public void setTextValue(boolean hasValue) {
		String date_format_pattern = "";
		if(hasValue){
			Date date = new Date(mDatePicker.getYear() - YEARSHIFT, mDatePicker.getMonth(),
					mDatePicker.getDayOfMonth());
			date.setMinutes(mTimePicker.getCurrentMinute());
			date.setHours(mTimePicker.getCurrentHour());
			date.setSeconds(mTimePicker.getCurrentSecond());
			date = CommonUtils.getInstance().roundingDateTime(prompt.getMinuteInterval(), prompt.getRounding(), date);
			switch (prompt.getDataType()) {
			case Constants.DATATYPE_DATE_TIME: {
				if (!mTimePicker.is24HourView())
					DATE_FORMAT_STRING = DATE_FORMAT_STRING_12H;
				break;
			}
				
			case Constants.DATATYPE_DATE: {
				DATE_FORMAT_STRING = "MM/dd/yy";
				break;
			}
				
			case Constants.DATATYPE_TIME: {
				DATE_FORMAT_STRING = "HH:mm:ss";
				if (!mTimePicker.is24HourView())
					DATE_FORMAT_STRING = TIME_FORMAT_STRING_12H;
				break;
			}
				
			default:
				break;
			}
			date_format_pattern = DATE_FORMAT_STRING;
			// The millisecond long is boxed to a Long, which SimpleDateFormat formats as a time
			// value.
			String strDate = new SimpleDateFormat(date_format_pattern).format(date.getTime());
			mTextValue.setText(strDate);	
		}else{
			mTextValue.setText(EMPTY_STRING);	
		}
		
	}
	private boolean bAutoStamp;
	public boolean isAutoStamp() {
		return bAutoStamp;
	}

	public IAnswerData getAnswer() {
		// The placeholder means no value, so null is returned and the pickers are not read.
		if(mTextValue.getText().toString().equals(EMPTY_STRING)){
			return null;
		}
		
		IAnswerData data = null;
		Date date = null;
		
		if(mDatePicker!= null && mTimePicker!=null){
			// Rebuilt the same way as in setTextValue, so the stored answer matches the shown
			// text.
			date = new Date(mDatePicker.getYear() - YEARSHIFT, mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
			mTimePicker.clearFocus();
			date.setHours(mTimePicker.getCurrentHour());
			date.setMinutes(mTimePicker.getCurrentMinute());
			date.setSeconds(mTimePicker.getCurrentSecond());
			date = CommonUtils.getInstance().roundingDateTime(prompt.getMinuteInterval(), prompt.getRounding(), date);
		}
		
		// Unknown data types, or a missing prompt, give null.
		if(date!=null && prompt!= null){
			switch (prompt.getDataType()) {
			case Constants.DATATYPE_DATE_TIME:
				data = new DateTimeData(date);
				break;
			case Constants.DATATYPE_DATE:
				data = new DateData(date);
				break;
			case Constants.DATATYPE_TIME:
				data = new TimeData(date);
				break;
			default:
				break;
			}
		}
		
		return data;
	}

	/**
	 * Writes the label from the prompt's answer. Only Date-valued answers are also pushed into the
	 * pickers; text answers change the label alone.
	 */
	public void setAnswer(FormEntryPrompt prompt) {
		String formatString;
		String strDate;
		int dataType = prompt.getDataType();
		
		if ( prompt.getAnswerValue() != null) {
			Date date = new Date();
			if (prompt.getAnswerValue() instanceof StringData) {
				// The literal text "today" is shown as the current moment, formatted by type and
				// by the prompt's 12/24-hour setting. Any other text is shown as it stands.
				if(prompt.getAnswerText() != null && (prompt.getAnswerText().equals("today"))){
					date = new Date();
					
					switch (dataType) {
					case Constants.DATATYPE_DATE:
						formatString = "MM/dd/yy";
						break;
					case Constants.DATATYPE_TIME:
						formatString = "HH:mm:ss";
						if(!prompt.isMilitaryTime()){
							formatString = "hh:mm:ss aa";
						}
						break;
					case Constants.DATATYPE_DATE_TIME:
						formatString = "MM/dd/yy HH:mm:ss";
						if(!prompt.isMilitaryTime()){
							formatString = "MM/dd/yy hh:mm:ss aa";
						}
						break;
					default:
						formatString = "";
						break;
					}					
					strDate = formatDate(formatString, date.getTime());
					mTextValue.setText(strDate);	
				}else{
					mTextValue.setText(prompt.getAnswerText());					
				}
				
			} else {
				date = (Date) prompt.getAnswerValue().getValue();
				switch (dataType) {
				case Constants.DATATYPE_DATE:
					formatString = "MM/dd/yy";
					break;
				case Constants.DATATYPE_TIME:
					formatString = "HH:mm:ss";
					if(!prompt.isMilitaryTime()){
						formatString = "hh:mm:ss aa";
					}
					break;
				case Constants.DATATYPE_DATE_TIME:
					formatString = "MM/dd/yy HH:mm:ss";
					if(!prompt.isMilitaryTime()){
						formatString = "MM/dd/yy hh:mm:ss aa";
					}
					break;
				default:
					formatString = "";
					break;
				}
				
				strDate = formatDate(formatString, date.getTime());
				mTextValue.setText(strDate);		
				
				
				// The flag keeps the picker callbacks from treating this load as a user edit, and
				// Set is disabled because the pickers now match the stored answer.
				isSettingAnswer= true;
				mDatePicker.init(date.getYear() + YEARSHIFT, date.getMonth(), date
						.getDate(), mDateListener);
				mTimePicker.setCurrentHour(date.getHours());
				mTimePicker.setCurrentMinute(date.getMinutes());
				mTimePicker.setCurrentSecond(date.getSeconds());
				
				mSetButton.setEnabled(false);	
				isSettingAnswer= false;
				
				
			}
		} else {
			// A missing answer shows the placeholder, so getAnswer returns null.
			mTextValue.setText(EMPTY_STRING);	
		}
	}
	
	@Override
	public QuestionView getQuesionView() {
		return questionView;
	}
	
	/**
	 * Any formatting exception gives "".
	 */
	private String formatDate(String format, long millis){
		try {
			String strDate = new SimpleDateFormat(format).format(millis);
			return strDate;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	private static final String TAG = "DateTimeFormViewWidget";
	private static final int YEARSHIFT = 1900;

	/**
	 * EditTexts found inside the pickers in layout order, filled by setAllOnEditorActionListeners.
	 */
	Vector<View> mFocusList = new Vector<View>();  
	
	@Override
	public View findFocus() {
		if(mFocusList.size() >0){
			View firstFocus = mFocusList.get(0);
			Log.i(TAG,"findFocus firstFocus: "+firstFocus);
			return firstFocus;
		}
		Log.i(TAG,"findFocus super.findFocus()");
		return super.findFocus();
	}
	
	/**
	 * Walks the tree depth-first and skips the picker hidden for time-only or date-only questions.
	 * Inside a group, the first direct EditText child is added and returned at once, so that
	 * group's later children are not visited.
	 */
	private View collectFocusableEditText(ViewGroup vg, Vector<View> list){
		View focusFound=null;
		for(int i=0; i < vg.getChildCount(); i++){
			View v = vg.getChildAt(i);
			
			if(v instanceof ViewGroup){
				
				if(v == mDatePicker && prompt.getDataType() == Constants.DATATYPE_TIME){
					Log.i(TAG,"collectFocusableEditText omit mDatePicker due to DATATYPE_TIME");
					continue;
				}
				
				if(v == mTimePicker && prompt.getDataType() == Constants.DATATYPE_DATE){
					Log.i(TAG,"collectFocusableEditText omit mTimePicker due to DATATYPE_DATE");
					continue;
				}
				
				focusFound = collectFocusableEditText((ViewGroup) v, list);
			}else{
				if (v instanceof EditText ) {	
						Log.i(TAG,"collectFocusableEditText add foundView: "+v);
						list.add(v);
						return v;
				}
			}
		}
		return focusFound;
	}

	
	private void setAllOnEditorActionListeners(){
		
		mFocusList.clear();
		collectFocusableEditText(this, mFocusList);
		
		// Each field's Next action focuses and selects the following field. The last field is
		// handed to the listener, which decides what Next does there.
		for(int i=0; i<mFocusList.size(); i++){
			final EditText text = (EditText)mFocusList.get(i);
			if((i +1 ) < mFocusList.size()){
				final EditText textRight = (EditText)mFocusList.get(i +1);
				// Each field moves focus to the one after it.
				textRight.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				
				text.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_NEXT) {

							textRight.requestFocus();
							textRight.selectAll();
							handled = true;
						}
						return handled;
					}

				});
				
				Log.i(TAG,"setAllOnEditorActionListeners: text: "+text+"->textRight:"+textRight);
			}else{
				Log.i(TAG,"setAllOnEditorActionListeners: text: "+text+"-last");
				listener.setOnEditorActionListener(questionView, text);
			}			
		}
		
	}
	
	@Override
	public void cleanUp() {
		
	}

	@Override
	public void setFocus(Context context) {
		
	}
	
	@Override
	public void setReadOnly(boolean readOnly) {
		
	}
}
