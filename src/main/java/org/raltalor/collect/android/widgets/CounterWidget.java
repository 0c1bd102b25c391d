/*
 * Shows a whole-number form answer in one of three forms, picked from the prompt's counter type:
 * arrow buttons beside an editable text field, a row of star buttons, or a slider. Each form
 * writes the chosen number as text into mTextValue. getAnswer parses that text into a LongData,
 * and setAnswer refills it from the prompt's stored answer. The run-mode constructors store the
 * prompt and listener first, because the type checks and build methods read them, then build the
 * view, then call setAnswer. Presses ask the OnQuestionViewChangeListener for permission through
 * onButtonClicked or onCheckedChanged, and changes are reported through onEditTextChanged.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvorio.doforms.android.drawable.CounterButtonShape;
import com.renvorio.doforms.android.drawable.ShadingCounterButtonDrawable;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.powereqmobile.android.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;

/**
 * Displays an EditText to user and allow them to enter text, and hooks up to a
 * OnFocusChangeListener to detect when the user removes focus from the field.
 *
 */
public class CounterWidget extends LinearLayout implements IQuestionWidget, IPrint, IFormViewQuestionWidget, ITableLayout, IShadedTableLayout
{

	/**
	 * Only the arrow layouts assign the two buttons; the stars and slider layouts leave them null.
	 */
	private Button mCountUpButton;
	private Button mCountDownButton;
	protected TextView mTextValue;
	/**
	 * Used as the starting number when a button is pressed while the field is empty, so from empty
	 * with step 1 the first up press gives "1".
	 */
	private String mDefaultValue = "0";
	/**
	 * The amount added or subtracted per press; it is 1 until buildView replaces it with the
	 * prompt's counter step.
	 */
	private long iFactor = 1;
	
	/**
	 * These two flags pick the sizing branch in buildView; the grid flag also makes processCouter
	 * take focus and report the change itself.
	 */
	private boolean isCreateInGrid = false;
	private boolean isCreateInFormView = false;
	
	/**
	 * Caps typed input at 20 characters through a LengthFilter, and processCouter writes no result
	 * whose digits, sign removed, reach this length.
	 */
	private final int MAX_LENGTH=20;

	private static final String TAG = "CounterWidget";
	
	/**
	 * listener may be null; it is cleared by cleanUp, and most callbacks check it before use.
	 */
	public QuestionView questionView;
	public OnQuestionViewChangeListener listener;	
	
