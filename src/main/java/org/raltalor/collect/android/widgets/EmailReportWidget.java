/*
 * Edits an email-report answer held in two text fields, a recipient list and a message body, and
 * converts it to and from EmailReportData. The four-argument constructor stores the change
 * listener before calling buildView, because buildView picks shading styling when a listener is
 * present and form-view styling when it is not. Focus and click events on both fields are passed
 * to that listener along with the owning QuestionView. setFocus decides which field to focus from
 * what is already filled in. getAnswer builds a new EmailReportData on every call, even when both
 * fields are empty.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ShapeDrawable;
import android.text.Html;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.drawable.ShadingShape;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.EnumSet;

import org.elrovex.core.model.data.EmailReportData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public class EmailReportWidget extends LinearLayout implements IQuestionWidget, IPrint, IShadedTableLayout,IFormViewQuestionWidget {
	private EditText  mMailTo;
	private EditText  mMailContent;
	QuestionView questionView;
	private View mFocus;
	private final static String TAG = "EmailReportWidget";
	/**
	 * Set only by the four-argument constructor, before buildView runs. Whether it is present
	 * decides which styling branch buildView takes.
	 */
	QuestionView.OnQuestionViewChangeListener qvChangeListener;
	/**
	 * Inflates the layout and sets the recipient field to 23sp. The recipient field wraps onto
	 * more lines instead of scrolling sideways. Both hints are wrapped in small HTML tags so they
	 * render at a reduced size.
	 */
	public EmailReportWidget(Context context) {
        super(context);
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate(R.layout.email_report_widget, this, true);
        
        mMailTo = (EditText) findViewById(R.id.email_to);
        mMailContent = (EditText) findViewById(R.id.email_content);
        
        mMailTo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        mMailTo.setHorizontallyScrolling(false);
        mMailTo.setSingleLine(false);

        mMailTo.setHint(Html.fromHtml("<small>" + getResources().getString(R.string.widget_mail_to) + "</small>"));
        mMailContent.setHint(Html.fromHtml("<small>" + getResources().getString(R.string.widget_mail_content) + "</small>"));
       
    }
	
	@Override
	public void clearAnswer() {
		// Passing null leaves each field empty.
		mMailTo.setText(null);
		mMailContent.setText(null);
	}

	@Override
	public IAnswerData getAnswer() {
		EmailReportData emailData = new EmailReportData();
		// The text is stored as typed, without trimming. setAnswer trims both parts when it loads
		// them back.
		emailData.setMailTo(mMailTo.getText().toString());
		emailData.setMailContent(mMailContent.getText().toString());
		return emailData;
	}
	
	public boolean isMailToFocus(){
		return mMailTo.isFocused();
	}
	
	public void requestMailContentFocus(){
		mMailContent.requestFocus();
	}

	@Override
	public void buildView(FormEntryPrompt prompt) {

		// The cast assumes the prompt's answer is EmailReportData or null. A null answer leaves
		// both fields holding whatever text they already had.
		EmailReportData email = (EmailReportData) prompt.getAnswerValue();

		if(email != null){
			mMailTo.setText(email.getMailTo());
			if(email.getMailContent() != null)
				mMailContent.setText(email.getMailContent().trim());
			else
				mMailContent.setText(null);
		}
		
		// In read-only mode each field loses its background and its input. A field whose text is
		// missing or blank is hidden, so an empty recipient or message takes up no space.
		if(prompt.isReadOnly()){
			mMailTo.setBackgroundDrawable(null);
			mMailTo.setFocusable(false);
			mMailTo.setClickable(false);
			mMailTo.setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));

			mMailContent.setBackgroundDrawable(null);
			mMailContent.setFocusable(false);
			mMailContent.setClickable(false);
			mMailContent.setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));
			if (email == null || email.getMailTo() == null || email.getMailTo().trim().equals(""))
				mMailTo.setVisibility(View.GONE);
			else
				mMailTo.setVisibility(View.VISIBLE);
			if (email == null || email.getMailContent() == null || email.getMailContent().trim().equals(""))
				mMailContent.setVisibility(View.GONE);
			else
				mMailContent.setVisibility(View.VISIBLE);
		}
		
		// IME_FLAG_NO_EXTRACT_UI stops a landscape keyboard from replacing the form with a
		// full-screen edit box.
		mMailTo.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		mMailContent.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		// With a listener, the two fields form one shaded block. The margin between them is
		// zeroed, and the separator view gets a shape that draws only a bottom border in the grid
		// line colour. The separator is made visible only when the prompt asks for a border around
		// the answer.
		if(qvChangeListener != null){
			StringWidget.setShadingBackground(getContext(), prompt, mMailTo);
			StringWidget.setShadingBackground(getContext(), prompt, mMailContent);
			StringWidget.setShadingLRPadding(getContext(), mMailTo);
			StringWidget.setShadingLRPadding(getContext(), mMailContent);
			
			((LinearLayout.LayoutParams)mMailTo.getLayoutParams()).bottomMargin = 0;
			((LinearLayout.LayoutParams)mMailContent.getLayoutParams()).topMargin = 0;
	        View separator = findViewById(R.id.shading_separator);
	        if (prompt.isBorderAroundAnswer(getContext()))
	        	separator.setVisibility(View.VISIBLE);
			int color = getContext().getResources().getColor(R.color.table_grid_line_color);
	        separator.setBackgroundDrawable(new ShapeDrawable(new ShadingShape(getContext(), getContext().getResources() 
	        		.getColor(R.color.transparent), color, getContext().getResources().getDimension(R.dimen.shading_border_width),
	        		EnumSet.of(ShadingShape.FillStyle.BORDER_BOTTOM))));

		} else{
			StringWidget.setFormViewBackground(getContext(), mMailTo);
			StringWidget.setFormViewBackground(getContext(), mMailContent);
			StringWidget.setFormViewPadding(getContext(), mMailTo);
			StringWidget.setFormViewPadding(getContext(), mMailContent);
		}
		
		// Each field gets the KXmlSerializer filter as its only filter, which replaces any filters
		// already set on it.
		mMailTo.setFilters(new InputFilter[] { StringUtils.getInputFilterForKXmlSerializer(getContext()) });
		mMailContent.setFilters(new InputFilter[] { StringUtils.getInputFilterForKXmlSerializer(getContext()) });
		
		// Justification code 0 means left, 1 means centre and 2 means right. Any other value keeps
		// the layout's own gravity.
		if(prompt.hasJustification()){
			if(prompt.getAnswerJustification() == 0){
				mMailTo.setGravity(Gravity.LEFT);	
				mMailContent.setGravity(Gravity.LEFT);	
			} else if(prompt.getAnswerJustification() == 1){
				mMailTo.setGravity(Gravity.CENTER_HORIZONTAL);	
				mMailContent.setGravity(Gravity.CENTER_HORIZONTAL);	
			} else if(prompt.getAnswerJustification() == 2){
				mMailTo.setGravity(Gravity.RIGHT);	
				mMailContent.setGravity(Gravity.RIGHT);	
			}			
		}
		
		
		// Secure prompts get a trailing icon on each field: the key drawable on the recipient and
		// the open-lock drawable on the content.
		if(prompt.isSecure()){
			mMailTo.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.key), null);
			mMailContent.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.lock_open), null);
		}
	}
	
	@Override
	public void setFocus(Context context) {
		// Focus goes to the recipient when it is blank or when isValidEmails returns non-zero for
		// it. It goes to the content when the recipient passes and the content is blank, and back
		// to the recipient when both are filled. For example, a recipient that passes plus an
		// empty message puts focus on the message field.
		if(mMailTo.getText().toString().trim().equals("")){
			mFocus = mMailTo;
		}else if(CommonUtils.getInstance().isValidEmails(mMailTo.getText().toString().trim()) != 0){
			mFocus = mMailTo;
		}else if(mMailContent.getText().toString().trim().equals("")){
			mFocus = mMailContent;
		}else{
			mFocus = mMailTo;
		}
		
		mFocus.requestFocus();
		// A read-only field is not focusable, so the soft keyboard is hidden instead of shown.
		if(mFocus.isFocusable()){
			InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(mFocus, 0);
		}else{
			InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(mFocus.getWindowToken(), 0);
		}
	}
	
	/**
	 * True only when both fields accept focus. buildView turns focus off for both fields on
	 * read-only prompts.
	 */
	public boolean isEmailFocusable(){
		return (mMailContent.isFocusable() && mMailTo.isFocusable());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The listener must be stored before buildView so that the shading branch is taken. Focus
	 * listeners are attached only after the view is built.
	 */
	public EmailReportWidget(Context context, FormEntryPrompt prompt, QuestionView questionView, QuestionView.OnQuestionViewChangeListener qvChangeListener) {
        this(context);
        this.qvChangeListener = qvChangeListener;
        this.questionView = questionView;
        questionView.setFormEntryPrompt(prompt);
        
        buildView(prompt);

		mMailContent.setOnFocusChangeListener(mOnFocusChangeListener);
		mMailTo.setOnFocusChangeListener(mOnFocusChangeListener);

		// Only the content field gets editor-action handling from the listener.
		this.qvChangeListener.setOnEditorActionListener(this.questionView, mMailContent);
		
        // The text appearance is applied after buildView, so the prompt's answer text colour is
        // set again after it.
        mMailTo.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
        mMailContent.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
        
        mMailTo.setTextColor(prompt.getAnswerTextColor(getContext(), mMailTo.getTextColors()));
        mMailContent.setTextColor(prompt.getAnswerTextColor(getContext(), mMailContent.getTextColors()));
        mMailTo.setHint(Html.fromHtml("<small>" + getResources().getString(R.string.widget_mail_to) + "</small>"));
        mMailContent.setHint(Html.fromHtml("<small>" + getResources().getString(R.string.widget_mail_content) + "</small>"));
        
		mMailTo.setOnClickListener(mOnClickListener);
		mMailContent.setOnClickListener(mOnClickListener);		 
        StringWidget.setFormViewPadding(getContext(), mMailTo);
        String content = mMailContent.getText().toString();
        mMailContent.setText(""); // text is cleared while the padding is applied and restored afterwards
        StringWidget.setFormViewPadding(getContext(), mMailContent);
        mMailContent.setText(content);
        
	}
	
	
	@Override
	public void setReadOnly(boolean bReadOnly) {
		
	}

	@Override
	public void setAnswer(FormEntryPrompt prompt) {
		
		// Unlike buildView, a null answer clears both fields here. If both parts are null, or both
		// are blank, the method returns early and leaves the current text and visibility
		// unchanged. One blank part with the other filled still goes through.
		EmailReportData emailData = (EmailReportData) prompt.getAnswerValue();
		if (emailData == null){
			mMailTo.setText(null);
			mMailContent.setText(null);
		} else {
			if (emailData.getMailTo() == null &&
					emailData.getMailContent() == null)
				return;
			if (emailData.getMailTo() != null &&
					emailData.getMailTo().trim().equals("") &&
					emailData.getMailContent() != null &&
					emailData.getMailContent().trim().equals(""))
				return;
			// Both parts are trimmed, and a null part becomes an empty string.
			mMailTo.setText(emailData.getMailTo() == null || emailData.getMailTo().equals("") ? "" : emailData.getMailTo().trim());
			mMailContent.setText(emailData.getMailContent() == null || emailData.getMailContent().equals("") ? "" : emailData.getMailContent().trim());
			// In read-only mode each blank part is hidden. In editable mode only the content field
			// is forced visible, and the recipient keeps whatever visibility it had.
			if(prompt.isReadOnly()){
				if (emailData.getMailTo() == null || emailData.getMailTo().trim().equals(""))
					mMailTo.setVisibility(View.GONE);
				else
					mMailTo.setVisibility(View.VISIBLE);
				if (emailData.getMailContent() == null || emailData.getMailContent().trim().equals(""))
					mMailContent.setVisibility(View.GONE);
				else
					mMailContent.setVisibility(View.VISIBLE);
			} else
				mMailContent.setVisibility(View.VISIBLE);
		}
		
	}
	/**
	 * Passes clicks on either field to the listener together with the owning QuestionView. Without
	 * a listener a click is only logged.
	 */
	android.view.View.OnClickListener mOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Log.i(TAG, "onClick , isFocused()" + v.isFocused());
			if(qvChangeListener != null){
				qvChangeListener.onClick(questionView, v);
			}
		}		        	
	};
	
	View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View v, boolean hasFocus) {
        	Log.i(TAG, "onFocusChange v:" + ((v == mMailTo ? "mMailTo" : "mMailContent")) + ": focus:" + hasFocus);
        	// Losing focus hides the cursor and reports an edit. When the content field gains
        	// focus, the listener's onEditTextChanged decides whether to go on: a false result
        	// sends focus back to the recipient and skips onFocusChanged. The recipient field
        	// always goes on to onFocusChanged.
        	if(!hasFocus){
        		((EditText)v).setCursorVisible(false);
        		if(qvChangeListener != null)
        			qvChangeListener.onEditTextChanged(questionView);  
        		
        	} else{			
    			((EditText)v).setCursorVisible(true);
    			boolean bShowSoftKeyboard = true;
    			if(v == mMailContent){
    				if(qvChangeListener != null)
    					bShowSoftKeyboard = qvChangeListener.onEditTextChanged(questionView);

    				if(!bShowSoftKeyboard){
    					mMailTo.requestFocus();
    				}
    			}
    			if(bShowSoftKeyboard)
    				qvChangeListener.onFocusChanged(questionView, hasFocus);
        	}
        }        
    };
	@Override
	public QuestionView getQuesionView() {
		return questionView;
	}
	@Override
	public void setShadedTextColor(ColorStateList color) {
    	mMailTo.setTextColor(color);
    	mMailContent.setTextColor(color);
	}
	@Override
	public void cleanUp() {
		
	}
	@Override
	public void performAction() {
		
	}
	/**
	 * Clears only the two hints and leaves the typed text in place.
	 */
	@Override
	public void hideNoPrintView(String strLabel) {
		mMailTo.setHint(null);
		mMailContent.setHint(null);
	}
}
