/*
 * Shows a date, time or date-time answer as text in the string widget's answer field, using a
 * pattern chosen from the data type read at construction. A StringData answer is shown as its
 * text, with two exceptions: "today" becomes the current moment formatted with the pattern, and
 * midnight text becomes DateUtils.MIDNIGHT_TEXT. Any other answer value is taken as a Date and
 * formatted. The prompt's military-time flag chooses between 24-hour and 12-hour patterns, and its
 * show-seconds flag removes the seconds field.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.renvorio.powereqmobile.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * Displays a date, time or date-time answer as formatted text.
 *
 */
public class TabletDateTimeWidget extends TabletStringWidget {
    
    /**
     * SimpleDateFormat patterns; the 12-hour forms add an AM/PM marker through aa.
     */
    private final String DATE_FORMAT = "MM/dd/yy";
    private final String DATE_TIME_FORMAT = "MM/dd/yy HH:mm:ss";
    private final String TIME_FORMAT = "HH:mm:ss";
    private final String DATE_TIME_FORMAT_12H = "MM/dd/yy hh:mm:ss aa";
    private final String TIME_FORMAT_12H = "hh:mm:ss aa";

    /**
     * Set only by the prompt constructor; the context-only constructor leaves it at 0.
     */
    private int mDataType;
    
    public TabletDateTimeWidget(Context context) {
        super(context);
    }
    
    public TabletDateTimeWidget(Context context, FormEntryPrompt prompt) {
        super(context);
        
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(
				R.layout.tablet_string_widget, this, true);       
        
        // Must be set before setAnswer, which switches on it to pick the pattern.
        mDataType = prompt.getDataType();
        setAnswer(prompt);
    }
    
    /**
     * Returns an empty string if the pattern is rejected or formatting throws, so the field is
     * cleared instead of the error reaching the caller.
     */
    private String formatDate(String dateFormat, long timeStamp)  {
    	try {
    		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

    		return formatter.format(timeStamp);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}

	return "";
    }
    
    @Override
    public void setAnswer(FormEntryPrompt prompt) {
    	// The base class's setAnswer runs first; the branches below then set the field's text
    	// themselves.
    	super.setAnswer(prompt);
        if(prompt.getAnswerValue() != null) {
        	if (prompt.getAnswerValue() instanceof StringData) {
        		if ((prompt.getAnswerText() != null) && ( prompt.getAnswerText().equals("today"))) {
        			Date date = new Date();

        			String formatStr = "";

        			// data types: 4 = date, 6 = date-time, 5 = time
        			switch (mDataType) {
        			case Constants.DATATYPE_DATE:
        				formatStr = DATE_FORMAT;
        				break;
        			case Constants.DATATYPE_DATE_TIME: {
        				formatStr = prompt.isMilitaryTime() ? DATE_TIME_FORMAT : DATE_TIME_FORMAT_12H;
        				break;
        			}
        			case Constants.DATATYPE_TIME:{
        				formatStr = prompt.isMilitaryTime() ? TIME_FORMAT : TIME_FORMAT_12H;
        				break;
        			}
        			// Any other data type leaves formatStr empty.
        			default:
        				break;
        			}                	
        			
        			if (!prompt.isShowSeconds()) {
						// Example: "MM/dd/yy hh:mm:ss aa" becomes "MM/dd/yy hh:mm aa".
						formatStr = formatStr.replace(":ss", "");
						Log.i("TabletDateTimeWidget", "setAnswer formatStr:" + formatStr);
					}

        			((EditText)findViewById(R.id.answer_text)).setText(formatDate(formatStr, date.getTime()));
        		}
        		else if ((prompt.getAnswerText() != null) && ( DateUtils.isMidnightText(prompt.getAnswerText()))) {
        			((EditText)findViewById(R.id.answer_text)).setText(DateUtils.MIDNIGHT_TEXT);
        		} else {                	
        			((EditText)findViewById(R.id.answer_text)).setText(prompt.getAnswerText());
        		}
        	} else {
        		// A non-string answer must hold a Date; any other value type fails this cast.
        		Date date = (Date)prompt.getAnswerValue().getValue();

        		String formatStr = "";

        		switch (mDataType) {
        		case Constants.DATATYPE_DATE:
        			formatStr = DATE_FORMAT;
        			break;
        		case Constants.DATATYPE_DATE_TIME: {
        			formatStr = prompt.isMilitaryTime() ? DATE_TIME_FORMAT : DATE_TIME_FORMAT_12H;
        			break;
        		}
        		case Constants.DATATYPE_TIME:{
        			formatStr = prompt.isMilitaryTime() ? TIME_FORMAT : TIME_FORMAT_12H;
        			break;
        		}
        		default:
        			break;
        		}

				if (!prompt.isShowSeconds()) {
					formatStr = formatStr.replace(":ss", "");
					Log.i("TabletDateTimeWidget", "setAnswer formatStr:" + formatStr);
				}

				((EditText)findViewById(R.id.answer_text)).setText(formatDate(formatStr, date.getTime()));
        	}
        }
    }
}
