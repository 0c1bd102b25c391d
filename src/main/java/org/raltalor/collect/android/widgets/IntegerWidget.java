/*
 * Edits a whole-number answer as a StringWidget subclass and stores it as LongData. buildView sets
 * up the styling, a signed-digit key listener that rejects text outside the long range, a length
 * cap and the first display. After that, the focus listener switches between a decorated form
 * while unfocused, with commas and a currency symbol, and plain digits while editing. When
 * isEncryptedDisplay holds, a fixed mask is shown instead of the value. While the mask is shown,
 * getAnswer returns the prompt's stored answer rather than parsing the text.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.renvorio.doforms.android.utilities.AesUtilsIOS;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public class IntegerWidget extends StringWidget {
    
	private final static String TAG = "IntegerWidget";
	// The prompt whose stored answer the "******" mask stands for.
	private FormEntryPrompt maskedPrompt;
	
    public IntegerWidget(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }

    public IntegerWidget(Context context) {
    	super(context);
    }
    
	@Override
	public void buildView(FormEntryPrompt prompt) {
    	orginalValue = prompt.getAnswerValue();
    	maskedPrompt = prompt;

		// Without a listener the text is simply 23sp. With a listener, the tablet style is applied
		// and the prompt's answer colour is set after it.
		if(mListener == null){
			setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
		}else{
			setTextAppearance(getContext(), R.style.TabletStringWidgetText);
	        setTextColor(prompt.getAnswerTextColor(getContext(), this.getTextColors()));
		}
        StringWidget.setShadingBackground(getContext(), prompt, this);
        StringWidget.setShadingLRPadding(getContext(), this);
        StringWidget.setFormViewPadding(getContext(), this);
		setHorizontallyScrolling(false);
		setSingleLine(false);
		
        // DigitsKeyListener(true, false) allows a sign but no decimal point.
        setKeyListener(new DigitsKeyListener(true, false) {
        	
        	@Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        		// Rebuilds the text as it would read after the edit. That is the part before
        		// dstart, then the insertion, then the part after dend. The insertion is the raw
        		// source slice when the base filter returns null, which means it accepted all of
        		// it.
        		CharSequence result = super.filter(source, start, end, dest, dstart, dend);
        		String strResult = dest.subSequence(0, dstart).toString();
        		if(result != null)
        			strResult += result;
        		else
        			strResult += source.subSequence(start, end);
        		
        		strResult += dest.subSequence(dend, dest.length());
        		// For example, appending 0 to 9223372036854775807 gives a 20-digit value above
        		// Long.MAX_VALUE. The insertion is then replaced by an empty string, so the field
        		// keeps its old text.
        		try {
        			// reject input that would leave the long range
        			if (Double.valueOf(strResult) > Long.MAX_VALUE || Double
        					.valueOf(strResult) < Long.MIN_VALUE) {
        				result = "";
        			}

				} catch (NumberFormatException e) {
					// Text that is not yet a number, such as a lone minus sign, throws here. It is
					// only logged, and the edit is allowed.
					Log.d(TAG, String.format("filter error - source:%s start:%d end:%d dest:%s dstart:%d dend:%d result:%s", source, start, end, dest, dstart, dend, strResult));
				}
        		return result;
        	}
        });
        
        InputFilter[] filterArray = new InputFilter[1];
        // Auto-numbered prompts cap the text at 14 characters and all others at 30. setFilters
        // replaces any earlier filters with this single one.
        int maxLength = 30;
        if(prompt.isAutoNumber()){
        	maxLength = 14;
        }
        filterArray[0] = new InputFilter.LengthFilter(maxLength);
        setFilters(filterArray);        
		
		// Read-only prompts lose the background and every kind of touch input, including
		// long-press.
		if(prompt.isReadOnly()){
			setBackgroundDrawable(null);
			setFocusable(false);
			setClickable(false);
			setLongClickable(false);
			setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));
		}
		
		Long i = null;
        if(prompt.getAnswerValue() != null) {
            // The cast assumes the answer value is a Long.
            i = (Long) prompt.getAnswerValue().getValue();
        }
        
		if(prompt.isUseCurrencySymbol()){
			mSymbol = prompt.getCurrencySymbol();
		}
				
        // The value is decorated only when the field is unfocused. Commas are added first if the
        // prompt asks for them, then the currency symbol is put in front. For example, with the
        // symbol $ the text becomes $ followed by the comma-formatted digits. A focused field
        // shows plain digits.
        if (i != null) {
        	String str = i.toString();
        	if(!hasFocus()){
        		if(prompt.isShowComma()){
        			str = CommonUtils.getInstance().addCommaToText(str);
        		}
        		
            	if(prompt.isUseCurrencySymbol()){
            		setText(mSymbol + str);
            	}else
            		setText(str);
        	} else{
        		setText(str);
        	}
        	
        	formatNegativeNumber(prompt);
        }
        
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		if(prompt.hasJustification()){
			if(prompt.getAnswerJustification() == 0){
				setGravity(Gravity.LEFT);
			} else if(prompt.getAnswerJustification() == 1){
				setGravity(Gravity.CENTER);
			} else if(prompt.getAnswerJustification() == 2){
				setGravity(Gravity.RIGHT);
			}
		}
		
        // Gray-caption prompts show their long text as a gray hint.
        if(prompt.isGrayCaptionText()){
        	setHint(prompt.getLongText());
        	setHintTextColor(Color.GRAY);
        }	
        
        if(prompt.isEncrypt()
				&& AesUtilsIOS.getInstance().isFieldEncryption(getContext(), CommonUtils.getInstance().getMdtAccount(getContext()))){
			// The encryption icon is a square whose side is the minimum table row height minus the
			// top and bottom padding. It is added only when the prompt encrypts and field
			// encryption is on for the account.
			int h = (int) getResources().getDimension(R.dimen.table_row_min_height) - (getPaddingTop() + getPaddingBottom());
			Drawable encryptIcon = getResources().getDrawable(R.drawable.encrypt_icon);
			encryptIcon.setBounds(0, 0, h, h);
			setCompoundDrawables(null, null, encryptIcon, null);
		}
        
        if(prompt.isEncrypt() && prompt.getAnswerValue() != null){
			AesUtilsIOS.getInstance().encrypt2(prompt.getAnswerValue().getDisplayText());	
		}
		
        
        // When masked display applies and an answer exists, a listener-built widget shows the
        // six-asterisk mask. Without a listener the field is left empty.
        bEncryptedDisplay = isEncryptedDisplay(prompt);
        if(bEncryptedDisplay && prompt.getAnswerValue() != null){
			if(mListener != null){
				Log.i(TAG, "buildView set encryption text:" + "******");
				setText("******");
			}else{
				Log.i(TAG, "buildView set empty text due to QV");
				setText("");
			}
		}
        
	}
	
	@Override
	public void clearAnswer() {
		// Also removes the compound drawables, which takes away the encryption icon.
		super.clearAnswer();
		setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
	}
	
	@Override
	public IAnswerData getAnswer() {
		String s = getText().toString();
		// Empty text means no answer. While masked, text equal to the mask returns the prompt's
		// stored answer unchanged, so the mask is never parsed. Any other text goes through
		// disp2Number and is parsed as a long, and any failure yields null.
		if (s == null || s.equals("")) {
			return null;
		} else if (bEncryptedDisplay && s.equals("******") && maskedPrompt != null) {
			return maskedPrompt.getAnswerValue();
		} else {
			try {
				return new LongData(Long.parseLong(disp2Number(s)));
			} catch (Exception e) {
				return null; // what else can we do?
			}
		}
	}
	
	/**
	 * Uses the same display rules as buildView, but a masked field always shows the mask whether
	 * or not there is a listener. Non-empty text has its cursor moved to the end. A null value
	 * clears the field. buildView must run first so that bEncryptedDisplay and mSymbol are set.
	 */
	@Override
	public void setAnswer(FormEntryPrompt prompt) {
		Long i = null;
        if(prompt.getAnswerValue() != null) {
            i = (Long) prompt.getAnswerValue().getValue();
        }
        
        if (i != null) {
			if(prompt.isEncrypt() && prompt.getAnswerValue() != null){
				AesUtilsIOS.getInstance().encrypt2(prompt.getAnswerValue().getDisplayText());
			}
        	if(bEncryptedDisplay){
    			setText("******");
        	}else{
	        	String str = i.toString();
	        	if(!hasFocus()){
	        		if(prompt.isShowComma()){
	        			str = CommonUtils.getInstance().addCommaToText(str);
	        		}
	        		
	            	if(prompt.isUseCurrencySymbol()){
	            		setText(mSymbol + str);
	            	}else
	            		setText(str);
	        	} else{
	        		setText(str);
	        	}
	            
	        	formatNegativeNumber(prompt);
	        	
	            if(getText() != null && getText().length() > 0)
	            	setSelection(getText().length(), getText().length());
        	}
        } else {
            setText("");
        }
	}
	
	/**
	 * mListener and mInstancePath are set before buildView so that it takes the tablet-style
	 * branch; questionView is assigned afterwards. setAnswer runs last, after the focus listener
	 * is attached. It rebuilds the displayed text from the prompt using the values buildView set.
	 */
	public IntegerWidget(Context context, FormEntryPrompt prompt, 
    		QuestionView questionView, QuestionView.OnQuestionViewChangeListener mListener, String mInstancePath) {		
		this(context);
		this.mListener = mListener;
		this.mInstancePath = mInstancePath;
		buildView(prompt);
		this.questionView = questionView;
		this.questionView.setFormEntryPrompt(prompt);
		
		// For hide-keyboard prompts, the soft keyboard does not open when the field gains focus.
		if(prompt.isHideKeyboard()){
			setShowSoftInputOnFocus(false);
		}
		setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {

				Log.i(TAG, "onFocusChange v:" + v + ": focus:" + hasFocus);
								
				String s = getText().toString();
				// On leaving the field, the listener is told about the edit first, and then the
				// text is decorated again. When masked, a non-empty value becomes the mask.
				// Otherwise commas are added, and the currency symbol is added only when mSymbol
				// is non-empty.
				if (!hasFocus) {
					setCursorVisible(false);
					if (IntegerWidget.this.mListener != null)
						IntegerWidget.this.mListener.onEditTextChanged(IntegerWidget.this.questionView);					
					if(prompt.isEncrypt()){
						AesUtilsIOS.getInstance().encrypt2(s);	
					}
	                if(bEncryptedDisplay){
	        			if(s != null && !s.equals("")){
	        				setText("******");
	        			}
	        		}else{
	            		//Add comma to the displayed value if needed
	            		if(prompt.isShowComma())
	            			s = CommonUtils.getInstance().addCommaToText(s);
	            		//Add currency symbol if needed
	            		if(!StringUtils.isNullOrEmpty(mSymbol))
	            			setText(mSymbol + s);
	            		else
	            			setText(s);	            		
	                	formatNegativeNumber(prompt);
	        		}
				} else {
					// On entering the field, a masked value is cleared to empty text. Otherwise
					// the decorations are stripped through disp2Number and the cursor is placed at
					// the end. In both cases the listener's onFocusChanged is called.
					setCursorVisible(true);
					if(prompt.isEncrypt()){
						AesUtilsIOS.getInstance().encrypt2(s);	
					}
					if(bEncryptedDisplay){
						Log.i(TAG, "onFocusChange set text empty due to viewEncryptedField false");
						setText("");
					}else{
		            	s = disp2Number(s);
						Log.i(TAG, "onFocusChange text:" + s);
						setText(s);
						setSelection(s.length());
					}
					
					if (IntegerWidget.this.mListener != null){
						IntegerWidget.this.mListener.onFocusChanged(IntegerWidget.this.questionView, hasFocus);
					}
				}
			}
		});

		// The listener also gets editor-action handling for this field.
		this.mListener.setOnEditorActionListener(this.questionView, this);
		
		setAnswer(prompt);		
		// Clicks are passed to the listener with the owning QuestionView. Without a listener they
		// are only logged.
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i(TAG, "onClick , isFocused()" + v.isFocused());
				if(IntegerWidget.this.mListener != null){
					IntegerWidget.this.mListener.onClick(IntegerWidget.this.questionView, v);
				}
			}
		});
	}

}
