/*
 * Builds the on-screen row for one form question: a caption, an optional hint text and hint image,
 * and an answer widget sized to the display width minus padding and any group offset. The
 * constructors pick one of three layouts: a plain tablet layout filled by buildView, a form-view
 * layout filled by newBuildView with shading and borders, or a single text line for Zebra
 * printing. There are two widget slots: mTabletQuestionWidget for the tablet path and the
 * inherited mIFormViewQuestionWidget for the form-view path. Answer, cleanup and selection calls
 * go to whichever slot is set. Through IRemoveSpace it reports border widths and lets callers
 * redraw its top and bottom borders.
 */
package com.renvorio.doforms.android.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.drawable.ShadingShape;
import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.tablet.utilities.TabletCommonUtils;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.widgets.ITabletQuestionWidget;
import com.renvorio.doforms.android.widgets.TabletAudioWidget;
import com.renvorio.doforms.android.widgets.TabletImageWidget;
import com.renvorio.doforms.android.widgets.TabletSaveAndSendWidget;
import com.renvorio.doforms.android.widgets.TabletSignatureWidget;
import com.renvorio.doforms.android.widgets.TabletSketchWidget;
import com.renvorio.doforms.android.widgets.TabletTrendWidget;
import com.renvorio.doforms.android.widgets.TabletVideoWidget;
import com.renvorio.doforms.android.widgets.TabletWidgetFactory;
import com.renvorio.powereqmobile.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.ActionWidget;
import org.raltalor.collect.android.widgets.AttachFormWidget;
import org.raltalor.collect.android.widgets.BarcodeWidget;
import org.raltalor.collect.android.widgets.CounterWidget;
import org.raltalor.collect.android.widgets.EmailReportWidget;
import org.raltalor.collect.android.widgets.GeoPointWidget;
import org.raltalor.collect.android.widgets.IQuestionWidget;
import org.raltalor.collect.android.widgets.ITableLayout;
import org.raltalor.collect.android.widgets.LookupWidget;
import org.raltalor.collect.android.widgets.NFCWidget;
import org.raltalor.collect.android.widgets.RetrieveWidget;
import org.raltalor.collect.android.widgets.ScoreSummaryWidget;
import org.raltalor.collect.android.widgets.SelectMultiWidget;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.StringWidget;
import org.raltalor.collect.android.widgets.TableDateTimeWidget;

public class TabletQuesionView extends QuestionView implements IRemoveSpace {
	private static final String logTag = "TabletQuesionView";
	/**
	 * The clickable, focusable wrapper inside the inflated layout. Constructors point it at either
	 * the normal or the action variant. It stays null on the form-view, Zebra and dummy paths,
	 * which is why setOnClickListener checks it.
	 */
	LinearLayout mQuestionIntact = null;
	/**
	 * Widget created by the tablet factory in buildView; it stays null when the form-view path
	 * built the row.
	 */
	ITabletQuestionWidget mTabletQuestionWidget = null;
	/**
	 * Hint image added by AddHintImage, kept so setOnClickListener, clearPaddingTop and
	 * onConfigurationChanged can reach or replace it.
	 */
	HintImageView hintImgV = null;
	/**
	 * Data-type and control-type codes that get shading and borders; the arrays are copied into
	 * the lists below, which isSupportShadingAndBorder queries with contains.
	 */
	protected Integer[] arrShadingDataType = new Integer[] { 1, 3, 2, 21, 4, 5, 6, 13, 22 };
	protected Integer[] arrShadingControlType = new Integer[] { 2, 3, 10, 14, 15, 12, 13 };
	protected List<Integer> supportedShadingDataType = new ArrayList<Integer>(Arrays.asList(arrShadingDataType));
	protected List<Integer> supportedShadingControlType = new ArrayList<Integer>(Arrays.asList(arrShadingControlType));
	
    /**
     * Pixel width of the group offset view for this row, subtracted from the screen width when
     * sizing content; constructors reset it to 0 whenever nIdx is greater than 0.
     */
    int mOffsetCntWidth = 0;
	/**
	 * Set only by the dummy constructor, which builds no layout; read back through isDummy.
	 */
	boolean bDummy = false;

	private FormIndex mFormIndex = null;
	
	/**
	 * Whether the heading's top edge and the answer area's bottom edge are currently drawn.
	 * redrawBorderAbove and redrawBorderBelow compare against these and return early when nothing
	 * changes. Both start true, matching the edges setShadingAndBorder draws.
	 */
	boolean bBorderAboveDrawn = true;
	boolean bBorderBelowDrawn = true;
	/**
	 * Prompt the view was built from, set by buildView, newBuildView and the form-view
	 * constructor. The selection, border and click methods read it; setAnswer does not update it.
	 */
	FormEntryPrompt formEntryPrompt;
	
	/**
	 * Caption-only row: inflates the tablet layout and sets the given text, but creates no widget
	 * and sets no prompt.
	 */
	public TabletQuesionView(String questionText, Context context, String instancePath) {
		super(context, instancePath);

		// Layout Inflation //
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tablet_question_view, this, true);

		mQuestionIntact = (LinearLayout) findViewById(R.id.question_intact);
		mQuestionIntact.setFocusable(true);

