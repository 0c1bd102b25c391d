/*
 * Captures a text answer that comes from an NFC read. A button, or an action button or image,
 * hides the keyboard and starts NFCActivity for a result. The read value comes back through
 * setBinaryData, which writes the text field. getAnswer trims that text and returns it as
 * StringData. The six-argument constructor sets the call order: the layout constructor inflates
 * the views and finds them by id, then either buildView (read button plus text field) or
 * buildViewForAction (action button or image) wires them up, and setAnswer runs last to apply the
 * stored answer. isCreateFormView, isInTable and the listener are shared across the methods and
 * choose between form-view and code-built styling, and between listener callbacks and plain focus
 * handling.
 */
package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.activities.NFCActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.HintImageView;
import com.renvorio.powereqmobile.android.R;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

/**
 * NFCWidget is the widget that allows user to read NFC tags.
 * 
 */
public class NFCWidget extends LinearLayout implements IQuestionWidget, IFormViewQuestionWidget, ITableLayout, IPrint, IShadedTableLayout{

	/**
	 * Tag used by every Log call in this class.
	 */
	private static final String t = "NFCWidget";

	/**
	 * Answer field. It comes from the inflated layout (mNFCValue) or, when buildView runs while
	 * isCreateFormView is false, it is created in code.
	 */
	protected EditText mStringAnswer;
	private Button mReadButton;	
	
	/**
	 * Set to true only by the six-argument constructor. It selects the form-view branches in
	 * buildView, clearAnswer and setBinaryData, and it lets click handlers ask the listener before
	 * scanning.
	 */
	public boolean isCreateFormView = false;
	public QuestionView questionView;
	public QuestionView.OnQuestionViewChangeListener listener;
	
	/** Table checks. **/
  	private boolean isInTable = false;
  	
  	/**
  	 * Action-mode controls, looked up by id after inflation. They are null when the chosen layout
  	 * lacks those ids, which is why hideNoPrintView checks them before use.
  	 */
  	private ImageView actionImage = null;
	private Button actionButton;
  	/**
  	 * Click handler shared by actionButton and actionImage. It follows the same sequence as the
  	 * read button's handler in buildView: save check, hide the keyboard, launch the scan.
  	 */
  	OnClickListener actionOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			
			boolean isSaveCurrAnsValid = true;
			
			// In form view, the listener decides whether the current answer can be saved. A false
			// result cancels the scan before the keyboard is touched. Because the flag starts
			// true, the ternary always takes the listener call.
			if(isCreateFormView && listener!= null)
				isSaveCurrAnsValid = isSaveCurrAnsValid? listener.onButtonClicked(questionView): true;
			
			if( !isSaveCurrAnsValid){
				Log.d(t, "onClick not act due to saving current answer not valid!");
				return;
			}
			
