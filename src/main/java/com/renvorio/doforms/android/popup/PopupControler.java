/*
 * Shows a popup window holding a date picker and a custom time picker, lets the user pick a date,
 * a time or both, and passes the result to a dispatch listener. Both constructors inflate the same
 * layout and wire the pickers, buttons and a text preview; the prompt-based path also applies the
 * prompt's seconds display, minute interval, 24-hour mode and read-only state. Each picker change
 * runs setTextValue, which rebuilds a Date from the two pickers, writes it to the preview and
 * stores it in dateTime; a preview equal to EMPTY_STRING stands for "no value". The Now and OK
 * buttons send dateTime and both pickers to the listener's setData and dismiss, while show places
 * the window above or below an anchor view and picks an entry animation. getAnswer wraps the
 * picker values in a date, time or date-time answer according to the prompt's data type.
 */
package com.renvorio.doforms.android.popup;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvorio.doforms.android.listeners.IPopupDispatchListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.views.TimePickerAdvanced;
import com.renvorio.powereqmobile.android.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * mContext, mWindow, mWindowManager, preShow, setContentView and dismiss are not declared here, so
 * they come from PopupWindows; the window is also registered as its own PopupWindow dismiss
 * listener through setOnDismissListener.
 */
public class PopupControler extends PopupWindows implements PopupWindow.OnDismissListener {
	private static final String TAG = "PopupControler";
	
	/**
	 * Values for setAnimStyle, read by setAnimationStyle at the next show; ANIM_AUTO picks left,
	 * center or right from where the anchor sits on screen.
	 */
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_REFLECT = 4;
	public static final int ANIM_AUTO = 5;

	// Form data types handled by the popup
	private static final int DATATYPE_DATE = 4;
	/**
	 * Type codes compared with prompt.getDataType() and with the widgetType constructor argument;
	 * any other code falls through every switch, keeping both pickers and the date-time
	 * placeholder, and makes getAnswer return null.
	 */
	private static final int DATATYPE_TIME = 5;
	private static final int DATATYPE_DATETIME = 6;

	private View mRootView;
	private ImageView mArrowUp;
	private ImageView mArrowDown;
	private LayoutInflater mInflater;
	/**
	 * Measured on the first show and cached, so later shows reuse the first width even if the
	 * content changes size.
	 */
	private int rootWidth = 0;
	
	private TimePickerAdvanced mTimePicker;
	private DatePicker mDatePicker;
	private Button mNowButton;
	private Button mClearButton;
	private Button mOkButton;
	private TextView mTextValue;
	
	/**
	 * Kept in a field because every DatePicker.init call (view building, updateDataDateTime,
	 * clearAnswer) must hand the same listener back to the picker.
	 */
	private DatePicker.OnDateChangedListener mDateListener;
	
	private OnDismissListener mDismissListener;
	
	private int mAnimStyle;
	/**
	 * Last value built by setTextValue(true), or null after the preview was cleared; this is what
	 * the Now and OK buttons pass to the listener.
	 */
	private Date dateTime;	
	private IPopupDispatchListener listener;
	/**
	 * Stays null when the widgetType constructor is used; setTextValue then skips rounding and
	 * formats with the plain date pattern.
	 */
	private FormEntryPrompt prompt;
	
	/**
	 * java.util.Date counts years from 1900, so getYear()+1900 gives the calendar year the
	 * DatePicker expects; for example, 2024 is stored as 124.
	 */
	private static final int YEARSHIFT = 1900;
	/**
	 * Placeholder shown when there is no value; OK and getAnswer compare the preview text to it by
	 * equality, so it must match what setTextValue(false) writes, and the view builders replace it
	 * per data type.
	 */
	private String EMPTY_STRING = "__/__/____ __:__:__";
	private String DATE_FORMAT_STRING = "MM/dd/yyyy HH:mm:ss";
	private String DATE_FORMAT_STRING_12H = "MM/dd/yyyy hh:mm:ss aa";
	private String TIME_FORMAT_STRING_12H = "hh:mm:ss aa";
	private boolean bAutoStamp;
	
