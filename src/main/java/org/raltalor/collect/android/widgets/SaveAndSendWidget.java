/*
 * A button-only widget that contributes no answer. In the prompt-aware constructor, a click first
 * asks the change listener to confirm the question view. Only then is the click forwarded to the
 * hosting Context, and only if that Context is a View.OnClickListener. The two constructors
 * inflate different layouts, and only the prompt-aware one installs this click handler. The other
 * interface methods are empty or return null.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renvorio.powereqmobile.android.R;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public class SaveAndSendWidget extends LinearLayout implements IQuestionWidget, IFormViewQuestionWidget {
	protected FormEntryPrompt formEntryPrompt = null;
	private Button mSaveAndSendButton;	
	private QuestionView.OnQuestionViewChangeListener mQvChangeListener;
	private QuestionView mQuestionView;
	/**
	 * No click handler is installed here; callers must supply one through setOnClickListener.
	 */
	public SaveAndSendWidget(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) 
		        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    inflater.inflate(R.layout.save_and_send_widget, this, true);
			mSaveAndSendButton = (Button)this.findViewById(R.id.save_and_send_button);
	}
	
	public SaveAndSendWidget(Context context, FormEntryPrompt p, QuestionView qv,
			QuestionView.OnQuestionViewChangeListener qvChangeListener) {
		super(context);	
		this.mQuestionView = qv;
		this.mQvChangeListener = qvChangeListener;
		
		LayoutInflater inflater = (LayoutInflater) 
		        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    inflater.inflate(R.layout.fv_save_and_send_widget, this, true);
		mSaveAndSendButton = (Button)this.findViewById(R.id.save_and_send_button);
		// The prompt is stored as the button's tag so the receiver of the forwarded click can read
		// it from the view.
		mSaveAndSendButton.setTag(p);
		mSaveAndSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getQuesionView in this class returns null, so this fallback leaves mQuestionView
				// null when the constructor was given none.
				if(mQuestionView==null){
					mQuestionView = getQuesionView();
				}
				boolean isConfirmed = false;
				// Without both a listener and a question view, the click counts as confirmed and
				// is forwarded unchecked.
				if (mQvChangeListener != null && mQuestionView != null) {
					isConfirmed = mQvChangeListener
							.onButtonClicked(mQuestionView);
				} else {
					isConfirmed = true;
				}
				if (isConfirmed) {
					Context context = getContext();
					// The click is forwarded only when the Context, typically the hosting
					// activity, implements View.OnClickListener; otherwise a confirmed click does
					// nothing.
					if (context instanceof OnClickListener)
						((OnClickListener) context).onClick(v);
				}else{
					Log.d("", "onClick not act due to saving current answer not valid!");
				}
			}
		});
	}
	
	/**
	 * Replaces the confirming handler set by the prompt-aware constructor, so a listener set later
	 * skips the onButtonClicked check.
	 */
	@Override
	public void setOnClickListener(OnClickListener l)
	{
		mSaveAndSendButton.setOnClickListener(l);
	}
	
	
	@Override
	public void clearAnswer() {
	}

	/**
	 * Returning null means this widget never supplies an answer value.
	 */
	@Override
	public IAnswerData getAnswer() {
		return null;
	}

	@Override
	public void setFocus(Context context) {
	}

	@Override
	public void cleanUp() {
		
	}

	@Override
	public void buildView(FormEntryPrompt prompt) {
		
	}

	@Override
	public void setAnswer(FormEntryPrompt prompt) {
		
	}

	@Override
	public void performAction() {
		
	}

	@Override
	public QuestionView getQuesionView() {
		return null;
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		
	}

	public void refresh() {
		
	}
}