			InputMethodManager imm = ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
	        imm.hideSoftInputFromWindow(mStringAnswer.getWindowToken(), 0);
			Intent intent = new Intent(getContext(), NFCActivity.class);
			// The cast requires the context to be an Activity. If NFCActivity cannot be resolved,
			// a long toast reports the error instead of letting the exception escape.
			try {
				// request code for the NFC capture result
				((Activity) getContext()).startActivityForResult(intent, 9);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(
					getContext(),
					R.string.error_nfc_scan,
					Toast.LENGTH_LONG).show();
			}
		}
	};
  	
	public NFCWidget(Context context) {
		super(context);		
	}
	
	/**
	 * Inflates either the action-button layout or the caller's layoutId into this widget, then
	 * finds the controls by id. Ids that are absent from the chosen layout leave their fields
	 * null. This must run before buildView or buildViewForAction, because both use these fields.
	 */
	public NFCWidget(Context context, int layoutId, FormEntryPrompt prompt) {
		super(context, null);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		
		if (prompt.isUseActionButton()) 
			inflater.inflate(R.layout.nfc_widget_use_action, this, true);
		else
			inflater.inflate(layoutId, this, true);
		
		mReadButton = (Button) findViewById(R.id.mNFCButton); 
		mStringAnswer = (EditText) findViewById(R.id.mNFCValue);
		
		actionButton = (Button) findViewById(R.id.action_button);
		actionImage = (ImageView) findViewById(android.support.v4.R.id.action_image);
	}
	
	/**
	 * Default form-view widget: the nfc_widget layout, not inside a table.
	 */
	public NFCWidget(Context context, FormEntryPrompt question, QuestionView questionView, QuestionView.OnQuestionViewChangeListener listener) {
		this(context, question, questionView,listener, R.layout.nfc_widget, false);
	}
	
	/**
	 * Order matters here. The chained constructor must find the views before the build step wires
	 * them up. setAnswer runs last so that the stored text and any lockdown for disallowed editing
	 * override the freshly built state.
	 */
	public NFCWidget(Context context, FormEntryPrompt question, QuestionView questionView, QuestionView.OnQuestionViewChangeListener listener, int layoutId, boolean inTableConstructor) {
		this(context, layoutId, question);
		
		isCreateFormView = true;
	    isInTable = inTableConstructor;
	    
	    this.questionView = questionView;
	    this.listener = listener;
	    
	    questionView.setFormEntryPrompt(question);
	    
	    // Action mode builds the action controls and skips initEvent, so the text field gets no
	    // focus or click forwarding.
	    if (question.isUseActionButton())
	    	buildViewForAction(question);
	    else {
	    	buildView(question);
	    	initEvent();
	    }	    
		
		setAnswer(question);
	}
	
	/**
	 * Forwards events from the text field to the listener. Losing focus hides the cursor and
	 * reports an edit; gaining focus shows the cursor and reports the focus change. Clicks are
	 * passed along with the field. Finally the listener installs the editor-action handling on the
	 * field.
	 */
	private void initEvent(){
		
		mStringAnswer.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean focus) {
				Log.i(t, "onFocusChange v:"+v+": focus:"+focus);
				if(listener != null){
					if(!focus){
						mStringAnswer.setCursorVisible(false);
						listener.onEditTextChanged(questionView);
						
					}else{
						mStringAnswer.setCursorVisible(true);
						listener.onFocusChanged(questionView,true);
					}
				}
			}
		});
		
		mStringAnswer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					Log.i(t, "onClick , isFocused()"+mStringAnswer.isFocused());	
					
					if(listener != null){						
						listener.onClick(questionView,mStringAnswer);
					}

				}catch(ActivityNotFoundException e){
					Log.e(t, e.toString());
				}
			}
		});
		
		listener.setOnEditorActionListener(questionView,mStringAnswer);
	}
	
	
  @Override
  public void clearAnswer() {
	  // Clears the text, then resets the button label. In form view the label becomes scan_data,
	  // except inside a table where it is left unchanged. Outside form view it becomes get_nfc.
	  mStringAnswer.setText(null);
	  if(isCreateFormView){
		  if(!isInTable){
			  mReadButton.setText(getContext().getString(R.string.scan_data));	  
		  }
	  }
	  else{
		  mReadButton.setText(getContext().getString(R.string.get_nfc));	  
	  }
  }

  
  @Override
  public IAnswerData getAnswer() {
	    // The text is trimmed, so input made only of spaces counts as empty and yields null. Any
	    // other input yields StringData holding the trimmed text.
	    String localString = mStringAnswer.getText().toString().trim();
	    if ((localString == null) || localString.equals("")) {
	      return null;
	    } else {
	      return new StringData(localString);
	    }
	  }

	
	@Override
	public void buildView(FormEntryPrompt prompt) {
	
	    // Outside form view, the button and text field are created and styled in code (vertical
	    // layout, 23sp text) and added at the end of this method. In form view they come from the
	    // inflated layout, and only the button label is set here.
	    if (!isCreateFormView){
		      setOrientation(LinearLayout.VERTICAL);
		      mReadButton = new Button(getContext());
		      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		      params.setMargins(10, 35, 10, 0);
		      mReadButton.setLayoutParams(params);
		      mReadButton.setPadding(20, 20, 20, 20);
		      mReadButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.new_style_blue_button ));
		      mReadButton.setTypeface(null, Typeface.BOLD);
		      mReadButton.setTextColor(getResources().getColorStateList(R.drawable.button_text_color)); 
		      mReadButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,23);

		      mStringAnswer = new EditText(getContext());
		      LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		          LinearLayout.LayoutParams.WRAP_CONTENT);
		      editParams.setMargins(10, 25, 10, 0);
		      editParams.gravity = Gravity.CENTER_HORIZONTAL;
		      mStringAnswer.setLayoutParams(editParams);

		      mReadButton.setText(getContext().getString(R.string.get_nfc));
		    } else {
		      mReadButton.setText(getContext().getString(R.string.scan_data));
		    }

		    // Sentence capitalization without auto-text. setFilters replaces any existing filters
		    // with the single filter from StringUtils.
		    mStringAnswer.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, false));
		    mStringAnswer.setFilters(new InputFilter[] { StringUtils.getInputFilterForKXmlSerializer(getContext()) });

		    // Same save check, keyboard hiding and launch with request code 9 as
		    // actionOnClickListener.
		    mReadButton.setOnClickListener(new OnClickListener() {
		    	
		      @Override
		      public void onClick(View v) {
		    	  
		    	boolean isSaveCurrAnsValid = true;
				
				if(isCreateFormView && listener!= null)
					isSaveCurrAnsValid = isSaveCurrAnsValid? listener.onButtonClicked(questionView): true;
		    	  
				if( !isSaveCurrAnsValid){
					Log.d(t, "onClick not act due to saving current answer not valid!");
					return;
				}
		    	  
		        // hide the soft keyboard before scanning
		        InputMethodManager imm = ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
		        imm.hideSoftInputFromWindow(mStringAnswer.getWindowToken(), 0);
		        Intent i = new Intent(getContext(), NFCActivity.class);
		        try {
		          ((Activity) getContext()).startActivityForResult(i, 9);
		        } catch (ActivityNotFoundException e) {
		          Toast.makeText(getContext(), R.string.error_nfc_scan, Toast.LENGTH_LONG).show();
		        }
		      }
		    });
		    
			// The read button is enabled only when the device reports an NFC adapter and the
			// prompt is not read-only. Any Error or Exception raised while querying the adapter
			// disables the button and is logged.
			try {
				if(NfcAdapter.getDefaultAdapter(getContext()) != null )
			    	mReadButton.setEnabled(!(prompt.isReadOnly()));
			    else{
			    	mReadButton.setEnabled(false);
			    }
			} catch(java.lang.Error e){
				mReadButton.setEnabled(false);
				e.printStackTrace();
				Log.i(t, e.toString());
			} catch(java.lang.Exception e){
				mReadButton.setEnabled(false);
				e.printStackTrace();
				Log.i(t, e.toString());
			}

		    mStringAnswer.setHorizontallyScrolling(false);
		    mStringAnswer.setSingleLine(false);
		    
		    if (!isCreateFormView){		    	
		    	mStringAnswer.setTextSize(TypedValue.COMPLEX_UNIT_SP,23);
		    }
		    else{
		    	mStringAnswer.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
		    	mStringAnswer.setTextColor(prompt.getAnswerTextColor(getContext(),  mStringAnswer.getTextColors()));
		    }
		      
	    // Form-view styling removes the field background, applies the shading paddings and shrinks
	    // the button to its content width. The padding is then adjusted so the button and field
	    // have equal height. Shaded prompts recolor the button, and icon prompts replace its text
	    // with the NFC icon.
	    if (isCreateFormView){
	    	mStringAnswer.setBackgroundDrawable(null);		    	
			StringWidget.setShadingLRPadding(getContext(), mStringAnswer);
			
	    	this.mReadButton.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
			
			StringWidget.setShadingFormViewPadding(getContext(), mStringAnswer);		
			
		    //force button and editText has the same height
			StringWidget.makeHeightByPadding(this.mStringAnswer,this.mReadButton);
	      			
		
	        //set button text and color if is shaded
			if(prompt.isShadedButton(getContext())){
				mReadButton.setBackgroundDrawable(prompt.getShadedButtonDrawable(getContext()));					
				mReadButton.setTextColor(prompt.getShadedButtonTextColor(getContext()));
			}
			
			if(prompt.isUseIcon()){
				mReadButton.setText("");
				 ImageUtils.setIcon(getContext(),mReadButton, R.drawable.nfc);
			}
	    }else{
	    	StringWidget.setFormViewBackground(getContext(), mStringAnswer);
	    	StringWidget.setFormViewPadding(getContext(), mStringAnswer);
	    }
	    
	    
	    // Without manual entry, the field still shows the value but takes neither focus nor
	    // clicks, so scanning is the only way to fill it.
	    if (!prompt.isAllowManualEntry()) {
	    	mStringAnswer.setBackgroundDrawable(null);	    	
	    	mStringAnswer.setFocusable(false);
	  	    mStringAnswer.setClickable(false);
	  	    
	  	    mStringAnswer.setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));
	    }

	    // Override for disallowed editing: if a non-empty answer already exists, the field locks
	    // exactly as if it were read-only. For example, a stored answer "ABC" with
	    // isAllowEditOption false gives a greyed field and no button. A null or empty answer
	    // leaves the field editable.
	    boolean readOnlyOveride = false;

	    if (!prompt.isAllowEditOption()) {
	    	
	      IAnswerData value = prompt.getAnswerValue();
	      if (value != null && value.getValue() != null && !value.getValue().toString().equals("")) {
	    	  readOnlyOveride = true;
	      }
	    }

	    // A read-only or locked field also removes the read button from the layout (GONE), not
	    // just disables it.
	    if (prompt.isReadOnly() || readOnlyOveride) {
	    	
	    	mStringAnswer.setBackgroundDrawable(null);
	    	mStringAnswer.setFocusable(false);
	  	    mStringAnswer.setClickable(false);
	  	    mStringAnswer.setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));
	  	    
	        mReadButton.setEnabled(false);
	        mReadButton.setVisibility(View.GONE);
	    }
	    // finish complex layout

	    String s = prompt.getAnswerText();
	    // Prefills the field with the stored answer text. A null answer leaves the field as built.
	    if (s != null) {
	      mStringAnswer.setText(s);
	    }

	    // Stops the keyboard from opening its full-screen extract editor.
	    mStringAnswer.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

	    // Adds the button above the text field, but only for views created in code; inflated views
	    // are already children of this layout.
	    if (!isCreateFormView){
	    	addView(mReadButton);
		    addView(mStringAnswer);
	    }

	    // Justification codes 0, 1 and 2 map to left, center and right. Any other code keeps the
	    // field's existing gravity.
	    if (prompt.hasJustification()) {
	      if (prompt.getAnswerJustification() == 0)
	        mStringAnswer.setGravity(Gravity.LEFT);
	      else if (prompt.getAnswerJustification() == 1)
	        mStringAnswer.setGravity(Gravity.CENTER_HORIZONTAL);
	      else if (prompt.getAnswerJustification() == 2)
	        mStringAnswer.setGravity(Gravity.RIGHT);
	    }
	    
	    // Hard length limit, applied only when the prompt sets a positive maximum that cannot be
	    // exceeded. For example, with maxLen 8, a 10-character paste is cut to its first 8
	    // characters, the cursor moves to the end, and a 1000 ms toast shows the limit.
	    if (prompt.getMaxLen() > 0 && prompt.cannotExceedMaximum()){
			final int maxLen = prompt.getMaxLen();
			// set maximum length
			mStringAnswer.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence text, int start, int before, int count) {
					
					// remove current listener
					mStringAnswer.removeTextChangedListener(this);
					
					// The watcher is removed before this check and re-added after it, so its own
					// setText call does not trigger it again.
					if(maxLen > 0 && text != null && text.length() > maxLen ){
						
						CharSequence textCs = text.subSequence(0, maxLen);
						
						mStringAnswer.setText(textCs);
						
						mStringAnswer.setSelection(mStringAnswer.getText().length());
						
						CommonUtils.getInstance().showCustomToast(getContext(), getResources().getString(R.string.max_length_message,maxLen), 1000, null);
					}						
					
					//re-add a listener
					mStringAnswer.addTextChangedListener(this);
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {					
				}
				
				@Override
				public void afterTextChanged(Editable s) {					
										
				}
			});
		} 
	}

  /**
   * Receives the NFC value, which must be a String or the cast fails. Outside form view, focus is
   * cleared. In form view, the listener is told of the edit, so this needs a listener and must not
   * follow cleanUp.
   */
  public void setBinaryData(Object answer, String uri) {
	    mStringAnswer.setText((String) answer);
	    
	    if(!isCreateFormView){
	    	mStringAnswer.clearFocus();
	    }else{
	    	listener.onEditTextChanged(this.questionView);
	    }
	  }
	
  /**
   * Only hides the keyboard for this widget's window; it does not request focus.
   */
  @Override
  public void setFocus(Context context) {

    InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
  }
  
  /**
   * Returns false once manual entry is off or the field has been locked as read-only.
   */
  public boolean isManualFocusable() {
		
		return mStringAnswer.isFocusable();
  }
  
  public EditText getEditText() {
		return this.mStringAnswer;
  }
  
  public Button getCaptureButton(){
		return this.mReadButton;
  }
  
  /**
   * Writes the stored answer text, or an empty string when there is none. If editing is disallowed
   * and an answer exists, it then locks the controls. In plain mode, the field greys out and the
   * read button is removed. In action mode, the action controls are disabled and the question
   * containers are hidden.
   */
  @Override
  public void setAnswer(FormEntryPrompt prompt) {
	    String s = prompt.getAnswerText();
	    if (s != null) {
	      mStringAnswer.setText(s);
	    }else{
	    	mStringAnswer.setText("");
	    }
	    
	    if (!prompt.isAllowEditOption()) {	    	
	    	IAnswerData value = prompt.getAnswerValue();
		    if (value != null && value.getValue() != null && !value.getValue().toString().equals("")) {
		    	
		    	 if (!prompt.isUseActionButton()){
				    	mStringAnswer.setBackgroundDrawable(null);
					    mStringAnswer.setFocusable(false);
				  	    mStringAnswer.setClickable(false);
				  	    mStringAnswer.setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));
				  	    
				  	    mReadButton.setEnabled(false);
				        mReadButton.setVisibility(View.GONE);
				 }
				 else{
					// The QuestionView's container, and the action controls' visibility, are
					// hidden only outside a table. This widget's own containers are hidden in
					// either case.
					if(!isInTable && questionView.findViewById(R.id.question_container) != null)
				    	questionView.findViewById(R.id.question_container).setVisibility(View.GONE);
					
					actionButton.setEnabled(false);
					actionImage.setEnabled(false);
					if(findViewById(R.id.image_text) != null)
						findViewById(R.id.image_text).setEnabled(false);
					
					if(!isInTable){
						actionButton.setVisibility(View.GONE);
						actionImage.setVisibility(View.GONE);
						if(findViewById(R.id.image_text) != null)
							findViewById(R.id.image_text).setVisibility(View.GONE);
					} 													    
					
					if(findViewById(R.id.question_container) != null)
						 findViewById(R.id.question_container).setVisibility(View.GONE);
					
					if(findViewById(R.id.question_container2) != null)
						findViewById(R.id.question_container2).setVisibility(View.GONE);
				    
				}
		    }
	    }
	  }
  
  /**
   * Shows either a text action button or a clickable image. Enablement depends on NFC availability
   * and the read-only state. Once the answer is locked, all action controls are hidden.
   */
  private void buildViewForAction(FormEntryPrompt prompt) {
	  	
		//build view
		
		LinearLayout.LayoutParams params = 
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

		params.gravity = Gravity.CENTER_HORIZONTAL;
		
		if(!prompt.isUseImage()){
			actionButton.setText(prompt.getActionBtnText());
			findViewById(R.id.action_button_cnt).setVisibility(View.VISIBLE);
			actionButton.setVisibility(View.VISIBLE);			
			actionImage.setVisibility(View.GONE);
			
			if (prompt.isShadedButton(getContext())) {					
				actionButton.setBackgroundDrawable(prompt.getShadedButtonDrawable(getContext()));
				
				actionButton.setTextColor(prompt.getShadedButtonTextColor(getContext()));
			}
			
			//set weight button as 1.0f <=> take full width of parent, if parent width = w, button width = w * weight
			
			DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
			// Outside a table, the button container is a third of the screen height wide; for
			// example, a 1920 px tall display gives 640 px. The button fills that container
			// through weight 1.
			if(!isInTable){
				params.width =  metrics.heightPixels/3;
				((LinearLayout.LayoutParams)actionButton.getLayoutParams()).weight = 1.0f; 
				findViewById(R.id.action_button_cnt).setLayoutParams(params);
			}
			
		}else{
			
			findViewById(R.id.action_button_cnt).setVisibility(View.GONE);
			actionButton.setVisibility(View.GONE);
			
			actionImage.setVisibility(View.VISIBLE);	
			actionImage.setLayoutParams(params);
			loadActionImage(prompt);
		}
		
		actionImage.setClickable(true);
		
		// Same NFC-availability check as in buildView, applied to both action controls.
		try {
			if( NfcAdapter.getDefaultAdapter(getContext()) != null ){
				actionButton.setEnabled(!prompt.isReadOnly()); 
				actionImage.setEnabled(!prompt.isReadOnly());
			}
		    else{
		    	actionButton.setEnabled(false);
		    	actionImage.setEnabled(false);
		    }
		}catch(java.lang.Error e){
			actionButton.setEnabled(false);
			actionImage.setEnabled(false);
			e.printStackTrace();
			Log.i(t, e.toString());
		}
		catch(java.lang.Exception e){
			actionButton.setEnabled(false);
			actionImage.setEnabled(false);
			e.printStackTrace();
			Log.i(t, e.toString());
		}
		
		// Both controls get the shared handler, even though only one of them is visible.
		actionButton.setOnClickListener(actionOnClickListener);
		actionImage.setOnClickListener(actionOnClickListener);
		
		boolean readOnlyOveride = false;

	    if (!prompt.isAllowEditOption()) {
	    	
	      IAnswerData value = prompt.getAnswerValue();
	      if (value != null && value.getValue() != null && !value.getValue().toString().equals("")) {
	    	  readOnlyOveride = true;
	      }
	    }

		
		// Read-only or locked action controls are disabled and hidden, along with the image
		// caption when the layout has one.
		if (prompt.isReadOnly() || readOnlyOveride) {
	    	
	    	actionButton.setEnabled(false);
	    	actionImage.setEnabled(false);
	    	actionButton.setVisibility(View.GONE);
	    	actionImage.setVisibility(View.GONE);
	    	
	    	//hide text if has
	    	if(findViewById(R.id.image_text) != null)
				findViewById(R.id.image_text).setVisibility(View.GONE);
	    }
		
	}
  	//end set action
	
	private void loadActionImage(final FormEntryPrompt prompt){		
		
		//get text of action image 
		String imgText = prompt.getActionImgText();
		
		// The caption is shown only when the prompt has non-blank text and the layout has
		// image_text. It is rendered from HTML, spaced by half the shading padding, and given the
		// image's gravity.
		TextView imageText =  (TextView) findViewById(R.id.image_text);
		
		if(imgText != null && !imgText.trim().equals("") && imageText != null){
			
			int hPadding = (int)getContext().getResources().getDimension(R.dimen.shading_half_padding);
			
			imageText.setVisibility(View.VISIBLE);
			imageText.setText(CommonUtils.getInstance().fromHtml( imgText));
			
			LinearLayout.LayoutParams imageTextLP = (LinearLayout.LayoutParams)imageText.getLayoutParams();
			imageTextLP.topMargin = hPadding;
			
			//ensure text has the same gravity with image
			imageTextLP.gravity = ((LinearLayout.LayoutParams)actionImage.getLayoutParams()).gravity;
			
			
			
			if (prompt.isShadedButton(getContext())) {				
				imageText.setTextColor(prompt.getShadedButtonTextColor(getContext()));
			}
		}
	
		//set image
		final String md5 = HintImageView.getMd5Hash(prompt.getHintLink());
		Bitmap bmp;
		if(prompt.isFitToContainer()){
			bmp = HintImageView.getHintImage(getContext(),md5);
		}else{
			bmp = HintImageView.getOriginalHintImage(getContext(),md5);
		}
		
		
		
		// For a cached image that must fit and is wider than the screen width minus the
		// container's left and right padding, it is scaled to that width with its aspect ratio
		// kept. The source bitmap is recycled if a new bitmap was made. For example, a 1080 px
		// screen with 32 px of padding scales a 1500 px image to at most 1048 px.
		if (bmp != null ){//image or icon had already downladed
			if(prompt.isFitToContainer()){			
				//resize for background image
				int hPadding = (int)getResources().getDimension(R.dimen.inside_widget_container_padding_left)+
						(int)getResources().getDimension(R.dimen.inside_widget_container_padding_right);
				int widgetWidth = ((Activity)getContext()).getWindowManager().getDefaultDisplay().getWidth() - hPadding;
									
				
				Log.i(t, "buildView widgetWidth: "+widgetWidth+" bmp.getWidth():"+bmp.getWidth() );
			
				if(bmp.getWidth() > widgetWidth ){	
					//rescale depend on current available width 
					Bitmap scaledBmp =  CommonUtils.getInstance().rescaleBitmapAspectRatio(bmp, widgetWidth, widgetWidth);				
					actionImage.setImageBitmap(scaledBmp);	
					if(bmp != scaledBmp)
						bmp.recycle();				
				}	
				else	actionImage.setImageBitmap(bmp);		
			}else{
				Log.i(t, "buildView image-size bmp.getWidth():"+bmp.getWidth());
				//set the image not rescale it
				actionImage.setImageBitmap(bmp);
			}
			Log.i(t, "buildView get image file: "+md5+".jpg");
		}else{//image isn't downloaded
			
			// When the image is not cached, it is downloaded. On success the image is shown; for
			// prompts that do not fit to the container, the original is reloaded from the cache
			// first. On failure the image is hidden and the error text is shown.
			HintImageView.ViewUpdater imgViewUpdater = new HintImageView.ViewUpdater() {
				
				@Override
				public void onViewUpdateSuccess(Bitmap downloadedBmp) {
					// update view with just downloaded image
					if (actionImage != null) {
						if(prompt.isFitToContainer()){
							actionImage.setImageBitmap(downloadedBmp);
						}else{
							Bitmap originalHintImage = HintImageView.getOriginalHintImage(getContext(),md5);		
							if(originalHintImage != null )
								actionImage.setImageBitmap(originalHintImage);	
						}
				
					}
				}
				
				@Override
				public void onViewUpdateFail() {
					
					//hide the action image
					actionImage.setVisibility(View.GONE);
					
					//show the error text
					TextView errorTxt = (TextView)NFCWidget.this.findViewById(R.id.error_text);
					errorTxt.setVisibility(View.VISIBLE);
					errorTxt.setText(getResources().getString(R.string.hint_image_error));
				}
			};
			HintImageView.downloadAndUpdateHint(getContext(), prompt, imgViewUpdater);
		
		}
	}
  @Override
	public QuestionView getQuesionView() {
		return this.questionView;
	}
  /**
   * Dropping the listener stops click handlers from consulting it and ends focus forwarding.
   */
  @Override
  public void cleanUp() {
	  this.listener = null;
  }
