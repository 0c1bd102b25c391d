/*
 * Tablet video question widget built on VideoWidget. The constructor inflates a shaded media
 * layout and wires a dashed capture box, a capture button and a play button. setAnswer then
 * switches between the capture box and a clickable thumbnail depending on whether play is enabled.
 * Each click first resolves the enclosing QuestionView, either the one passed in or the parent
 * view, and lets the change listener veto the action when it rejects the current answer. Read-only
 * prompts disable both capture controls.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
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

import java.util.Objects;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.IPrint;
import org.raltalor.collect.android.widgets.VideoWidget;

/**
 * Video widget implementation for tablet.
 */

public class TabletVideoWidget extends VideoWidget implements
		IFormViewQuestionWidget, IPrint {

	private final static String LOG_TAG = TabletVideoWidget.class
			.getSimpleName();

	/**
	 * Dashed tappable area shown when there is nothing to play; it and the capture button share
	 * one click handler.
	 */
	private Button mCaptureBox;

	/**
	 * Comes from CommonUtils, with a dimension-resource fallback when it is 0; the capture box
	 * height and both sides of the square thumbnail use half of it.
	 */
	private int boxSize = 0;

	/**
	 * May start null; it is filled lazily from the parent view on the first click.
	 */
	private QuestionView questionView;
	private QuestionView.OnQuestionViewChangeListener qvChangeListener;

	public TabletVideoWidget(Context context, FormEntryPrompt prompt,
			QuestionView questionView, String instancePath,
			QuestionView.OnQuestionViewChangeListener qvChangeListener) {
		super(context, instancePath);
		this.questionView = questionView;
		this.qvChangeListener = qvChangeListener;
		initLayout(prompt);
	}

	/**
	 * Must run before the setAnswer call made from here, because setAnswer uses the buttons, text
	 * ids and boxSize assigned in this method.
	 */
	private void initLayout(FormEntryPrompt prompt) {
		Context context = getContext();
		prompt.getFormKey();

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.tablet_shading_media_widget, this);

		// Shared capture handler. With a listener and a resolved QuestionView, capture() runs only
		// if onButtonClicked returns true; with no listener it captures directly. While
		// questionView is still null, getQuesionView throws if the widget has no parent.
		OnClickListener clickListener = new OnClickListener() {
			public void onClick(View v) {
				if (questionView == null) {
					questionView = getQuesionView();
				}
				if (qvChangeListener != null && questionView != null) {
					if (qvChangeListener.onButtonClicked(questionView)) {
						capture();
					} else
						Log.d(LOG_TAG,
								"onClick not act due to saving current answer not valid!");
				} else {
					capture();
				}

			}
		};

		// setup capture box
		mCaptureBox = (Button) findViewById(R.id.captureBox);
		mCaptureBox.setBackgroundDrawable(new DashRectDrawable(getContext(),
				prompt.getBorderAnswerColor(getContext())));
		boxSize = CommonUtils.getInstance().getBoxSize(context);
		LinearLayout.LayoutParams lparam = (LinearLayout.LayoutParams) mCaptureBox
				.getLayoutParams();
		// Sizing is skipped for read-only prompts, so boxSize keeps whatever getBoxSize returned,
		// even 0, and setAnswer sizes the thumbnail from that value.
		if (lparam != null && !prompt.isReadOnly()) {
			if (boxSize == 0) {
				Log.d(LOG_TAG, "Activity is null ?????");
				boxSize = getResources().getDimensionPixelSize(
						R.dimen.form_view_image_width);
			}

			lparam.height = boxSize / 2;
		}
		mCaptureBox.setEnabled(!prompt.isReadOnly());
		mCaptureBox.setOnClickListener(clickListener);

		// setup capture button
		mCaptureButton = (Button) findViewById(R.id.capture);
		mCaptureButton.setEnabled(!prompt.isReadOnly());
		mCaptureButton.setOnClickListener(clickListener);

		// setup play button
		mPlayButton = (Button) findViewById(R.id.sketch);
		// The play button is the view with id sketch; its handler runs the same listener check as
		// capture but calls play().
		mPlayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (questionView == null) {
					questionView = getQuesionView();
				}
				if (qvChangeListener != null && questionView != null) {
					if (qvChangeListener.onButtonClicked(questionView)) {
						play();
					} else
						Log.d(LOG_TAG,
								"onClick not act due to saving current answer not valid!");
				} else {
					play();
				}
			}
		});

		// finish complex layout
		mDisplayText = new TextView(getContext());

		// set button formats
		mCaptureText = R.string.capture;
		// These text resource ids are set before setAnswer, which applies them to the buttons.
		mPlayText = R.string.play;
		mReplaceText = R.string.fv_replace_location;

		// set text for the prompt
		setAnswer(prompt);
		// Play is forced visible and the select view hidden after setAnswer has run.
		showView(mPlayButton);
		hideView(findViewById(R.id.select));

		// Shaded styling replaces the background and text color of the play and capture buttons
		// only; the capture box keeps its dashed border.
		if (prompt.isShadedButton(context)) {
			mPlayButton.setBackgroundDrawable(prompt
					.getShadedButtonDrawable(context));
			mPlayButton.setTextColor(prompt.getShadedButtonTextColor(context));

			mCaptureButton.setBackgroundDrawable(prompt
					.getShadedButtonDrawable(context));
			mCaptureButton.setTextColor(prompt
					.getShadedButtonTextColor(context));
		}

	}

	/**
	 * Views are hidden with GONE, so they also give up their layout space.
	 */
	@Override
	protected void showView(View view) {
		view.setVisibility(View.VISIBLE);
	}

	@Override
	protected void hideView(View view) {
		view.setVisibility(View.GONE);
	}

	/**
	 * Relabels the buttons, runs setupLayoutLogic, then reads the play button's enabled state to
	 * pick the display. When play is enabled, the video thumbnail is shown and plays on click, and
	 * the capture box is hidden; otherwise the thumbnail is cleared and hidden and the capture box
	 * is shown.
	 */
	@Override
	public void setAnswer(FormEntryPrompt prompt) {
		// modify buttons based on display mode (view, readonly)
		mCaptureButton.setText(mCaptureText);
		mPlayButton.setText(mPlayText);
		setupLayoutLogic(prompt);

		// if play button is enable the shows the image
		ImageView imageView = (ImageView) findViewById(R.id.img);
		LinearLayout.LayoutParams lparam = (LinearLayout.LayoutParams) imageView
				.getLayoutParams();
		if (lparam != null) {
			lparam.width = boxSize / 2;
			lparam.height = boxSize / 2;
		}
		if (mPlayButton.isEnabled()) {
			hideView(mCaptureBox);
			showView(mPlayButton);
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(R.drawable.video_thumbnail);
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (questionView == null) {
						questionView = getQuesionView();
					}
					if (qvChangeListener != null && questionView != null) {
						if (qvChangeListener.onButtonClicked(questionView)) {
							play();
						} else
							Log.d(LOG_TAG,
									"onClick not act due to saving current answer not valid!");
					} else {
						play();
					}
				}
			});
		} else {
			imageView.setImageBitmap(null);
			imageView.setOnClickListener(null);
			imageView.setVisibility(View.GONE);
			showView(mCaptureBox);
		}

	}

	/**
	 * Caches the parent as the QuestionView on first use; the cast fails if the parent is another
	 * view type, and requireNonNull throws when there is no parent.
	 */
	public QuestionView getQuesionView() {
		if (questionView == null) {
			questionView = (QuestionView) this.getParent();
		}
		return Objects.requireNonNull(questionView,
				"Please attach widget to a viewgroup");
	}
    /**
     * Existing children are removed before the superclass builds, so a rebuild does not add a
     * second set of views.
     */
    @Override
    public void buildView(FormEntryPrompt prompt) {
        removeAllViews();
        super.buildView(prompt);
    }

    @Override
	public void cleanUp() {
	}

	/**
	 * Runs the capture path through the button's own click handler, and only while capture is
	 * enabled.
	 */
	public void performAction() {
		if (mCaptureButton.isEnabled())
			mCaptureButton.performClick();
	}

	/**
	 * Read-only state is taken from the prompt in initLayout; this call changes nothing.
	 */
	@Override
	public void setReadOnly(boolean readOnly) {
	}
	/**
	 * For printing, hides the capture, play and sketch views, skipping any id not found, and shows
	 * bottom_line.
	 */
	@Override
	public void hideNoPrintView(String reportType) {
		View captureView = this.findViewById(R.id.capture);
		View playView = this.findViewById(R.id.play);
		View sketchView = this.findViewById(R.id.sketch);
		if (captureView != null)
			captureView.setVisibility(View.GONE);
		if (playView != null)
			playView.setVisibility(View.GONE);
		if (sketchView != null)
			sketchView.setVisibility(View.GONE);
		if (this.findViewById(R.id.bottom_line) != null)
			this.findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
	}
	@Override
	protected void handleFocusInFormView() {
	}
}
