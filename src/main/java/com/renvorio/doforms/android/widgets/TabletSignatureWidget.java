/*
 * Captures a signature as an image answer on a tablet form, using the SignatureWidget drawing flow
 * inside a shaded media-widget layout. The constructor inflates that layout and sizes a dashed
 * capture box, then calls setAnswer. setAnswer shows either the empty box or a thumbnail of the
 * saved file, along with edit and clear buttons. Before any tap opens the editor or clears the
 * answer, it goes through the question view's change listener, and it only proceeds when that
 * listener returns true. mBinaryName holds the current answer's file name inside mInstanceFolder,
 * and it is null when there is no usable answer.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.drawable.DashRectDrawable;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.util.Objects;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.SignatureWidget;

public class TabletSignatureWidget extends SignatureWidget implements
		IFormViewQuestionWidget {

	private static final String LOG_TAG = "TabletSignatureWidget";
	/**
	 * Cached question view. When none is passed in, getQuesionView fills it from the parent.
	 */
	private QuestionView questionView;
	private QuestionView.OnQuestionViewChangeListener qvChangeListener;
	private int boxSize;
	/**
	 * Whether an existing signature may be reopened for editing. initLayout reads it from the
	 * prompt, and setAnswer uses it to decide which buttons and taps are active.
	 */
	boolean   bEditable = true;

	public TabletSignatureWidget(Context context, FormEntryPrompt prompt, QuestionView qv,
								 String instancePath, QuestionView.OnQuestionViewChangeListener changeListener) {
		super(context, instancePath);
		questionView = qv;
		qvChangeListener = changeListener;
		mFormEntryPrompt = prompt;
		mSketchText = R.string.sign;
		mReplaceText = R.string.edit;

		// initLayout needs mFormEntryPrompt and both button texts to be set first, because it ends
		// by calling setAnswer.
		initLayout(prompt);
	}

	private void initLayout(FormEntryPrompt prompt){
		Context mContext = getContext(); 
		prompt.getFormKey();

		LayoutInflater inflater = LayoutInflater.from(mContext);
		// Inflated with this widget as root, so the views found below are children of this widget.
		View rowview = inflater.inflate(R.layout.tablet_shading_media_widget, this);

		// The shared layout's camera and gallery buttons are hidden because a signature is only
		// drawn.
		View view = findViewById(R.id.capture);
		view.setVisibility(View.GONE);
		view = findViewById(R.id.select);
		view.setVisibility(View.GONE);
		mSketchButton = (Button)findViewById(R.id.sketch);
		mSketchButton.setVisibility(View.VISIBLE);
		mSketchButton.setText(mSketchText);
		mSketchButton.setEnabled(!prompt.isReadOnly());
		mSketchButton.setOnClickListener(sketchClick);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mSketchButton.getLayoutParams();
		if (params != null){
			params.leftMargin = 0;
		}
		mCaptureButton = (Button) findViewById(R.id.captureBox);
		mCaptureButton.setEnabled(!prompt.isReadOnly());
		mCaptureButton.setOnClickListener(sketchClick);
		mCaptureButton.setBackgroundDrawable(new DashRectDrawable(getContext(), 
			prompt.getBorderAnswerColor(getContext())));
		params = (LinearLayout.LayoutParams) mCaptureButton.getLayoutParams();
		// Read-only prompts keep the layout's own box height.
		if (params != null && !prompt.isReadOnly()){
			boxSize = CommonUtils.getInstance().getBoxSize(app);
			// A box size of zero falls back to the image-width dimension.
			if (boxSize==0){ // app be lost
				Log.d(LOG_TAG, "Activity is null ?????");
				boxSize = getResources().getDimensionPixelSize(R.dimen.form_view_image_width);
			}
			int screenLayout = CommonUtils.getInstance().getScreenLayout(getContext());
			// skip it just for small tablets
			if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE
					|| screenLayout==Configuration.SCREENLAYOUT_SIZE_XLARGE){
				if(boxSize < 350){
					Log.d(LOG_TAG, "Skip for small tablet with width~" + boxSize*2);
				}else
					boxSize = boxSize*3/2;
			}
			int heightLayout = 3; // a third of the box
			// Integer division, so a box size of 601 also gives a height of 200.
			params.height = boxSize/heightLayout;
		}

		boolean isShading = prompt.isShadedButton(getContext());
		if (isShading){
			Drawable background = prompt.getShadedButtonDrawable(getContext());
			ColorStateList textColor = prompt.getShadedButtonTextColor(getContext());
			mSketchButton.setBackgroundDrawable(background);
			mSketchButton.setTextColor(textColor);
		}
		// Read before setAnswer runs below, because setAnswer depends on it.
		bEditable = prompt.isAllowEditOption();

		// When the question is editable, tapping anywhere on the widget also opens the editor.
		if (! prompt.isReadOnly() )
			setOnClickListener(sketchClick);
		View clearView = rowview.findViewById(R.id.clear);
		clearView.setEnabled(!prompt.isReadOnly());
		
		setAnswer(prompt);
	}

	/**
	 * Shared handler for the sketch button, the capture box, the thumbnail and the widget itself.
	 * It treats a missing listener or view as approval. It then opens the editor on the existing
	 * file, or on a new name with the prefix S when there is no answer yet.
	 */
	OnClickListener sketchClick = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// getQuesionView throws NullPointerException if the widget has no parent yet.
			if (questionView == null)
				questionView = getQuesionView();
			boolean proceed = (qvChangeListener != null && questionView != null) ?
					qvChangeListener.onButtonClicked(questionView) : true;
			if (proceed) {
				// Built before the null check. When mBinaryName is null, the path is replaced
				// below by a new media name.
				String imageFilePath = mInstanceFolder + "/" + mBinaryName;
				// if current answer is a blank sign
				if (mBinaryName == null) {
					String fileName = CommonUtils.getInstance().getNewMediaName(
							getContext(), "S", mInstancePath, mInstanceFolder + "/no_name.jpg", "UNKNOWN_FORM_ID");
					imageFilePath = fileName;
				} 
				sketch(imageFilePath);
			}
			else{
				Log.d(LOG_TAG, "onClick not act due to saving current answer not valid!");
			}
		}
	};

	@Override
	public void setAnswer(FormEntryPrompt prompt) {
		ImageView imageView = (ImageView) findViewById(R.id.img);
		// The old thumbnail is dropped first, so a missing file never leaves a stale image.
		imageView.setImageBitmap(null);
		// The file name comes from mFormEntryPrompt, the prompt stored at construction.
		mBinaryName = mFormEntryPrompt.getAnswerText();
		File sign = new File(mInstanceFolder + "/" + mBinaryName);
		if (mBinaryName != null) {
			mCaptureButton.setVisibility(View.GONE);
			// If a recorded name has no file, the name is dropped, and the next tap creates a new
			// file name.
			if (sign.exists()) {
				mSketchButton.setText(getContext().getString(mReplaceText));
				if (bEditable) {
					mSketchButton.setVisibility(View.VISIBLE);
					findViewById(R.id.bottom_line).setVisibility(View.GONE);
					if (findViewById(R.id.clear) instanceof Button) {
						Button clear = ((Button)findViewById(R.id.clear));
						clear.setVisibility(View.VISIBLE);
						// After the same change-listener check, clearing is handed to the hosting
						// tablet activity. In any other context the tap does nothing.
						clear.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								Log.i(LOG_TAG, "onClick " + view);
								if (questionView == null)
									questionView = getQuesionView();
								boolean proceed = (qvChangeListener != null && questionView != null) ?
										qvChangeListener.onButtonClicked(questionView) : true;
								if (proceed){
									if (getContext() instanceof FormEntryTabletActivity) {
										FormEntryTabletActivity activity = (FormEntryTabletActivity) getContext();
										activity.clearImageAnswer();
									}
								}
							}
						});
					}
				} else {
					mSketchButton.setVisibility(View.GONE);
					findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
				}

				Bitmap bitmap = createThumbnail(sign.getPath());
				// Ensure document image is in visible state
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageBitmap(bitmap);
				// A non-editable signature still shows its image but ignores taps on the image and
				// on the widget.
				if (bEditable){
					imageView.setOnClickListener(sketchClick);
					setOnClickListener(sketchClick);
				} else {
					imageView.setOnClickListener(null);
					setOnClickListener(null);
				}
			} else {
				mBinaryName = null;
			}
		} else {
			mSketchButton.setText(getContext().getString(mSketchText));
			mCaptureButton.setVisibility(View.VISIBLE);
			findViewById(R.id.clear).setVisibility(View.GONE);
		}
		
		refreshButtons();
		invalidate();
	}

	/**
	 * Shows the bottom line only when both clear and sketch are gone, and gives a visible clear
	 * button a half-padding right margin.
	 */
	private void refreshButtons(){
		View clear = findViewById(R.id.clear);
		if (clear.getVisibility() == View.VISIBLE){
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) clear.getLayoutParams();
			params.leftMargin = 0;
			params.rightMargin = (int)getResources().getDimension(R.dimen.shading_half_padding);
		}
		if (findViewById(R.id.clear).getVisibility() == View.GONE
				&& findViewById(R.id.sketch).getVisibility() == View.GONE) {
			if (findViewById(R.id.bottom_line) != null) {
				findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
			}
		} else {
			findViewById(R.id.bottom_line).setVisibility(View.GONE);
		}
	}

	@Override
	public QuestionView getQuesionView() {
		if (questionView == null)
			questionView = (QuestionView)getParent();
		return Objects.requireNonNull(questionView, "Please attach widget to a viewgroup");
	}

	@Override
	public void buildView(final FormEntryPrompt prompt) {
		// Drops the tablet layout before the parent class builds its own views.
		removeAllViews();
		super.buildView(prompt);
	}

	/**
	 * Returns the view to the empty state locally. It touches neither the saved file nor the
	 * prompt.
	 */
	@Override
	public void clearAnswer() {
		mBinaryName = null;
		ImageView imgView =	((ImageView) findViewById(R.id.img));
		imgView.setImageBitmap(null);
		imgView.setVisibility(View.GONE);
		mCaptureButton.setVisibility(View.VISIBLE);
		mSketchButton.setText(getContext().getString(mSketchText));
		mSketchButton.setVisibility(View.VISIBLE);
		findViewById(R.id.bottom_line).setVisibility(View.GONE);
		findViewById(R.id.clear).setVisibility(View.GONE);
	}

	@Override
	public void performAction() {
		// Outside code can trigger the editor only when the button is enabled, which is false for
		// read-only prompts.
		if(mSketchButton.isEnabled()){
			mSketchButton.performClick();
		}
	}
	@Override
	public void setReadOnly(boolean read) {
	}

}