/**
 * Focus search reports the answer field rather than this layout.
 */
@Override
public View findFocus() {
	Log.i(t, "findFocus return this");
	return mStringAnswer;
}
/**
 * Triggers a scan in code. It clicks the read button only when the button is both enabled and
 * shown, so locked or read-only widgets ignore the call.
 */
@Override
public void performAction() {
	if (mReadButton.isEnabled() && mReadButton.isShown()) {
		mReadButton.performClick();
	}
}

@Override
public void setReadOnly(boolean readOnly) {
	
}
@Override
public int getMinimumWidth() {
	return (int)getResources().getDimension(R.dimen.nfc_widget_min_width);
}
/**
 * Shading text color applies only to the answer field, and is ignored while that field does not
 * yet exist.
 */
@Override
public void setShadedTextColor(ColorStateList c) {
	if (mStringAnswer != null) {
		mStringAnswer.setTextColor(c);
	}
	
}
/**
 * For printing, hides every capture control that exists but keeps the answer text visible.
 */
@Override
public void hideNoPrintView(String reason) {
	if(mReadButton != null) mReadButton.setVisibility(View.GONE);
	if(actionButton != null) actionButton.setVisibility(View.GONE);
	if(actionImage != null) actionImage.setVisibility(View.GONE);
}

}