		// Question Text //
		TextView questionTextView = (TextView) findViewById(R.id.question_text);
		questionTextView.setText(questionText);
	}
	
	/**
	 * Same as the caption-only constructor plus a group offset view for position nIdx; the width
	 * addGroupView returns is not kept, so mOffsetCntWidth stays 0.
	 */
	public TabletQuesionView(String questionText, Context context, String instancePath, int nIdx) {
		super(context, instancePath);

		// Layout Inflation //
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tablet_question_view, this, true);

		mQuestionIntact = (LinearLayout) findViewById(R.id.question_intact);
		mQuestionIntact.setFocusable(true);

		// Question Text //
		TextView questionTextView = (TextView) findViewById(R.id.question_text);
		questionTextView.setText(questionText);
		
		LinearLayout lytOffset =(LinearLayout)findViewById(R.id.offset_container);
		TabletCommonUtils.getInstance().addGroupView(getContext(), lytOffset, 2, nIdx);
	}

	public TabletQuesionView(FormEntryPrompt fep, Context context, String instancePath) {
		super(context, instancePath);

		// Layout Inflation //
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tablet_question_view, this, true);

		// Prompts with an action code of zero or more, and save-and-send prompts, use the
		// alternate wrapper, and the normal wrapper is hidden.
		if (fep.getAction() >= 0 || fep.getDataType() == Constants.DATATYPE_SAVE_AND_SEND) {
			mQuestionIntact = (LinearLayout) findViewById(R.id.question_intact_for_action);
			mQuestionIntact.setVisibility(VISIBLE);
			findViewById(R.id.question_intact).setVisibility(GONE);
		}
		else
			mQuestionIntact = (LinearLayout) findViewById(R.id.question_intact);

		mQuestionIntact.setFocusable(true);

		// buildView comes after the wrapper is chosen because on old platforms its layout listener
		// resizes mQuestionIntact.
		buildView(fep, context);
	}

	public TabletQuesionView(FormEntryPrompt fep, Context context, String instancePath, int nIdx) {
		super(context, instancePath);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tablet_question_view, this, true);

		if (fep.getAction() >= 0 || fep.getDataType() == Constants.DATATYPE_SAVE_AND_SEND) {
			mQuestionIntact = (LinearLayout) findViewById(R.id.question_intact_for_action);
			mQuestionIntact.setVisibility(VISIBLE);
			findViewById(R.id.question_intact).setVisibility(GONE);
		}
		else
			mQuestionIntact = (LinearLayout) findViewById(R.id.question_intact);
		mQuestionIntact.setFocusable(true);

		LinearLayout lytOffset =(LinearLayout)findViewById(R.id.offset_container);

		// addGroupView returns the width it used. Only a row with nIdx of 0 or less keeps it, so
		// later rows of a group are sized to the full width minus padding.
		mOffsetCntWidth = TabletCommonUtils.getInstance().addGroupView(getContext(),lytOffset, 2, nIdx);
		if (nIdx > 0)
			mOffsetCntWidth = 0;

		buildView(fep, getContext());
	}

	/** questionView + imageView Tablet OR PrintingView (in FormView Mode) */
	public TabletQuesionView(FormEntryPrompt fep, Context context, String instancePath, int nIdx, OnQuestionViewChangeListener listener) {
		super(context, instancePath);
		// Prompts accepted by isSupportedDirectView get the form-view or printing layout; the rest
		// take the same tablet path as the four-argument constructor.
		if (isSupportedDirectView(fep)) {
			this.formEntryPrompt = fep;
			mFormIndex = fep.getIndex();
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Zebra printing collapses the question to one line: the caption, then ": " and the
			// answer text. For example, caption "Weight" with answer "12" prints "Weight: 12".
			// When both are empty, nothing is inflated.
			if (CommonUtils.getInstance().isZebraPrinting(getContext())) {
				String qTxt = CommonUtils.getInstance().fromHtml(fep.getLongText()).toString();
				String ansTxt = fep.getAnswerText();
				if (!StringUtils.isNullOrEmpty(ansTxt)) {
					qTxt = qTxt + ": " + ansTxt;
				}
				
				if(!StringUtils.isNullOrEmpty(qTxt)) {
					inflater.inflate(R.layout.question_view_printing, this, true);
					
					TextView formViewQuestionTextview = (TextView) findViewById(R.id.question_text_printing);
					formViewQuestionTextview.setVisibility(VISIBLE);
					formViewQuestionTextview.setText(qTxt);
					
					LinearLayout container = (LinearLayout) findViewById(R.id.question_container);
					
					// The container takes the printer's width instead of the screen width, so the
					// text is laid out to the paper.
					int newWidth = CommonUtils.getInstance().getPrintWidth(context);
					Log.i(logTag, "TabletQuesionView newWidth:" + newWidth);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							newWidth, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
					container.setLayoutParams(params);

					// A score summary keeps its caption on its own line, followed by a colon. The
					// summary widget itself goes below it in a vertical container.
					if (fep.isScoreSummaryControl()) {
						String printText = CommonUtils.getInstance().fromHtml(fep.getLongText()).toString();
						formViewQuestionTextview.setText(printText + ":");
						mIFormViewQuestionWidget = TabletWidgetFactory.createWidgetFromPromptForFormView(fep,
								context, mInstancePath, this, listener);
						container.setOrientation(LinearLayout.VERTICAL);
						params = new LinearLayout.LayoutParams(
								newWidth, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
						container.setLayoutParams(params);
						container.addView((View) mIFormViewQuestionWidget);
					}
				}

				// Every Zebra-printing row ends with this StringWidget in the widget slot, even
				// after a score summary widget was added above. getAnswer and clearAnswer
				// therefore act on the StringWidget, which is not added to the layout here.
				mIFormViewQuestionWidget = new StringWidget(context, fep, this, listener, instancePath);
			}
			else {
				inflater.inflate(R.layout.new_tablet_question_view, this, true);

				LinearLayout lytOffset = (LinearLayout) findViewById(R.id.offset_container);

				mOffsetCntWidth = TabletCommonUtils.getInstance().addGroupView(getContext(), lytOffset, 2, nIdx);

				if (nIdx > 0)
					mOffsetCntWidth = 0;

				newBuildView(fep, getContext(), listener, nIdx);
			}
		}
		else {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.tablet_question_view, this, true);

			if (fep.getAction() >= 0 || fep.getDataType() == Constants.DATATYPE_SAVE_AND_SEND) {
				mQuestionIntact = (LinearLayout) findViewById(R.id.question_intact_for_action);
				mQuestionIntact.setVisibility(VISIBLE);
				findViewById(R.id.question_intact).setVisibility(GONE);
			}
			else
				mQuestionIntact = (LinearLayout) findViewById(R.id.question_intact);
			mQuestionIntact.setFocusable(true);

			LinearLayout lytOffset = (LinearLayout) findViewById(R.id.offset_container);

			mOffsetCntWidth = TabletCommonUtils.getInstance().addGroupView(getContext(), lytOffset, 2, nIdx);

			if (nIdx > 0)
				mOffsetCntWidth = 0;

			buildView(fep, getContext());
		}
	}

	public TabletQuesionView(FormEntryPrompt fep, Context context, String instancePath, int nIdx, boolean bDummy) {
		super(context, instancePath);
		this.bDummy = bDummy;
		
		mFormIndex = fep.getIndex();
	}	
	
	/**
	 * Fills the form-view layout in order: caption and hint, hint image, the widget from
	 * createWidgetFromPromptForFormView, then width, padding, shading and justification. The
	 * widget must exist before the width step, because its type and bitmap width decide the
	 * container width and the select widgets' bitmap width.
	 */
	public void newBuildView(FormEntryPrompt fep, Context context, final OnQuestionViewChangeListener listener, int nIdx) {
		this.formEntryPrompt = fep;
		mFormIndex = fep.getIndex();

		OnClickListener qTextOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(logTag, "onClick v:" + v + ", listener!=null: " + (listener != null));
				if (listener != null) {
					listener.onFocusChanged(TabletQuesionView.this, true, true);
				}
			}
		};

		LinearLayout.LayoutParams params = null;
		// Image justification sets the starting gravity for both text views; any value other than
		// left, right or center leaves gravity unset and only logs.
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (fep.getImageJustification().equalsIgnoreCase("left"))
			params.gravity = Gravity.LEFT;
		else if (fep.getImageJustification().equalsIgnoreCase("right"))
			params.gravity = Gravity.RIGHT;
		else if (fep.getImageJustification().equalsIgnoreCase("center"))
			params.gravity = Gravity.CENTER_HORIZONTAL;
		else
			Log.d(logTag, "buildView:NOT DEFINE");

		((TextView) findViewById(R.id.question_text)).setLayoutParams(params);
		((TextView) findViewById(R.id.help_text)).setLayoutParams(params);

		if (fep.getDataType() != Constants.DATATYPE_PAGE_BREAK) {
			//questionText
			TextView questionText = (TextView) findViewById(R.id.question_text);
			questionText.setHorizontallyScrolling(false);
			// Required prompts get a red asterisk appended as HTML before conversion to styled
			// text.
			String s = CommonUtils.getInstance().processSpecialChars(fep.getLongText());

			if (fep.isRequired())
				questionText.setText(
						CommonUtils.getInstance().fromHtml((s + " <font color=\"red\">*</font>")));
			else
				questionText.setText(CommonUtils.getInstance().fromHtml((s + " ")));

			if (questionText.getText().toString().equals("")) {
				questionText.setVisibility(GONE);
			}
			// Both text views were given this same params object above, so changing its gravity
			// here also moves the caption and hint that already hold it.
			if (fep.getDataType() == Constants.DATATYPE_SAVE_AND_SEND) {
				params.gravity = Gravity.CENTER_HORIZONTAL;
			}
			//helpText
			TextView helpText = (TextView) findViewById(R.id.help_text);
			helpText.setHorizontallyScrolling(false);
			// A hint that is blank after trimming is hidden; otherwise the untrimmed text is
			// shown.
			if (!fep.getHelpText().trim().equals("")) {
				helpText.setText(CommonUtils.getInstance().fromHtml(fep.getHelpText() + " "));
			}
			else {
				helpText.setVisibility(GONE);
			}

			// DISPLAYMOBILE -- Add Image View
			if (fep.isDisplayMobile()
					&& ((fep.getDataType() != Constants.DATATYPE_ACTION && fep.getDataType() != Constants.DATATYPE_SHIPPING) || fep.isRetrieve())) {
				AddHintImage(fep);
			}

		}
		else {
			findViewById(R.id.question_text).setVisibility(GONE);
			findViewById(R.id.help_text).setVisibility(GONE);

			// Page breaks show no text and drop the wrapper background.
			findViewById(R.id.question_intact).setBackgroundDrawable(null);
		}

		// hide the labels when the widget shows them as an action button
		if ((fep.getDataType() == Constants.DATATYPE_NFC ||
				fep.getDataType() == Constants.DATATYPE_BARCODE) & 
				fep.isUseActionButton() || fep.isRetrieve()) {
			findViewById(R.id.question_text).setVisibility(GONE);
			findViewById(R.id.help_text).setVisibility(GONE);
		}
		// Bluetooth LE text prompts also hide both labels.
		if (fep.getDataType() == Constants.DATATYPE_TEXT && fep.isLEBluetooth()) {
			findViewById(R.id.question_text).setVisibility(GONE);
			findViewById(R.id.help_text).setVisibility(GONE);
		}
		// Labels put their widget into question_container rather than question_view_content, and
		// take their colours from setLabelShading.
		if (fep.getDataType() == Constants.DATATYPE_LABEL) {
			TextView questionText = (TextView) findViewById(R.id.question_text);
			TextView helpText = (TextView) findViewById(R.id.help_text);

			// A label with caption or hint text gets the table row minimum height. One with
			// neither text, a hint link and read-only status hides its whole text container and
			// leaves only the hint image.
			if ((fep.getLongText() != null && !fep.getLongText().equals(""))
					|| (!fep.getHelpText().trim().equals(""))) {
				LinearLayout layout = (LinearLayout) findViewById(R.id.question_container2);
				layout.setGravity(Gravity.CENTER_VERTICAL);
				layout.setMinimumHeight((int) getContext().getResources().getDimension(R.dimen.table_row_min_height));
				setLabelShading(this.formEntryPrompt);
			}
			else
			{
				LinearLayout layout = (LinearLayout) findViewById(R.id.question_container2);
				if (fep.getHintLink() != null && fep.isReadOnly()) {
					findViewById(R.id.question_text).setVisibility(View.GONE);
					findViewById(R.id.help_text).setVisibility(View.GONE);
					layout.setVisibility(View.GONE);
				}
				else {
					layout.setGravity(Gravity.CENTER_VERTICAL);
					layout.setMinimumHeight((int) getContext().getResources().getDimension(R.dimen.table_row_min_height));
				}
				setLabelShading(this.formEntryPrompt);
			}	
			((TextView) findViewById(R.id.question_text)).setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// The caption now spans the full width, so setGravity aligns the text inside it using
			// the justification chosen above.
			questionText.setGravity(params.gravity);
			int padding = (int) getResources().getDimension(R.dimen.label_top_bottom_padding_question_text);
			int bottom_border = (int) getResources().getDimension(R.dimen.label_top_bottom_line_width);
			// Outer edges get twice the inner padding plus the label line width. For example,
			// padding 4 and line width 2 give 10 on the outer side and 4 between caption and hint.
			int padding_default = 2 * padding + bottom_border;
			if (questionText.getVisibility() == VISIBLE && helpText.getVisibility() == VISIBLE) {
				questionText.setPadding(10, padding_default, 10, padding);
				helpText.setPadding(10, padding, 10, padding_default);
			}
			if (helpText.getVisibility() == GONE) {
				questionText.setPadding(10, padding_default, 10, padding_default);
			}
			if (questionText.getVisibility() == GONE) {
				helpText.setPadding(10, padding_default, 10, padding_default);
			}
			LinearLayout layout = (LinearLayout) findViewById(R.id.question_container2);
			// The tag holds the heading colour stored by setLabelShading; -1 and 0 are the int
			// values of Color.WHITE and Color.TRANSPARENT.
			if (layout.getTag() instanceof Integer) {
				int i = (Integer) layout.getTag();
				// no left padding when the label has no heading color
				if (i == -1 || i == 0) {
					int t_T = questionText.getPaddingTop();
					int t_R = questionText.getPaddingRight();
					int t_B = questionText.getPaddingBottom();
					questionText.setPadding(0, t_T, t_R, t_B);
					t_T = helpText.getPaddingTop();
					t_R = helpText.getPaddingRight();
					t_B = helpText.getPaddingBottom();
					helpText.setPadding(0, t_T, t_R, t_B);
				}
			}
			if (params.gravity == Gravity.CENTER_HORIZONTAL)
				helpText.setGravity(Gravity.CENTER);

			LinearLayout questionEditTextLayout = (LinearLayout) findViewById(R.id.question_container);

			// The widget container is shrunk to wrap width and 1 pixel high, and the normal
			// content area is hidden, so a label row shows only its text and image.
			mIFormViewQuestionWidget = TabletWidgetFactory.createWidgetFromPromptForFormView(fep, context,
					mInstancePath, this, listener);
			questionEditTextLayout.setLayoutParams(
					new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 1));
			questionEditTextLayout.addView((View) mIFormViewQuestionWidget);
			findViewById(R.id.question_view_content).setVisibility(GONE);
		}
		else {

			LinearLayout questionView = (LinearLayout) findViewById(R.id.question_view_content);

			mIFormViewQuestionWidget = TabletWidgetFactory.createWidgetFromPromptForFormView(fep, context,
					mInstancePath, this, listener);
			// Save-and-send content wraps its width and is centred; other widgets are added to the
			// content area as the layout defines it.
			if (fep.getDataType() == Constants.DATATYPE_SAVE_AND_SEND) {
				params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER_HORIZONTAL;
				questionView.setLayoutParams(params);
				questionView.addView((View) mIFormViewQuestionWidget);
			}
			else
				questionView.addView((View) mIFormViewQuestionWidget);

		}
		
    	// Calculated values shown as text hide both labels and remove the content's top padding.
    	if(fep.isCalculate() && fep.isShowAsTextMobile()) {
			findViewById(R.id.question_text).setVisibility(GONE);
			findViewById(R.id.help_text).setVisibility(GONE);
			LinearLayout layout = (LinearLayout) findViewById(R.id.question_view_content);
			layout.setPadding(layout.getPaddingLeft(), 0, layout.getPaddingRight(), layout.getPaddingBottom());
        }
		// sometimes labels are blank, so the top of the question content isn't getting borders
		// check to see if label areas are visible
       if(findViewById(R.id.question_text).getVisibility() == View.GONE && findViewById(R.id.help_text).getVisibility() == View.GONE) {
		    LinearLayout layout = (LinearLayout) findViewById(R.id.question_view_content);
		    layout.setPadding(layout.getPaddingLeft(), 0, layout.getPaddingRight(), layout.getPaddingBottom());
	   }
		// adjust frame + content + image layouts
		Activity act = (Activity) context;

		LinearLayout questionEditTextLayout = (LinearLayout) findViewById(R.id.question_container);
        int deltaW = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left) + 
        		(int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
        		
		// Content width starts at screen width minus inner padding and group offset, for example
		// 1280 - 40 - 0 = 1240. Tables with an answer, action or retrieve buttons, and geo-point
		// maps can widen it to their own minimum or bitmap width. Printing then replaces it with
		// the print width outright.
		int newWidth = act.getWindowManager().getDefaultDisplay().getWidth() - deltaW - mOffsetCntWidth;
		if (mIFormViewQuestionWidget instanceof ITableLayout) {
			if (fep.getAnswerValue() != null) {
				if (((ITableLayout) mIFormViewQuestionWidget).getMinimumWidth() > newWidth) {
					newWidth = ((ITableLayout) mIFormViewQuestionWidget).getMinimumWidth();
				}
			}
		}
		if ((mIFormViewQuestionWidget instanceof ActionWidget || mIFormViewQuestionWidget instanceof RetrieveWidget)) {
			int buttonW = ((ActionWidget) mIFormViewQuestionWidget).getBitmapWidth();
			if (buttonW > newWidth)
				newWidth = buttonW;
			// When isRetrieveReadOnly is true, the action button stays in place but is disabled.
			if (isRetrieveReadOnly())
				((ActionWidget) mIFormViewQuestionWidget).setActionButtonDisabled();
		}
		else if (mIFormViewQuestionWidget instanceof GeoPointWidget) {
			int mapW = ((GeoPointWidget) mIFormViewQuestionWidget).getBitmapWidth();
			if (mapW > newWidth) {
				newWidth = mapW;
			}
		}
		if (CommonUtils.getInstance().isPrinting(getContext())) {
			int printWidth = CommonUtils.getInstance().getPrintWidth(context);
			Log.i(logTag, "newBuildView oldW:" + newWidth + ", newWidth:" + printWidth);
			newWidth = printWidth;
		}
		// Select-one and select-multi widgets size their option bitmaps to the final width.
		refreshChooseOneSelectMultiBitmapWidth(newWidth);
		Log.i(logTag, "newBuildView newWidth: " + newWidth + ", mOffsetCntWidth:" + mOffsetCntWidth
				+ ", screenW:" + act.getWindowManager().getDefaultDisplay().getWidth() + ", paddingLR: " + deltaW
				+ ", isRemovingSpaveBelow:" + fep.isRemovingSpaveBelow() + ", isRemovingSpaveAbove:" + fep.isRemovingSpaveAbove());
		questionEditTextLayout.setLayoutParams(
				new LinearLayout.LayoutParams(newWidth, LayoutParams.WRAP_CONTENT));
		// The remove-space flags zero the container's top or bottom padding.
		if (fep.isRemovingSpaveAbove()) {
			questionEditTextLayout.setPadding(questionEditTextLayout.getPaddingLeft(), 0, questionEditTextLayout.getPaddingRight(), questionEditTextLayout.getPaddingBottom());
		}
		if (fep.isRemovingSpaveBelow()) {
			questionEditTextLayout.setPadding(questionEditTextLayout.getPaddingLeft(), questionEditTextLayout.getPaddingTop(), questionEditTextLayout.getPaddingRight(), 0);
		}

		// Shading runs after the width is set, because setBorderForQuestionViewContent subtracts
		// the counter button holder from the width stored on question_container.
		setShadingAndBorder(fep);
		// Explicit caption and hint justification codes 0, 1 and 2 map to left, centre and right,
		// replacing the image-justification gravity; other codes leave gravity unset.
		if (fep.hasJustification()) {
			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			if (fep.getCaptionJustification() == 0)
				params.gravity = Gravity.LEFT;
			else if (fep.getCaptionJustification() == 1)
				params.gravity = Gravity.CENTER_HORIZONTAL;
			else if (fep.getCaptionJustification() == 2)
				params.gravity = Gravity.RIGHT;

			((TextView) findViewById(R.id.question_text)).setLayoutParams(params);

			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			if (fep.getHintJustification() == 0)
				params.gravity = Gravity.LEFT;
			else if (fep.getHintJustification() == 1)
				params.gravity = Gravity.CENTER_HORIZONTAL;
			else if (fep.getHintJustification() == 2)
				params.gravity = Gravity.RIGHT;

			((TextView) findViewById(R.id.help_text)).setLayoutParams(params);
		}
	}
	
	/**
	 * Forwards the width to the widget's option bitmaps; widgets of other types ignore it.
	 */
	public void refreshChooseOneSelectMultiBitmapWidth(int width) {
		Log.i(logTag, "refreshChooseOneSelectMultiBitmapWidth width: " + width);
		if (mIFormViewQuestionWidget instanceof SelectOneWidget) {
			((SelectOneWidget) mIFormViewQuestionWidget).setRadioBitmapWidth(width);
		}
		else if (mIFormViewQuestionWidget instanceof SelectMultiWidget) {
			((SelectMultiWidget) mIFormViewQuestionWidget).setCheckboxBitmapWidth(width);
		}
	}
	/**
	 * A prompt qualifies by a listed data type or control type, by being a score summary, or by
	 * one of the data-type and option pairs below. Retrieve prompts never qualify, whatever else
	 * matches.
	 */
	public boolean isSupportShadingAndBorder(FormEntryPrompt fep) {
		boolean bSupport = (supportedShadingDataType.contains(fep.getDataType())
				|| supportedShadingControlType.contains(fep.getControlType())
				|| fep.isScoreSummaryControl()
				|| (fep.getDataType() == Constants.DATATYPE_GEOPOINT && !fep.isGeoAdvanced())
				|| (fep.getDataType() == Constants.DATATYPE_TEXT && fep.isLookupAvailable())
				|| (fep.getDataType() == Constants.DATATYPE_NFC && !fep.isUseActionButton())
				|| (fep.getDataType() == Constants.DATATYPE_ACTION && fep.getAction() == 43)
				|| (fep.getDataType() == Constants.DATATYPE_BARCODE && !fep.isUseActionButton()));

		return !fep.isRetrieve() ? bSupport : false;
	}
	/**
	 * Draws the heading box behind question_container2, then the answer box. The heading box is
	 * skipped when both text views are hidden, but the answer box is still drawn.
	 */
	void setShadingAndBorder(FormEntryPrompt fep) {
		if (isSupportShadingAndBorder(fep)) {
			if (findViewById(R.id.question_text).getVisibility() == View.VISIBLE || 
					findViewById(R.id.help_text).getVisibility() == View.VISIBLE) {
				LinearLayout layout = (LinearLayout) findViewById(R.id.question_container2);
				TextView questionText = (TextView) findViewById(R.id.question_text);
				TextView helpText = (TextView) findViewById(R.id.help_text);
				((LinearLayout.LayoutParams) questionText.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
				questionText.setTextColor(fep.getTextColor(getContext()));
				((LinearLayout.LayoutParams) helpText.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
				helpText.setTextColor(fep.getTextColor(getContext()));
				// The heading colour fills the box. It is also the border colour unless
				// border-around-heading is on, in which case the grid line colour is used.
				int textColor = fep.getHeadingColor(getContext());
				int color;
				if (!formEntryPrompt.isBorderAroundHeading(getContext()))
					color = textColor;
				else
					color = getContext().getResources().getColor(R.color.table_grid_line_color);
				float border = getContext().getResources().getDimension(R.dimen.shading_border_width);
				EnumSet<ShadingShape.FillStyle> style;
				style = EnumSet.of(ShadingShape.FillStyle.FILL, ShadingShape.FillStyle.BORDER_LEFT,
						ShadingShape.FillStyle.BORDER_RIGHT, ShadingShape.FillStyle.BORDER_TOP);

				// The heading box gets a bottom edge only when the answer area has no border of
				// its own.
				if (!formEntryPrompt.isBorderAroundAnswer(getContext()))
					style.add(ShadingShape.FillStyle.BORDER_BOTTOM);
				ShadingShape shape = new ShadingShape(getContext(), textColor, color, border, style);
				layout.setBackgroundDrawable(new ShapeDrawable(shape));
				Log.i(logTag, "setShadingAndBorder border:" + formEntryPrompt.isBorderAroundHeading(getContext()) + ", fill-color:" + textColor);
				// Padding and minimum height change only when there is a heading border or a fill
				// other than white or transparent. Caption and hint then share one padding_card
				// gap, given to whichever one sits next to the other.
				if (formEntryPrompt.isBorderAroundHeading(getContext()) || (textColor != Color.WHITE && textColor != Color.TRANSPARENT)) {
					int padding = (int) getContext().getResources().getDimension(R.dimen.shading_padding);
					int padding_card = (int) getResources().getDimension(R.dimen.label_top_bottom_padding_question_text);
					int minHeight = (int) getContext().getResources().getDimension(R.dimen.formview_edit_text_min_height);
					layout.setGravity(Gravity.CENTER_VERTICAL);
					layout.setMinimumHeight(minHeight);
					layout.setPadding(padding, 2 * padding_card, padding, 2 * padding_card);
					if (helpText.getVisibility() == View.VISIBLE)
						questionText.setPadding(0, 0, 0, padding_card);
					else
						questionText.setPadding(0, 0, 0, 0);
					if (questionText.getVisibility() == View.VISIBLE)
						helpText.setPadding(0, padding_card, 0, 0);
					else
						helpText.setPadding(0, 0, 0, 0);
				}
			}
			setBorderForQuestionViewContent(fep);
		}
		else {
			Log.i(logTag, "setShadingAndBorder NOT support shaded headings: " + fep.getDataName());
		}
	}

	/**
	 * Sets padding and a border style for question_view_content from the widget type. Where the
	 * widget allows it, a highlighted outline is added for the selected state. A grid-line border
	 * is added for the default state when the prompt wants a border around the answer. With
	 * neither added, the StateListDrawable has no states and draws nothing.
	 */
	private void setBorderForQuestionViewContent(FormEntryPrompt fep) {
		float border = getContext().getResources().getDimension(R.dimen.shading_border_width);
		final int padding = (int) getContext().getResources().getDimension(R.dimen.shading_padding);
		LinearLayout layout = (LinearLayout) findViewById(R.id.question_view_content);

		StateListDrawable drawable = new StateListDrawable();
		EnumSet<ShadingShape.FillStyle> style = EnumSet.of(ShadingShape.FillStyle.FILL,
				ShadingShape.FillStyle.BORDER_LEFT, ShadingShape.FillStyle.BORDER_RIGHT, ShadingShape.FillStyle.BORDER_TOP,
				ShadingShape.FillStyle.BORDER_BOTTOM);
		// Text-like widgets keep their side and bottom padding but lose the top padding.
		if (mIFormViewQuestionWidget instanceof TextView || 
				mIFormViewQuestionWidget instanceof EmailReportWidget ||
				(mIFormViewQuestionWidget instanceof LookupWidget &&
				!fep.isDispNFCBtn() && !fep.isDisplayMobile()) ||
				(mIFormViewQuestionWidget instanceof SelectOneWidget && fep.isShowAsDropdown())) {
			layout.setPadding(layout.getPaddingLeft(), 0, layout.getPaddingRight(), layout.getPaddingBottom());
		}
		else if (mIFormViewQuestionWidget instanceof NFCWidget || 
				mIFormViewQuestionWidget instanceof BarcodeWidget 
				|| mIFormViewQuestionWidget instanceof CounterWidget
				|| mIFormViewQuestionWidget instanceof TableDateTimeWidget
				|| mIFormViewQuestionWidget instanceof SelectOneWidget 
				|| mIFormViewQuestionWidget instanceof SelectMultiWidget
				|| (mIFormViewQuestionWidget instanceof LookupWidget &&
				(fep.isDispNFCBtn() || fep.isDisplayMobile()))
				) {
			// Input widgets get half padding top and bottom and none on the left; with padding 10
			// that is 0, 5, 10, 5. Editable prompts with the outline on get a doubled-width
			// outline in the answer border colour when selected.
			int padding_tb = padding / 2;
			layout.setPadding(0, padding_tb, padding, padding_tb);
			if (!fep.isReadOnly() && !fep.isTurnOffOutline()) {
				int[] selected = {android.R.attr.state_selected};
				Context ctx = getContext();
				int fillColor = getContext().getResources().getColor(R.color.transparent);
				int borderColor = fep.getBorderAnswerColor(getContext());
				EnumSet<ShadingShape.FillStyle> selectedStyle = EnumSet.of(ShadingShape.FillStyle.FILL,
						ShadingShape.FillStyle.BORDER_ALL);
				ShadingShape shape1 = new ShadingShape(ctx, fillColor, borderColor, border * 2, selectedStyle);
				drawable.addState(selected,
						new ShapeDrawable(shape1));
			}
			// Select widgets then override that padding with their own top and bottom dimensions.
			if (mIFormViewQuestionWidget instanceof SelectOneWidget ||
					mIFormViewQuestionWidget instanceof SelectMultiWidget) {
				layout.setPadding(padding,
						(int) getContext().getResources().getDimension(R.dimen.select_button_padding_top), 
						padding, 
						(int) getContext().getResources().getDimension(R.dimen.select_button_padding_bottom));
			}
		}
		else if (mIFormViewQuestionWidget instanceof ScoreSummaryWidget &&
				!((ScoreSummaryWidget) mIFormViewQuestionWidget).hasScoreSummary()) {
			// A score summary without data keeps only a top gap equal to the border width.
			layout.setPadding(0, (int) border, 0, 0);
		}
		else if (mIFormViewQuestionWidget instanceof TabletAudioWidget ||
				mIFormViewQuestionWidget instanceof TabletVideoWidget||
				mIFormViewQuestionWidget instanceof TabletSignatureWidget||
				mIFormViewQuestionWidget instanceof TabletSketchWidget||
				mIFormViewQuestionWidget instanceof TabletImageWidget ||
				mIFormViewQuestionWidget instanceof TabletTrendWidget ||
				mIFormViewQuestionWidget instanceof AttachFormWidget||
				mIFormViewQuestionWidget instanceof GeoPointWidget
				) {
			// Media, attachment and geo-point widgets draw no bottom edge.
			style.remove(ShadingShape.FillStyle.BORDER_BOTTOM);
		}
		else {
			// Any other widget gets even padding on all sides.
			layout.setPadding(padding, padding, padding, padding);
		}

		// Show-as-text calculations and Bluetooth LE prompts replace the chosen style with no
		// border.
		style = (fep.isCalculate() && fep.isShowAsTextMobile()) ? 
				EnumSet.of(ShadingShape.FillStyle.NONE) : style;
		style = fep.isLEBluetooth() ? 
				EnumSet.of(ShadingShape.FillStyle.NONE) : style;
		if (fep.isBorderAroundAnswer(getContext())) {
			// An empty state set matches every state. StateListDrawable uses the first match, so
			// the selected outline added earlier still wins while the view is selected.
			int[] empty = new int[]{};
			Context ctx = getContext();
			int fillColor = getContext().getResources().getColor(R.color.transparent);
			int borderColor = getContext().getResources().getColor(R.color.table_grid_line_color);
			ShadingShape shape = new ShadingShape(ctx, fillColor, borderColor, border, style);
			drawable.addState(empty,
					new ShapeDrawable(shape));
		}

		// setting the background resets the padding, so keep it
		int l = layout.getPaddingLeft();
		int t = layout.getPaddingTop();
		int r = layout.getPaddingRight();
		int b = layout.getPaddingBottom();
		layout.setBackgroundDrawable(drawable);
		layout.setPadding(l,t,r,b);

		// Arrow-style counters get a fixed-width button holder, and that width is taken off
		// question_container's pixel width. newBuildView sets that width before this runs.
		if (mIFormViewQuestionWidget instanceof CounterWidget
				&& ((CounterWidget) mIFormViewQuestionWidget).isArrowsType()) {
			int width = (int) getContext().getResources().getDimension(R.dimen.shading_counter_button_holder_width);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					width, LayoutParams.MATCH_PARENT);
			findViewById(R.id.counter_button_holder).setLayoutParams(params);
			LinearLayout questionEditTextLayout = (LinearLayout) findViewById(R.id.question_container);
			questionEditTextLayout.getLayoutParams().width -= width;
		}
	}
	
	/**
	 * Returns only the form-view widget slot; rows built by buildView keep their widget in
	 * mTabletQuestionWidget instead.
	 */
	@Override
	public IQuestionWidget getWidgetClass() {
		return (IQuestionWidget) mIFormViewQuestionWidget;
	}
	
	@Override
	public IAnswerData getAnswer() {
		// Delegates to the form-view widget slot, so that slot must be filled.
		return ((IQuestionWidget) mIFormViewQuestionWidget).getAnswer();
	}

	public boolean isDummy() {
		return bDummy;
	}
	
	public boolean containsQuestionIntact(View v) {
		// Compares by identity, not equals.
		return (mQuestionIntact == v);
	}

	@Override
	public FormIndex getFormIndex() {
		return mFormIndex;
	}

	/**
	 * Fills the tablet layout: caption and hint go through reformatString, then the tablet widget
	 * is created and placed, and the frame width is applied. Unlike newBuildView it draws no
	 * shading or borders, and labels get a grey caption background instead of setLabelShading.
	 */
	public void buildView(FormEntryPrompt fep, Context context) { 
		this.formEntryPrompt = fep; 
		mFormIndex = fep.getIndex();

		LinearLayout.LayoutParams params = null;
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (fep.getImageJustification().equalsIgnoreCase("left"))
			params.gravity = Gravity.LEFT;
		else if (fep.getImageJustification().equalsIgnoreCase("right"))
			params.gravity = Gravity.RIGHT;
		else if (fep.getImageJustification().equalsIgnoreCase("center"))
			params.gravity = Gravity.CENTER_HORIZONTAL;
		else
			Log.d(logTag, "buildView:NOT DEFINE");

		((TextView) findViewById(R.id.question_text)).setLayoutParams(params);
		((TextView) findViewById(R.id.help_text)).setLayoutParams(params);

		if (fep.getDataType() != Constants.DATATYPE_PAGE_BREAK) {
			//questionText
			TextView questionText = (TextView) findViewById(R.id.question_text);
			questionText.setHorizontallyScrolling(false);
			// Captions pass through reformatString before special-character processing; the hint
			// goes through reformatString only.
			String s = reformatString(fep.getLongText());
			s = CommonUtils.getInstance().processSpecialChars(s);
			if (fep.isRequired())
				questionText.setText(CommonUtils.getInstance().fromHtml((s + " <font color=\"red\">*</font>")));
            else
				questionText.setText(CommonUtils.getInstance().fromHtml((s + " ")));

			if (questionText.getText().toString().equals("")) {
				questionText.setVisibility(GONE);
			}

			if (fep.getDataType() == Constants.DATATYPE_SAVE_AND_SEND) {
				params.gravity = Gravity.CENTER_HORIZONTAL;
			}

			//helpText
			TextView helpText = (TextView) findViewById(R.id.help_text);
			helpText.setHorizontallyScrolling(false);
			String helpRaw = reformatString(fep.getHelpText());
			if (!helpRaw.trim().equals("")) {
				helpText.setText(CommonUtils.getInstance().fromHtml(helpRaw + " "));
			}
			else {
				helpText.setVisibility(GONE);
			}
			// DISPLAYMOBILE -- hint image
			if (fep.isDisplayMobile()) {
				AddHintImage(fep);
			}

		}
		else {
			findViewById(R.id.question_text).setVisibility(GONE);
			findViewById(R.id.help_text).setVisibility(GONE);

			findViewById(R.id.question_intact).setBackgroundDrawable(null);
		}

		// Labels get no widget on this path; the caption spans the parent width with fixed padding
		// of 10 and 5.
		if (fep.getDataType() == Constants.DATATYPE_LABEL) {

			TextView questionText = (TextView) findViewById(R.id.question_text);

			if (fep.getLongText() != null && !fep.getLongText().equals("")) {
				questionText.setBackgroundColor(getResources().getColor(R.color.solid_grey));
			}

			((TextView) findViewById(R.id.question_text))
			.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			questionText.setGravity(params.gravity);
			questionText.setPadding(10, 5, 10, 5);
			((TextView) findViewById(R.id.help_text)).setPadding(10, 5, 10, 5);
			((LinearLayout) findViewById(R.id.question_container)).setPadding(2, 2, 2, 2);
		}
		else {
			LinearLayout questionView = (LinearLayout) findViewById(R.id.question_view_content);
			mTabletQuestionWidget = TabletWidgetFactory.createWidgetFromPromptForTablet(fep, context,
					mInstancePath);
			if (fep.getDataType() == Constants.DATATYPE_SAVE_AND_SEND) {
				params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER_HORIZONTAL;
				questionView.setLayoutParams(params);
				questionView.addView((View) mTabletQuestionWidget);
			}
			else if (fep.getDataType() == Constants.DATATYPE_ACTION
					|| fep.getDataType() == Constants.DATATYPE_SHIPPING) {
				params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				if (fep.getImageJustification().equalsIgnoreCase("left"))
					params.gravity = Gravity.LEFT;
				else if (fep.getImageJustification().equalsIgnoreCase("right"))
					params.gravity = Gravity.RIGHT;
				else if (fep.getImageJustification().equalsIgnoreCase("center"))
					params.gravity = Gravity.CENTER;
				questionView.setLayoutParams(params);
				questionView.addView((View) mTabletQuestionWidget);
			}
			else {
				questionView.addView((View) mTabletQuestionWidget);
			}
		}

		// adjust frame + content + image layouts
		Activity act = (Activity) context;
		FrameLayout questionFrameLayout = (FrameLayout) findViewById(R.id.question_view_frame);
		int paddingLeft = (int) getResources()
				.getDimension(R.dimen.inside_widget_container_padding_left);
		int paddingRight = (int) getResources()
				.getDimension(R.dimen.inside_widget_container_padding_right);
		int paddingLR = paddingLeft + paddingRight;
		int newWidth = act.getWindowManager().getDefaultDisplay().getWidth();
		int deltaH = TabletCommonUtils.getInstance().toPixelUnits(act, paddingLR);
		newWidth -= deltaH;
		LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams((newWidth - mOffsetCntWidth),
				LayoutParams.WRAP_CONTENT);

		// The frame width comes from setLayoutParamforViewFrame, the same routine invalidate runs
		// again later.
		setLayoutParamforViewFrame();

		// Build.VERSION.SDK is the API level as a string. Below level 11, a layout listener copies
		// question_container's laid-out size onto mQuestionIntact.
		int intOSVersion = Integer.valueOf(Build.VERSION.SDK);
		Log.i(logTag,"buildView OS version: " + intOSVersion);
		if (intOSVersion < 11)
		{
			if (findViewById(R.id.question_container) instanceof doFormsLinearLayout) {
				((doFormsLinearLayout) findViewById(R.id.question_container)).setOnLayoutListener(new ScrollViewListener() {
					@Override
					public void onScrollChanged(int l, int t, int oldl, int oldt)
					{
					}
					@Override
					public void onLayout(boolean changed, int l, int t, int r, int b)
					{
						int h = b - t;
						Log.i(logTag,"buildView question_container left:" + l + ", right:" + r + ",bottom-top: " + h);
						final FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(r - l, h);

						// The resize runs only when the layout changed. It is posted so that it
						// happens after the current layout pass rather than inside onLayout.
						if (changed)
							mQuestionIntact.post(new Runnable() 
							{
								@Override
								public void run()
								{
									mQuestionIntact.setLayoutParams(frameParams);
								}
							});
					}
				});
			}
		}
	}

	/**
	 * Adds a hint image in two cases: an action prompt without its own image, or a read-only
	 * prompt with a hint link, sized to the hint bitmap width when that is known. Each call
	 * creates a new HintImageView and overwrites hintImgV, so a re-add must remove the old view
	 * first, as onConfigurationChanged does.
	 */
	private void AddHintImage(FormEntryPrompt fep) {

		Log.d(logTag,
				"AddHintImage: " + fep.getDefaultText() + " ; Action:" + fep.getAction() + " ; UseImage = " + fep.isUseImage() + " ; ImageJustification: " + fep.getImageJustification());

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (fep.getImageJustification().equalsIgnoreCase("left"))
			params.gravity = Gravity.LEFT;
		else if (fep.getImageJustification().equalsIgnoreCase("right"))
			params.gravity = Gravity.RIGHT;
		else if (fep.getImageJustification().equalsIgnoreCase("center"))
			params.gravity = Gravity.CENTER_HORIZONTAL;
		LinearLayout imageHintLayout = (LinearLayout) findViewById(R.id.hint_image_container);


		if (fep.getAction() >= 0 && !fep.isUseImage() && fep.getDataType() == Constants.DATATYPE_ACTION) {
			imageHintLayout.setLayoutParams(params);

			hintImgV = new HintImageView(getContext(), fep, true);
			mLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			imageHintLayout.setPadding(10, 5, 10, 5);

			imageHintLayout.addView(hintImgV, mLayout);
		}
		else if (fep.getHintLink() != null && fep.isReadOnly())
		{
			imageHintLayout.setLayoutParams(params);

			hintImgV = new HintImageView(getContext(), fep, true);
			int hintBitmapW = hintImgV.getHintBitmapWidth();
			// A bitmap width of zero or less counts as unknown, so the view wraps its content.
			int bitmapW = (hintBitmapW > 0 ? hintBitmapW : LayoutParams.WRAP_CONTENT);

			int padding = (int) getResources().getDimension(R.dimen.label_inside_top_bottom_padding);
			mLayout = new LinearLayout.LayoutParams(bitmapW, LayoutParams.WRAP_CONTENT);

			imageHintLayout.setPadding(0, padding * 2, 0, 0);
			imageHintLayout.addView(hintImgV, mLayout);
		}
	}

	/**
	 * Does not call the superclass. The listener goes to the hint image for action prompts, to the
	 * save-and-send widget built by buildView, and to the wrapper when it exists. formEntryPrompt
	 * must be set, since it is dereferenced first.
	 */
	@Override
	public void setOnClickListener(OnClickListener listener) {
		if (this.formEntryPrompt.getAction() >= 0 && hintImgV != null) {
			hintImgV.setOnClickListener(listener);
		}
		if (this.formEntryPrompt.getDataType() == Constants.DATATYPE_SAVE_AND_SEND
				&& mTabletQuestionWidget != null) {
			((TabletSaveAndSendWidget) mTabletQuestionWidget).setOnClickListener(listener);
		}
		if (mQuestionIntact != null)
			mQuestionIntact.setOnClickListener(listener);
	}

	public View getIntactView() {
		return mQuestionIntact;
	}

	/**
	 * Pushes the prompt into whichever widgets exist, then passes it to the inherited
	 * setFormEntryPrompt; the formEntryPrompt field of this class is left unchanged.
	 */
	public void setAnswer(FormEntryPrompt prompt) {
		if (mTabletQuestionWidget != null)
			mTabletQuestionWidget.setAnswer(prompt);
		if (mIFormViewQuestionWidget != null)
			mIFormViewQuestionWidget.setAnswer(prompt);
		setFormEntryPrompt(prompt);
	}

	/**
	 * Releases both widgets; in improved speed mode it also clears the stored prompt through the
	 * inherited setter.
	 */
	public void cleanUp() {
		if (mTabletQuestionWidget != null)
			mTabletQuestionWidget.cleanUp();
		if (mIFormViewQuestionWidget != null)
			mIFormViewQuestionWidget.cleanUp();
		if (CommonConsts.IMPROVED_SPEED_MODE_FLAG)
			setFormEntryPrompt(null);
	}

	@Override
	public void invalidate() {
		// Each invalidate also recomputes the row width from the current display width.
		super.invalidate();
		
		setLayoutParamforViewFrame();
	}

	/**
	 * The tablet layout has question_view_frame, sized to display width minus padding and offset.
	 * The form-view layout instead sizes question_container: widened for tables with an answer,
	 * narrowed by the counter holder, widened for buttons and maps, then select bitmaps refreshed.
	 * For example, 800 - 40 - 20 = 740, minus a 60 holder gives 680.
	 */
	private void setLayoutParamforViewFrame() {
		Activity act = (Activity) getContext();

		FrameLayout questionFrameLayout = (FrameLayout) findViewById(R.id.question_view_frame);
		if (questionFrameLayout != null)
		{
			int paddingLeft = (int) getResources()
					.getDimension(R.dimen.inside_widget_container_padding_left);
			int paddingRight = (int) getResources()
					.getDimension(R.dimen.inside_widget_container_padding_right);
			int paddingLR = paddingLeft + paddingRight;
			int newWidth = act.getWindowManager().getDefaultDisplay().getWidth() - paddingLR;

			LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams((newWidth - mOffsetCntWidth),
					LayoutParams.WRAP_CONTENT);
			Log.i(logTag, "setLayoutParamforViewFrame newWidth: " + newWidth + ", mOffsetCntWidth:" + mOffsetCntWidth
					+ ", screenW:" + act.getWindowManager().getDefaultDisplay().getWidth() + ", paddingLR: " + paddingLR);
			questionFrameLayout.setLayoutParams(newParams);
		}
		else
		{	// form view layout
			LinearLayout questionContainer = (LinearLayout) findViewById(R.id.question_container);
			if (questionContainer != null)
			{
				int paddingLeft = (int) getResources()
						.getDimension(R.dimen.inside_widget_container_padding_left);
				int paddingRight = (int) getResources()
						.getDimension(R.dimen.inside_widget_container_padding_right);
				int paddingLR = paddingLeft + paddingRight;
				int newWidth = act.getWindowManager().getDefaultDisplay().getWidth() - paddingLR - mOffsetCntWidth;

				if (mIFormViewQuestionWidget instanceof ITableLayout) {
					if (formEntryPrompt.getAnswerValue() != null) {
						if (((ITableLayout) mIFormViewQuestionWidget).getMinimumWidth() > newWidth) {
							newWidth = ((ITableLayout) mIFormViewQuestionWidget).getMinimumWidth();
						}
					}
				}
				// Whenever the layout contains counter_button_holder, the holder is stretched to
				// full height and its configured width is subtracted from the fresh width.
				if (findViewById(R.id.counter_button_holder) != null) {
					((LinearLayout.LayoutParams)findViewById(R.id.counter_button_holder)
							.getLayoutParams()).height = LayoutParams.MATCH_PARENT;
					newWidth -= (int) getContext().getResources().getDimension(R.dimen.shading_counter_button_holder_width);
				}
				if ((mIFormViewQuestionWidget instanceof ActionWidget || mIFormViewQuestionWidget instanceof RetrieveWidget)) {
					int buttonW = ((ActionWidget) mIFormViewQuestionWidget).getBitmapWidth();
					if (buttonW > newWidth)
						newWidth = buttonW;
				}
				else if (mIFormViewQuestionWidget instanceof GeoPointWidget) {
					int mapW = ((GeoPointWidget) mIFormViewQuestionWidget).getBitmapWidth();
					if (mapW > newWidth) {
						newWidth = mapW;
					}
				}

				LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(newWidth,
						LayoutParams.WRAP_CONTENT);
				Log.i(logTag, "setLayoutParamforViewFrame question_container newWidth: " + newWidth + ", mOffsetCntWidth:" + mOffsetCntWidth
						+ ", screenW:" + act.getWindowManager().getDefaultDisplay().getWidth() + ", paddingLR: " + paddingLR);
				questionContainer.setLayoutParams(newParams);
				refreshChooseOneSelectMultiBitmapWidth(newWidth);
			}
		}
	}

	// re-add the hint image so it fits the new screen orientation
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig); 
		// Only fit-to-screen label images are rebuilt. The old hint view is removed before
		// AddHintImage adds a new one, so the container does not end up with two.
		if (this.formEntryPrompt != null && 
				this.formEntryPrompt.getDataType() == Constants.DATATYPE_LABEL && this.formEntryPrompt.isImgFitToScreen()
				&& hintImgV != null) {
			LinearLayout imageHintLayout = (LinearLayout) findViewById(R.id.hint_image_container);
			if (imageHintLayout != null) {
				imageHintLayout.removeView(hintImgV);
			}
			AddHintImage(this.formEntryPrompt);
		}
	}

	@Override
	public void setSelected(boolean isSelected) {
		// Unselected rows use the prompt's text colour. Selected rows use the active colour, with
		// the cell border selected colour supplied, unless outlines are turned off.
		super.setSelected(isSelected);

		TextView tv = (TextView) findViewById(R.id.question_text);
		if (!isSelected)
			tv.setTextColor(formEntryPrompt.getTextColor(getContext()));
		else
			if (formEntryPrompt.isTurnOffOutline()) {
				tv.setTextColor(formEntryPrompt.getTextColor(getContext()));
			}
			else {
				tv.setTextColor(formEntryPrompt.getActiveTextColor(getContext(),
						getContext().getResources().getColor(R.color.cell_border_selected_color)));
			}
	}

	public void setSelected(boolean isSelected, boolean isFocused) {
		// Deselecting a label re-applies label shading instead of a plain colour. Selected and
		// focused, the active colour applies only if a child holds focus, the widget is a select,
		// date-time or counter widget, or the prompt is read-only and not a label. Selected but
		// unfocused, non-label rows take the active colour, with the outline check only for those
		// widget types.
		super.setSelected(isSelected);

		TextView tv = (TextView) findViewById(R.id.question_text);
		if (!isSelected)
			if (formEntryPrompt != null && formEntryPrompt.getDataType() == Constants.DATATYPE_LABEL)
				setLabelShading(this.formEntryPrompt);
			else
			{
				tv.setTextColor(formEntryPrompt.getTextColor(getContext()));
			}
		else
			if (isFocused) {
				View focusedView = this.findFocus();
				boolean bIsReadOnlyAndNotLabel = false;
				if (this.formEntryPrompt != null && 
						this.formEntryPrompt.getDataType() != Constants.DATATYPE_LABEL &&
						this.formEntryPrompt.isReadOnly() )
				{
					bIsReadOnlyAndNotLabel = true;
				}
				Log.i(logTag, "setSelected findFocus:" + focusedView + ", bIsReadOnlyAndNotLabel: " + bIsReadOnlyAndNotLabel);
				if (focusedView != null || 
						mIFormViewQuestionWidget instanceof SelectOneWidget || 
						mIFormViewQuestionWidget instanceof SelectMultiWidget ||
						mIFormViewQuestionWidget instanceof TableDateTimeWidget ||
						mIFormViewQuestionWidget instanceof SelectOneWidget || 
						mIFormViewQuestionWidget instanceof CounterWidget ||
						bIsReadOnlyAndNotLabel)
				{
					tv.setTextColor(getContext().getResources().getColor(R.color.cell_border_selected_color));
					if (formEntryPrompt.isTurnOffOutline()) {
						tv.setTextColor(formEntryPrompt.getTextColor(getContext()));
					}
					else {
						tv.setTextColor(formEntryPrompt.getActiveTextColor(getContext(),
								getContext().getResources().getColor(R.color.cell_border_selected_color)));
					}
				}
			}
			else
			{
				if (this.formEntryPrompt.getDataType() != Constants.DATATYPE_LABEL)
				{
					if (mIFormViewQuestionWidget instanceof SelectOneWidget || 
							mIFormViewQuestionWidget instanceof SelectMultiWidget ||
							mIFormViewQuestionWidget instanceof TableDateTimeWidget ||
							mIFormViewQuestionWidget instanceof SelectOneWidget || 
							mIFormViewQuestionWidget instanceof CounterWidget)
					{
						if (formEntryPrompt.isTurnOffOutline()) {
							tv.setTextColor(formEntryPrompt.getTextColor(getContext()));
						}
						else {
							tv.setTextColor(formEntryPrompt.getActiveTextColor(getContext(),
									getContext().getResources().getColor(R.color.cell_border_selected_color)));
						}
					}
					else
						tv.setTextColor(formEntryPrompt.getActiveTextColor(getContext(),
								getContext().getResources().getColor(R.color.cell_border_selected_color)));
				}
			}
	}

	public void clearPaddingTop() {
		// Removes the top margin of question_container2 by editing its existing layout params in
		// place. When neither caption nor hint is shown and a hint image exists, the hint
		// container also loses its top padding; isShown is false while a view is not attached to a
		// window.
		LinearLayout container = (LinearLayout) findViewById(R.id.question_container2);
		if (container != null) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams(); 
			params.setMargins(params.leftMargin, 0,	// clear top margin
					params.rightMargin, params.bottomMargin);
		}
		TextView questionText = (TextView) findViewById(R.id.question_text);
		TextView helpText = (TextView) findViewById(R.id.help_text);
		
		if (questionText != null && !questionText.isShown() &&
				helpText != null && !helpText.isShown() && hintImgV != null) {
			LinearLayout hintImageListLayout = (LinearLayout) findViewById(R.id.hint_image_container);
			hintImageListLayout.setPadding(hintImageListLayout.getPaddingLeft(),
					0,
					hintImageListLayout.getPaddingRight(), 
					hintImageListLayout.getPaddingBottom());
		}
	}
    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
            // Returns without calling the superclass, so the framework restores no saved state
            // into this view or any of its children.
            return;
    }

	@Override
	public boolean hasCaptionText() {
		return true;
	}

	@Override
	public String getName() {
		// Names the row by its prompt index's reference; rows without an index return the text
		// "null".
		return (mFormIndex != null) ? mFormIndex.getReference().toString() : "null";
	}

	@Override
	public int getBelowBorderWidth() {
		// Returns 0 for media, attachment and geo-point widgets and for show-as-text calculations,
		// which draw no bottom edge. Otherwise it returns the container's layout width, which for
		// arrow counters is already reduced by the button holder width.
		LinearLayout container = (LinearLayout) findViewById(R.id.question_container);
		if (mIFormViewQuestionWidget instanceof TabletAudioWidget ||
				mIFormViewQuestionWidget instanceof TabletVideoWidget||
				mIFormViewQuestionWidget instanceof TabletSignatureWidget||
				mIFormViewQuestionWidget instanceof TabletSketchWidget||
				mIFormViewQuestionWidget instanceof TabletImageWidget ||
				mIFormViewQuestionWidget instanceof TabletTrendWidget ||
				mIFormViewQuestionWidget instanceof AttachFormWidget ||
				mIFormViewQuestionWidget instanceof GeoPointWidget ||
				(formEntryPrompt.isCalculate() && 
				formEntryPrompt.isShowAsTextMobile())) {
			Log.i(logTag, "getBelowBorderWidth return 0 due to media widget or showastext");
			return 0;
		}
		else if (mIFormViewQuestionWidget instanceof CounterWidget
				&& ((CounterWidget) mIFormViewQuestionWidget).isArrowsType()) {
			Log.i(logTag, "getBelowBorderWidth counter " + container.getLayoutParams().width);
			return container.getLayoutParams().width;
		}
		else {
			return container.getLayoutParams().width;
		}
	}

	@Override
	public int getAboveBorderWidth() {
		// Returns 0 only for a score summary with no data and no heading border; otherwise the
		// container's layout width.
		LinearLayout container = (LinearLayout) findViewById(R.id.question_container);
		if (mIFormViewQuestionWidget instanceof ScoreSummaryWidget && 
				!((ScoreSummaryWidget) mIFormViewQuestionWidget).hasScoreSummary() && !isBorderAroundHeading()) {
			Log.i(logTag, "getAboveBorderWidth return 0 due to summary has no data");
			return 0;
		}
		else {
			return container.getLayoutParams().width;
		}
	}

	@Override
	public boolean isRemovingSpaceAbove() {
		// Remove-space flags count only for prompts that take shading and borders; without a
		// prompt, both methods report false.
		return (formEntryPrompt != null && isSupportShadingAndBorder(formEntryPrompt)) ? formEntryPrompt.isRemovingSpaveAbove() : false;
	}

	@Override
	public boolean isRemovingSpaceBelow() {
		return (formEntryPrompt != null && isSupportShadingAndBorder(formEntryPrompt)) ? formEntryPrompt.isRemovingSpaveBelow() : false;
	}

	@Override
	public void redrawBorderAbove(boolean bNeedBorder) {
		// Rebuilds the heading background with or without a top edge. Show-as-text calculations
		// and unchanged requests return early. The flag is stored before drawing, so a repeated
		// call with the same value does nothing. Colours and the bottom-edge rule follow
		// setShadingAndBorder.
		if (this.formEntryPrompt.isCalculate() && 
				this.formEntryPrompt.isShowAsTextMobile()) {
			Log.i(logTag, "redrawBorderAbove return due to isShowAsTextMobile:" + bBorderAboveDrawn);
			return;
		}
		if (bBorderAboveDrawn == bNeedBorder) {
			Log.i(logTag, "redrawBorderAbove return due to no change:" + bBorderAboveDrawn);
			return;
		}
		bBorderAboveDrawn = bNeedBorder;
		int textColor = this.formEntryPrompt.getHeadingColor(getContext());
		int color = 0;
		if (!formEntryPrompt.isBorderAroundHeading(getContext())) {
			color = textColor;
		}
		else {
			color = getContext().getResources().getColor(R.color.table_grid_line_color);
		}
		float border = getContext().getResources().getDimension(R.dimen.shading_border_width);
		LinearLayout container = (LinearLayout) findViewById(R.id.question_container2);
		EnumSet<ShadingShape.FillStyle> style;
		style = EnumSet.of(ShadingShape.FillStyle.FILL, ShadingShape.FillStyle.BORDER_LEFT,
				ShadingShape.FillStyle.BORDER_RIGHT);
		if (bBorderAboveDrawn)
			style.add(ShadingShape.FillStyle.BORDER_TOP);
		if (!formEntryPrompt.isBorderAroundAnswer(getContext()))
			style.add(ShadingShape.FillStyle.BORDER_BOTTOM);
		
		// Padding is saved and restored around setBackgroundDrawable because setting a background
		// can replace the view's padding.
		int left = container.getPaddingLeft();
		int top = container.getPaddingTop();
		int right = container.getPaddingRight();
		int bottom = container.getPaddingBottom();
		ShadingShape shape = new ShadingShape(getContext(), textColor, color, border, style);
		container.setBackgroundDrawable(new ShapeDrawable(shape));
		container.setPadding(left, top, right, bottom);
	}
	@Override
	public void redrawBorderBelow(boolean bNeedBorder) {
		// Rebuilds the answer-area background with or without a bottom edge, with the same early
		// returns as redrawBorderAbove. Here the selected outline uses the cell border selected
		// colour for non-read-only input widgets and does not check the turn-off-outline option.
		if (this.formEntryPrompt.isCalculate() && 
				this.formEntryPrompt.isShowAsTextMobile()) {
			Log.i(logTag, "redrawBorderBelow return due to isShowAsTextMobile:" + bBorderBelowDrawn);
			return;
		}
		if (bBorderBelowDrawn == bNeedBorder) {
			Log.i(logTag, "redrawBorderBelow return due to no change:" + bBorderBelowDrawn);
			return;
		}
		bBorderBelowDrawn = bNeedBorder;
		float border = getContext().getResources().getDimension(R.dimen.shading_border_width);
		LinearLayout container = (LinearLayout) findViewById(R.id.question_view_content);
		EnumSet<ShadingShape.FillStyle> style;
		StateListDrawable drawable = new StateListDrawable();
		if ((mIFormViewQuestionWidget instanceof NFCWidget || 
				mIFormViewQuestionWidget instanceof BarcodeWidget 
				|| mIFormViewQuestionWidget instanceof CounterWidget 
				|| mIFormViewQuestionWidget instanceof TableDateTimeWidget
				|| (mIFormViewQuestionWidget instanceof LookupWidget &&
				(formEntryPrompt.isDispNFCBtn() || formEntryPrompt.isDisplayMobile())) 
						) && !formEntryPrompt.isReadOnly()) {
			int[] selected = {android.R.attr.state_selected};
			Context ctx = getContext();
			int fillColor = getContext().getResources().getColor(R.color.transparent);
			int borderColor = getContext().getResources().getColor(R.color.cell_border_selected_color);
			style = EnumSet.of(ShadingShape.FillStyle.FILL,
					ShadingShape.FillStyle.BORDER_ALL);
			ShadingShape shape1 = new ShadingShape(ctx, fillColor, borderColor, border * 2, style);
			drawable.addState(selected,
					new ShapeDrawable(shape1));
		}
		
		
		style = EnumSet.of(ShadingShape.FillStyle.FILL, ShadingShape.FillStyle.BORDER_LEFT,
				ShadingShape.FillStyle.BORDER_RIGHT, ShadingShape.FillStyle.BORDER_TOP);
		if (bNeedBorder)
			style.add(ShadingShape.FillStyle.BORDER_BOTTOM);

		if (formEntryPrompt.isBorderAroundAnswer(getContext())) {
			int[] empty = new int[]{};
			Context ctx = getContext();
			int fillColor = getContext().getResources().getColor(R.color.transparent);
			int borderColor = getContext().getResources().getColor(R.color.table_grid_line_color);
			ShadingShape shape = new ShadingShape(ctx, fillColor, borderColor, border, style);
			drawable.addState(empty,
					new ShapeDrawable(shape));
		}

		int left = container.getPaddingLeft();
		int top = container.getPaddingTop();
		int right = container.getPaddingRight();
		int bottom = container.getPaddingBottom();
		container.setBackgroundDrawable(drawable);
		container.setPadding(left, top, right, bottom);
	}

	@Override
	public boolean isBorderAroundHeading() {
		return this.formEntryPrompt.isBorderAroundHeading(getContext());
	}

	@Override
	public boolean isBorderAroundAnswer() {
		// A score summary with no data follows the heading-border setting instead of the
		// answer-border setting.
		if (mIFormViewQuestionWidget instanceof ScoreSummaryWidget && 
				!((ScoreSummaryWidget) mIFormViewQuestionWidget).hasScoreSummary())
			return this.formEntryPrompt.isBorderAroundHeading(getContext());
		else
			return this.formEntryPrompt.isBorderAroundAnswer(getContext());
	}
	
	private void setLabelShading(FormEntryPrompt fep) {
		// Picks colours and edges for a label's text box from its shading mode. Mode -1 defers to
		// CustomLayoutUtils for the form key, both for the mode and for its colours; explicit
		// modes take their colours from the prompt. A mode outside 0 to 3 keeps the initial
		// defaults, which match mode 0.
		CustomLayoutUtils clu = CustomLayoutUtils.getInstance();
		Context ctx = getContext();
		String formKey = fep.getFormKey();
		int lineColor = ctx.getResources().getColor(R.color.shading_label_lines_color);
		int headingColor = ctx.getResources().getColor(R.color.shading_label_heading_color);
		int textColor = ctx.getResources().getColor(R.color.shading_label_text_color);
		EnumSet<ShadingShape.FillStyle> style = EnumSet.of(ShadingShape.FillStyle.BORDER_BOTTOM,
				ShadingShape.FillStyle.BORDER_TOP);
		float border = this.getResources().getDimension(R.dimen.label_top_bottom_line_width);

		int labelShading = fep.getLabelShading();
		boolean isEdit = false;
		// -1: take the label shading from the form's layout settings
		if (labelShading == -1) {
			labelShading = clu.getLabelShading(ctx, formKey);
			isEdit = true;
		}
		if (labelShading == 0) { // default off no shading
			lineColor = ctx.getResources().getColor(R.color.shading_label_lines_color);
			headingColor = ctx.getResources().getColor(R.color.shading_label_heading_color);
			textColor = ctx.getResources().getColor(R.color.shading_label_text_color);
			style = EnumSet.of(ShadingShape.FillStyle.BORDER_BOTTOM,
					ShadingShape.FillStyle.BORDER_TOP);
		}
		else if (labelShading == 1) { // lines only
			if (isEdit) {
				lineColor = clu.getLabelLinesColor(ctx, formKey);
				textColor = clu.getLabelTextColor(ctx, formKey);
			}
			else {
				lineColor = fep.getLabelLinesColor(ctx);
				textColor = fep.getLabelTextColor(ctx);
			}
			headingColor = ctx.getResources().getColor(R.color.shading_label_heading_color);
			style = EnumSet.of(ShadingShape.FillStyle.BORDER_BOTTOM,
					ShadingShape.FillStyle.BORDER_TOP);
		}
		else if (labelShading == 2) { // heading only
			if (isEdit) {
				headingColor = clu.getLabelHeadingColor(ctx, formKey);
				textColor = clu.getLabelTextColor(ctx, formKey);
			}
			else {
				headingColor = fep.getLabelHeadingColor(ctx);
				textColor = fep.getLabelTextColor(ctx);
			}
			style = EnumSet.of(ShadingShape.FillStyle.FILL);
		}
		else if (labelShading == 3) { // no shading
			if (isEdit) {
				textColor = clu.getLabelTextColor(ctx, formKey);
			}
			else {
				textColor = fep.getLabelTextColor(ctx);
			}
			headingColor = ctx.getResources().getColor(R.color.shading_label_heading_color);
			lineColor = ctx.getResources().getColor(R.color.shading_label_lines_color);
			style = EnumSet.of(ShadingShape.FillStyle.NONE);
		}
		TextView tv_content = (TextView)findViewById(R.id.question_text);
		TextView tv_help = (TextView)findViewById(R.id.help_text);
		View container = findViewById(R.id.question_container2);
		ShadingShape shape = new ShadingShape(ctx, headingColor, lineColor, border, style);
		container.setBackgroundDrawable(new ShapeDrawable(shape));
		tv_content.setTextColor(textColor);
		tv_help.setTextColor(textColor);
		Log.i(logTag, "setLabelShading headingColor:" + headingColor + ", labelShading:" + labelShading);
		LinearLayout container2 = (LinearLayout) findViewById(R.id.question_container2);
		// The heading colour is stored as the tag so newBuildView can drop the left text padding
		// when it is white or transparent.
		container2.setTag(Integer.valueOf(headingColor));
	}

	@Override
	public void clearAnswer() {
        // Clears only the form-view widget slot; a widget built by buildView is not cleared here.
        if (mIFormViewQuestionWidget instanceof IQuestionWidget)
            ((IQuestionWidget) mIFormViewQuestionWidget).clearAnswer(); 
	}
}
