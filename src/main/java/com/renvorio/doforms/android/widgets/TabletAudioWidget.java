/*
 * Builds the tablet layout for an audio question on top of AudioWidget: a dashed capture box,
 * capture and play buttons, and a thumbnail that also plays the recording. Each click is first
 * routed through the question-view change listener, and the action runs only if there is no
 * listener or its onButtonClicked returns true. setAnswer chooses between the thumbnail and the
 * capture box from the play button's enabled state. performAction and hideNoPrintView let outside
 * code trigger a capture or remove the buttons for printing.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.drawable.DashRectDrawable;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.AudioWidget;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.IPrint;

public class TabletAudioWidget extends AudioWidget implements
		IFormViewQuestionWidget, IPrint {

	private static final String LOG_TAG = "TabletAudioWidget";
	private QuestionView questionView;
	private QuestionView.OnQuestionViewChangeListener qvChangeListener;
	private Button mCaptureBox;
	/**
	 * Side length in pixels for the capture box and the thumbnail; both are drawn at half of it.
	 */
	private int boxSize;

	public TabletAudioWidget(Context context, FormEntryPrompt prompt, QuestionView qv,
			String binaryName, QuestionView.OnQuestionViewChangeListener qvListener) {
		super(context, binaryName);
		this.questionView = qv;
		this.qvChangeListener = qvListener;
		initLayout(prompt);
	}

	private void initLayout(FormEntryPrompt prompt) {
		Context context = getContext();
		String formKey = prompt.getFormKey();

		LayoutInflater.from(context).inflate(R.layout.tablet_shading_media_widget, this);
		// The capture box and the capture button share this listener, so either one starts the
		// same guarded capture.
		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The question view is resolved from the parent on the first click; getQuesionView
				// throws if the widget is not attached yet.
				if (questionView == null) questionView = getQuesionView();
				// The capture runs unless a listener exists and its onButtonClicked returns false;
				// in that case the click is only logged.
				if (qvChangeListener == null || questionView == null || (questionView != null && qvChangeListener.onButtonClicked(questionView))) {
					capture();
				} else {
					Log.d(LOG_TAG, "onClick not act due to saving current answer not valid!");
				}

			}
		};
		mCaptureBox = (Button) findViewById(R.id.captureBox);
		mCaptureBox.setBackgroundDrawable(new DashRectDrawable(getContext(), prompt.getBorderAnswerColor(getContext())));
		// CommonUtils may return 0; for an editable prompt whose box has layout params, the
		// form_view_image_width dimension is used instead.
		boxSize = CommonUtils.getInstance().getBoxSize(context);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mCaptureBox.getLayoutParams();
		if (params != null && !prompt.isReadOnly()) {
			if (boxSize == 0)
			{
				Log.d("TabletAudioWidget", "Activity is null ?????");
				boxSize = getResources().getDimensionPixelSize(R.dimen.form_view_image_width);
			}
			// For example, a boxSize of 300 gives a capture box 150 pixels high.
			params.height = boxSize / 2;
		}
		mCaptureBox.setEnabled(!prompt.isReadOnly());
		
		mCaptureBox.setOnClickListener(listener);
		
		 
		mCaptureButton = (Button) findViewById(R.id.capture);
		mCaptureButton.setEnabled(!prompt.isReadOnly());
		mCaptureButton.setOnClickListener(listener);
		
		// The play button is the view with id sketch, and hideNoPrintView hides it through that
		// id.
		mPlayButton = (Button) findViewById(R.id.sketch);
		
		mPlayButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (questionView == null) questionView = getQuesionView();
				if (qvChangeListener == null || questionView == null || (questionView != null && qvChangeListener.onButtonClicked(questionView))){
					play();
				} else {
					Log.d(LOG_TAG, "onClick not act due to saving current answer not valid!");
				}
			}
		});
		
		mDisplayText = new TextView(getContext());
		// These label resource ids are applied to the buttons by setAnswer.
		mCaptureText = R.string.capture;
		mPlayText = R.string.play;
		mReplaceText = R.string.fv_replace_location;
		// This call must come after the buttons and boxSize are set above, because setAnswer reads
		// all three.
		setAnswer(prompt);
		
		showView(mPlayButton);
		hideView(findViewById(R.id.select));
		
		// When the prompt asks for shading, the play and capture buttons each fetch their own
		// drawable and text colours from it.
		if(prompt.isShadedButton(getContext())) {
			Drawable shadedPlayDrawable = prompt.getShadedButtonDrawable(getContext());
			ColorStateList colorPlayStateList = prompt.getShadedButtonTextColor(getContext());
			mPlayButton.setBackgroundDrawable(shadedPlayDrawable);
			mPlayButton.setTextColor(colorPlayStateList);
			Drawable shadedCaptureDrawable = prompt.getShadedButtonDrawable(getContext());
			ColorStateList colorCaptureStateList = prompt.getShadedButtonTextColor(getContext());
			mCaptureButton.setBackgroundDrawable(shadedCaptureDrawable);
			mCaptureButton.setTextColor(colorCaptureStateList);;
			
		}
	}

	@Override
	protected void handleFocusInFormView() {
		// Notifies the listener when focus lands here; its result is ignored because no action
		// follows.
		if (questionView == null) questionView = getQuesionView();
		if (qvChangeListener != null && questionView != null){
			qvChangeListener.onButtonClicked(questionView);
		}
		
	}
	@Override
	protected void showView(View view) {
		view.setVisibility(View.VISIBLE);
	}

	@Override
	protected void hideView(View view) {
		// GONE rather than INVISIBLE, so hidden parts leave no gap in the layout.
		view.setVisibility(View.GONE);
	}

	@Override
	public void setAnswer(FormEntryPrompt fp) {
		mCaptureButton.setText(mCaptureText);
		mPlayButton.setText(mPlayText);
		// After setupLayoutLogic, the play button's enabled state picks the branch below: if
		// enabled, the thumbnail is shown and the capture box hidden; otherwise the reverse.
		setupLayoutLogic(fp);
		
		ImageView imageView = (ImageView)findViewById(R.id.img);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)imageView.getLayoutParams();
		if (params != null){ 
			// The thumbnail gets the same half-size square, for example 150 by 150 when boxSize is
			// 300.
			params.width = boxSize / 2;
			params.height = boxSize / 2;
		} 
		if (mPlayButton.isEnabled()) {
			showView(mPlayButton);
			hideView(mCaptureBox);
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(R.drawable.audio_thumbnail);
			imageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (questionView == null) questionView = getQuesionView();
					if (qvChangeListener == null || questionView == null || (questionView != null && qvChangeListener.onButtonClicked(questionView))){
						play();
					} else {
						Log.d("TabletAudioWidget", "onClick not act due to saving current answer not valid!");
					}
					
				}
			});
		} else {
			// Clearing the image and the listener stops a hidden thumbnail from playing audio or
			// holding a bitmap.
			imageView.setImageBitmap(null);
			imageView.setOnClickListener(null);
			imageView.setVisibility(View.GONE);
			showView(mCaptureBox);
		}
	}

	@Override
	public QuestionView getQuesionView() {
		// The parent is cached on the first call; the cast requires the widget to sit directly
		// inside a QuestionView.
		if (this.questionView == null) this.questionView = (QuestionView)getParent();
		if (this.questionView != null) return this.questionView;
		else throw new NullPointerException("Please attach widget to a viewgroup");
	}

	@Override
	public void cleanUp() {
		
	}
	@Override
	public void buildView(FormEntryPrompt prompt) {
		removeAllViews();
		super.buildView(prompt);
	}
	@Override
	public void performAction() {
		// Only an enabled capture button is clicked, so a read-only prompt ignores the request;
		// the click still goes through the listener guard.
		if (mCaptureButton.isEnabled()){
			mCaptureButton.performClick();
		}
	}

	@Override
	public void setReadOnly(boolean isReadOnly) {
		
	}

	@Override
	public void hideNoPrintView(String idprinted) {

		// findViewById returns null for ids absent from the layout, so each lookup is checked;
		// bottom_line is shown once the buttons are hidden.
		View viewCapture = findViewById(R.id.capture);
		View viewPlay = findViewById(R.id.play);
		View viewSketch = findViewById(R.id.sketch);

		if (viewCapture != null) {
			viewCapture.setVisibility(View.GONE);
		}
		if (viewPlay != null) {
			viewPlay.setVisibility(View.GONE);
		}
		if (viewSketch != null){
			viewSketch.setVisibility(View.GONE);
		}

		if (findViewById(R.id.bottom_line) != null) {
			findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
		}
	}
}
