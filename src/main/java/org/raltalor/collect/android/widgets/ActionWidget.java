/*
 * Shows a form question's action as a text button or as an image, with an optional label, help
 * text and image caption, and routes clicks on it through OnClickSensitive wrappers. The full
 * constructor inflates the grid layout, wraps both views and then calls buildView. buildView picks
 * button or image from the prompt; the image path goes through loadImage, which uses a cached hint
 * bitmap or downloads one, and then setActionImageDrawable. Clicks run either the widget's own
 * handler or a listener given to setOnClickListener. The own handler calls ActionWidgetUtils in
 * the first constructor; in the full one it forwards to the hosting context. The prompt is kept in
 * a field and as the tag of both views, and setActionImage is a static helper that saves a bitmap
 * file and records its path in shared preferences.
 */
package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.ActionWidgetUtils;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.OnClickSensitive;
import com.renvorio.doforms.android.views.HintImageView;
import com.renvorio.powereqmobile.android.R;

import java.io.FileOutputStream;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.views.QuestionView;

public class ActionWidget extends LinearLayout
		implements IQuestionWidget, IPrint, IFormViewQuestionWidget, ITableLayout {
	private static final String LOG_TAG = ActionWidget.class.getName();
	/**
	 * Context kept for resources and for the Activity casts in loadImage.
	 */
	protected Context context = null;
	protected FormEntryPrompt formEntryPrompt = null;
	protected Button actionButton = null; //Layout Compatible
	protected ImageView actionImage = null;//Layout Compatible
	/**
	 * Handler chosen by the constructor; setOnClickListener keeps it instead of the caller's
	 * listener for action codes 1, 2, 3 and 8.
	 */
	private OnClickListener actionClickListener = null;

	protected String mInstancePath;

 	final int ONCLICK_SENSITIVE = 1000;//decide count of ms to ignore if click twice or more
	/**
	 * Wrappers that attach a click handler to the button and to the image; each setOnClickListener
	 * call replaces both of them.
	 */
	OnClickSensitive mOnClickSensitive = null;
	/**
	 * True inside a form view grid: the button then fills the width and the question container
	 * stays visible. False sizes the button to a third of the screen height and hides that
	 * container.
	 */
	boolean mbInGrid = false;

	/**
	 * Inflates the plain action layout and builds a handler that dispatches on the prompt's action
	 * code; the prompt stays null and no view gets this handler until setFormEntryPrompt and
	 * setOnClickListener are called.
	 */
	public ActionWidget(Context context) {
		super(context);
		this.context = context;
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.action_widget, this, true);
		this.actionButton = (Button) findViewById(R.id.action_button);
		this.actionImage = (ImageView) findViewById(R.id.action_image);
		this.actionClickListener = new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Any code other than 1, 2, 3 or 8 does nothing here.
				if (formEntryPrompt.getAction() == 3) {
					ActionWidgetUtils.getInstance().launchApp(getContext(), formEntryPrompt);
				} else if (formEntryPrompt.getAction() == 2
						|| formEntryPrompt.getAction() == 1) {
					// The web page call also receives the model from FormEntryActivity's static
					// controller, so that controller must be set when a click arrives.
					ActionWidgetUtils.getInstance().openWebPage(getContext(), formEntryPrompt, FormEntryActivity.mFormEntryController.getModel());
				} else if (formEntryPrompt.getAction() == 8) {
					ActionWidgetUtils.getInstance().doCreditCardPayment(getContext(), formEntryPrompt);
				}
			}
		};
	}

	/**
	 * Question view that hosts this widget; the grid handler looks it up through getQuesionView if
	 * it was null at construction.
	 */
	private QuestionView mQuestionView;
	/**
	 * Asked before each forwarded click whether the current answer may be saved; it also gates the
	 * shaded styling, which applies only when it is set.
	 */
	private QuestionView.OnQuestionViewChangeListener mQvChangeListener;
	OnClickSensitive mOnClickSensitive4Image;

	public ActionWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Form of the full constructor for use outside a form view grid, so the question container of
	 * questionView is hidden and questionView must not be null.
	 */
	public ActionWidget(final Context context, final FormEntryPrompt formEntryPrompt,
			QuestionView questionView, QuestionView.OnQuestionViewChangeListener qvChangeListener) {
		this(context, formEntryPrompt, questionView, qvChangeListener, false);
	}

	/**
	 * Builds the widget for a prompt: inflates the grid layout, wires the handler, lays out the
	 * button or the image, then aligns the label and the help text with whichever of the two is
	 * visible.
	 */
	public ActionWidget(final Context context, final FormEntryPrompt formEntryPrompt,
			QuestionView questionView, QuestionView.OnQuestionViewChangeListener qvChangeListener,
			boolean bInFormViewGrid) {
		super(context);
		this.context = context;
		this.mbInGrid = bInFormViewGrid;
		LayoutInflater inflator = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		inflator.inflate(R.layout.action_widget_fv_grid, this, true);
		actionClickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mQuestionView == null) {
					mQuestionView = getQuesionView();
				}
				// Without a question view or a change listener the click is forwarded directly;
				// with both, onButtonClicked must return true, and a false result only logs.
				if (mQvChangeListener == null || mQuestionView == null || mQvChangeListener.onButtonClicked(mQuestionView)) {
					final Context context = getContext();
					// Only a hosting context that implements OnClickListener receives the click,
					// together with the clicked view, which carries the prompt as its tag.
					if (context instanceof OnClickListener) {
						((OnClickListener) context).onClick(view);
					}
				} else {
					Log.d(LOG_TAG, "onClick not act due to saving current answer not valid!");
				}
			}
		};

		this.actionButton = (Button) findViewById(R.id.action_button);
		this.actionImage = (ImageView) findViewById(R.id.action_image);
		this.formEntryPrompt = formEntryPrompt;
		this.mQuestionView = questionView;
		// The listener must be stored before buildView, which reads it to decide whether to apply
		// shaded styling.
		this.mQvChangeListener = qvChangeListener;
		// Both views carry the prompt as their tag so a receiving click handler can read it from
		// the clicked view.
		this.actionButton.setTag(formEntryPrompt);
		this.actionImage.setTag(formEntryPrompt);
		this.mOnClickSensitive = new OnClickSensitive(this.actionButton, this.actionClickListener, ONCLICK_SENSITIVE);
		// The image is made clickable because an ImageView is not clickable by default, unlike the
		// button.
		this.actionImage.setClickable(true);
		this.mOnClickSensitive4Image = new OnClickSensitive(this.actionImage, this.actionClickListener, ONCLICK_SENSITIVE);

		// buildView decides which of button and image is visible, and the gravity lookup below
		// depends on that.
		buildView(formEntryPrompt);

		//outside a grid: hide the question container and the top padding of the question content
		if (!mbInGrid) {
			// Runs only outside a grid and dereferences mQuestionView, so a question view is
			// required in that case.
			mQuestionView.findViewById(R.id.question_container2).setVisibility(View.GONE);
			LinearLayout layout = (LinearLayout) mQuestionView.findViewById(R.id.question_view_content);
			layout.setPadding(layout.getPaddingLeft(), 0, layout.getPaddingRight(), layout.getPaddingBottom());
		}

		// Label and help take the gravity of the visible image or button and fall back to centered
		// when neither is visible; for example, an image justified right puts both texts on the
		// right.
		int gravity = Gravity.CENTER;
		if (this.actionImage.getVisibility() == View.VISIBLE) {
			gravity = ((LayoutParams) this.actionImage.getLayoutParams()).gravity;
		} else if (this.actionButton.getVisibility() == View.VISIBLE) {
			gravity = ((LayoutParams) this.actionButton.getLayoutParams()).gravity;
		}

		int halfPadding = (int) getContext().getResources().getDimension(R.dimen.shading_half_padding);
		//Show label
		TextView questionText = (TextView) findViewById(R.id.question_text); //Layout Compatible
		String questionTextString = formEntryPrompt.getLongText();
		// A blank text hides the label; a non-blank one gets the half-padding top margin. If
		// loadImage already hid this view for an image caption, setting the text here does not
		// make it visible again.
		if (!questionTextString.trim().equals("")) {
			questionText.setText(CommonUtils.getInstance().fromHtml(questionTextString));
			LayoutParams params = (LayoutParams) questionText.getLayoutParams();
			params.topMargin = (halfPadding);
			params.gravity = gravity;
		} else {
			questionText.setVisibility(View.GONE);
		}
		//no label for these action types or for retrieve prompts
		if(this.formEntryPrompt.getAction() == 23
				||this.formEntryPrompt.getAction() == 29
				||this.formEntryPrompt.isRetrieve()){
			// Runs after the text check, so it hides even a non-blank label.
			questionText.setVisibility(View.GONE);
		}
		//Show Help
		TextView helpText = (TextView) findViewById(R.id.help_text); //Layout Compatible
		String helpTextString = formEntryPrompt.getHelpText();
		// Same rules as the label: blank help text is hidden, otherwise it gets the top margin and
		// the shared gravity.
		if (!helpTextString.trim().equals("")) {
			helpText.setText(CommonUtils.getInstance().fromHtml(helpTextString));
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) helpText.getLayoutParams();
			params.topMargin = (halfPadding);
			params.gravity = gravity;
		} else {
			helpText.setVisibility(View.GONE);
		}
	}

	/**
	 * Swaps the prompt without rebuilding the views; a pending image download reads this field, so
	 * it applies the fit and color settings of the prompt set here.
	 */
	public void setFormEntryPrompt(FormEntryPrompt fep) {
		this.formEntryPrompt = fep;
		this.actionButton.setTag(fep);
		this.actionImage.setTag(fep);
	}

	@Override
	public IAnswerData getAnswer() {
		// The widget keeps no answer of its own; it reports whatever the prompt holds, or null
		// before any prompt is set.
		if (this.formEntryPrompt != null) {
			return this.formEntryPrompt.getAnswerValue();
		} else {
			return null;
		}
	}

	@Override
	public void buildView(final FormEntryPrompt formEntryPrompt) {
		this.formEntryPrompt = formEntryPrompt;
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (formEntryPrompt.getImageJustification().equalsIgnoreCase("left")) {
			params.gravity = (Gravity.LEFT);
		} else if (formEntryPrompt.getImageJustification().equalsIgnoreCase("right")) {
			params.gravity = (Gravity.RIGHT);
		} else if (formEntryPrompt.getImageJustification().equalsIgnoreCase("center")) {
			params.gravity = (Gravity.CENTER_HORIZONTAL);
		} else {
			Log.d(LOG_TAG, "buildView:NOT DEFINE");
		}

		Log.d(LOG_TAG, "buildView: " + formEntryPrompt.getDefaultText()
				+ " ; Action:" + formEntryPrompt.getAction()
				+ " ; UseImage = " + formEntryPrompt.isUseImage()
				+ " ; ImageJustification: " + formEntryPrompt.getImageJustification());

		// Code 14 disables both views here; a later setReadOnly(false) enables them again.
		if (formEntryPrompt.getAction() == 14) {
			actionButton.setEnabled(false);
			actionImage.setEnabled(false);
		}

		// Text mode: the button text is rendered from HTML, and the button takes the new params
		// with its inflated width.
		if (!formEntryPrompt.isUseImage()) {
			actionButton.setText(CommonUtils.getInstance().fromHtml(formEntryPrompt.getActionBtnText()));
			actionButton.setVisibility(View.VISIBLE);
			params.width = ((LinearLayout.LayoutParams) actionButton.getLayoutParams()).width;
			actionButton.setLayoutParams(params);
			actionImage.setVisibility(View.GONE);

			// Shaded styling needs a change listener, which the Context-only and AttributeSet
			// constructors never set.
			if (mQvChangeListener != null && formEntryPrompt.isShadedButton(getContext())) {
				actionButton.setBackgroundDrawable(formEntryPrompt.getShadedButtonDrawable(getContext()));
				actionButton.setTextColor(formEntryPrompt.getShadedButtonTextColor(getContext()));
			}

			DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
			// params is the object now attached to the button, so this width also resizes the
			// button; for example, a screen 1920 pixels tall gives 640 outside a grid.
			if(mbInGrid){ params.width = LayoutParams.MATCH_PARENT; }
			else{ params.width = metrics.heightPixels / 3; }


			// Shows the card drawable in the image view, sized to the button's measured height and
			// given the button's width and gravity.
			if (formEntryPrompt.isDisplayCCIcon()) {

				LinearLayout.LayoutParams imagePrams = (LinearLayout.LayoutParams) actionImage.getLayoutParams();
				actionImage.setVisibility(View.VISIBLE);

				// measure(0,0) asks for the button's natural size with no constraints, because it
				// has not been laid out yet.
				actionButton.measure(0,0);
				float height = actionButton.getMeasuredHeight();
				float width = actionButton.getMeasuredWidth();

				Drawable drawable = getResources().getDrawable(com.renvorio.powereqmobile.android.R.drawable.propay_cards);
				int ImgHeight = drawable.getIntrinsicHeight();
				int ImgWidth = drawable.getIntrinsicWidth();
				// Shrinks by the smaller ratio to keep the aspect: a 600x150 drawable on a 300x100
				// button gives ratios 0.5 and 0.667, so 0.5 and bounds of 300x75.
				if(ImgHeight > height || ImgWidth > width){
					float resizeH = height/ImgHeight;
					float resizeW = width/ImgWidth;
					float minimumResize = Math.min(resizeH, resizeW);

					int newHeight = (int) (ImgHeight*minimumResize);
					int newWidth = (int) (ImgWidth*minimumResize);
					drawable.setBounds(0, 0,newWidth , newHeight);
				}

				imagePrams.height = (int) height;
				imagePrams.width = params.width;
				imagePrams.gravity = params.gravity;
				actionImage.setLayoutParams(imagePrams);
				actionImage.setBackgroundDrawable(drawable);
			}
		} else {
			// Image mode hides the button and loads the picture from the cache or by download.
			actionButton.setVisibility(View.GONE);
			actionImage.setVisibility(View.VISIBLE);
			actionImage.setLayoutParams(params);
			loadImage(formEntryPrompt);
		}
	}

	/**
	 * Returns the image view's unconstrained measured width, or 0 when the prompt uses a button or
	 * fits the image to its container; the prompt must be set.
	 */
	public int getBitmapWidth() {
		int bitmapWidth = 0;
		if (this.formEntryPrompt.isUseImage() && !this.formEntryPrompt.isFitToContainer() && this.actionImage != null) {
			this.actionImage.measure(0, 0);
			bitmapWidth = this.actionImage.getMeasuredWidth();
		}
		Log.i(LOG_TAG, "getBitmapWidth: " + bitmapWidth);
		return bitmapWidth;
	}

	@Override
	public void setOnClickListener(android.view.View.OnClickListener listener) {

		//find some action type could not be register: do not merge click listener
		if(this.formEntryPrompt.getAction() == 1  //open web page
				|| this.formEntryPrompt.getAction() == 2  //open web page
				|| this.formEntryPrompt.getAction() == 3 //launch app
				|| this.formEntryPrompt.getAction() == 8) { //credit card payment
			//not register listener
			this.mOnClickSensitive = new OnClickSensitive(this.actionButton, this.actionClickListener, ONCLICK_SENSITIVE);
			this.actionImage.setClickable(true);
			this.mOnClickSensitive4Image = new OnClickSensitive(this.actionImage, this.actionClickListener, ONCLICK_SENSITIVE);
		}else{
			this.mOnClickSensitive = new OnClickSensitive(this.actionButton, listener, ONCLICK_SENSITIVE);
			this.actionImage.setClickable(true);
			this.mOnClickSensitive4Image = new OnClickSensitive(this.actionImage, listener, ONCLICK_SENSITIVE);
		}

	}

	@Override
	public void setFocus(Context context) {
		//Nothing to do no EditText
	}

	/**
	 * Writes the bitmap under HINT_IMAGE_PATH named by seq, then records that path in the
	 * HintImagePref preferences with seq as the key. Storage being unavailable or the folder
	 * failing to be created ends the method with nothing written; a null bitmap or a failed write
	 * still records the path.
	 */
	public static void setActionImage(Context context, Bitmap bitmap, String seq) {
		if (!FileUtils.isStorageAvailable()) {
			return;
		}
		if (!FileUtils.createFolder(GlobalConstants.HINT_IMAGE_PATH)) {
			return;
		}

		String imageFilePath = GlobalConstants.HINT_IMAGE_PATH + seq + ".jpg";

		if (bitmap != null) {
			try {
				FileOutputStream fos = new FileOutputStream(imageFilePath);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
			} catch (Exception e) {
				Log.e(LOG_TAG, "setActionImage error :");
				e.printStackTrace();
			}
		}

		SharedPreferences settings = context.getSharedPreferences("HintImagePref", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsprivateEditor = settings.edit();
		prefsprivateEditor.putString(seq, imageFilePath);
		// commit writes synchronously, so the path is stored by the time this method returns.
		prefsprivateEditor.commit();
	}

	public FormEntryPrompt getFormEntryPrompt() {
		return this.formEntryPrompt;
	}

	@Override
	public QuestionView getQuesionView() {
		return this.mQuestionView;
	}

	@Override
	public void cleanUp() {
		//Do nothing
	}

 
	@Override
	public void clearAnswer() {
		//Do nothing
	}

	@Override
	public int getMinimumWidth() {
		// The minimum width comes from a dimension resource, not from the content.
		return (int) getResources().getDimension(R.dimen.image_widget_min_width);
	}

	@Override
	public void performAction() { //Do nothing - call from outside
	}

	@Override
	public void setAnswer(FormEntryPrompt fep) {
		//Do nothing
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		// Enables or disables both views together, overriding any state left by buildView or
		// setActionButtonDisabled.
		if (readOnly) {
			actionButton.setEnabled(false);
			actionImage.setEnabled(false);
		} else {
			actionButton.setEnabled(true);
			actionImage.setEnabled(true);
		}
	}

	/**
	 * Fills the image view: shows an optional caption, then takes the hint bitmap cached under the
	 * MD5 hash of the prompt's hint link, scales it in fit-to-container mode, or starts a download
	 * when nothing is cached.
	 */
	private void loadImage(FormEntryPrompt formEntryPrompt) {

		String imgLabel = formEntryPrompt.getActionImgText();
		TextView imgLabelTv = (TextView) findViewById(R.id.image_text); //Layout Compatible 
		if (imgLabel != null && !imgLabel.trim().equals("") && imgLabelTv != null) {
			int halfPadding = (int) getContext().getResources().getDimension(R.dimen.shading_half_padding);
			imgLabelTv.setVisibility(View.VISIBLE);
			int captionJustification = formEntryPrompt.getImageCaptionJustification();
			int gravity = ((LayoutParams) actionImage.getLayoutParams()).gravity;
			// Caption justification 0, 1 and 2 maps to left, center and right. Any other value
			// keeps the image's gravity unless the parent element is a button grid with its own
			// justification, which then uses the same mapping; that branch needs the element to
			// have a parent.
			switch (captionJustification) {
			case 0:
				gravity = Gravity.LEFT;
				break;
			case 1:
				gravity = Gravity.CENTER;
				break;
			case 2:
				gravity = Gravity.RIGHT;
				break;
			default:
				TreeElement element = formEntryPrompt.getTreeElement();
				TreeElement parent = element.getParent();
				if (parent.isButtonGrid() && parent.hasJustification()) {
					if (parent.getCaptionJustification() == 0) {
						gravity = Gravity.LEFT;
					} else if (parent.getCaptionJustification() == 1) {
						gravity = Gravity.CENTER;
					} else if (parent.getCaptionJustification() == 2) {
						gravity = Gravity.RIGHT;
					}
				}
				break;
			}
			imgLabelTv.setText(CommonUtils.getInstance().fromHtml(imgLabel));
			LayoutParams params = (LayoutParams) imgLabelTv.getLayoutParams();
			params.topMargin = (halfPadding);
			params.gravity = gravity;

			//set color when shade button
			if (mQvChangeListener != null && formEntryPrompt.isShadedButton(getContext())) {
				imgLabelTv.setTextColor(formEntryPrompt.getShadedButtonTextColor(getContext()));
			}

			// A caption replaces the question label and the help text, and the full constructor
			// does not show them again.
			findViewById(R.id.question_text).setVisibility(View.GONE);
			findViewById(R.id.help_text).setVisibility(View.GONE);
		}

		final String md5Str = HintImageView.getMd5Hash(formEntryPrompt.getHintLink());
		Bitmap bmp = null;
		// Fit-to-container reads through getHintImage, otherwise through getOriginalHintImage;
		// both look up the same hash.
		if (formEntryPrompt.isFitToContainer()) {
			bmp = HintImageView.getHintImage(getContext(), md5Str);
		} else {
			bmp = HintImageView.getOriginalHintImage(getContext(), md5Str);
		}
		if (bmp != null) {
			if (formEntryPrompt.isFitToContainer()) {
				//resize the larger image
				int containerPaddingLeft = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left);
				int containerPaddingRight = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
				int containerPaddingWidth = containerPaddingLeft + containerPaddingRight;
				// The available width is the display width minus the container's left and right
				// padding; the context must be an Activity here.
				int widgetWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth() - containerPaddingWidth;
				Log.i(LOG_TAG, "buildView widgetWidth: " + widgetWidth + " bmp.getWidth():" + bmp.getWidth());
				// Wider images are scaled to fit widgetWidth by widgetWidth, keeping the aspect
				// ratio; the source is recycled only when the rescale returned a different bitmap.
				if (bmp.getWidth() > widgetWidth) {
					Bitmap rescaledBitmap = CommonUtils.getInstance().rescaleBitmapAspectRatio(bmp, widgetWidth, widgetWidth);

					setActionImageDrawable(formEntryPrompt, rescaledBitmap);

					if (bmp != rescaledBitmap) {
						bmp.recycle();
					}
				} else {
					// Narrower images get a minimum height: the larger of this dimension and the
					// bitmap height, times 1.5 for medium or 1.75 for large. With a 48-pixel
					// minimum, a 40-pixel bitmap at medium gets 72 and is scaled up; at other
					// sizes only bitmaps shorter than 48 are scaled.
					int imageMinHeight = (int) getContext().getResources().getDimension(R.dimen.formview_edit_text_min_height);

					// Get min height of image base on apply for screen button size
					String appliedButtonSize;
					Log.d(LOG_TAG, "isApplyForScreen: " + formEntryPrompt.isApplyForScreen() + " - screen size: " + formEntryPrompt.getApplyForScreenScreenSize());
					// Uses the smaller-screen button size when the screen's size in inches is
					// below the configured size, otherwise the normal one.
					if (formEntryPrompt.isApplyForScreen()) {
						double screenSize = CommonUtils.getInstance().getScreenSizeInInch((Activity) getContext());
						if (screenSize < formEntryPrompt.getApplyForScreenScreenSize()) {
							appliedButtonSize = formEntryPrompt.getApplyButtonSizeIfScreenSmaller();
						} else {
							appliedButtonSize = formEntryPrompt.getApplyForScreenButtonSize();
						}
					} else {
						appliedButtonSize = formEntryPrompt.getApplyForScreenButtonSize();
					}

					if (bmp.getHeight() > imageMinHeight) {
						imageMinHeight = bmp.getHeight();
					}
					if ("medium".equals(appliedButtonSize)) {
						imageMinHeight = (int) (imageMinHeight * 1.5);
					} else if ("large".equals(appliedButtonSize)) {
						imageMinHeight = (int) (imageMinHeight * 1.75);
					}

					if (bmp.getHeight() < imageMinHeight) {
						Bitmap rescaledBitmap = CommonUtils.getInstance().rescaleBitmapAspectRatio(bmp, widgetWidth, imageMinHeight);

						setActionImageDrawable(formEntryPrompt, rescaledBitmap);

						if (bmp != rescaledBitmap) {
							bmp.recycle();
						}
					} else {
						setActionImageDrawable(formEntryPrompt, bmp);
					}
				}
			} else {
				Log.i(LOG_TAG, "buildView image-size bmp.getWidth():" + bmp.getWidth());
				// Without fit-to-container the bitmap is shown at its stored size.
				setActionImageDrawable(formEntryPrompt, bmp);
			}
			Log.i(LOG_TAG, "buildView get image file: " + md5Str + ".jpg");
		} else {
			// On success the callback reads this widget's current prompt, not the argument. In fit
			// mode it shows the delivered bitmap without the scaling above; otherwise it rereads
			// the original image from the cache and does nothing if that is missing.
			HintImageView.ViewUpdater viewUpdater = new HintImageView.ViewUpdater() {
				@Override
				public void onViewUpdateSuccess(Bitmap imgBitmap) {
					if (actionImage != null) {
						if (ActionWidget.this.formEntryPrompt.isFitToContainer()) {
							setActionImageDrawable(ActionWidget.this.formEntryPrompt, imgBitmap);
						} else {
							imgBitmap = HintImageView.getOriginalHintImage(getContext(), md5Str);
							if (imgBitmap != null) {
								setActionImageDrawable(ActionWidget.this.formEntryPrompt, imgBitmap);
							}
						}
					}
				}

				@Override
				public void onViewUpdateFail() {
					//show error message
					actionImage.setVisibility(View.GONE);
					// On failure the image is hidden and an error text from resources is shown in
					// its place.
					TextView errorTextView = (TextView) findViewById(R.id.error_text);
					errorTextView.setVisibility(View.VISIBLE);
					errorTextView.setText(getResources().getString(R.string.hint_image_error));
				}
			};
			HintImageView.downloadAndUpdateHint(getContext(), formEntryPrompt, viewUpdater);
		}
	}

	/**
	 * Set image to action image view and apply color if required
	 *
	 * @param formEntryPrompt
	 * @param bmp
	 */
	private void setActionImageDrawable(final FormEntryPrompt formEntryPrompt, Bitmap bmp) {
		// With an icon color, two drawables share the bitmap: the icon color tints the normal
		// state and the pressed color tints the pressed state. Pressed is added first because a
		// StateListDrawable uses the first matching entry, and the empty state set matches every
		// state.
		if (formEntryPrompt.hasIconColor()) {
			BitmapDrawable normalBitmap = new BitmapDrawable(getResources(), bmp);
			normalBitmap.clearColorFilter();
			normalBitmap.setColorFilter(formEntryPrompt.getIconColor(), PorterDuff.Mode.SRC_ATOP);

			BitmapDrawable coloredBitmap = new BitmapDrawable(getResources(), bmp);
			coloredBitmap.clearColorFilter();
			coloredBitmap.setColorFilter(context.getResources().getColor(R.color.new_style_button_pressed_color), PorterDuff.Mode.SRC_ATOP);

			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] {android.R.attr.state_pressed}, coloredBitmap);
			states.addState(new int[] {}, normalBitmap);

			this.actionImage.setImageDrawable(states);
		} else {
			// Without an icon color the bitmap is shown unfiltered, with no pressed tint.
			this.actionImage.setImageBitmap(bmp);
		}
	}

	/**
	 * Set disabled if action button
	 */
	public void setActionButtonDisabled() {
		// Only the nine listed codes are disabled; the views are looked up by id and checked for
		// null before use.
		int actionType = formEntryPrompt.getAction();
		if (actionType == 15
				|| actionType == 6
				|| actionType == 12
				|| actionType == 21
				|| actionType == 25
				|| actionType == 13
				|| actionType == 9
				|| actionType == 26
				|| actionType == 27) {
			Log.i(LOG_TAG, "setActionButtonDisabled" + actionType);
			if (findViewById(R.id.action_button) != null) {
				findViewById(R.id.action_button).setEnabled(false);
			}
			if (findViewById(R.id.action_image) != null) {
				findViewById(R.id.action_image).setEnabled(false);
			}
		}
	}

	public void removeActionButton() {
		// Same nine codes as setActionButtonDisabled, but the views are taken out of the layout
		// with GONE instead of being disabled.
		int actionType = formEntryPrompt.getAction();
		if (actionType == 15
				|| actionType == 6
				|| actionType == 12
				|| actionType == 21
				|| actionType == 25
				|| actionType == 13
				|| actionType == 9
				|| actionType == 26
				|| actionType == 27) {
			Log.i(LOG_TAG, "removeActionButton" + actionType);
			if (findViewById(R.id.action_button) != null) {
				findViewById(R.id.action_button).setVisibility(View.GONE);
			}
			if (findViewById(R.id.action_image) != null) {
				findViewById(R.id.action_image).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void hideNoPrintView(String answer) {
		// The answer argument is ignored, and only the text button is hidden, so an image stays
		// visible.
		if (findViewById(R.id.action_button) != null) {
			findViewById(R.id.action_button).setVisibility(View.GONE);
		}
	}
}