	/**
	 * mInflater must be set before buildView2 runs because the builder inflates the layout;
	 * listener is assigned afterwards, which works because the handlers only read it on a click.
	 */
	public PopupControler(Context context, IPopupDispatchListener controlClass, int widgetType) {
		super(context, controlClass);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        buildView2(R.layout.popup_custom, widgetType);
        mAnimStyle = ANIM_AUTO;
        listener = controlClass;
	}

	/**
	 * The field is set before buildView because setTextValue, called during the build, reads
	 * this.prompt rather than the parameter; set later, the first preview would be built without
	 * rounding or the prompt's format.
	 */
	public PopupControler(Context context, IPopupDispatchListener controlClass, FormEntryPrompt prompt) {
		super(context, controlClass);
		this.prompt = prompt;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        buildView(R.layout.popup_custom, prompt); 
        mAnimStyle = ANIM_AUTO;
        listener = controlClass;
	}
	
	public void buildView(int layoutResID, final FormEntryPrompt prompt) {
		
		final Calendar calendar = new GregorianCalendar();
		// Inflated with no parent, so the WRAP_CONTENT layout params are supplied by hand a few
		// lines below.
		mRootView = (ViewGroup) mInflater.inflate(layoutResID, null);
		mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);
		mArrowDown.setVisibility(View.GONE);
		mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);
		mArrowUp.setVisibility(View.GONE);
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mTimePicker = (TimePickerAdvanced) mRootView.findViewById(R.id.timePicker);
		if(!prompt.isShowSeconds())
			mTimePicker.hideSeconds();
		// Without the interval limit the picker steps one minute at a time; with it, it steps by
		// the prompt's minute interval.
		if (!prompt.isLimitUserToIntervalValue())
			mTimePicker.setmMinuteInterval(1);
		else
			mTimePicker.setmMinuteInterval(prompt.getMinuteInterval());
		mDatePicker = (DatePicker) mRootView.findViewById(R.id.datePicker);
		mNowButton = (Button) mRootView.findViewById(R.id.now_button);
		mClearButton = (Button) mRootView.findViewById(R.id.clear_button);
		mTextValue = (TextView) mRootView.findViewById(R.id.date_time_value);
		
		// Refreshes the preview first, then returns if the picker already shows the reported date.
		// For read-only prompts it snaps back to the stored answer or to the date captured in
		// calendar; otherwise it clamps the day to the month's length. For example, newYear 2023,
		// newMonth 1 (February), newDay 31 gives getActualMaximum 28 and updateDate(2023, 1, 28).
		mDateListener = new DatePicker.OnDateChangedListener() {
            public void onDateChanged(DatePicker view, int newYear, int newMonth,
                    int newDay) {
            	setTextValue(true);
            	
            	if ((view.getYear() == newYear) && (view.getMonth() == newMonth) && (view.getDayOfMonth()==newDay))
            		return;
            	
            	if (prompt.isReadOnly()) {
            		if (prompt.getAnswerValue()!=null) {
            			Date date = (Date)prompt.getAnswerValue().getValue();
            			// The answer holds a java.util.Date, so the year needs the 1900 offset and
            			// getDate() gives the day of month.
            			view.updateDate(date.getYear()+1900, date.getMonth(), date.getDate());
            		} else {
            			view.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            		}
            	}
            	else {
            		// Clamp the day to the last day of the selected month
            		calendar.set(newYear, newMonth, 1);
            		int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        	        if (newDay > daysInMonth) {
        	        	view.updateDate(newYear, newMonth, daysInMonth);
        	        } else {
        	        	view.updateDate(newYear, newMonth, newDay);        	        	
        	        }
            	}
            }
		};
		
		// Only a 24-hour time prompt lets the picker show hour 24, which setTextValue turns into
		// midnight on 2 January 1970.
		if (prompt!=null && prompt.getDataType()==DATATYPE_TIME) {
			if (prompt.isMilitaryTime())
				mTimePicker.setAllowedMidnight(true);
		}
		
		
		mTimePicker.setIs24HourView(prompt.isMilitaryTime());
		mTimePicker.setOnTimeChangedListener(new TimePickerAdvanced.OnTimeChangedListener(){
			public void onTimeChanged(TimePickerAdvanced view,
					int hour, int minute, int second) {
				setTextValue(true);
			}
		});
		
		// Chooses which picker is hidden and the placeholder text; when seconds are hidden the
		// placeholder drops them too, for example "__:__" for a time prompt, so it still matches
		// the cleared preview.
		switch(prompt.getDataType()) {
		case DATATYPE_DATE:
			mTimePicker.setVisibility(View.GONE);
			EMPTY_STRING = "__/__/____";
			DATE_FORMAT_STRING = "MM/dd/yyyy";
			mNowButton.setText(mContext.getResources().getString(R.string.widget_date_today));
			break;
		case DATATYPE_TIME:
			mDatePicker.setVisibility(View.GONE);
			if(!prompt.isShowSeconds())
				EMPTY_STRING = "__:__";
			else
				EMPTY_STRING = "__:__:__";
			DATE_FORMAT_STRING = "HH:mm:ss";
			
			break;
		case DATATYPE_DATETIME:
			if(!prompt.isShowSeconds())
				EMPTY_STRING = "__/__/____ __:__";
			else
				EMPTY_STRING = "__/__/____ __:__:__";
			break;
		}
		
		try{
	
			// Set default value
			if (prompt!=null && prompt.getAnswerValue()!=null) {
				Date date = null;
				// A StringData answer falls back to today's date
				if (prompt.getAnswerValue( ) instanceof StringData)
					date = new Date();
				else
					date = ((Date)prompt.getAnswerValue().getValue());
				// The date picker takes the unrounded answer date, while the time picker below
				// takes the value after CommonUtils rounding with the prompt's interval and
				// rounding mode.
				mDatePicker.init(date.getYear()+YEARSHIFT, date.getMonth(), date.getDate(), mDateListener);
				
				date = CommonUtils.getInstance().roundingDateTime(prompt.getMinuteInterval(), prompt.getRounding(), date);
				
				// Midnight is shown as hour 24 with zero minutes and seconds rather than hour 0.
				if (DateUtils.isMidnight(date)) {
					mTimePicker.setCurrentHour(24);
					mTimePicker.setCurrentMinute(0);
					mTimePicker.setCurrentSecond(0);
				} else {
					mTimePicker.setCurrentHour(date.getHours());
					mTimePicker.setCurrentMinute(date.getMinutes());
					mTimePicker.setCurrentSecond(date.getSeconds());
				}
				// Builds the preview and dateTime from the pickers just loaded.
				setTextValue(true);
			} else {
				// Set up the default values for date and time widgets.
				Date date = new Date();
				mDatePicker.init(date.getYear()+YEARSHIFT, date.getMonth(), date.getDate(), mDateListener);
				
				mTimePicker.setCurrentHour(date.getHours());
				mTimePicker.setCurrentMinute(date.getMinutes());
				mTimePicker.setCurrentSecond(date.getSeconds());
				setTextValue(true);
			}
		}
		catch (Exception e){
			e.printStackTrace();
			// An invalid value leaves the control empty.
			setTextValue(false);
		}
		

		// Read-only prompts can't be changed.
		mNowButton.setEnabled(!prompt.isReadOnly());
		
		// clearAnswer resets the pickers to now and empties the preview; setTextValue(true) then
		// rebuilds dateTime from those pickers, so the listener receives the current moment. When
		// seconds are hidden they are set to zero before the rebuild, so the value ends in :00.
		mNowButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearAnswer();
				mDatePicker.clearFocus();
				mTimePicker.clearFocus();
				if (!prompt.isShowSeconds())
					mTimePicker.setCurrentSecond(0);
				setTextValue(true);
				listener.setData(dateTime, mDatePicker, mTimePicker);
				dismiss();
			}
		});
		
		// Clear is disabled for read-only prompts, like Now above.
		mClearButton.setEnabled(!prompt.isReadOnly());
		
		// Only empties the preview and dateTime; the popup stays open, and a later OK sends null.
		mClearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setTextValue(false);
			}
		});
		mOkButton = (Button) mRootView.findViewById(R.id.ok_button);
		// A preview equal to the placeholder means the user cleared the value, so null is sent.
		// Seconds are zeroed only when a value exists and the prompt hides seconds.
		mOkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mTextValue.getText().toString().equals(EMPTY_STRING)) {
					dateTime = null;
				}
				mDatePicker.clearFocus();
				mTimePicker.clearFocus();
				if (dateTime != null && !prompt.isShowSeconds() )
					mTimePicker.setCurrentSecond(0);
				listener.setData(dateTime, mDatePicker, mTimePicker);
				dismiss();
			}
		});
		// Hands the built view to the inherited window setup; without it the popup has no content.
		setContentView(mRootView);
	}

	/**
	 * Same layout as buildView but with no prompt: minute step of one, no read-only handling, no
	 * hidden seconds, and the pickers start at the current moment.
	 */
	public void buildView2(int layoutResID, int widgetType) {
		
		final Calendar calendar = new GregorianCalendar();
		mRootView = (ViewGroup) mInflater.inflate(layoutResID, null);
		mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);
		mArrowDown.setVisibility(View.GONE);
		mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);
		mArrowUp.setVisibility(View.GONE);
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mTimePicker = (TimePickerAdvanced) mRootView.findViewById(R.id.timePicker);
		mTimePicker.setmMinuteInterval(1);
		
		mDatePicker = (DatePicker) mRootView.findViewById(R.id.datePicker);
		mNowButton = (Button) mRootView.findViewById(R.id.now_button);
		mClearButton = (Button) mRootView.findViewById(R.id.clear_button);
		mTextValue = (TextView) mRootView.findViewById(R.id.date_time_value);
		
		mDateListener = new DatePicker.OnDateChangedListener() {
            public void onDateChanged(DatePicker view, int newYear, int newMonth,
                    int newDay) {
            	setTextValue(true);
            	
            	// Same early return and month-length clamp as in buildView, with no read-only
            	// branch.
            	if ((view.getYear() == newYear) && (view.getMonth() == newMonth) && (view.getDayOfMonth()==newDay))
            		return;
            	
            		// Clamp the day to the last day of the selected month
            		calendar.set(newYear, newMonth, 1);
            		int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        	        if (newDay > daysInMonth) {
        	        	view.updateDate(newYear, newMonth, daysInMonth);
        	        } else {
        	        	view.updateDate(newYear, newMonth, newDay);        	        	
        	        }
            }
		};
		
		mTimePicker.setOnTimeChangedListener(new TimePickerAdvanced.OnTimeChangedListener(){
			public void onTimeChanged(TimePickerAdvanced view,
					int hour, int minute, int second) {
				setTextValue(true);
			}
		});
		
		// Here the time placeholder keeps seconds, since no prompt can hide them.
		switch(widgetType) {
		case DATATYPE_DATE:
			mTimePicker.setVisibility(View.GONE);
			EMPTY_STRING = "__/__/____";
			DATE_FORMAT_STRING = "MM/dd/yyyy";
			mNowButton.setText(mContext.getResources().getString(R.string.widget_date_today));
			break;
		case DATATYPE_TIME:
			mDatePicker.setVisibility(View.GONE);
			EMPTY_STRING = "__:__:__";
			DATE_FORMAT_STRING = "HH:mm:ss";		
			break;
		case DATATYPE_DATETIME:
			EMPTY_STRING = "__/__/____ __:__:__";
			break;
		}
		
		try{
	
			// Set default value
			Date date = new Date();
			mDatePicker.init(date.getYear()+YEARSHIFT, date.getMonth(), date.getDate(), mDateListener);
			mTimePicker.setCurrentHour(date.getHours());
			mTimePicker.setCurrentMinute(date.getMinutes());
			mTimePicker.setCurrentSecond(date.getSeconds());
			setTextValue(true);
			
		}
		catch (Exception e){
			e.printStackTrace();
			// An invalid value leaves the control empty.
			setTextValue(false);
		}
				
		// Unlike the prompt version, seconds are not zeroed before the value is sent.
		mNowButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearAnswer();
				mDatePicker.clearFocus();
				mTimePicker.clearFocus();
				setTextValue(true);
				listener.setData(dateTime, mDatePicker, mTimePicker);
				dismiss();
			}
		});
		
		mClearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setTextValue(false);
			}
		});
		mOkButton = (Button) mRootView.findViewById(R.id.ok_button);
		mOkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mTextValue.getText().toString().equals(EMPTY_STRING)) {
					dateTime = null;
				}
				mDatePicker.clearFocus();
				mTimePicker.clearFocus();
				listener.setData(dateTime, mDatePicker, mTimePicker);
				dismiss();
			}
		});
		setContentView(mRootView);
	}
	
	
	/**
	 * Set animation style
	 *
	 * @param mAnimStyle one of the ANIM_* constants
	 */
	public void setAnimStyle(int mAnimStyle) {
		// Only stored; it takes effect at the next show, when setAnimationStyle reads it.
		this.mAnimStyle = mAnimStyle;
	}

	/**
	 * Show popup mWindow
	 *
	 * @param anchor
	 *            the view on which to pin the popup window
	 */
	public void show(View anchor, Date estimatedValue) {
		// A screen height of 0 makes show fall back to the display height.
		this.show(anchor, estimatedValue, 0);
	}

	public void show(View anchor, Date estimatedValue, int screenHeight) {
		// keepValue false reloads the pickers from estimatedValue, or from the current time when
		// it is null.
		this.show(anchor, estimatedValue, screenHeight, false);
	}

	/**
	 * Show popup mWindow
	 * 
	 * @param anchor the view on which to pin the popup window
	 * @param keepValue - Don't change the original value
	 */
        public void show(View anchor, Date estimatedValue, int screenHeight,
                boolean keepValue) {
            // Placement errors are caught and logged, in which case the popup is not shown.
            try {
                boolean onTop = true;
                int pLeft = 0;
                int pTop = 0;

                // With keepValue the pickers and preview keep what the user last chose; otherwise
                // updateDataDateTime reloads them.
                if (keepValue) {
                    mTextValue.setText(mTextValue.getText());
                } else {
                    updateDataDateTime(estimatedValue);
                }

                // preShow comes from PopupWindows and runs before the content is measured and
                // placed.
                preShow();

                int[] location = new int[2];
                
                // Screen coordinates of the anchor give anchorRect, the box used for all placement
                // below.
                anchor.getLocationOnScreen(location);

                Rect anchorRect = new Rect(location[0], location[1],
                        location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

                // Measuring here gives the content's height and width before the window is placed.
                mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                int rootHeight = mRootView.getMeasuredHeight();

                if (rootWidth == 0) {
                    rootWidth = mRootView.getMeasuredWidth();
                }

                int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
                int screenHeight2 = mWindowManager.getDefaultDisplay().getHeight();

                Log.i("PopupController", "show displayHeight:" + screenHeight);

                // A positive height from the caller takes priority over the display height.
                int realScreenHeight = screenHeight > 0 ? screenHeight : screenHeight2;

                // Determine whether there is enough vertical room for the popup
                // above or below the anchor view
                int dyBottom = realScreenHeight - anchorRect.bottom;
                // The popup goes on the side with more room. Example: screen height 1920, anchor
                // top 1200 and bottom 1280 give dyBottom 640, so onTop is true; a rootHeight of
                // 900 gives pTop 300, while 1300 does not fit and centers at (1920-1300)/2 = 310.
                onTop = (anchorRect.top > dyBottom) ? true : false;

                if (onTop) {
                    if (rootHeight > anchorRect.top) {
                        pTop = (realScreenHeight - rootHeight) / 2;
                        Log.i("PopupController", "show center in vertical: " + pTop);
                    } else {
                        pTop = anchorRect.top - rootHeight;
                    }
                } else {
                    // Below the anchor, falling back to vertical centering when the content is
                    // taller than the space left.
                    pTop = anchorRect.bottom;
                    if (rootHeight > dyBottom) {
                        pTop = (realScreenHeight - rootHeight) / 2;
                        Log.i("PopupController", "show center in vertical: " + pTop);
                    }
                }

                Log.i("PopupController", "show onTop:" + onTop + ", screenHeight:"
                        + realScreenHeight + ", anchorRect.bottom:"
                        + anchorRect.bottom + ", dyBottom:" + dyBottom
                        + ", anchorRect.top:" + anchorRect.top
                        + ", anchorRect.bottom:" + anchorRect.bottom
                        + ", yPos:" + pTop);

                // If the popup would run past the right edge, its right edge is aligned with the
                // anchor's right edge, clamped at 0. Example: screenWidth 1080, anchor left 800
                // and width 200, rootWidth 600 give pLeft 800-(600-200) = 400. A wider anchor
                // centers the popup; otherwise both share the same left edge.
                if (anchorRect.left + rootWidth > screenWidth) {
                    pLeft = anchorRect.left - (rootWidth - anchor.getWidth());
                    if (pLeft < 0) pLeft = 0;
                } else {
                    if (anchor.getWidth() > rootWidth) {
                        pLeft = anchorRect.centerX() - (rootWidth / 2);
                    } else {
                        pLeft = anchorRect.left;
                    }
                }

                setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

                // NO_GRAVITY makes pLeft and pTop absolute offsets within the anchor's window.
                mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, pLeft, pTop);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, e.toString());
            }

        }

    /**
     * Loads both pickers from the given date, or from now when it is null, using hour 24 for
     * midnight as buildView does; errors are only logged.
     */
    private void updateDataDateTime(Date estimateValue) {
        try {
            // Set default value
            Date date = estimateValue != null ? estimateValue : new Date();

            if (null != date) {
                mDatePicker.init(date.getYear() + YEARSHIFT, date.getMonth(),
                        date.getDate(), mDateListener);

                if (DateUtils.isMidnight(date)) {
                    mTimePicker.setCurrentHour(24);
                    mTimePicker.setCurrentMinute(0);
                    mTimePicker.setCurrentSecond(0);
                } else {
                    mTimePicker.setCurrentHour(date.getHours());
                    mTimePicker.setCurrentMinute(date.getMinutes());
                    mTimePicker.setCurrentSecond(date.getSeconds());
                }
                setTextValue(true);
            }
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }
    }
	
	/**
	 * Set animation style
	 * 
	 * @param screenWidth screen width
	 * @param requestedX distance from left edge
	 * @param onTop flag to indicate where the popup should be displayed. Set
	 *            TRUE if displayed on top of anchor mView and vice versa
	 */
	private void setAnimationStyle(int screenWidth, int requestedX,
			boolean onTop) {

		// Horizontal anchor center minus half the arrow's measured width, used only by ANIM_AUTO.
		int arrowPos = requestedX - mArrowUp.getMeasuredWidth() / 2;

		switch (mAnimStyle) {
		case ANIM_GROW_FROM_LEFT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left
					: R.style.Animations_PopDownMenu_Left);
			break;

		case ANIM_GROW_FROM_RIGHT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right
					: R.style.Animations_PopDownMenu_Right);
			break;

		case ANIM_GROW_FROM_CENTER:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center
					: R.style.Animations_PopDownMenu_Center);
			break;

		case ANIM_REFLECT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect
					: R.style.Animations_PopDownMenu_Reflect);
			break;

		// Splits the screen into quarters. Example: screenWidth 1080 gives bounds 270 and 810, so
		// arrowPos 500 picks the center style and 900 the right style.
		case ANIM_AUTO:
			if (arrowPos <= screenWidth / 4) {
				mWindow
						.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left
								: R.style.Animations_PopDownMenu_Left);
			} else if (arrowPos > screenWidth / 4
					&& arrowPos < 3 * (screenWidth / 4)) {
				mWindow
						.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center
								: R.style.Animations_PopDownMenu_Center);
			} else {
				mWindow
						.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right
								: R.style.Animations_PopDownMenu_Right);
			}

			break;
		}
	}

	/**
	 * Show arrow
	 * 
	 * @param whichArrow arrow type resource id
	 * @param requestedX distance from left screen
	 */
	private void showArrow(int whichArrow, int requestedX) {
		// Shows the requested arrow, offsets its left margin so its center lines up with
		// requestedX, and makes the other arrow invisible.
		final View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp : mArrowDown;
		final View hideArrow = (whichArrow == R.id.arrow_up) ? mArrowDown : mArrowUp;

		final int arrowWidth = mArrowUp.getMeasuredWidth();

		showArrow.setVisibility(View.VISIBLE);

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow
				.getLayoutParams();

		param.leftMargin = requestedX - arrowWidth / 2;

		hideArrow.setVisibility(View.INVISIBLE);
	}
	
	public String checkDigit(int number) {
		// Pads single digits with a leading zero: 7 becomes "07" and 12 stays "12".
		return number<=9?"0"+number:String.valueOf(number);
	}

	@SuppressWarnings("deprecation")
	public void clearAnswer() {
		// Resets both pickers to the current date and time, then writes the empty preview last so
		// the placeholder is what remains and dateTime is null.
		Calendar calendar = new GregorianCalendar();

			// Reset the pickers to the current date and time
			mDatePicker.init(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH),
					mDateListener);

			mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
			mTimePicker.setCurrentSecond(calendar.get(Calendar.SECOND));
			setTextValue(false);
	}
	
	/**
	 * With keepValue true, builds a Date from the picker day plus the picker time, rounds it and
	 * formats it by the prompt's display format or a per-type default, then stores it in dateTime.
	 * With false it shows the placeholder and clears dateTime.
	 */
	public void setTextValue(boolean keepValue) {
		String text = "";
		
    	if (keepValue) {
    		// The deprecated Date constructor expects the year minus 1900, and the picker month is
    		// zero-based like Date's.
    		Date date = new Date(mDatePicker.getYear()-1900, mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
    		
    		// Time-only values are pinned to 1 January 1970; hour 24 becomes 2 January 1970 at
    		// 00:00:00, so midnight at the end of the day sorts after every other time.
    		if (prompt!=null && prompt.getDataType()==DATATYPE_TIME) {

    			if (mTimePicker.getCurrentHour()==24) {
    				date.setYear(1970-DateUtils.YEARSHIFT);
    				date.setMonth(0);
    				date.setDate(2);
    				date.setHours(0);
    				date.setMinutes(0);
    				date.setSeconds(0);
    			} else {
    				date.setYear(1970-DateUtils.YEARSHIFT);
    				date.setMonth(0);
    				date.setDate(1);
    				date.setHours(mTimePicker.getCurrentHour());
    				date.setMinutes((int)mTimePicker.getCurrentMinute());
    				date.setSeconds((int)mTimePicker.getCurrentSecond());
    			}
			} else {
				date.setHours(mTimePicker.getCurrentHour());
				date.setMinutes((int)mTimePicker.getCurrentMinute());
				date.setSeconds((int)mTimePicker.getCurrentSecond());				
			}    		
    		
    		String formatType = "MM/dd/yyyy";
	    	if (prompt!= null) {
	    		// Rounding and the prompt's format apply only when a prompt exists; without one
	    		// the text uses MM/dd/yyyy.
	    		date = CommonUtils.getInstance().roundingDateTime(prompt.getMinuteInterval(), prompt.getRounding(), date);	    		
	    		
	    		formatType = prompt.getDisplayFormat();
	    		
	    		if (null == formatType || formatType.equals(""))  	{
		    		switch(prompt.getDataType()) {
		    		case DATATYPE_DATE:
		    			formatType = "MM/dd/yyyy";
		    			break;
		    		case DATATYPE_TIME:
		    			formatType = mTimePicker.is24HourView()?DateUtils.TIME_FORMAT_24H:DateUtils.TIME_FORMAT_12H;
		    			break;
		    		case DATATYPE_DATETIME:
		    			formatType = mTimePicker.is24HourView()?DateUtils.DATE_TIME_FORMAT_24H:DateUtils.DATE_TIME_FORMAT_12H;
		    			break;
		    		}
		    		
		    		// Hidden seconds remove ":ss" from a default pattern, for example "HH:mm:ss"
		    		// becomes "HH:mm"; a display format taken from the prompt is used unchanged.
		    		if (!prompt.isShowSeconds()) {
		    			formatType = formatType.replace(":ss", "");
		    			Log.i(TAG, "setTextValue dateFormat:"+formatType);
		    		}
	    		}
	    	}
	    		
	    	if (prompt!=null && prompt.getDataType()==DATATYPE_TIME) {
	    		// In a 24-hour view a midnight time shows the DateUtils midnight text, the short
	    		// form when seconds are hidden, instead of the formatted date.
	    		if (mTimePicker.is24HourView() && DateUtils.isMidnight(date))	{ 
	    			if (!prompt.isShowSeconds())
	    				text = DateUtils.MIDNIGHT_SHORT_TEXT;
	    			else
	    				text = DateUtils.MIDNIGHT_TEXT;
	    		}
	    		else 
	    			text = DateUtils.formatDate(date, formatType);
			} else
				text = DateUtils.formatDate(date, formatType);
	    	
    		mTextValue.setText(text);
    		
			// dateTime holds the rounded value, matching what the preview shows.
			dateTime = date;
    	} else {
			mTextValue.setText(EMPTY_STRING);
			dateTime = null;
    	}
	}
	
	/**
	 * Hides the preview text and its buttons when the layout contains their holder, leaving only
	 * the pickers.
	 */
	public void hideValueAndButtons(){
		LinearLayout ll_text_button_holder = (LinearLayout) mRootView.findViewById(R.id.text_button_holder);		
		if(ll_text_button_holder!=null){
			ll_text_button_holder.setVisibility(View.GONE);
		}
	}
	
	public boolean isAutoStamp() { return bAutoStamp; }
	
	/**
	 * Returns null when the preview shows the placeholder. Otherwise it rebuilds the date from the
	 * pickers without rounding or 1970 pinning; hour 24 passed to setHours rolls over to 00:00 the
	 * next day under Date's lenient fields. It then wraps the date as DateData, TimeData or
	 * DateTimeData by the prompt's type, and any other type yields null.
	 */
	public IAnswerData getAnswer() {
		IAnswerData data = null;
		mDatePicker.clearFocus();
		mTimePicker.clearFocus();
		
		if (mTextValue.getText().toString()
        		.equals(EMPTY_STRING)) {
			
			data = null;
			return data;
        }
		
		mDatePicker.clearFocus();
		Date date = new Date(mDatePicker.getYear()-1900, mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
		mTimePicker.clearFocus();
		date.setHours(mTimePicker.getCurrentHour());
        date.setMinutes((int)mTimePicker.getCurrentMinute());
        date.setSeconds((int)mTimePicker.getCurrentSecond());
        
        switch(prompt.getDataType()) {
		case DATATYPE_DATE:
			data = new DateData(date);
			break;
		case DATATYPE_TIME:
			data = new TimeData(date);
			break;
		case DATATYPE_DATETIME:
			data = new DateTimeData(date);
			break;
		}
        
		return data;
	}
	
	/**
	 * Set listener on window dismissed
	 */
	public void setOnDismissListener(OnDismissListener listener) {
		// This class does not implement the nested OnDismissListener, so this call resolves to the
		// inherited overload taking a PopupWindow.OnDismissListener, and the window's dismissal
		// then reaches onDismiss below.
		setOnDismissListener(this);

		mDismissListener = listener;
	}

	@Override
	public void onDismiss() {
		// Forwards the dismissal only if a listener was registered through setOnDismissListener.
		if (mDismissListener != null) {
			mDismissListener.onDismiss();
		}
	}


	/**
	 * Listener that is called when this popup window is dismissed.
	 */
	public static interface OnDismissListener {
		/**
		 * Called when this popup window is dismissed.
		 */
		public abstract void onDismiss();
	}
}