	/**
	 * Stays null in preview mode, so the type checks and getMinimumWidth need a run-mode widget.
	 */
	FormEntryPrompt mFormEntryPrompt = null;
	
	
	/**
	 * preview mode constructor
	 * @param context
	 */
	public CounterWidget(Context context)
	{
		// The preview constructor inflates the arrow layout only and binds no prompt or handlers,
		// so the buttons do nothing here.
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.counter_widget, this, true);
		mCountUpButton = (Button) findViewById(R.id.counter_up_button);
		mCountDownButton = (Button) findViewById(R.id.counter_down_button);
		mTextValue = (TextView) findViewById(R.id.counter_value);
		mTextValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
	}
	
	/**
	 * When focus is lost it hides the cursor and reports onEditTextChanged, so a typed value is
	 * checked at once. When focus is gained it shows the cursor and reports onFocusChanged. With a
	 * null listener nothing happens, not even the cursor change. processCouter detaches this
	 * listener while it moves focus.
	 */
	OnFocusChangeListener mOnFocusChangeListener = new OnFocusChangeListener()
	{

		public void onFocusChange(View v, boolean hasFocus)
		{
			Log.i(TAG, "onFocusChange v:"+v+": focus:"+hasFocus);
			if(listener != null)
			{
				if(!hasFocus)
				{
					// check data directly after losing focus, for required validation
					mTextValue.setCursorVisible(false);
					listener.onEditTextChanged(questionView);
	
				}
				else
				{
					mTextValue.setCursorVisible(true);
					listener.onFocusChanged(questionView,hasFocus);
				}
				
			}
		}

	};
	
	/**
	 * run mode constructor
	 * @param context
	 */
	public CounterWidget(Context context, FormEntryPrompt FormEntryPrompt, QuestionView questionView, OnQuestionViewChangeListener listener, boolean isCreateInGrid)
	{
		super(context);
		
		this.isCreateInGrid = isCreateInGrid;
		this.questionView = questionView;
		this.listener = listener;
		questionView.setFormEntryPrompt(FormEntryPrompt);
		this.mFormEntryPrompt = FormEntryPrompt;
		
		// isStarsType and isSliderType read mFormEntryPrompt, so it must be assigned before this
		// point.
		if (isStarsType())
		{
			buildViewForStarsType(context);
		}
		else if (isSliderType())
		{
			buildViewForSliderType(context);
		}
		else
		{
			// Every counter type other than Stars or Slider, including a null type, gets the arrow
			// layout.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.counter_widget, this, true);
			mCountUpButton = (Button) findViewById(R.id.counter_up_button);
			mCountDownButton = (Button) findViewById(R.id.counter_down_button);		
			
			// Colors start from resource defaults. They are replaced by the prompt's custom
			// colors, or else by the layout's shading colors when the layout is shaded and the
			// prompt uses default shading. An exception keeps whatever colors were assigned before
			// it.
			if(this.mFormEntryPrompt.isShadedButton(getContext())){
				/* set default colors */
				int fillColor = context.getResources().getColor(R.color.shading_button_fill_color);
				int enableTextColor = context.getResources().getColor(R.color.shading_enabled_text_color);
				int disableTextColor = getContext().getResources().getColor(R.color.shading_selected_text_color);
				
				try{
					/* check to use custom color */
					if(this.mFormEntryPrompt.isCustomButtonShading()){
						/* set defined custom colors */
						fillColor = this.mFormEntryPrompt.getCustomButtonColor();
						enableTextColor = this.mFormEntryPrompt.getCustomButtonTextColor();			
						disableTextColor = this.mFormEntryPrompt.getCustomButtonActiveTextColor(disableTextColor);
					}else{
						/* set defined smart layout colors */
						if(CustomLayoutUtils.getInstance().isShadedButton(context, mFormEntryPrompt.getFormKey()) && mFormEntryPrompt.isDefaultShading()){
							
							fillColor = CustomLayoutUtils.getInstance().getButtonShadedColor(context, mFormEntryPrompt.getFormKey());
							enableTextColor = CustomLayoutUtils.getInstance().getButtonEnableTextColor(context, mFormEntryPrompt.getFormKey());
							disableTextColor = CustomLayoutUtils.getInstance().getButtonActiveTextColor(getContext(), mFormEntryPrompt.getFormKey());
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}

				/* create the up button */
				ShadingCounterButtonDrawable shadingCounterUpButtonDrawable = new ShadingCounterButtonDrawable(getContext(),
						fillColor, CounterButtonShape.Style.UP, enableTextColor, disableTextColor);	
				mCountUpButton.setBackgroundDrawable(shadingCounterUpButtonDrawable);
				
				/* create the down button */
				ShadingCounterButtonDrawable shadingCounterDownButtonDrawable = new ShadingCounterButtonDrawable(getContext(),
						fillColor, CounterButtonShape.Style.DOWN, enableTextColor, disableTextColor);					
				mCountDownButton.setBackgroundDrawable(shadingCounterDownButtonDrawable);
			}


			mTextValue = (TextView) findViewById(R.id.counter_value);
			// The style is applied first so that the size scaling below starts from the style's
			// size.
			mTextValue.setTextAppearance(getContext(), R.style.table_edit_text_appearance);
			// apply font size change
			mTextValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextValue.getTextSize() + (mTextValue.getTextSize() * mFormEntryPrompt.getTableTextSize()));
			mTextValue.setTextColor(mFormEntryPrompt.getAnswerTextColor(getContext(), mTextValue.getTextColors()));
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// The margin is twice table_image_button_margin (4px gives 8px) and is applied to the
			// top, right and bottom but not the left.
			int margin = (int)(getResources().getDimension(R.dimen.table_image_button_margin) * 2);
			params.setMargins(0, margin, margin, margin);
			setLayoutParams(params);	
			
			LinearLayout buttonHolder = (LinearLayout)findViewById(R.id.button_holder);
			LinearLayout.LayoutParams buttonHolderparams = (LinearLayout.LayoutParams)buttonHolder.getLayoutParams(); 
			// Clears the holder's left and right margins and keeps the top and bottom ones from
			// the layout.
			buttonHolderparams.setMargins(0, buttonHolderparams.topMargin, 0, buttonHolderparams.bottomMargin);
			
			// buildView dereferences mTextValue and both buttons, so it must follow their lookup;
			// initEvent then attaches the focus handling.
			buildView(FormEntryPrompt);
			
			initEvent();
		}
		
		// Runs for all three types, since setAnswer also selects stars or positions the slider.
		setAnswer(FormEntryPrompt);
	}
	
	/**
	 * run mode constructor for formview
	 * @param context
	 */
	public CounterWidget(Context context, FormEntryPrompt FormEntryPrompt, QuestionView questionView, OnQuestionViewChangeListener listener, boolean isCreateInGrid, boolean isCreateInFormView)
	{
		super(context);
		
		this.isCreateInGrid = isCreateInGrid;
		this.isCreateInFormView = isCreateInFormView;
		this.questionView = questionView;
		this.listener = listener;
		questionView.setFormEntryPrompt(FormEntryPrompt);
		this.mFormEntryPrompt = FormEntryPrompt;
		
		if (isStarsType())
		{
			buildViewForStarsType(context);
		}
		else if (isSliderType())
		{
			buildViewForSliderType(context);
		}
		else
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.counter_shading_widget, this, true);
	        // Adds the buttons to questionView instead of this widget, and must run before
	        // buildView, which uses both buttons.
	        createShadingUpDownButton();
	        
			mTextValue = (TextView) findViewById(R.id.counter_value);
			mTextValue.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
			mTextValue.setTextColor(FormEntryPrompt.getAnswerTextColor(getContext(), mTextValue.getTextColors()));
			buildView(FormEntryPrompt);
			initEvent();

		}
		
		setAnswer(FormEntryPrompt);
	}
	
	/**
	 * Inflates a separate button holder and adds it to questionView with the shading holder width
	 * and full height, so the arrows sit beside this widget, not inside it. It reads the prompt
	 * through questionView, which the constructor has already set. Colors follow the same
	 * precedence as the run-mode constructor. The space-above and space-below options each zero
	 * one padding edge; each call reads the current padding, so both can apply together.
	 */
	void createShadingUpDownButton(){
    	LayoutInflater layoutInflater	=	(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View pagerView			=	layoutInflater.inflate(R.layout.counter_widget_button_holder, null, true);
    	Resources resources			=	getContext().getResources();
    	int viewWidth			=	(int)resources.getDimension(R.dimen.shading_counter_button_holder_width);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				viewWidth, 
				LinearLayout.LayoutParams.MATCH_PARENT);
		questionView.addView(pagerView, params);
        
		/* create the up button */
		mCountUpButton = (Button) pagerView.findViewById(R.id.counter_up_button);
		/* set default colors */
		int fillColor = getContext().getResources().getColor(R.color.shading_button_fill_color);
		int enableTextColor = getContext().getResources().getColor(R.color.shading_enabled_text_color);
		int disableTextColor = getContext().getResources().getColor(R.color.shading_selected_text_color);
		
		try{
			FormEntryPrompt formEntryPrompt = questionView.getFormEntryPrompt();
			/* check to use custom color */
			if(formEntryPrompt.isCustomButtonShading()){
				/* set defined custom colors */
				fillColor = formEntryPrompt.getCustomButtonColor();
				enableTextColor = formEntryPrompt.getCustomButtonTextColor();			
				disableTextColor = formEntryPrompt.getCustomButtonActiveTextColor(disableTextColor);
			}else{
				/* set defined smart layout colors */
				if(CustomLayoutUtils.getInstance().isShadedButton(getContext(), formEntryPrompt.getFormKey()) 
						&& formEntryPrompt.isDefaultShading()){
					
					fillColor = CustomLayoutUtils.getInstance().getButtonShadedColor(getContext(), formEntryPrompt.getFormKey());
					enableTextColor = CustomLayoutUtils.getInstance().getButtonEnableTextColor(getContext(), formEntryPrompt.getFormKey());
					disableTextColor = CustomLayoutUtils.getInstance().getButtonActiveTextColor(getContext(), formEntryPrompt.getFormKey());
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		/* create the up button */
		ShadingCounterButtonDrawable shadingCounterUpButtonDrawable = new ShadingCounterButtonDrawable(getContext(),
				fillColor, CounterButtonShape.Style.UP, enableTextColor, disableTextColor);	
		mCountUpButton.setBackgroundDrawable(shadingCounterUpButtonDrawable);
		
		/* create the down button */
		mCountDownButton = (Button) pagerView.findViewById(R.id.counter_down_button);
		ShadingCounterButtonDrawable shadingCounterDownButtonDrawable = new ShadingCounterButtonDrawable(getContext(),
				fillColor, CounterButtonShape.Style.DOWN, enableTextColor, disableTextColor);					
		mCountDownButton.setBackgroundDrawable(shadingCounterDownButtonDrawable);
		
		if(questionView.getFormEntryPrompt().isRemovingSpaveAbove()){
			pagerView.setPadding(pagerView.getPaddingLeft(), 0, pagerView.getPaddingRight(), pagerView.getPaddingBottom());
		}
		if(questionView.getFormEntryPrompt().isRemovingSpaveBelow()){
			pagerView.setPadding(pagerView.getPaddingLeft(), pagerView.getPaddingTop(), pagerView.getPaddingRight(), 0);
		}
    }
	
	/**
	 * Only the arrow layouts call this, so star and slider fields get no focus handling or
	 * editor-action hook.
	 */
	private void initEvent()
	{
		mTextValue.setOnFocusChangeListener(mOnFocusChangeListener);
		if(listener != null)
		{
			listener.setOnEditorActionListener(questionView, mTextValue);
		}
	}
	

	/**
	 * Applies the prompt to the arrow field and buttons: the step, editability, key filtering,
	 * current answer, click gates, sizing for the host layout, and justification. Both buttons and
	 * mTextValue must already be looked up.
	 */
	@Override
	public void buildView(FormEntryPrompt mFormEntryPrompt)
	{
		this.mFormEntryPrompt = mFormEntryPrompt;
		iFactor = mFormEntryPrompt.getCounterStep();
		
		mTextValue.setHorizontallyScrolling(false);
		mTextValue.setSingleLine(false);
		mTextValue.setGravity(Gravity.CENTER);

		if (!mFormEntryPrompt.isReadOnly())
		{
		   	mTextValue.setEnabled(true);
		}
		else
		{
			// A read-only field cannot be focused, clicked or long-clicked and is shown in the
			// read-only color; the editable path only enables it.
			mTextValue.setFocusable(false);
			mTextValue.setClickable(false);
			mTextValue.setLongClickable(false);
			mTextValue.setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));
		}
		
		// Accepts signed digits without a decimal point. The filter splices the new characters
		// into the existing text and keeps them only if the whole result parses as a long.
		mTextValue.setKeyListener(new DigitsKeyListener(true, false)
		{

			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
			{
				CharSequence out = "";
				// A null from the base filter means the source is kept as typed, so the raw source
				// slice is used in that case.
				CharSequence newStr = super.filter(source, start, end, dest, dstart, dend);
				if (newStr == null) newStr = source.subSequence(start, end);
				String result = "" + dest.subSequence(0, dstart) + newStr + dest.subSequence(dend, dest.length());
				try
				{
					newStr = newStr.toString();
					// A lone '-' is accepted without parsing
					if ( !newStr.equals("-") ) {
						// Now we check if this is a valid Long
						if (Long.parseLong(result) < Long.MIN_VALUE)
						{
							// Too small
							return out;
						}
						
						if (Long.parseLong(result) > Long.MAX_VALUE)
						{
							return out;
						}
					}
					
					return newStr;
				}
				catch (NumberFormatException nfe)
				{
					return out;
				}
			}

			@Override
			public int getInputType()
			{
				return InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED;
			}

		});

		// Replaces any existing input filters with the single 20-character length limit.
		InputFilter[] ifs = { new InputFilter.LengthFilter(MAX_LENGTH) };
		mTextValue.setFilters(ifs);
		
		if (mFormEntryPrompt.isReadOnly())
		{
			this.setBackgroundDrawable(null);
			this.setFocusable(false);
			this.setClickable(false);
			mCountDownButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.arrow_down));
			mCountUpButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.arrow_up));
		}
		
		Long answer = null;
		if(mFormEntryPrompt.getAnswerValue() != null){
			// Expects the stored answer value to be a Long; another type would fail this cast.
			answer = (Long)mFormEntryPrompt.getAnswerValue().getValue();
		}
		if (answer != null)
		{
			mTextValue.setText(answer.toString());
		}
		else
		{
			mTextValue.setText("");
		}

		mCountDownButton.setEnabled(!mFormEntryPrompt.isReadOnly());
   	  
		mCountDownButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				boolean valid = true;
				if(listener != null){
					// onButtonClicked acts as a gate: when it returns false, the current answer
					// failed to save and the press is ignored.
					valid = listener.onButtonClicked(questionView);
				}
				if(valid){
					processCouter(false);
				}else{
					Log.d(TAG, "onClick not act due to saving current answer not valid!");
				}
			}
		});

        
        mCountUpButton.setEnabled(!mFormEntryPrompt.isReadOnly());

		mCountUpButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				boolean valid = true;
				if(listener != null){
					valid = listener.onButtonClicked(questionView);
				}
				if(valid){
					processCouter(true);
				}else{
					Log.d(TAG, "onClick not act due to saving current answer not valid!");
				}
			}
		});
		   
		// Keeps the keyboard from opening the full-screen extract editor, so the field stays
		// visible while typing.
		mTextValue.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		mTextValue.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Log.i(TAG, "onClick , isFocused()"+isFocused());
				if(listener != null)
				{
					listener.onClick(questionView, mTextValue);
				}
			}
		});
		
		// There are three sizing cases. Outside both grid and form view, the field gets the
		// form-view background and padding and the buttons are made square. In both grid and form
		// view, the minimum height is formview_edit_text_min_height minus shading_padding. In
		// exactly one of them, the minimum height is table_row_min_height minus four margins (48 −
		// 4×4 = 32) with horizontal shading padding and square buttons.
		if(!isCreateInFormView && !isCreateInGrid){
			StringWidget.setFormViewBackground(getContext(), mTextValue);
			StringWidget.setFormViewPadding(getContext(), mTextValue);
			makeUpDownButtonsSameHeight();
		}else if(isCreateInFormView && isCreateInGrid){
			mTextValue.setBackgroundDrawable(null);
	    	int padding = (int)getContext().getResources().getDimension(R.dimen.shading_padding);
	    	int minEditTextHeight = (int)getContext().getResources().getDimension(R.dimen.formview_edit_text_min_height);
	    	minEditTextHeight -= padding;
	    	StringWidget.makeHeightByPadding(minEditTextHeight, mTextValue);
		}else{
			Resources res = getContext().getResources();
			float padding = res.getDimension(R.dimen.table_image_button_margin);
			int minEditTextHeight = (int)(res.getDimension(R.dimen.table_row_min_height) 
					- padding * 4);
			
			mTextValue.setBackgroundDrawable(null);
			
	    	int editTextPadding = (int)getContext().getResources().getDimension(R.dimen.shading_padding);
			mTextValue.setPadding(editTextPadding, 0, editTextPadding, 0);
			
			StringWidget.makeHeightByPadding(minEditTextHeight, mTextValue);
			makeUpDownButtonsSameHeight();
		}
		
		/* apply the answer justification */
		if 	(mFormEntryPrompt.hasJustification())
			 {
				// Justification codes are 0 for left, 1 for center and 2 for right; any other
				// value keeps the CENTER gravity set near the top of buildView.
				if (mFormEntryPrompt.getAnswerJustification()==0)
				 {
					mTextValue.setGravity(Gravity.LEFT);
				 }
				else if(mFormEntryPrompt.getAnswerJustification()==1)
				{
					mTextValue.setGravity(Gravity.CENTER);
				}
				else if(mFormEntryPrompt.getAnswerJustification()==2)
				{
					mTextValue.setGravity(Gravity.RIGHT);
				 }
			}

	}
	
	/**
	 * Measuring with MeasureSpec 0 (UNSPECIFIED) gives the field its natural height, which then
	 * becomes both sides of each button. It runs after the padding is set so the height includes
	 * it.
	 */
	void makeUpDownButtonsSameHeight(){
		mTextValue.measure(0,0);
		int height = mTextValue.getMeasuredHeight(); 
		
		mCountUpButton.getLayoutParams().height = height;
		mCountUpButton.getLayoutParams().width = height;
		
		mCountDownButton.getLayoutParams().height = height;
		mCountDownButton.getLayoutParams().width = height;
	}

	/**
	 * Empty text gives null. Text that does not parse, such as a lone "-", also gives null instead
	 * of throwing.
	 */
	@Override
	public IAnswerData getAnswer()
	{
		String s = mTextValue.getText().toString();
		if(s == null||s.equals("")){
			return null;
		}
		try{
			long value = Long.parseLong(s);
			return new LongData(value);
		}catch (Exception e) {
			return null;
		}
	}

	@Override
	public void setFocus(Context context)
	{
			// Checks this widget's focusability, not the text field's, and buildView clears it for
			// read-only prompts. When focusable, the keyboard and menu popup are shown; otherwise
			// both are hidden.
			if(this.isFocusable()){
				InputMethodManager inputManager =
			            (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			     inputManager.showSoftInput(this, 0);
				if(this.listener != null)
				{
					listener.showMenuPopup();
				}
				
			} else {
	
				if(this.listener != null)
				{
					listener.hideMenuPopup();
				}
	
				// and hide the keyboard so the user can click on the next widget
				InputMethodManager imm =
					(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				
				imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
			}
	}

	@Override
	public void clearAnswer()
	{
		// Clears only the text and compound drawables; selected stars and the slider position stay
		// as they were.
		mTextValue.setText(null);
		mTextValue.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	}

    public void closeSoftKeyBoard()
    {
    	InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);	
    	inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }
	
	/**
	 * Applies one arrow press. Empty text counts as "0". checkOverMaxLong tests whether adding or
	 * subtracting iFactor crosses a bound. If it would cross a bound that cannot be exceeded, the
	 * value stays put and isOver is set only when it is already at that bound. If the bound may be
	 * exceeded, the value moves and isOver is set. Otherwise the value moves, and isOver warns
	 * when the next step would cross. Up example: with max 10 and step 3, 9 stays 9 with no
	 * warning, 10 stays 10 with a warning, and 5 becomes 8 with a warning.
	 */
	private void processCouter(boolean up)
	{

		try
		{
			Log.i(TAG, "processCouter Start ");
			
			if(this.isCreateInGrid)
			{
				Log.i(TAG, "processCouter request focus");
				// The focus listener is detached while focus is requested so the gain does not
				// trigger onFocusChanged, and is then reattached.
				mTextValue.setOnFocusChangeListener(null);
				mTextValue.requestFocus();
				mTextValue.setOnFocusChangeListener(mOnFocusChangeListener);
			}
			

			boolean isOver = false; // avoid check again for onEditTextChanged
			String s = mTextValue.getText().toString();
			if("".equals(s))
			{
				s = mDefaultValue;
			}
			
			Long oldNum = Long.parseLong(s);
			Long newNum = Long.parseLong(s);
	
			if (up)
			{
				if(checkOverMaxLong(oldNum,iFactor, true)){
					if(mFormEntryPrompt.cannotExceedMaximum()){
						if(newNum >= mFormEntryPrompt.getMaxNum().longValue()){
							isOver = true;
						}
					}else{
						newNum = oldNum + iFactor;
						isOver = true;
					}
				}else{
					newNum = oldNum + iFactor;
					if(mFormEntryPrompt.cannotExceedMaximum()){
						if(checkOverMaxLong(newNum,iFactor, false)){
							isOver = true;
						}
					}
				}
	
			}
			else// down
			{
				if(checkOverMaxLong(oldNum,iFactor, false)){
					if(mFormEntryPrompt.cannotExceedMaximum()){
						if(newNum <= mFormEntryPrompt.getMinNum().longValue()){
							isOver = true;
						}
					}else{
						newNum = oldNum- iFactor;
						isOver = true;
					}
				}else{
					newNum = oldNum - iFactor;
					if(mFormEntryPrompt.cannotExceedMaximum()){
						if(checkOverMaxLong(newNum,iFactor, true)){
							isOver = true;
						}
					}
				}
				
	
			}
	
			String newNumStr = newNum.toString();
			// The sign is removed before the length check, so negative numbers get the same digit
			// limit.
			if(newNumStr.contains("-"))
			{
				newNumStr = newNumStr.replace("-", "");
			}
			
			if(newNumStr.length()<MAX_LENGTH){
				mTextValue.setText(newNum.toString());
				if(mTextValue.getText()!=null && mTextValue.getText().length()>0){
					// Moves the cursor to the end; the cast expects counter_value to be an
					// EditText.
					int pos=mTextValue.getText().length();
					((EditText) mTextValue).setSelection(pos,pos);
				}
			}
			
			
			// In the grid, the change is reported here, and the warning toast appears only if
			// onEditTextChanged returns true. Outside the grid, the toast depends only on isOver.
			if(isCreateInGrid){
	
				Log.i(TAG, "processCouter onEditTextChanged");
				boolean processResult = listener.onEditTextChanged(questionView);
				if (processResult)
				{
					String customMessage = mFormEntryPrompt.getCustomErrorMessage();
					if(customMessage == null)
					{
						customMessage = getContrainstMessage();
					}
					
					if(isOver && customMessage != null)
					{
						if(customMessage!= null)
						{
							CommonUtils.getInstance().showCustomToast(getContext(), mFormEntryPrompt.getLongText() + ":" + customMessage
									);
						}
					}
				}
			}else{
				String customMessage = mFormEntryPrompt.getCustomErrorMessage();
				if(customMessage == null)
				{
					customMessage = getContrainstMessage();
				}
				
				if(isOver)
				{
					if(customMessage!= null)
					{
						CommonUtils.getInstance().showCustomToast(getContext(), mFormEntryPrompt.getLongText() + ":" + customMessage
								);
					}
				}
			}
			
			// Shows or hides the keyboard according to this widget's focusability.
			setFocus(getContext());
			Log.i(TAG, "processCouter End ");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
	
	/**
	 * Bounds equal to Long.MIN_VALUE or Long.MAX_VALUE count as unset. For example, min 0 and max
	 * Long.MAX_VALUE give the min-only message with "0"; with no bounds set the result is null and
	 * no toast is shown.
	 */
	private String getContrainstMessage()
	{
		String minMsg = "";
		if(Long.MIN_VALUE != mFormEntryPrompt.getMinNum().longValue())
		{
			minMsg = String.valueOf(mFormEntryPrompt.getMinNum().longValue());
		}
		
		String maxMsg = "";
		if(Long.MAX_VALUE != mFormEntryPrompt.getMaxNum().longValue())
		{
			maxMsg = String.valueOf(mFormEntryPrompt.getMaxNum().longValue());
		}
		
		if(!minMsg.equals("") && !maxMsg.equals(""))
		{
			return getContext().getString(R.string.min_max_constraint_msg, minMsg, maxMsg);
		}
		else if(!minMsg.equals(""))
		{
			return getContext().getString(R.string.min_constraint_msg, minMsg);
		}
		else if(!maxMsg.equals(""))
		{
			return getContext().getString(R.string.max_constraint_msg, maxMsg);
		}
		
		return null;
		
	}
	
	/**
	 * Uses BigDecimal so that oldNum plus num beyond long range does not wrap around. With add it
	 * returns true when oldNum + num > max; otherwise it returns true when oldNum − num < min. Any
	 * exception, such as a missing bound, is logged and counts as not crossing.
	 */
	private boolean checkOverMaxLong(long oldNum, long num, boolean add){
		boolean isOverMax = false;
		try{
			BigDecimal max = mFormEntryPrompt.getMaxNum();
			BigDecimal min = mFormEntryPrompt.getMinNum();
			BigDecimal bigOld = new BigDecimal(oldNum);
			BigDecimal bigNum = new BigDecimal(num);
			if(add){
				BigDecimal newNum = bigOld.add(bigNum);
				isOverMax = newNum.compareTo(max) == 1;
			}else{
				BigDecimal newNum = bigOld.subtract(bigNum);
				isOverMax = newNum.compareTo(min) == -1;
			}
			
		}catch (Exception e) {
			Log.i(TAG, "checkOverMaxLong Error: "+e.toString());
		}
		return isOverMax;
	}

	/**
	 * A null answer clears the text and leaves stars and slider untouched. Otherwise stars 0 to
	 * answer−1 are selected (answer 3 of 5 selects the first three), and slider progress is answer
	 * minus the slider start (start 1, answer 4 gives progress 3). The cursor cast expects
	 * counter_value to be an EditText in all three layouts.
	 */
	@Override
	public void setAnswer(FormEntryPrompt FormEntryPrompt)
	{
		Long answer = null;
		if(FormEntryPrompt.getAnswerValue() != null){
			answer = (Long)FormEntryPrompt.getAnswerValue().getValue();
		}
		if (answer != null)
		{
			mTextValue.setText(answer.toString());
			if(mTextValue.getText()!=null && mTextValue.getText().length()>0){
				int pos=mTextValue.getText().length();
				((EditText) mTextValue).setSelection(pos,pos);
			}
		}
		else
		{
			mTextValue.setText("");
		}
		
		if (isStarsType())
		{
			if (answer != null)
			{
				for (int i = 0; i < starsButtons.size(); i++)
				{
					if (i < answer.intValue())
					{
						starsButtons.get(i).setSelected(true);
					}
					else
					{
						starsButtons.get(i).setSelected(false);
					}
				}
			}
		}
		else if (isSliderType())
		{
			if (answer != null)
			{
				seekBar.setProgress(answer.intValue() - FormEntryPrompt.getSliderStart());
			}
		}

	}

	@Override
	public void cleanUp()
	{
		// Later events then skip every callback that checks listener for null.
		listener = null;
	}

	@Override
	public QuestionView getQuesionView(){
		return this.questionView;
	}
	
	@Override
	public View findFocus()
	{
		if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG){
			Log.i(TAG, "findFocus return this");
		}
		// Always returns the text field, whether or not it actually holds focus.
		return mTextValue;
	}

	@Override
	public int getMinimumWidth() {
		// Arrow width is the width of "9999" in the field's font, plus two border widths, the
		// holder width, the field's padding and this widget's right margin. For example, 40 + 2×1
		// + 48 + 8 + 8 + 4 = 110. Other types use a fixed dimension.
		if(isArrowsType()){
			Paint paint = new Paint();
			paint.setTextSize(mTextValue.getTextSize());
			paint.setTypeface(mTextValue.getTypeface());
			
			float textWidth = paint.measureText("9999");
			
			LinearLayout buttonHolderParams = (LinearLayout)findViewById(R.id.button_holder);
			int holderWidth = 0;
			if(buttonHolderParams != null)
			{
				buttonHolderParams.measure(0, 0);
				holderWidth = buttonHolderParams.getMeasuredWidth();
			}
			else
			{
				// When no button_holder is found under this widget, as when the buttons were added
				// to questionView, the shading holder width is used instead.
				holderWidth = (int)getContext().getResources().getDimension(R.dimen.shading_counter_button_holder_width);
			}
			
			int margin = 0;
			if(this.getLayoutParams() instanceof FrameLayout.LayoutParams)
			{
				margin = ((FrameLayout.LayoutParams)this.getLayoutParams()).rightMargin;
			}
			else if(this.getLayoutParams() instanceof LinearLayout.LayoutParams)
			{
				margin = ((LinearLayout.LayoutParams)this.getLayoutParams()).rightMargin;
			}
			
			return Math.round(textWidth + getResources().getDimension(R.dimen.shading_border_width) * 2) + holderWidth + mTextValue.getPaddingLeft() + mTextValue.getPaddingRight() + margin;
		}else{
			return (int)getResources().getDimension(R.dimen.counter_widget_min_width);
		}
	}

	@Override
	public void setShadedTextColor(ColorStateList textColor) {
		if (this.mTextValue != null) {
			this.mTextValue.setTextColor(textColor);
		}
	}
	
	public boolean isArrowsType(){
		// A null counter type counts as arrows. An unknown type also gets the arrow layout, yet
		// here it returns false, so its minimum width is the fixed dimension.
		return mFormEntryPrompt.getCounterType() == null || mFormEntryPrompt.getCounterType().equals("Arrows");
	}
	
	/**
	 * Filled in order by buildViewForStarsType, so index i stands for value i+1.
	 */
	private List<Button> starsButtons = new ArrayList<Button>();
	
	private boolean isStarsType()
	{
		if ("Stars".equals(mFormEntryPrompt.getCounterType()))
		{
			return true;
		}
		
		return false;
	}
	
	private boolean isSliderType()
	{
		if ("Slider".equals(mFormEntryPrompt.getCounterType()))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Builds one button per configured star, tagged 1 to n. Buttons share the row by weight when
	 * the image fits the screen, or in a grid when n × starWidth exceeds getMinimumWidth, which
	 * for stars is the fixed counter minimum width. A click writes its value before calling
	 * onCheckedChanged, so the gate sees the new value. If allowed, the click reports
	 * onEditTextChanged and repaints the stars.
	 */
	private void buildViewForStarsType(Context context)
	{
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.counter_widget_stars, this, true);

		int starNum = mFormEntryPrompt.getCounterStars();
		int starWidth = (int)getResources().getDimension(R.dimen.counter_star_width);
		int starHeight = (int)getResources().getDimension(R.dimen.counter_star_height);

		mTextValue = (TextView) findViewById(R.id.counter_value);
		LinearLayout starsHolderLayout = (LinearLayout) findViewById(R.id.stars_holder);
		if(mFormEntryPrompt.isCounterFitImageToScreen())
		{
			starsHolderLayout.setWeightSum(starNum);
		}
		else{
			
			if(this.isCreateInGrid){
				if(starNum * starWidth > this.getMinimumWidth()){
					starsHolderLayout.setWeightSum(starNum);
				}
			}
			
		}

		for (int i = 0; i < starNum; i++)
		{
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
					starWidth,
		    		starHeight);
			
			if(mFormEntryPrompt.isCounterFitImageToScreen())
			{
				buttonParams.weight = 1f;
			}
			else{
				
				if(this.isCreateInGrid){
					if(starNum * starWidth > this.getMinimumWidth()){
						buttonParams.weight = 1f;
					}
				}
				
			}
			
			Button button = new Button(getContext());
			button.setBackgroundDrawable(getStarDrawable());
			button.setTag(i + 1);
			starsButtons.add(button);
			button.setOnClickListener(new OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{	
					int selIndex = Integer.parseInt(v.getTag().toString());
					boolean valid = true;
					mTextValue.setText(Integer.toString(selIndex));
					
					if(listener != null){
						valid = listener.onCheckedChanged(questionView);
					}
					
					if(valid){
						if(listener != null) listener.onEditTextChanged(questionView);
						mTextValue.setText(Integer.toString(selIndex));
						// Inside the anonymous listener this calls the widget's setSelected
						// override, which selects the stars up to the value just written.
						setSelected(true);
					}else{
						Log.d(TAG, "onClick not act due to saving current answer not valid!");
					}
				}
			});
			
			starsHolderLayout.addView(button, buttonParams);
		}
		

	}
	
	/**
	 * Set from onButtonClicked when a drag starts. While it is false, progress does not change the
	 * text, and releasing restores the stored answer. With a null listener it stays false, so the
	 * slider always snaps back.
	 */
	private boolean isValid = false;
	private SeekBar seekBar = null;
	private void buildViewForSliderType(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.counter_widget_slider, this, true);

		int start = mFormEntryPrompt.getSliderStart();
		int end = mFormEntryPrompt.getSliderEnd();
 
		mTextValue = (TextView) findViewById(R.id.counter_value);
		mTextValue.setGravity(Gravity.CENTER);
		mTextValue.setBackgroundDrawable(null);
		
		seekBar = (SeekBar)findViewById(R.id.slider);
		// Progress 0 maps to the start value; with start 1 and end 10 the max is 9, and progress 4
		// shows "5".
		seekBar.setMax(end - start);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				if(isValid)
				{
					mTextValue.setText(Integer.toString(start + seekBar.getProgress()));
					if(listener != null){
						listener.onEditTextChanged(questionView);
					}
				}
				else
				{
					setAnswer(mFormEntryPrompt);
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				if(listener != null)
				{
					isValid = listener.onButtonClicked(questionView);
				}
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if(isValid)
				{
					mTextValue.setText(Integer.toString(start + seekBar.getProgress()));
				}
			}
		});
		
		seekBar.setOnTouchListener(new OnTouchListener()
		{
		    @Override
		    public boolean onTouch(View v, MotionEvent event)
		    {
		    	switch(event.getAction())
		    	{
		    	case MotionEvent.ACTION_DOWN:
		    		// Stops parent views from taking the touch while dragging, so a scrolling
		    		// container does not steal the gesture; the event is then passed to the bar
		    		// and consumed.
		    		v.getParent().requestDisallowInterceptTouchEvent(true);
		    		break;
		    	case MotionEvent.ACTION_UP:
		    		v.getParent().requestDisallowInterceptTouchEvent(false);
		    		break;
		    	}
		        
		        v.onTouchEvent(event);
		        return true;
		    }
		});

	}
	
	/**
	 * Draws the same star path in two colors, with the radius set to half the shorter side and the
	 * star centered horizontally. The StateListDrawable uses the first state that matches, so the
	 * empty fallback state must be added after state_selected. Each call builds new drawables, so
	 * every button has its own.
	 */
	private Drawable getStarDrawable()
	{
		Shape selStar = new Shape(){

			@Override
			public void draw(Canvas canvas, Paint paint)
			{
				float centerX = getWidth() /2;
				float radius = Math.min(getWidth(),getHeight())/2 ;
				float startX = centerX-radius;
				Path star = new Path();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(getResources().getColor(R.color.new_style_button_pressed_color));
				//left
				star.moveTo(startX+(float)0.5*radius, (float)0.84*radius);
				//middpot
				star.lineTo((float)1.5*radius+startX, (float)0.84*radius);
				//right
				star.lineTo((float)0.68*radius+startX, (float)1.45*radius);
				
				//top
				star.lineTo((float)1.0*radius+startX, (float)0.5*radius);
				//right2
				star.lineTo(startX+radius*(float)1.32, (float)1.45*radius);
				
				star.lineTo(startX+(float)0.5*radius, (float)0.84*radius);
				star.close();
				canvas.drawPath(star, paint);
			}};
			
		
		Shape noSelStar = new Shape(){

			@Override
			public void draw(Canvas canvas, Paint paint)
			{
				float centerX = getWidth() /2;
				float radius = Math.min(getWidth(),getHeight())/2 ;
				float startX = centerX-radius;
				Path star = new Path();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(getResources().getColor(R.color.gray_light));
				//left
				star.moveTo(startX+(float)0.5*radius, (float)0.84*radius);
				//middpot
				star.lineTo((float)1.5*radius+startX, (float)0.84*radius);
				//right
				star.lineTo((float)0.68*radius+startX, (float)1.45*radius);
				
				//top
				star.lineTo((float)1.0*radius+startX, (float)0.5*radius);
				//right2
				star.lineTo(startX+radius*(float)1.32, (float)1.45*radius);
				
				star.lineTo(startX+(float)0.5*radius, (float)0.84*radius);
				star.close();
				canvas.drawPath(star, paint);
			}};
			
			
		ShapeDrawable noSelDrawable = new ShapeDrawable(noSelStar);
		ShapeDrawable selDrawable = new ShapeDrawable(selStar);
		
		LayerDrawable layerNoSelDrawable = new LayerDrawable(new Drawable[] { noSelDrawable });
		LayerDrawable layerSelDrawable = new LayerDrawable(new Drawable[] { selDrawable });
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] { android.R.attr.state_selected }, layerSelDrawable);
		stateListDrawable.addState(new int[] { }, layerNoSelDrawable);
		return stateListDrawable;
	}
	
	@Override
	public void setSelected(boolean selected)
	{
		super.setSelected(selected);
		
		if (isStarsType())
		{
			// Text that does not parse, such as an empty field, throws inside the try, and the
			// stars keep their current state. Text "2" with five stars selects the first two.
			String selIndex = mTextValue.getText().toString();
			if (selIndex != null) 
			{
				try
				{
					int i = Integer.parseInt(selIndex);
					for (int j = 0; j < starsButtons.size(); j++)
					{
						if (j < i)
						{
							starsButtons.get(j).setSelected(true);
						}
						else
						{
							starsButtons.get(j).setSelected(false);
						}
					}	
				}
				catch(Exception e)
				{
					
				}
				
				 
			}
		}
	}
	
	@Override
	public void performAction()
	{
		
	}

	@Override
	public void hideNoPrintView(String fontName) {
		// The holder can carry either id depending on the layout, so both are looked up and hidden
		// if present.
		if(questionView.findViewById(R.id.button_holder) != null)
		{
			questionView.findViewById(R.id.button_holder).setVisibility(View.GONE);
		}
		
		if(questionView.findViewById(R.id.counter_button_holder) != null)
		{
			questionView.findViewById(R.id.counter_button_holder).setVisibility(View.GONE);
		}
		
		LinearLayout question = (LinearLayout)questionView.findViewById(R.id.question_container);
		if(question != null)
		{
			int viewWidth			=	(int)getContext().getResources().getDimension(R.dimen.shading_counter_button_holder_width);
			// Widens the question area by the holder width to fill the space the hidden buttons
			// leave.
			question.getLayoutParams().width += viewWidth;
		}
		
	}

	@Override
	public void setReadOnly(boolean readOnly) {
	}
}
