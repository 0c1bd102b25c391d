/*
 * Lets a tablet form answer a question with a freehand drawing, using the SketchWidget editor
 * inside the shared shaded media-widget layout. initLayout hides the camera and gallery buttons
 * and wires one click handler to the dashed capture box and the sketch button. It then applies
 * shading and read-only visibility before calling setAnswer. setAnswer shows either the empty box
 * or a thumbnail of the saved drawing. Tapping the thumbnail shows the image rather than reopening
 * the editor, and the replace and clear actions are gated by prompt options. Each click first goes
 * through the question view's change listener and stops when that listener returns false.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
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
import org.raltalor.collect.android.widgets.SketchWidget;

public class TabletSketchWidget extends SketchWidget implements IFormViewQuestionWidget {

	private static final String LOG_TAG = "TabletSketchWidget";
	/**
	 * Cached question view. When none is passed in, getQuesionView fills it from the parent.
	 */
	private QuestionView questionView;
	private QuestionView.OnQuestionViewChangeListener qvChangeListener;

	public TabletSketchWidget(Context context, FormEntryPrompt prompt, QuestionView qv,
							  String instancePath, QuestionView.OnQuestionViewChangeListener changeListener) {
		super(context, instancePath);
		questionView = qv;
		qvChangeListener = changeListener;
		mFormEntryPrompt = prompt;
		initLayout(prompt);
	}

	private void initLayout(FormEntryPrompt prompt) {
		Context context = getContext();
		prompt.getFormKey();
		final boolean isShading = true;
		Log.d(LOG_TAG, "initLayout - isShading:" + isShading);
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with this widget as root, so the views found below are children of this widget.
		View rowview = inflater.inflate(R.layout.tablet_shading_media_widget, this);

		View view = findViewById(R.id.capture);
		view.setVisibility(View.GONE);

		view = findViewById(R.id.select);
		view.setVisibility(View.GONE);
		
		// Opens the sketch editor
		OnClickListener sketchClick = new OnClickListener() {
			@Override
			public void onClick(View view) {
				// getQuesionView throws NullPointerException if the widget has no parent yet.
				if (questionView == null)
					questionView = getQuesionView();
				boolean proceed = (qvChangeListener != null && questionView != null) ?
						qvChangeListener.onButtonClicked(questionView) : true;
				if (proceed) {
					// When there is no answer yet, this path is replaced by a new media name with
					// the prefix D under the instance folder.
					String imageFilePath = mInstanceFolder + "/" + mBinaryName;
					// if current answer is a blank sketch
					if (mBinaryName == null) {
						String fileName = CommonUtils.getInstance().getNewMediaName(
								getContext(), "D", mInstancePath, mInstanceFolder + "/no_name.jpg", "UNKNOWN_FORM_ID");
						imageFilePath = fileName;
					}
					sketch(imageFilePath);
				} else{
					Log.d(LOG_TAG, "onClick not act due to saving current answer not valid!");
				}
			}
		};

		mCaptureButton = (Button) findViewById(R.id.captureBox);
		mCaptureButton.setBackgroundDrawable(new DashRectDrawable(getContext(), 
			prompt.getBorderAnswerColor(getContext())));
		mCaptureButton.setEnabled(!prompt.isReadOnly());
		mCaptureButton.setOnClickListener(sketchClick);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mCaptureButton.getLayoutParams();
		// The box height equals the box size, with no screen-size scaling or division. For
		// example, a size of 300 gives a 300-pixel box.
		if (params != null && !prompt.isReadOnly()){
			int boxSize = CommonUtils.getInstance().getBoxSize(getContext());
			// A box size of zero falls back to the image-width dimension.
			if (boxSize==0){ // app be lost
				Log.d(LOG_TAG, "Activity is null ?????");
				boxSize = getResources().getDimensionPixelSize(R.dimen.form_view_image_width);
			}
			params.height = boxSize;
		}

		// Default settings for button
		mSketchButton = (Button) findViewById(R.id.sketch);
		mSketchButton.setVisibility(View.VISIBLE);
		mSketchButton.setText(mSketchText);
		mSketchButton.setEnabled(!prompt.isReadOnly());
		mSketchButton.setOnClickListener(sketchClick);

		LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) mSketchButton.getLayoutParams();
		if (params1 != null){
			params1.leftMargin = 0;
		}

		// Set before setAnswer runs, because setAnswer labels the button with it when a drawing
		// exists.
		mReplaceText = R.string.edit;

		boolean isShaded = prompt.isShadedButton(getContext());
		if (isShaded) {
			Drawable background = prompt.getShadedButtonDrawable(getContext());
			ColorStateList textColor = prompt.getShadedButtonTextColor(getContext());

			mSketchButton.setBackgroundDrawable(background);
			mSketchButton.setTextColor(textColor);

			// The clear button gets the same shaded background, and gets the text color too when
			// it is a Button.
			findViewById(R.id.clear).setBackgroundDrawable(background);
			if (findViewById(R.id.clear) instanceof Button) {
				((Button) findViewById(R.id.clear)).setTextColor(textColor);
			}
		}
		// Read-only prompts hide both actions and show the bottom line. setAnswer never turns the
		// sketch button back on, and it shows clear only for editable prompts, so the actions stay
		// hidden.
		if (prompt.isReadOnly()) {
			mSketchButton.setVisibility(View.GONE);
			findViewById(R.id.clear).setVisibility(View.GONE);
			if (findViewById(R.id.bottom_line) != null) {
				findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
			}
		}
		setAnswer(prompt);
	}

	/**
	 * Allows components to set data for their prompts.
	 */
	@Override
	public void setAnswer(FormEntryPrompt prompt) {
		Log.d(LOG_TAG, "setAnswer");
		ImageView imageView = (ImageView) findViewById(R.id.img);
		// The old thumbnail is dropped first, so a missing file never leaves a stale image.
		imageView.setImageBitmap(null);
		// The file name comes from mFormEntryPrompt, the prompt stored at construction.
		mBinaryName = mFormEntryPrompt.getAnswerText();
		final File image = new File(mInstanceFolder + "/" + mBinaryName);
		if (mBinaryName != null) {
			mCaptureButton.setVisibility(View.GONE);
			findViewById(R.id.btnGrp).setVisibility(View.VISIBLE);

			// If a recorded name has no file, the name is dropped, and the next tap creates a new
			// file name.
			if (image.exists()) {
				mSketchButton.setText(getContext().getString(mReplaceText));

				// don't allow replacing unless the option is set
				if (!prompt.isAllowReplace()) {
					mSketchButton.setVisibility(View.GONE);
				}

				Bitmap bitmap = createThumbnail(image.getPath());
				// Ensure document image is in visible state
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageBitmap(bitmap);
				// The bitmap is also stored as the view's tag, next to the displayed image.
				imageView.setTag(bitmap);
										
				// After the change-listener check, tapping the thumbnail shows the saved image
				// instead of opening the editor.
				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (questionView == null)
							questionView = getQuesionView();
						boolean proceed = (qvChangeListener != null && questionView != null) ?
								qvChangeListener.onButtonClicked(questionView) : true;
						if (proceed) {
							showImage(image);
						} else{
							Log.d(LOG_TAG, "onClick not act due to saving current answer not valid!");
						}
					}
				});

				scaleDownWidthView(imageView, bitmap);
				// bind clear when existing answer
				if (findViewById(R.id.clear) instanceof Button) {
					Button clear = ((Button) findViewById(R.id.clear));
					// Clear appears only for editable prompts, and the isAllowClear option can
					// hide it even then.
					if (!prompt.isReadOnly()) {
						clear.setVisibility(View.VISIBLE);
					}

					// do not allow clearing if option is set
					if (!prompt.isAllowClear()) {
						clear.setVisibility(View.GONE);
					}
					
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
				mBinaryName = null;
			}
		} else {
			// No answer, so the empty capture box comes back, the button gets the sketch label,
			// and clear is hidden.
			mCaptureButton.setVisibility(View.VISIBLE);
			mSketchButton.setText(getContext().getString(mSketchText));

			findViewById(R.id.clear).setVisibility(View.GONE);
		}
		
		refreshButtons();

		invalidate();
	}
	
	/**
	 * A visible clear button gets a right margin of zero when sketch is hidden, and half padding
	 * when both buttons are visible. The bottom line shows only when both buttons are gone.
	 */
	private void refreshButtons() {
		View clear = findViewById(R.id.clear);
		if (clear.getVisibility() == View.VISIBLE){
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) clear.getLayoutParams();
			params.leftMargin = 0;
			if (findViewById(R.id.sketch).getVisibility() == View.GONE){
				params.rightMargin = 0;
			} else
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
	 * Unlike setAnswer, this leaves the sketch button's visibility, the button group and the
	 * bottom line unchanged. It touches neither the saved file nor the prompt.
	 */
	@Override
	public void clearAnswer() {
		mBinaryName = null;
		ImageView imgView =	((ImageView) findViewById(R.id.img));
		imgView.setImageBitmap(null);
		imgView.setVisibility(View.GONE);
		mCaptureButton.setVisibility(View.VISIBLE);
		mSketchButton.setText(getContext().getString(mSketchText));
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
