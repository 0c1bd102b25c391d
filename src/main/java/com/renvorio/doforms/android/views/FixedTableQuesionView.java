/*
 * Renders one grid element of a form as a TableLayout of cells, mostly QuestionView instances
 * wrapping answer widgets, under a caption and an optional Bluetooth scan button. The constructor
 * reads layout settings from the repeat's template TreeElement and hands off to buildScoreCard,
 * buildIgnoreGrid, buildJLLGrid2, buildCaptionBasedGrid or an inline loop for plain
 * header-plus-rows tables. Per-column widths live in mColumnWidths and are pushed onto cells by
 * replaceColWidthByMaxWidth, fitToWidth and resetColumnWidths, which invalidate2 replays when the
 * width changes. Cells are indexed by FormIndex in Hashtables for setAnswer and selection, and any
 * row change must be followed by setTableBackgroundDrawable or invalidateScoreCard.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.bluetooth.BluetoothScanner;
import com.renvorio.doforms.android.widgets.ITabletQuestionWidget;
import java.util.Hashtable;
import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryModel;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TableLayout;
import android.widget.TableRow;
import com.renvorio.doforms.android.drawable.TableBordertDrawable;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.TreeIndexElement;
import com.renvorio.powereqmobile.android.R;
import java.util.Vector;
import org.elrovex.core.model.instance.TreeElement.ShadedType;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.widgets.SelectMultiWidget;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.StringWidget;
import android.view.ViewGroup;
import com.renvorio.doforms.android.utilities.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryController;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.widgets.ActionWidget;
import org.raltalor.collect.android.widgets.AttachFormWidget;
import org.raltalor.collect.android.widgets.GeoPointWidget;
import org.raltalor.collect.android.widgets.PaymentWidget;
import org.raltalor.collect.android.widgets.RetrieveWidget;
import org.raltalor.collect.android.widgets.TableBarcodeWidget;
import org.raltalor.collect.android.widgets.TableCounterWidget;
import org.raltalor.collect.android.widgets.TableDateTimeWidget;
import org.raltalor.collect.android.widgets.TableDecimalWidget;
import org.raltalor.collect.android.widgets.TableImageWidget;
import org.raltalor.collect.android.widgets.TableIntegerWidget;
import org.raltalor.collect.android.widgets.TableLookupWidget;
import org.raltalor.collect.android.widgets.TableNFCWidget;
import org.raltalor.collect.android.widgets.TableStringWidget;
import android.os.Parcelable;
import android.util.SparseArray;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.xpath.XPathConditional;
import org.raltalor.collect.android.widgets.TableLabelWidget;
import android.util.TypedValue;
import org.raltalor.collect.android.widgets.ITableLayout;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import com.renvorio.doforms.android.drawable.ShadingShape;
import com.renvorio.doforms.android.drawable.ShadingShape.FillStyle;
import java.util.EnumSet;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import java.util.Arrays;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Html;
import android.graphics.drawable.StateListDrawable;
import com.renvorio.doforms.android.drawable.ShadingSelectedShape;
import java.util.Set;
import org.raltalor.collect.android.widgets.IShadedTableLayout;
import org.raltalor.collect.android.widgets.TableSignatureWidget;
import android.graphics.Canvas;
import android.graphics.drawable.shapes.Shape;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;

public class FixedTableQuesionView extends QuestionView implements IRemoveSpace {
	
	/**
	 * Lookup table and field of the first cell's prompt, filled in by initCheckListData and passed
	 * to FileDbAdapter.getLookupData when the checklist cursor is opened.
	 */
	String mLookupField;
	String mLookupTable;

	/**
	 * Log tag; the locals named t in containsSpecialWidget and initCheckListData shadow it.
	 */
	private final String t = "FixedTableQuesionView";
	LinearLayout mQuestionIntact = null;
	ITabletQuestionWidget mTabletQuestionWidget = null;
	
	// Constants
	public static final String ATTRIBUTE_TABLE_ROW_COUNT = "TableRowCount";
	
	/**
	 * Constructor flag that gates the Bluetooth scan button, the lookup checklist in
	 * initCheckListData and the row filtering in setRowVisible.
	 */
	boolean mUseCheckList = false;
	
	// Constants - End
	private Hashtable<FormIndex, TableTextView> mTableTextViewList = new Hashtable<FormIndex, TableTextView>();
	/**
	 * Maps each cell's FormIndex to the widget inside its QuestionView; filled by
	 * createTableCellNew and the grid builders, read by setAnswer and
	 * getQuestionViewWidgetByIndex, and pruned by clearEmptyRows when a row's instance node
	 * disappears.
	 */
	private Hashtable<FormIndex, IFormViewQuestionWidget> mQuestionViewList = new Hashtable<FormIndex, IFormViewQuestionWidget>();
	/**
	 * Data name of a cell question mapped to the lookup column that holds its value; built by
	 * initCheckListData and read by fillCheckListCell to pick the cursor column.
	 */
	Hashtable<String, String> mFieldList = new Hashtable<String, String>();
	/**
	 * Click listener attached to the read-only TableTextView cells made by createTableCell.
	 */
	OnClickListener mCellClickListener = null;

	/**
	 * Starts true but is overwritten from each prompt's isEquallySpaceColumns while building, so
	 * the last prompt processed decides. When true, replaceColWidthByMaxWidth gives every column
	 * the same width.
	 */
	boolean bEquallySpaceColumns = true;

	/**
	 * Copied from the template in the constructor and reported through isRemovingSpaceAbove and
	 * isRemovingSpaceBelow.
	 */
	boolean bRemovingSpaceAbove = false;
	boolean bRemovingSpaceBelow = false;

	/**
	 * Multiplier on the layout width used by getColumnWidthByWeight, getCountColWidth and
	 * fitToWidth; for example 0.8 on a 1000px layout leaves 800px for the columns. It is forced
	 * back to 1.0 while printing.
	 */
	float mAdjustWidth = 1.0f;

	/**
	 * Largest minimum width any special widget column needs, raised by getWidgetMinWidth and
	 * replaceColWidthIfNeeded; replaceColWidthByMaxWidth uses it as the shared width when columns
	 * are equally spaced and one of them holds a special widget.
	 */
	int mMaxOfMinWidth = 0;

	/**
	 * One flag per data column, true once the column holds a widget with its own minimum width;
	 * allocated together with mColumnWidths by each builder and read by containsSpecialWidget and
	 * the reset methods.
	 */
	boolean[] mSpecialWidgets = null;

	/**
	 * Resource width each free-form grid cell starts from in buildJLLGrid2 before a weight, the
	 * label text or a button bitmap overrides it.
	 */
	int MIN_WIDTH_FOR_NORMAL_WIDGET = 0;
	/**
	 * Set only when a column caption grid is ignored on a small screen.
	 */
	boolean bCaptionOnTop = false;

	/**
	 * Index of the grid element itself; the caption prompt fetched through it carries the heading,
	 * shading, border and weight settings.
	 */
	private FormIndex mFormIndex = null;
	
	/**
	 * Maps a question's FormIndex to its ScoreCardView, and a comment question's FormIndex to that
	 * score card's comment EditText.
	 */
	private Hashtable<FormIndex, View> mTableScoreCardList = new Hashtable<FormIndex, View>();
	ScoreCardView.OnScoreCardChangeListener mScoreCardListener = null;

	/**
	 * Model the cells read answers, prompts and relevance from.
	 */
	FormEntryModel mFormEntryModel = null;
	
	/**
	 * Pixel width of each data column, not counting the row number column, so row child j maps to
	 * entry j-1 when bRowCountDisplay is on. A zero entry marks a hidden column:
	 * setDummyForZeroColumnWidth blanks it, and isShadedCell and setTableBackgroundDrawable skip
	 * it.
	 */
	int [] mColumnWidths = null;
	/**
	 * Column weights from the template after the constructor drops the row count weight and the
	 * weights of mobile-hidden columns; any non-null array makes widths come from weights (see
	 * isUseColumnWeight).
	 */
	float [] mColumnWeights = null;
	/**
	 * Divisor in getColumnWidthByWeight. For a plain table with weights it becomes the sum of the
	 * visible weights: weights 30, 20 and a hidden 50 give 50, so the 30 column gets 60% of the
	 * available width.
	 */
	float mSumColWidth = 100.0f;		// Table column in percentage 100.0f
	/**
	 * Left and right table padding as percentages of the usable window width, applied by
	 * setTablePadding.
	 */
	int paddingLeftPercent = 0;
	int paddingRightPercent = 0;

	/**
	 * Which cells isShadedCell reports as shaded; the constructor forces it for score cards,
	 * caption grids and button grids.
	 */
	ShadedType mShadingType = ShadedType.EVR_OTHER_ROW;

	/**
	 * True when a caption-based grid is laid out as a plain list on a small screen;
	 * buildIgnoreGrid then builds one full-width row per question and setTableBackgroundDrawable
	 * leaves those rows transparent.
	 */
	boolean bIgnoreGrid = false;

	/**
	 * Cells per row in free-form and caption-based grids; the builders pad the question list with
	 * dummy cells up to a multiple of it.
	 */
	int mNumOfColumn = 0;

	/**
	 * ROW puts a caption row above each answer row in the same columns; COLUMN pairs caption and
	 * answer side by side, captions in even columns and answers in odd ones; NONE is a free-form
	 * grid.
	 */
	public enum CaptionBasedGridType {ROW, COLUMN, NONE};

	CaptionBasedGridType mCaptionBasedType = CaptionBasedGridType.NONE;

	/**
	 * Lookup rows opened by initCheckListData and read by fillCheckListCell; cleanUp closes it.
	 */
	Cursor mCheckListCursor = null;

	/**
	 * The cell or score card row currently shown as selected, so setSelectedCell can clear it
	 * before selecting another and getCellTop can report its position.
	 */
	View lastSelected = null;

	/**
	 * Layout width at the last build or invalidate2; resetColumnHasScreenWidth treats columns
	 * exactly this wide as full-width ones that need remeasuring.
	 */
	int mScreenWidth = 0;

	/**
	 * Free-form or caption-based grid. The constructor checks bScoreCard first, then this flag,
	 * then bButtonGrid, so only one builder runs.
	 */
	boolean bJLLGrid = false;

	/**
	 * Button grid, built like a free-form grid but with widths taken from button bitmaps and no
	 * shading.
	 */
	boolean bButtonGrid = false;

	/**
	 * Score card table: question text on the left, a ScoreCardView of options and an optional
	 * comment field on the right.
	 */
	boolean bScoreCard = false;

	/**
	 * Returned by isFitToWidth; when true fitToWidth stretches columns whose total falls short of
	 * the layout width.
	 */
	boolean bUtilizingFullScreenWidth = false;

	/**
	 * When on, child 0 of every row is a row number TextView of width countColWidth, and the
	 * column loops skip it.
	 */
	boolean bRowCountDisplay = false;
	int countColWidth = 0;

	/**
	 * Vertical captions are measured with captionHeight passed to VerticalTextView.
	 * bScoreLastBorder holds the last score card row's answer border setting; the two drawn flags
	 * are set by redrawBorder and consulted when borders are painted.
	 */
	boolean bUseVerticalCaption = false;
	int captionHeight = 1;
	boolean bScoreLastBorder = true;
	boolean bBorderAboveDrawn = true;
	boolean bBorderBelowDrawn = true;
	
	/**
	 * The context is kept so the Bluetooth click handler can reach FormEntryActivity; the scanner
	 * exists only when the first cell asks for a BLE lookup.
	 */
	private QuestionView.OnQuestionViewChangeListener qvChangeListener;
	private Context ctx;
	private Button bluetoothButton;
	private TextView itemsFoundTextView;
	private BluetoothScanner bluetoothScanner;

	/**
	 * ALL repaints every row; ABOVE repaints only the first row and BELOW only the last one, used
	 * when a neighbouring view changes whether the outer border on that side is drawn.
	 */
	public static enum BorderStyle { ALL, ABOVE, BELOW }
	
	/**
	 * Builds the table for the given grid element.
	 */
	public FixedTableQuesionView(Context context, String qType, TreeIndexElement element, FormEntryModel formEntryModel, 
			boolean useCheckList,OnClickListener cellClickListener, ScoreCardView.OnScoreCardChangeListener listener, OnQuestionViewChangeListener qvChangeListener, String label) {
		// The layout is inflated into this view before anything else, so the findViewById calls
		// below find the caption, the Bluetooth controls and the table body.
		super(context, label);
		mUseCheckList = useCheckList;
		mCellClickListener = cellClickListener;
		mScoreCardListener = listener;
		mFormEntryModel = formEntryModel;
		mFormIndex = element.getValue();

		LayoutInflater inflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tablet_fixed_table_question_view, this, true);
		TextView questionTextView = (TextView) findViewById(R.id.question_text);

		this.qvChangeListener = qvChangeListener;
		this.ctx = context;
		this.bluetoothButton = (Button) findViewById(R.id.bluetooth_scanning_button);
		this.itemsFoundTextView = (TextView) findViewById(R.id.items_found_text);
		
		TreeIndexElement rowElement;
		TableRow.LayoutParams [] row0Cells = null;
		
		// The first child of the grid is the first row group; the prompt of its first cell decides
		// whether Bluetooth scanning is offered.
		rowElement = element.getChildAt(0);
		if(rowElement != null && !rowElement.isLeaf() && rowElement.getNumChildren() > 0) {
			final TreeReference repeatRef = formEntryModel.getForm().getChildInstanceRef(element.getValue());
			final FormEntryPrompt prompt = formEntryModel.getQuestionPrompt(rowElement.getChildAt(0).getValue());
			// The scan button and found-count text appear only when the checklist is used and that
			// prompt has a lookup with BLE enabled; the count starts at 0.
			if(this.mUseCheckList && prompt.isLookupAvailable() && prompt.isLEBluetooth()) {
				this.bluetoothButton.setVisibility(View.VISIBLE);
				this.itemsFoundTextView.setVisibility(View.VISIBLE);
				this.itemsFoundTextView.setText(context.getResources().getString(R.string.items_found, String.valueOf(0)));
				if(prompt.isShadedButton(getContext())) {
					this.bluetoothButton.setBackground(prompt.getShadedButtonDrawable(getContext()));
					this.bluetoothButton.setTextColor(prompt.getShadedButtonTextColor(getContext()));
			    }
				this.bluetoothScanner = new BluetoothScanner(context, prompt);
	    		// If BLE cannot be initialised the button stays visible but disabled; the click
	    		// listener is still attached.
	    		if(!this.bluetoothScanner.initializeLEBluetooth())
	    		{
	    			this.bluetoothButton.setEnabled(false);
	    			this.bluetoothButton.setClickable(false);
	    		}
    			// Toggles scanning: while idle a click relabels the button to stop and starts a
    			// scan reporting into itemsFoundTextView; while scanning a click stops it and,
    			// when the context is a FormEntryActivity, asks it to refresh this repeat's
    			// checklist rows with the scan results and key filters.
    			this.bluetoothButton.setOnClickListener(new OnClickListener() {

    				@Override
    				public void onClick(View v) {
    					if(!bluetoothScanner.isScanning()) {
    						bluetoothButton.setText(getResources().getString(R.string.stop_scanning));
    						bluetoothScanner.scan(itemsFoundTextView);
    					}
    					else {
    						bluetoothButton.setText(getResources().getString(R.string.start_scanning));
    						bluetoothScanner.stop(itemsFoundTextView);
    						Vector<TreeReference> pendingRepeats = new Vector<TreeReference>();
    						pendingRepeats.add(repeatRef.genericize());
    						if(ctx instanceof FormEntryActivity) {
    							((FormEntryActivity)ctx).refreshBLETableChecklist(pendingRepeats, bluetoothScanner.getBleScannedResults(), bluetoothScanner.getBleKeyFilters(), false);
    						}
    					}
    					
    				}
    			});
			}

		}
		
		// The caption is reformatted, given a trailing space and rendered as HTML; it is hidden
		// later when its text is empty.
		FormEntryCaption fcaption = formEntryModel.getCaptionPrompt(element.getValue());
		String label2 = fcaption.getLongText();
		label2 = reformatString(label2);
		questionTextView.setText(CommonUtils.getInstance().fromHtml(label2 + " "));

		TableLayout tableBody = (TableLayout) findViewById(R.id.table_body);

		// Template settings are read only when the grid has children; an empty grid keeps the
		// field defaults.
		if(element.getNumChildren() > 0) {
			TreeReference tblRep = formEntryModel.getForm().getChildInstanceRef(element.getValue());
			// The template TreeElement of the repeat holds every table setting read below: table
			// kind, widths, shading, padding and caption style.
			TreeElement templatePath = formEntryModel.getForm().getInstance().getTemplatePath(tblRep);

			bScoreCard = templatePath.isScoreTable();

			bJLLGrid = templatePath.isJLLGridTable();

			bRowCountDisplay = templatePath.isRowCountDisplay();

			// Adjust column width if it is applied for screen;
			if(templatePath.isApplyForScreen()) {
				// On screens smaller than the configured size the small-screen adjust width is
				// used, otherwise the normal one; a screen of 7 against a threshold of 8 takes
				// getAdjustWidth().
				double screenSize = CommonUtils.getInstance().getScreenSizeInInch((Activity) getContext());
				if (screenSize < templatePath.getApplyForScreenScreenSize()) {
					mAdjustWidth = templatePath.getAdjustWidth();
				} else {
					mAdjustWidth = templatePath.getAdjustWidthNormal();
				}
			} else {
				mAdjustWidth = templatePath.getAdjustWidthNormal();
			}

			// The adjusted column width is for screen only,
			// need to change back to 1.0 for printing.
			if (CommonUtils.getInstance().isPrinting(getContext()) &&
					((FormEntryTabletActivity)getContext()).mFepForPrinting != null &&
					((FormEntryTabletActivity)getContext()).mFepForPrinting.getAction() != 31) {
				// Printed output uses unscaled widths, except when the print prompt's action is
				// 31, which keeps the screen value.
				mAdjustWidth = 1.0f;
				Log.i(t, "FixedTableQuesionView change mAdjustWidth to 1.0 for PRINTING");
			}

			bUtilizingFullScreenWidth = templatePath.isUtilizingFullScrWidth();

			mColumnWeights = templatePath.getColumnWeight();

			// Drop the weight of the row count column
			float [] mColumnWeightsAfterRemovingRowCount;
			// Weights exist. With a row number column and one weight per template child, the first
			// weight belongs to that column and is dropped: [10, 45, 45] becomes [45, 45].
			if (isUseColumnWeight(0)) {
				if (this.hasRowCountColumnWeight()){
					mColumnWeightsAfterRemovingRowCount = new float[mColumnWeights.length-1];
					for(int i = 1; i < mColumnWeights.length; i++) {
						mColumnWeightsAfterRemovingRowCount[i-1] = mColumnWeights[i];
					}
					mColumnWeights = mColumnWeightsAfterRemovingRowCount;
				}
				// Column widths come from the weights,
				// so neither full screen width nor equal spacing applies.
				bUtilizingFullScreenWidth = false;
				// Weights fix every width, so neither stretching nor equal spacing may change them
				// afterwards.
				bEquallySpaceColumns = false;

				// Plain tables only: template child i pairs with weight i-1. Mobile-hidden columns
				// get -1 and are left out of mSumColWidth, then compacted away; [40, 30, 30] with
				// the second column hidden becomes [40, 30] with a sum of 70.
				if (!bJLLGrid && !bScoreCard){
					// adjust for columns that are "not applicable" for mobile
					mSumColWidth = 0.0f;
					int count = templatePath.getNumChildren()-1;
					for(int i = 1; i < templatePath.getNumChildren(); i++) {
						TreeElement child = templatePath.getChildAt(i);
						if(child.hideInMobile){
							mColumnWeights[i-1] = -1;
							count--;
						} else {
							mSumColWidth += mColumnWeights[i-1];
						}
					}
					if (count < templatePath.getNumChildren()-1){
						float [] mColumnWeightsAfterRemovingNA = new float[count];
						int pos = 0;
						for(int i = 0; i < mColumnWeights.length; i++) {
							if(mColumnWeights[i]>=0) {
								mColumnWeightsAfterRemovingNA[pos] = mColumnWeights[i];
								pos++;
							}
						}
						mColumnWeights = mColumnWeightsAfterRemovingNA;
					}
				}
			}

			// Score cards always shade every other row; other tables take the template's shading
			// kind, which grids may override below.
			if(bScoreCard) {
				mShadingType = ShadedType.EVR_OTHER_ROW;
			} else {
				mShadingType = templatePath.getShadeKind();
			}

			// Removing space above or below zeroes the container's top or bottom padding.
			View view = this.findViewById(R.id.question_container);
	        bRemovingSpaceAbove = templatePath.isRemovingSpaveAbove();
	        bRemovingSpaceBelow = templatePath.isRemovingSpaveBelow();

	        if (templatePath.isRemovingSpaveAbove()) {
	        	view.setPadding(view.getPaddingLeft(), 0, view.getPaddingRight(), view.getPaddingBottom());
	    	}
	    	if (templatePath.isRemovingSpaveBelow()) {
	    		view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), 0);
	    	}


			// The column count and padding percentages are read before setTablePadding, which
			// needs them to pad the table body.
			mNumOfColumn = templatePath.getJLLGridTableColumns();
			this.paddingLeftPercent = templatePath.getTablePaddingLeft();
			this.paddingRightPercent = templatePath.getTablePaddingRight();
			this.setTablePadding();

			// Caption grids shade their caption rows or caption columns; free-form grids are
			// unshaded.
			if(bJLLGrid) {
				mCaptionBasedType = templatePath.getGridType();

				if(mCaptionBasedType == CaptionBasedGridType.ROW) {
					// JLL Caption Based Grid
					// Caption For Row
					mShadingType = ShadedType.EVR_OTHER_ROW;
				} else if(mCaptionBasedType == CaptionBasedGridType.COLUMN) {
					// JLL Caption Based Grid
					// Caption For Column
					mShadingType = ShadedType.EVR_OTHER_COL;
				} else {
					mShadingType = ShadedType.NONE;
				}

				// On a small screen a grid either uses the template's adjust width or, if the
				// template ignores the grid, collapses: one column for row captions, two (caption
				// and answer) for column captions, and for a free-form grid one stretched column
				// that is not treated as ignored.
				double screenSize = CommonUtils.getInstance().getScreenSizeInInch((Activity) getContext());
				if (screenSize < templatePath.getScreenSize()) {
					if(templatePath.hasAdjustWidth()) {
						mAdjustWidth = templatePath.getAdjustWidth();
					} else {
						// Assignment inside the condition: bIgnoreGrid takes the template value
						// and the branch runs only when it is true.
						if(bIgnoreGrid = templatePath.isIgnoreGrid()) {
							if(mCaptionBasedType == CaptionBasedGridType.ROW) {
								mNumOfColumn = 1;
							} else if(mCaptionBasedType == CaptionBasedGridType.COLUMN) {
								bCaptionOnTop = templatePath.isCaptionOnTop();
								mNumOfColumn = 2;
							} else {
								mNumOfColumn = 1;
								bIgnoreGrid = false;

								bUtilizingFullScreenWidth = true;
								// A zero weight on column 0 would give it zero width and make
								// setDummyForZeroColumnWidth blank it.
								if(mColumnWeights != null && mColumnWeights.length > 0 && mColumnWeights[0] == 0.0f) {
									mColumnWeights[0] = 1.0f;  // At least add 1 to column 0 so it will be streched to full screen.
									Log.i(t, "FixedTableQuesionView [free form grid] set mColumnWeights[0] = 1");
								}
							}
						}
					}
				}
			}

			// Assignment inside the condition: bButtonGrid takes the template value, and button
			// grids are drawn without shading.
			if(bButtonGrid = templatePath.isButtonGrid()) {
				// No shading for button grid
				mShadingType = ShadedType.NONE;
			}

			// Caption justification 0, 1 and 2 map to left, centre and right gravity on the
			// caption text; any other value leaves it unchanged.
			if(templatePath!=null && templatePath.hasJustification()){
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				// Text Align
				if(templatePath.getCaptionJustification()==0){
					params.gravity=Gravity.LEFT;
					((TextView) findViewById(R.id.question_text)).setGravity(Gravity.LEFT);
				}else if(templatePath.getCaptionJustification()==1){
					params.gravity=Gravity.CENTER_HORIZONTAL;
					((TextView) findViewById(R.id.question_text)).setGravity(Gravity.CENTER_HORIZONTAL);
				}else if(templatePath.getCaptionJustification()==2){
					params.gravity=Gravity.RIGHT;
					((TextView) findViewById(R.id.question_text)).setGravity(Gravity.RIGHT);
				}
			}
			bUseVerticalCaption = templatePath.isUseVerticalCaption();
			captionHeight = templatePath.getCaptionHeight();
		}

		// Resource width used as the starting cell width in buildJLLGrid2.
		MIN_WIDTH_FOR_NORMAL_WIDGET = (int) (getResources().getDimension(R.dimen.normal_widget_min_width));

		Log.i(t, "FixedTableQuesionView bScoreCard:" + bScoreCard + ", bJLLGrid:" + bJLLGrid +
				", bUtilizingFullScreenWidth:" + bUtilizingFullScreenWidth + ", bRowCountDisplay:" + bRowCountDisplay +
				", Grid type:" + mCaptionBasedType + ", mNumOfColumn:" + mNumOfColumn + ", sumColWidth:" + mSumColWidth +
				", mAdjustWidth:" + mAdjustWidth + ", scr size:" + CommonUtils.getInstance().getScreenSizeInInch((Activity) getContext()) +
				", bRemovingSpaceAbove:"+bRemovingSpaceAbove+", bRemovingSpaceBelow:"+bRemovingSpaceBelow+
				", bUseVerticalCaption:"+bUseVerticalCaption + ", captionHeight:" + captionHeight +
				", MIN_WIDTH_FOR_NO_SPEACIAL_WIDGET:" + MIN_WIDTH_FOR_NORMAL_WIDGET);
		// Cleared when any cell carries the TableRowCount attribute and uses BLE; the table body
		// is then hidden at the end of the constructor.
		boolean useChckList = true;
		// Width available to the table (window minus paddings, or the print width); the caption is
		// sized to it and it is saved as mScreenWidth for later width-change checks.
		int layoutWidth = getLayoutWidth();
		mScreenWidth = layoutWidth;
		questionTextView.setWidth(layoutWidth);
		// Exactly one builder runs. Grids whose first child is a leaf have no rows and are skipped
		// with only a log line.
		if(bScoreCard) {
			buildScoreCard(element, formEntryModel, qvChangeListener);
		} else if(bJLLGrid) {
			if(element.getChildAt(0).isLeaf()) {
				Log.i(t, "FixedTableQuesionView not create GRID due to empty grid");
			} else {
				// An ignored grid is a single-column list, so no column fitting follows.
				if(this.isIgnoreGrid()) {
					buildIgnoreGrid(element, formEntryModel, qvChangeListener);
				} else {
					if(mCaptionBasedType == CaptionBasedGridType.NONE) {
						// Build Caption Free Form Grid
						buildJLLGrid2(element, formEntryModel, qvChangeListener);
					} else {
						// Columns may have caption
						buildCaptionBasedGrid(element, formEntryModel, qvChangeListener);
					}
					// The builders record widths in mColumnWidths; these two calls push the shared
					// or stretched widths onto every cell.
					this.replaceColWidthByMaxWidth();
					this.fitToWidth();
				}
			}
		} else if(bButtonGrid) {
			if(element.getChildAt(0).isLeaf()) {
				Log.i(t, "FixedTableQuesionView not create GRID due to empty grid");
			} else {
				// Button grid is built as a free form grid
				buildJLLGrid2(element, formEntryModel, qvChangeListener);
			}
		} else {
			if(bRowCountDisplay) {
				// The row number column is as wide as the text of the largest row number, and its
				// width is taken out of what the data columns may share.
				countColWidth = getCountColWidth(element.getNumChildren());
				layoutWidth -= countColWidth;
			}
			// Create all the rows
			// row 0 is always the caption
			for (int i = 0; i < element.getNumChildren(); i++) {
				// Row 0 supplies both the header cells and the first data row; leaf children are
				// not rows and are skipped.
				rowElement = element.getChildAt(i);
				if (rowElement.isLeaf()) {
					continue; // ignore empty rows
				}

				TableRow tableRowHeader = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_header, null, true);

				TableRow tableRow;
				// Even and odd rows inflate different row layouts.
				if (i % 2 == 0) {
					tableRow = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_0, null, true);
				} else {
					tableRow = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_1, null, true);
				}

				setRowMinHeight(tableRowHeader);
				setRowMinHeight(tableRow);

				// Create the cells in the rows
				int count = rowElement.getNumChildren();
				TableRow.LayoutParams row0Param = new TableRow.LayoutParams(layoutWidth / count, TableRow.LayoutParams.MATCH_PARENT);
				TableRow.LayoutParams fillParam = new TableRow.LayoutParams(layoutWidth, TableRow.LayoutParams.MATCH_PARENT);
				
				// Sized once from the first non-leaf row; every later row is assumed to have the
				// same number of cells.
				if (row0Cells == null) {
					row0Cells = new TableRow.LayoutParams[count];
					mColumnWidths = new int [count];
					mSpecialWidgets = new boolean [count];
				}
				
				// Debug text of the row's answers, logged only under the trace flag.
				StringBuffer strBuf = new StringBuffer();
				strBuf.append("row[" + i + "]: ");
				
				int headerHeight = 0;

				for (int j = 0; j < rowElement.getNumChildren(); j++) {

					TreeIndexElement childElement = rowElement.getChildAt(j);
					FormIndex index = childElement.getValue();

					// Only leaf children are cells; a nested group inside a row gets no cell.
					if (childElement.isLeaf()) {
						FormEntryPrompt p = formEntryModel.getQuestionPrompt(index);
						
						TreeElement treeElement = p.getTreeElement();
						String s = treeElement.getAttributeValue(null, "TableRowCount");
						Log.i("", "TableRowCount: FixedTableQuestionView:" + treeElement.getRef() + " ; AttributeValue: " + s);

						// A TableRowCount attribute together with BLE hides the whole table body
						// at the end of the constructor.
						if(s!=null && p.isLEBluetooth()){
							useChckList = false;
						}

						strBuf.append(childElement.getName() + ": " + p.getAnswerText() + ", ");
						// Header cells are made from the first row's prompts; vertical captions
						// use a layout whose TextView is a VerticalTextView.
						if (i == 0) {
							// This is the column headers (row 0)
							TextView tableHeadText;
							if(bUseVerticalCaption) {
								tableHeadText = (TextView)inflater.inflate(R.layout.tablet_fixed_table_cell_vertical_header, this, false);
							} else {
								tableHeadText = (TextView)inflater.inflate(R.layout.tablet_fixed_table_cell_header, this, false);
							}
							tableHeadText.setTextAppearance(getContext(), R.style.TabletQuestionText);

							// header cell has shading if choices have shading
							if(isShadedCell(i, j)) {
								// isShadedCell returns true for any row 0, so every header text
								// takes the heading text color: the prompt's text color with a
								// shaded heading, black otherwise.
								tableHeadText.setTextColor(getHeadingTextColor());
							}

							if (j == 0) {
								CommonUtils.getInstance().isUseCheckList(formEntryModel, rowElement.getValue());
							}

							// Each header cell gets a bordered background and table padding;
							// setTableBackgroundDrawable repaints it once construction ends.
							tableHeadText.setBackgroundDrawable(new TableBordertDrawable(
									getContext(), false,1.0f));
							StringWidget.setTablePadding(getContext(), tableHeadText);

							String captionText = p.getLongText();

							captionText = CommonUtils.getInstance().processSpecialChars(captionText);

							// A red asterisk marks a column whose question is always required or
							// required by the template; conditionally required questions get none.
							if((p.isRequired() && !p.isRequiredCond()) || p.isTemplateRequired()) {
									captionText = captionText + "<font color=\"red\">" + "*" + "</font>";
							}
							tableHeadText.setText(CommonUtils.getInstance().fromHtml(captionText));

							bEquallySpaceColumns = p.isEquallySpaceColumns();

							// Column width: from the weight when one exists; else for vertical
							// captions the approximate rotated width plus padding; else the
							// measured caption text plus padding, capped at the layout width. Text
							// of 180 with padding 8 gives 196 on a 900 layout.
							int expectedWidth = layoutWidth;
							int boundWidth = 0;
							if(this.isUseColumnWeight(j)) {
								expectedWidth = getColumnWidthByWeight(getColumWeight(j));
								Log.i(t, "FixedTableQuesionView expectedWidth[" + j + "]:" + expectedWidth);
							} else {
								bEquallySpaceColumns = p.isEquallySpaceColumns();
								p.getLongText();
								if(bUseVerticalCaption) {
									float padding = this.getContext().getResources().getDimension(R.dimen.shading_padding);
								    expectedWidth = (int) (VerticalTextView.getApproxWidth(tableHeadText, captionHeight) + (padding*2));
									if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
										Log.i(t, "FixedTableQuesionView vertical caption expectedWidth[" + j + "]:" + expectedWidth);
									}
								} else {
									float padding = this.getContext().getResources().getDimension(R.dimen.shading_padding);
									boundWidth = getBoundWidthNew(tableHeadText) + (int)(padding*2);
								    if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
									    Log.i(t, "FixedTableQuesionView captionText: " + captionText + ", expectedWidth: " + expectedWidth + ", boundWidth: " + boundWidth);
								    }
									if(boundWidth >= expectedWidth) {
										boundWidth = expectedWidth;
									}
									if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
										Log.i(t, "FixedTableQuesionView expectedWidth[" + j + "]:" + boundWidth);
									}
									expectedWidth = boundWidth;
								}
							}

							// The LayoutParams object in row0Cells[j] is the one passed when
							// adding this header cell and every data cell of column j, and
							// replaceColWidthIfNeeded may widen it.
							row0Cells[j] = new TableRow.LayoutParams(expectedWidth, TableRow.LayoutParams.MATCH_PARENT);
							// With row numbers, an empty row count header cell goes in front of
							// the first column header so the columns stay aligned.
							if(j == 0 && bRowCountDisplay) {
								TextView rowCntCaption = (TextView)inflater.inflate(R.layout.tablet_fixed_table_row_count, null, true);
								TableRow.LayoutParams rowCntColumnLayoutParams = new TableRow.LayoutParams(countColWidth, TableRow.LayoutParams.MATCH_PARENT);
								tableRowHeader.addView(rowCntCaption, rowCntColumnLayoutParams);
							}
							
							// Per-column justification 0, 1 and 2 sets left, centre or right
							// gravity on the header text.
							if(p.hasJustification()) {
								if(p.getCaptionJustification() == 0) {
									tableHeadText.setGravity(Gravity.LEFT);
								} else if(p.getCaptionJustification() == 1) {
									tableHeadText.setGravity(Gravity.CENTER);
								} else if(p.getCaptionJustification() == 2) {
									tableHeadText.setGravity(Gravity.RIGHT);
								}
							}
							
							// The header row's minimum height becomes the tallest rotated caption;
							// the text is moved into the vertical text and then cleared from the
							// plain text property.
							if(bUseVerticalCaption) {
								float padding = this.getContext().getResources().getDimension(R.dimen.shading_padding);
								int shadingDrawnHeight = (int) (VerticalTextView.getApproxHeight(tableHeadText, 
										getBoundWidthNew(tableHeadText), captionHeight) + (padding*2));
								headerHeight = Math.max(headerHeight, shadingDrawnHeight);	// Tallest header cell
								((VerticalTextView)tableHeadText).setVerText(tableHeadText.getText());
								tableHeadText.setText(null);
							}
							tableRowHeader.addView(tableHeadText, row0Cells[j]);
						}

						// A cell is built for every leaf but added only when its question is
						// relevant, so a row can hold fewer cells than there are columns.
						View cell = createTableCellNew(p, index, qvChangeListener);
						if(this.mFormEntryModel.isIndexRelevant(p.getIndex())) {
							// The row number shown is i+1 because row 0 is the first data row.
							if(j == 0 && bRowCountDisplay) {
								TextView rowCntCaption = (TextView)inflater.inflate(R.layout.tablet_fixed_table_row_count, null, true);
								String rowStr = String.valueOf(i+1);
								rowCntCaption.setText(rowStr);
								TableRow.LayoutParams rowCntColumnLayoutParams = new TableRow.LayoutParams(countColWidth, TableRow.LayoutParams.MATCH_PARENT);
								tableRow.addView(rowCntCaption, rowCntColumnLayoutParams);
							}

							// Without weights, a cell whose widget has a minimum width widens
							// row0Cells[j] and marks the column special.
							if (!this.isUseColumnWeight(0)) {
								// Widths taken from column weights are kept as they are
								replaceColWidthIfNeeded(cell, j, row0Cells[j]);
							}
							// The saved width feeds replaceColWidthByMaxWidth, fitToWidth and the
							// border loops; radio and checkbox bitmaps are sized to it.
							mColumnWidths[j] = row0Cells[j].width;	// Save column width
							if(cell instanceof QuestionView) {
								if(((QuestionView)cell).getWidgetClass() instanceof SelectOneWidget) {
									((SelectOneWidget)((QuestionView)cell).getWidgetClass()).setRadioBitmapWidth(mColumnWidths[j]);
								} else if(((QuestionView)cell).getWidgetClass() instanceof SelectMultiWidget) {
									((SelectMultiWidget)((QuestionView)cell).getWidgetClass()).setCheckboxBitmapWidth(mColumnWidths[j]);
								}
							}

							tableRow.addView(cell, row0Cells[j]);
						}
					}
				}
				
				// The header row is added just before the first data row, so when present it is
				// child 0 of the table.
				if (i == 0) { // The header row goes first

					if(bUseVerticalCaption) {		// For vertical caption height
						tableRowHeader.setMinimumHeight(headerHeight);
					}
					tableBody.addView(tableRowHeader, new android.widget.TableLayout.LayoutParams(
							android.widget.TableLayout.LayoutParams.WRAP_CONTENT,
							android.widget.TableLayout.LayoutParams.WRAP_CONTENT));
				}

				tableBody.addView(tableRow, new android.widget.TableLayout.LayoutParams(
						android.widget.TableLayout.LayoutParams.WRAP_CONTENT,
						android.widget.TableLayout.LayoutParams.WRAP_CONTENT));
				if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
					Log.i(t, strBuf.toString());
				}
				
			}
			
			// Width fitting needs at least one row; an empty table leaves mColumnWidths unapplied.
			if(tableBody.getChildCount() != 0) {
				this.replaceColWidthByMaxWidth();
				this.fitToWidth();
			}
		}
		
		// Borders and shading are painted once all rows exist, then columns whose width came out
		// zero are blanked.
		this.setTableBackgroundDrawable(BorderStyle.ALL);
		this.setDummyForZeroColumnWidth();

		// With no rows the caption, the scroll view and the table are all hidden.
		if (tableBody.getChildCount() == 0) {
			findViewById(R.id.question_text).setVisibility(View.GONE);
			if(findViewById(R.id.HorizontalScrollView01)!= null){
				findViewById(R.id.HorizontalScrollView01).setVisibility(View.GONE);
			}
			tableBody.setVisibility(View.GONE);
		} else {
			// An empty caption is hidden and the table body loses its top margin.
			if(fcaption.getLongText().equals("")){
				findViewById(R.id.question_text).setVisibility(View.GONE);
				LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)tableBody.getLayoutParams();
				param.setMargins(param.leftMargin, 0, param.rightMargin, param.bottomMargin);
			}
			else {
				// Score cards manage caption visibility in invalidateScoreCard.
				if(!bScoreCard) {
					findViewById(R.id.question_text).setVisibility(View.VISIBLE);
					if(isIgnoreGrid()) {
						// Cancel the bottom padding of the question caption for an ignored grid.
						questionTextView.setPadding(
								questionTextView.getPaddingLeft(), questionTextView.getPaddingTop(),
								questionTextView.getPaddingRight(), 0);
					}
				}
			}
		}

		if ((!useChckList)) {
			tableBody.setVisibility(View.GONE);
		}
	}

	/**
	 * True when any column was flagged by getWidgetMinWidth or replaceColWidthIfNeeded; false
	 * while mSpecialWidgets is still null.
	 */
	boolean containsSpecialWidget() {
		boolean t = false;
		if (mSpecialWidgets != null) {
			for (boolean b : mSpecialWidgets) {
				if (b) {
					t = true;
				}
			}
		}
		return t;
	}

	@Override
	public FormIndex getFormIndex() {
		return mFormIndex;
	}

	boolean isIgnoreGrid() {
		return bIgnoreGrid;
	}

	/**
	 * Falls back to 100 when the column has no weight, which with the default mSumColWidth of 100
	 * means the full available width.
	 */
	float getColumWeight(int col) {
		float ret = 100;
		if (mColumnWeights != null && mColumnWeights.length > col) {
			ret = mColumnWeights[col];
		}
		if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
			Log.i("FixedTableQuesionView", "getColumWeight " + ret);
		}

		return ret;

	}

	/**
	 * Width = weight * available / mSumColWidth, where available is the layout width times
	 * mAdjustWidth minus any row number column. Layout 1000, adjust 0.9, count column 50, weight
	 * 30, sum 100 gives 850 * 30 / 100 = 255. Results below 1, as from weight 0, become 0, which
	 * marks a hidden column.
	 */
	int getColumnWidthByWeight(float w) {
		float avai = (bRowCountDisplay ? getLayoutWidth() * mAdjustWidth
				- countColWidth : getLayoutWidth() * mAdjustWidth);
		int ret = (int) (w * avai / mSumColWidth);
		if (ret < 1) {
			Log.i("FixedTableQuesionView", "getColumnWidthByWeight REPLACE : " + ret + " with 0 ");
			ret = 0;
		}
		Log.i("FixedTableQuesionView", "getColumnWidthByWeight  " + ret);
		return ret;
	}

	/**
	 * Hides an empty caption or else zeroes its top margin, then zeroes this view's top, left and
	 * right padding while keeping the bottom.
	 */
	public void clearPaddingTop() {
		TextView captionText = (TextView) this.findViewById(R.id.question_text);
		Log.i("FixedTableQuesionView", "clearPaddingTop captionText: " + captionText.getText());
		if (captionText.getText().equals("")) {
			this.findViewById(R.id.question_text).setVisibility(View.GONE);
		} else {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) captionText
					.getLayoutParams();
			params.setMargins(params.topMargin, 0, params.rightMargin,
					params.bottomMargin);
			captionText.setLayoutParams(params);
		}
		this.setPadding(0, 0, 0, this.getPaddingBottom());
	}

	/**
	 * Width of the row number column. With a weight for it, the weight is a percentage of the
	 * adjusted layout width: 1000 * 1.0 * 8 / 100 = 80. Otherwise the text of max, the largest row
	 * number, is measured in the row count layout with padding on both sides, so 125 rows fit
	 * three digits.
	 */
	private int getCountColWidth(int max) {
		int ret;

		if (hasRowCountColumnWeight()) {
			FormEntryPrompt captionPrompt = mFormEntryModel.getCaptionPrompt(
					mFormIndex).toEntryPrompt();
			float w = ((float) getLayoutWidth() * mAdjustWidth);
			float weight = captionPrompt.getTreeElement().getColumnWeight()[0];
			ret = (int) (w * weight / 100f);
			Log.i("FixedTableQuesionView", "getCountColWidth ret:" + ret + ", colWeight:" + weight);
		} else {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TextView countView = (TextView) inflater.inflate(
					R.layout.tablet_fixed_table_row_count, null, true);
			countView.setText(String.valueOf(max));
			ret = (int) (getContext().getResources().getDimension(
					R.dimen.shading_padding) * 2)
					+ getBoundWidthNew(countView);
		}
		Log.i("FixedTableQuesionView", "getCountColWidth ret:" + ret + ", max:" + max);
		return ret;
	}

	/**
	 * Read-only text cell: numeric and calculated answers use the number layout, an empty answer
	 * shows a single space, and the cell is registered in mTableTextViewList for later selection
	 * and answer updates.
	 */
	private TableTextView createTableCell(FormEntryPrompt p, FormIndex fi) {
		TableTextView text;

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// 2 = integer, 3 = decimal
		if (p.getDataType() == Constants.DATATYPE_INTEGER
				|| p.getDataType() == Constants.DATATYPE_DECIMAL
				|| p.isCalculate()) {
			// use number layout
			text = (TableTextView) inflater.inflate(
					R.layout.tablet_fixed_table_cell_number, null, true);
		} else {
			text = (TableTextView) inflater.inflate(
					R.layout.tablet_fixed_table_cell, null, true);
		}

		if (p.getAnswerText() == null || p.getAnswerText().equals("")) {
			String s = " ";
			text.setText(s);

		} else {
			text.setText(getFormatValue(p));
		}
		text.setFormIndex(fi);
		text.setOnClickListener(mCellClickListener);
		mTableTextViewList.put(fi, text);
		return text;

	}

	// builds a cell as a QuestionView with its widget
	private View createTableCellNew(FormEntryPrompt p, FormIndex fi,
			OnQuestionViewChangeListener mOnChangeListener) {
		// The widget is registered under the prompt's own index rather than fi, and single-line
		// widgets are centred vertically.
		QuestionView cell;

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		cell = new QuestionView(getContext(), p, mInstancePath,
				mOnChangeListener);
		IFormViewQuestionWidget w = (IFormViewQuestionWidget) cell
				.getWidgetClass();
		mQuestionViewList.put(p.getIndex(), w);
		setCenterVertical(cell);
		return cell;
	}

	/**
	 * Single-line widgets and dropdown-style select-one widgets are centred vertically in their
	 * cell; list-style selects and other widgets keep the QuestionView's default gravity.
	 */
	void setCenterVertical(QuestionView qv) {
		IFormViewQuestionWidget elm = (IFormViewQuestionWidget) qv
				.getWidgetClass();
		if (elm instanceof TableStringWidget
				|| elm instanceof TableIntegerWidget
				|| elm instanceof TableDecimalWidget
				|| elm instanceof TableCounterWidget
				|| elm instanceof TableLookupWidget
				|| elm instanceof TableNFCWidget
				|| elm instanceof TableBarcodeWidget
				|| elm instanceof TableDateTimeWidget
				|| elm instanceof TableImageWidget
				|| elm instanceof PaymentWidget
				|| elm instanceof GeoPointWidget
				|| elm instanceof RetrieveWidget
				|| elm instanceof ActionWidget
				|| elm instanceof AttachFormWidget
				|| (elm instanceof SelectOneWidget && qv
						.getFormEntryPrompt().isShowAsDropdown())) {
			qv.setGravity(Gravity.CENTER_VERTICAL);
		}
	}

	/**
	 * Display text of an answer. Calculated answers become a BigDecimal (or date text) and are
	 * formatted; date, time and datetime types are then always reformatted by DateUtils; finally a
	 * currency symbol is prefixed, with grouped digits for decimal and integer types. Anything
	 * else keeps the prompt's answer text.
	 */
	private String getFormatValue(FormEntryPrompt p) {
		String rc = p.getAnswerText();
		if (p.isCalculate()) {
			BigDecimal bg = null;

			if (p.getAnswerValue() instanceof BigDecimalData) {
				bg = ((BigDecimalData) p.getAnswerValue())
						.getValue();
			} else if (p.getAnswerValue() instanceof LongData) {
				LongData ld = (LongData) p.getAnswerValue();
				bg = new BigDecimal(((Long) ld.getValue()).longValue());
			} else if (p.getAnswerValue() instanceof DateData
					|| p.getAnswerValue() instanceof DateTimeData
					|| p.getAnswerValue() instanceof TimeData) {
				rc = DateUtils.formatDateTime(ctx, p);
			} else if (p.getAnswerValue() instanceof StringData) {
				// A string result is first read as a number with 100 significant digits; text that
				// is not a number falls through to the time and date checks below.
				try {
					MathContext mc = new MathContext(100, RoundingMode.HALF_EVEN);
					bg = new BigDecimal(rc, mc);
				} catch (Exception e) {

					// Text that splits into exactly two parts on ':' (hh:mm) is left as is.
					// Otherwise it is tried as a time, then as a datetime; text that is neither
					// keeps its raw value.
					if (DateUtils.split(p.getAnswerText(), ":", false).size() != 2) { // not hh:mm
						Date d = DateUtils.parseTime(p.getAnswerText());
						if (d == null) { // not hh:mm:ss
							Date dt = DateUtils.parseDateTime(p.getAnswerText());
							if (dt != null) { // datetime
								SimpleDateFormat format = null;
								String str = DateUtils.getDateTimeFormat(ctx, p);
								// The pattern for the datetime is the prompt's date-time format.
								format = new SimpleDateFormat(str);
								rc = format.format(dt.getTime());
							}
						} else {
							// time format
							SimpleDateFormat format;
							// 12-hour clock with an AM/PM marker unless the prompt asks for
							// military time.
							String time = "hh:mm:ss aa";
							if (p.isMilitaryTime()) {
								time = "HH:mm:ss"; // military
							}
							format = new SimpleDateFormat(time);
							rc = format.format(d.getTime());
						}
					}
				}
			}

			// Numbers render as hours:minutes or hours:minutes:seconds when asked, else in English
			// locale without grouping, with at most getDecPlace decimals and, unless the place
			// count is unset, at least that many. With 2 places 1234.5 gives 1234.50; with
			// round-down 1.239 gives 1.23 instead of 1.24.
			if (bg != null) {
				if (p.isShowAsHM()) {
					rc = DateUtils.formatHourAsHM(bg);
				} else if(p.isShowAsHMS()) {
					rc = DateUtils.formatHourAsHMS(bg);
				}else{
					NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
    				nf.setMaximumFractionDigits(p.getDecPlace());
    				nf.setMinimumFractionDigits(p.isDecPlaceNull()?0:p.getDecPlace());
    				nf.setGroupingUsed(false);// remove thousand separator
    				if(p.isRoundDown()){
    					nf.setRoundingMode(RoundingMode.DOWN);
    				}
					rc = nf.format(bg);
				}

			}

		}

		// 4 = date, 5 = time, 6 = datetime
		if (p.getDataType() == Constants.DATATYPE_DATE || p.getDataType() == Constants.DATATYPE_DATE_TIME
				|| p.getDataType() == Constants.DATATYPE_TIME) {
			// Date, time and datetime types override whatever the calculation produced.
			rc = DateUtils.formatDateTime(ctx, p);
		}
		

		// Currency formatting replaces the earlier text for decimal and integer types, e.g. in an
		// English locale 1234.5 becomes 1,234.50 and 1234567 becomes 1,234,567; then the symbol is
		// prefixed. Other types only get the prefix, and blank text gets no symbol.
		if ((p.isUseCurrencySymbol()) && rc != null && !rc.trim().equals("")) {
			if (p.getDataType() == Constants.DATATYPE_DECIMAL) {
				if (p.getAnswerValue() != null) {
					DecimalFormat decimalFormat = new DecimalFormat("#,###,##0.00####");
					rc = decimalFormat.format(p.getAnswerValue().getValue());
				}
			} else if (p.getDataType() == Constants.DATATYPE_INTEGER) {
				if (p.getAnswerValue() != null) {
					DecimalFormat decimalFormat = new DecimalFormat("#,###,###");
					rc = decimalFormat.format(p.getAnswerValue().getValue());
				}
			}
			rc = p.getCurrencySymbol() + rc;
		} 
		return rc;
	}

	/**
	 * Copies row col of the lookup cursor into the question at rowindex through a new
	 * FormEntryController. The column is the one mFieldList maps the prompt's data name to;
	 * decimal and integer types are parsed (a non-numeric value throws NumberFormatException),
	 * others are stored as strings. Empty values, unmapped names and rows past the cursor end are
	 * skipped.
	 */
	private void fillCheckListCell(int col, FormIndex rowindex,
			FormEntryModel m) {
		if (mCheckListCursor != null && mCheckListCursor.getCount() > col) {
			FormEntryPrompt fep = m.getQuestionPrompt(rowindex);
			mCheckListCursor.moveToPosition(col);
			String dn = fep.getDataName();
			String fn = mFieldList.get(dn);

			if (fn != null) {
				String value = mCheckListCursor.getString(mCheckListCursor
						.getColumnIndex(fn));
				FormEntryController fc = new FormEntryController(m);
				if (value != null && !value.equals("")) {
					IAnswerData answer;
					if (fep.getDataType() == Constants.DATATYPE_DECIMAL) {
						BigDecimal d = new BigDecimal(value);
						answer = new BigDecimalData(d);
					} else if (fep.getDataType() == Constants.DATATYPE_INTEGER) {
						answer = new LongData(Long.parseLong(value));
					} else {
						answer = new StringData(value);
					}
					fc.saveAnswer(rowindex, answer);
				}
			}
		}
	}

	/**
	 * Closes the lookup cursor and lets each cell widget release its resources; under the
	 * speed-mode flag each QuestionView also drops its prompt.
	 */
	public void cleanUp() {

		if (mCheckListCursor != null) {
			mCheckListCursor.close();
		}
		TableLayout table = (TableLayout) findViewById(R.id.table_body);
		Log.i("FixedTableQuesionView", "cleanUp child view ");
		QuestionView qv;
		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				View v = row.getChildAt(j);
				if (v instanceof QuestionView) {
					qv = (QuestionView) v;
					if (qv.getWidgetClass() instanceof IFormViewQuestionWidget) {
						IFormViewQuestionWidget w = (IFormViewQuestionWidget) qv
								.getWidgetClass();
						w.cleanUp();
						if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
							Log.i("FixedTableQuesionView", "cleanUp widget: " + w + " CLEANED UP");
						}
						if (CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
							qv.setFormEntryPrompt(null);
						}
					}
				}
			}
		}

	}

	/**
	 * Removes rows whose first cell points at an instance node that no longer resolves, as after a
	 * repeat instance is deleted.
	 */
	public void clearEmptyRows() {
		TableLayout table = (TableLayout) findViewById(R.id.table_body);
		try {
			// Rows are collected first and removed in a second pass, because removing while
			// indexing the table's children would skip the row after each removed one.
			ArrayList<TableRow> delRows = new ArrayList<TableRow>();
			for (int i = 0; i < table.getChildCount(); i++) {
				TableRow row = (TableRow) table.getChildAt(i);
				// Only rows whose first child is a QuestionView are checked; header rows and rows
				// starting with a row number TextView are kept.
				View cell = row.getChildAt(0);
				if (cell instanceof QuestionView) {
					TreeReference ref = ((QuestionView) cell).getFormIndex()
							.getReference();
					// the row's instance node no longer exists
					if (mFormEntryModel.getForm().getInstance()
							.resolveReference(ref) == null) {
						delRows.add(row);
						Log.i("FixedTableQuesionView", "clearEmptyRows delete row" + ref);
					}
				}
			}
			if (delRows.size() > 0) {
				for (TableRow row : delRows) {
					for (int i = 0; i < row.getChildCount(); i++) {
						View cell = row.getChildAt(i);
						if (cell instanceof QuestionView) {
							QuestionView widget = (QuestionView) cell;
							// Widget entries of removed cells are dropped so lookups by index no
							// longer find them.
							mQuestionViewList.remove(widget.getFormIndex());
							Log.i("FixedTableQuesionView", "clearEmptyRows remove index:" + widget.getFormIndex().getReference());
						}
					}
					table.removeView(row);
				}

				// Borders are repainted because the last row, and so the bottom border, may have
				// changed.
				setTableBackgroundDrawable(BorderStyle.ALL);
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Opens the lookup table of the first cell's prompt and loads up to one row per grid child
	 * into mCheckListCursor. The field list "/data/g/item=Name, /data/g/qty=Qty" becomes {item:
	 * Name, qty: Qty}, keyed by the last path segment, and the prompt's own data name maps to the
	 * lookup field. The adapter is closed even after a caught exception, which is only printed.
	 */
	private void initCheckListData(TreeIndexElement e, FormEntryModel m) {

		mFieldList.clear();
		TreeIndexElement t = e.getChildAt(0);
		if (t != null && !t.isLeaf()) {
			if (t.getNumChildren() > 0) {
				FileDbAdapter mDbAdapter = new FileDbAdapter(getContext());
				mDbAdapter.open();
				try {
					FormEntryPrompt fep;
					fep = m.getQuestionPrompt(t.getChildAt(0).getValue());

					if (mUseCheckList && fep.isLookupAvailable()) {
						mLookupField = fep.getLookup().lookupField;
						mLookupTable = fep.getLookup().lookupTable;
						if (mDbAdapter.isTableExists(mLookupTable)) {
							if (!StringUtils.isNullOrEmpty(fep.getLookup()
									.getFieldList())) {
								String[] filters = fep.getLookup()
										.getFieldList().split(",");

								if (filters.length > 0) {
									for (int i = 0; i < filters.length; i++) {
										String[] f = filters[i].split("=");
										if (f.length > 1) {
											int pos1 = f[0].lastIndexOf("/");
											String d = f[0]
													.substring(pos1 + 1).trim();
											mFieldList.put(d, f[1].trim());
											Log.i("FixedTableQuesionView",
													"initCheckListData fieldList: "
															+ d + ", "
															+ f[1].trim());
										}
									}
								}

								mFieldList.put(fep.getDataName(), mLookupField);

								if (mFieldList.size() > 0) {

									int len = e.getNumChildren();
									String[] fieldsString = new String[mFieldList
											.values().size()];
									mFieldList.values().toArray(fieldsString);

									mCheckListCursor = mDbAdapter.getLookupData(
											mLookupTable, mLookupField,
											fieldsString, len,
											fep.isSortLookupList(),
											fep.getSortType());
								}

							}
						}
					}

				} catch (Exception ae) {
					ae.printStackTrace();
				}

				mDbAdapter.close();
			}
		}

	}

	public ViewGroup getQuestionContents() {
		return (ViewGroup) findViewById(R.id.question_view_content);
	}

	/**
	 * Linear scan of the keys comparing with equals; null when the index has no text cell.
	 */
	private TableTextView getTableTextViewByIndex(FormIndex q) {
		Enumeration<FormIndex> en = mTableTextViewList.keys();
		while (en.hasMoreElements()) {
			FormIndex key = en.nextElement();
			if (key.equals(q))
				return mTableTextViewList.get(key);
		}
		return null;
	}

	/**
	 * Same scan over the widget map; null when the index has no QuestionView cell.
	 */
	public IFormViewQuestionWidget getQuestionViewWidgetByIndex(FormIndex q) {
		Enumeration<FormIndex> en = mQuestionViewList.keys();
		while (en.hasMoreElements()) {
			FormIndex index = en.nextElement();
			if (index.equals(q)) {
				return mQuestionViewList.get(index);
			}
		}
		return null;
	}

	/**
	 * Marks the text cell for index as selected; for a score card question the whole TableRow
	 * holding the card is selected instead. The previous selection is cleared first, and selecting
	 * the same view again does nothing.
	 */
	public void setSelectedCell(FormIndex index) {
		View table = getTableTextViewByIndex(index);
		if (table == null) {
			// may be score card.
			table = getTableScoreCardByIndex(index);
			if (table != null && table.getParent() instanceof TableRow) {
				table = (TableRow) table.getParent();
			}
		}
		if (table != null && table != lastSelected) {
			if (lastSelected != null) {
				lastSelected.setSelected(false);
				lastSelected = null;
			}
			table.setSelected(true);
			lastSelected = table;
		}

	}

	/**
	 * Clears whatever is selected; index is not consulted.
	 */
	public void clearSelectedCell(FormIndex index) {

		if (lastSelected != null) {
			lastSelected.setSelected(false);
			lastSelected = null;
		}

	}

	/**
	 * Refreshes one cell after its answer changed: a text cell gets the formatted value or a
	 * single space, and a QuestionView widget gets a fresh prompt. Score cards are only logged
	 * here; setAnswer updates them.
	 */
	public void setAnswerForCell(FormIndex index, FormEntryModel m) {
		Log.i("FixedTableQuesionView", "setAnswerForCell ");
		TableTextView table = getTableTextViewByIndex(index);
		View widget = getTableScoreCardByIndex(index);
		if (table != null) {

			FormEntryPrompt fp = m.getQuestionPrompt(index);
			if (fp.getAnswerText() == null || fp.getAnswerText().equals("")) {
				String s = " ";
				table.setText(s);
			} else {
				table.setText(getFormatValue(fp));
				Log.i("FixedTableQuesionView", "setAnswerForCell text: " + getFormatValue(fp));
			}
		} else {
			if (widget instanceof ScoreCardView) {
				Log.i("FixedTableQuesionView", "setAnswerForCell scoreCardView instanceof ScoreCardView");
			}
		}

		IFormViewQuestionWidget qv = getQuestionViewWidgetByIndex(index);
		if (qv != null) {
			Log.i("FixedTableQuesionView", "setAnswerForCell widget:" + qv);
			qv.setAnswer(m.getQuestionPrompt(qv.getQuesionView()
					.getFormIndex()));
		}

	}

	/**
	 * True when any of the three index maps has a cell for q.
	 */
	public boolean containsQuestion(FormIndex q) {
		return (getTableTextViewByIndex(q) != null
				|| getQuestionViewWidgetByIndex(q) != null || getTableScoreCardByIndex(q) != null);

	}

	/**
	 * Syncs every row of rowElement with the model. Existing cells get visibility, enabled state
	 * and answers updated; in a plain table, cells with no view yet are built into a new row
	 * appended to the table. Score card rows are shown or hidden by relevance, and the card is
	 * repainted once if any answer or row visibility changed. Rows whose node is gone are then
	 * removed by clearEmptyRows.
	 */
	public void setAnswer(TreeIndexElement rowElement, FormEntryModel mFormEntryModel) {
		TableRow tr;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		
		mFormEntryModel.getCaptionPrompt(mFormIndex).toEntryPrompt();

		IAnswerData answer;
		IAnswerData newAnswerValue;
		TableRow cellRow;
		int oldVisibilit;

		boolean scoreCardAnswerChange = false;

		for (int i = 0; i <rowElement.getNumChildren() ; i++) {
			TreeIndexElement r = rowElement.getChildAt(i);
			if ( r.isLeaf()) {
				continue; // leaf children of the table are not rows
			}
			
			// inflate the layout, alternating row styles
            if (Integer.valueOf(i % 2).equals(0)) {
                // A fresh row is inflated for each row element but is added to the table only if
                // new cells were put in it.
                tr = (TableRow)inflater.inflate(R.layout.tablet_fixed_table_row_0, null,
                        true);
            } else {
                tr = (TableRow)inflater.inflate(R.layout.tablet_fixed_table_row_1, null,
                        true);
            }
         
			boolean hasContent = false;
			
			View cellView;
			for (int j = 0; j < r.getNumChildren(); j++) {
				TreeIndexElement cellElement = r.getChildAt(j);
				FormIndex index = cellElement.getValue();
				
				// A dummy or index-less cell ends the whole update, including clearEmptyRows and
				// the score card repaint below; dummies are the padding cells the grid builders
				// add.
				if(index ==null || cellElement.getName().equals("dummy")) {
					Log.i("FixedTableQuesionView", "setAnswer exit due to cell [" + cellElement.getName()+"] of " + r.getName());
					return;
				}
				FormEntryPrompt fepCell = mFormEntryModel.getQuestionPrompt(index);

				if ( cellElement.isLeaf() && fepCell.getTreeElement()!= null)
				{ 
					TableTextView ttv;
					ttv = getTableTextViewByIndex(index);
					IFormViewQuestionWidget itw;
					itw = getQuestionViewWidgetByIndex(index);
					
					Log.i("FixedTableQuesionView", "setAnswer "+ (fepCell.getTreeElement().isVisible() ? "show " :"hide ") +  ", hideInMobile:"+fepCell.getTreeElement().hideInMobile + ", " +index.getReference());
					
					if ( itw!= null)
					{
						QuestionView vw = itw.getQuesionView().getExtraQv();

						// Hidden or mobile-hidden cells become INVISIBLE rather than GONE, so they
						// keep their space and the columns stay aligned; a linked caption label
						// follows the same state.
						if ( fepCell.getTreeElement().isVisible() && !fepCell.getTreeElement().hideInMobile)
						{
							((View)itw).setVisibility(View.VISIBLE);
							if ( vw != null && vw.getWidgetClass() instanceof TableLabelWidget)
								 ((View)vw.getWidgetClass()).setVisibility(View.VISIBLE);
						}
						else
						{
							((View)itw).setVisibility(View.INVISIBLE);
							if ( vw != null && vw.getWidgetClass() instanceof TableLabelWidget)
								 ((View)vw.getWidgetClass()).setVisibility(View.INVISIBLE);
						}
						
						
						// A cell whose enabled state changed is rebuilt from the current prompt,
						// and itw then points at the new widget.
						if ( fepCell.getTreeElement().isEnableChanged()) {
							itw = reCreateCellByIndex(fepCell,index);
						}
					}
					else
						Log.i("FixedTableQuesionView", "setAnswer widget = null " + index.getReference());
					
					
					View scc = getTableScoreCardByIndex(index);
					if ( ttv != null) {
						if (fepCell.getAnswerText()!=null && !fepCell.getAnswerText().equals("")) {
							ttv.setText(getFormatValue(fepCell));
						} else {
							ttv.setText(" ");
						}	
					}

					else if ( scc instanceof ScoreCardView ) {
						ScoreCardView scv = (ScoreCardView)scc;
						if ( CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
							Log.i("FixedTableQuesionView", "setAnswer ScoreCardView: "+fepCell.getDataName()+", relevant: "+ mFormEntryModel.isIndexRelevant(scv.getFormIndex()));
							
						answer = scv.getAnswer();
						newAnswerValue = fepCell.getAnswerValue();

						cellRow = (TableRow) scv.getParent();
						oldVisibilit = cellRow.getVisibility();
						boolean answerChanged = false;
						// Changed when exactly one side is null, or when both exist and neither
						// the values nor the display texts match; equal display text counts as
						// unchanged even if the values differ.
						if((answer !=null && newAnswerValue==null)
								|| (newAnswerValue !=null && answer==null)
								|| (newAnswerValue !=null && answer!=null
								&&  
								!(answer.getValue().equals(newAnswerValue.getValue())
								  || answer.getDisplayText().equals(newAnswerValue.getDisplayText())))){
								  //special for location widget, value vs displaytext.
							answerChanged = true;
						}
							
						scv.setAnswer(fepCell);
						// Irrelevant score card rows leave the layout with zero minimum height;
						// relevant ones get the standard row height back.
						if ( mFormEntryModel.isIndexRelevant(scv.getFormIndex()))
						{
						    cellRow.setVisibility(View.VISIBLE);
						    setRowMinHeight((TableRow)scv.getParent()); 
						} 
						else
						{
							cellRow.setVisibility(View.GONE);
							((TableRow)scv.getParent()).setMinimumHeight(0);
						}
					
						
						// Latches: once one card has changed, later cards are not compared again.
						if ( !scoreCardAnswerChange)
						{
							scoreCardAnswerChange = answerChanged || ( oldVisibilit != cellRow.getVisibility());
							
							if ( scoreCardAnswerChange)
							{
								Log.i("FixedTableQuesionView", "setAnswer ScoreCardView " + fepCell.getDataName() +  ", new:"+(newAnswerValue!=null ? newAnswerValue.getDisplayText() : "null")
										+", old:"+ (answer!=null ? answer.getDisplayText():"null")
										+", newVisb:" + scv.getVisibility()
										+", oldVisb:" + oldVisibilit);
							}
						}
					}
						
					else if ( scc instanceof doFormsEditText ) {
						// A score card comment field is refreshed from the model through its own
						// index.
						doFormsEditText det = (doFormsEditText)scc;
						fepCell = mFormEntryModel.getQuestionPrompt(det.getFormIndex());
						if ( CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
							Log.i("FixedTableQuesionView", "setAnswer doFormsEditText: "+fepCell.getDataName() +", value: "+ fepCell.getAnswerText());
						det.setText(fepCell.getAnswerText());
					}
					else if ( itw!= null) {
						fepCell = mFormEntryModel.getQuestionPrompt(itw.getQuesionView().getFormIndex());
						
						if ( CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
							Log.i("FixedTableQuesionView", "setAnswer QuestionView: "+fepCell.getDataName() +", value: "+ fepCell.getAnswerText());
						
						// only set the answer when it differs from the one shown
						answer = itw.getQuesionView().getAnswer();
						newAnswerValue = fepCell.getAnswerValue();
						// The widget gets the new answer only when it differs by the same rule as
						// the score cards.
						if(answer !=null && newAnswerValue==null
								|| (newAnswerValue !=null && answer==null
								|| (newAnswerValue !=null && answer!=null
								&&  !(answer.getValue().equals(newAnswerValue.getValue()) || answer.getDisplayText().equals(newAnswerValue.getDisplayText())))))
								  //special for location widget, value vs displaytext.
						{
							Log.i("FixedTableQuesionView", "setAnswer to new: " + fepCell.getAnswerText() +", old:"+(answer!=null?answer.getDisplayText():"null"));
							itw.setAnswer(fepCell);	
						}
					}
					else if( bJLLGrid || bScoreCard) {
						Log.i("FixedTableQuesionView", "setAnswer widget = null in grid ref:" + index.getReference());
					} else {
							// A plain-table cell not yet shown is built at its saved column width
							// and marks the row for adding.
							TableRow.LayoutParams params = new TableRow.LayoutParams(mColumnWidths[j], LayoutParams.FILL_PARENT);
	
							cellView = createTableCellNew(fepCell, index, qvChangeListener);
							tr.addView(cellView, params);
							hasContent = true;
						}
				}	
				else
					Log.i("FixedTableQuesionView", "setAnswer "+ fepCell.getIndex().getReference() +", getTreeElement:" + fepCell.getTreeElement());
			}

			if (hasContent) {
				TableLayout tbl = (TableLayout) findViewById(R.id.table_body);

				tbl.addView(tr, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT));
				
				// The row number cell is added for the new row; when that number needs a different
				// width, as row 10 after row 9, the stored width changes and resetColumnWidths
				// recomputes every column.
				if ( bRowCountDisplay) {
					TextView rowCountText = (TextView)inflater.inflate(R.layout.tablet_fixed_table_row_count, null, true);
					// reset count column width based on the row number's digits
					int rowCountWidth = getCountColWidth(i+1);
                    rowCountText.setText(String.valueOf(i+1));
					tr.addView(rowCountText,0, new TableRow.LayoutParams(rowCountWidth,  LayoutParams.FILL_PARENT));
					if ( countColWidth != rowCountWidth) {
						countColWidth = rowCountWidth;
						resetColumnWidths();
					}
				}
				// Borders and blanked zero-width columns are redone for the changed table.
				setTableBackgroundDrawable(BorderStyle.ALL);
				setDummyForZeroColumnWidth();
			}
		}
		clearEmptyRows();
		
		if ( bScoreCard && scoreCardAnswerChange)
			invalidateScoreCard(BorderStyle.ALL);
	}

    
    /**
     * Shows the error text below the table, or hides the message when error is null or empty.
     */
    public void setError(String error) {
    	TextView tv = (TextView) findViewById(R.id.error_message);

    	Log.i("FixedTableQuesionView","setError error:" + error);
    	
        if (StringUtils.isNullOrEmpty(error)) {
        	tv.setText("");
        	tv.setVisibility(View.GONE);
        } else {
            tv.setText(error);
            tv.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Before printing, hides visible data rows in which no QuestionView cell has display text,
     * then repaints borders if any row was hidden. Row 0 is skipped as the header.
     */
    public void setRowPrintable() {
		boolean found = false;

		TableLayout table = (TableLayout) findViewById(R.id.table_body);
		  
		// Starts at 1 and grows per hidden row, so a value above 1 means the table changed.
		int rowNumber =1;
		Log.i("FixedTableQuesionView", "setRowPrintable " + mFormIndex.getReference());
		
		try {
			for (int rc = 1; rc < table.getChildCount(); rc++) {
				TableRow rielement = (TableRow) table.getChildAt(rc);
				
				if ( rielement.getVisibility() == View.VISIBLE) {
					found = true;

					for (int elementCount = 0; elementCount < rielement.getChildCount(); elementCount++) {
						View child = rielement.getChildAt(elementCount);
						if ( child instanceof QuestionView ) {
				            
							 QuestionView qvTemp = (QuestionView)child;
							 FormEntryPrompt prompt = qvTemp.getFormEntryPrompt();
							 {
								IAnswerData answer = prompt.getAnswerValue(); 
								if( answer != null && !StringUtils.isNullOrEmpty(answer.getDisplayText())) {
						           found = false;
						           break;
					          }					
							}	
						}			
					}		
					
					if ( found) {
							rielement.setVisibility(View.GONE);
							rielement.setMinimumHeight(0);
							Log.i("FixedTableQuesionView", "setRowPrintable hide empty row["+rc+"]");
							rowNumber++;
					} 
				
				}	
			}
 
			if ( rowNumber > 1)
				setTableBackgroundDrawable(BorderStyle.ALL);
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Shows only the rows whose last QuestionView cell satisfies the heading's checklist
     * condition, evaluated in that cell's context with its answer as the candidate value.
     */
    public void setRowVisible() {
		String condition;
		String oneAndCond = "";
        FormEntryPrompt fep = mFormEntryModel.getCaptionPrompt(mFormIndex).toEntryPrompt();
		condition = fep.getTreeElement().getChecklistCond();
		// With show-all-when-blank, the outer characters are stripped and each "and" part
		// comparing with a /data path becomes "(isEmpty(path) or part)", so a blank source
		// question matches every row: "(x = /data/q and y = 2)" becomes "(isEmpty( /data/q ) or x
		// = /data/q ) and  y = 2".
		if ( fep.getTreeElement().isShowAllWhenQuesBlank() && !StringUtils.isNullOrEmpty(condition)) {
			String[] subcondition = condition.substring(1, condition.length()-1).split("and");
			
			for ( String temp : subcondition) {
				boolean bContain = temp.contains("=");
				if ( bContain) {
					String[] newCnd = temp.split("=");
					if ( newCnd[1].contains("/data")) {
						oneAndCond = oneAndCond + (oneAndCond.equals("")? "" : " and ") + "(isEmpty("+ newCnd[1]+") or "+temp+")";
					} else
						oneAndCond = oneAndCond + (oneAndCond.equals("")? "" : " and ") + temp;
				} else
					oneAndCond = oneAndCond + (oneAndCond.equals("")?"":" and ") + temp;
			}
			
			Log.i("FixedTableQuesionView", "setRowVisible newCond:" + oneAndCond);
			
			if ( !oneAndCond.equals("")) 
				condition = oneAndCond;
		}
		
		//use condition instead of combobox/radiobutton
		if ( mUseCheckList) {  
			// Only checklist tables with a condition are filtered; other tables keep their rows as
			// they are.
			if ( condition != null && !"".equals(condition)) {

				TableLayout table = (TableLayout) findViewById(R.id.table_body);

				Log.i("FixedTableQuesionView", "setRowVisible condition:"+condition);
				  
				XPathConditional xpQuestion;
				try {
					xpQuestion = new XPathConditional(condition);
					FormDef formDef = mFormEntryModel.getForm();
					
					boolean tableVisibleChanged = false;

					for (int rc = 0; rc < table.getChildCount(); rc++) {
						TableRow rielement = (TableRow) table.getChildAt(rc);
						QuestionView qvTemp = null;
	
						for (int elementCount = 0; elementCount < rielement
								.getChildCount(); elementCount++) {
							View child = rielement.getChildAt(elementCount);
							if ( child instanceof QuestionView ) {
								qvTemp = (QuestionView)child;
							}
						}
				
					// Rows without a QuestionView, such as the header, are left untouched.
					if ( qvTemp != null ) {
						EvaluationContext ec = new EvaluationContext(formDef.exprEvalContext, qvTemp.getFormIndex().getReference());
					    ec.isConstraint = true;
					    IAnswerData answervalue = qvTemp.getFormEntryPrompt().getAnswerValue();
					    ec.candidateValue = answervalue;
					
					    Object derivationObj = null;
					
					    derivationObj = xpQuestion.evalRaw(formDef.getInstance(), ec);
					    int oldrielementVisibility = rielement.getVisibility();
						// Any result other than Boolean true hides the row and drops its minimum
						// height.
						if (derivationObj instanceof Boolean && (Boolean)derivationObj) {
							rielement.setVisibility(View.VISIBLE);
							setRowMinHeight(rielement);
						} else {
							rielement.setVisibility(View.GONE);
							rielement.setMinimumHeight(0);
						}
						
						if ( oldrielementVisibility!=rielement.getVisibility())
						{
							Log.i("FixedTableQuesionView", "setRowVisible change at:" +qvTemp.getFormIndex().getReference() + ", "+ (((Boolean)derivationObj)?"show":"hide"));
							tableVisibleChanged = true;
						}
					}
				}	
					// Borders are repainted only when some row's visibility flipped.
					if ( tableVisibleChanged) 
						setTableBackgroundDrawable(BorderStyle.ALL);
						
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

    /**
     * Refreshes plain-table header text from the first data row: each column shows its question's
     * caption, with a red asterisk when required, or nothing when the question is not visible.
     * Grids, score cards and tables without a data row are left alone.
     */
    public void setTableHeaderVisibility() {
    	TableLayout table = (TableLayout) findViewById(R.id.table_body);
    	Log.i("FixedTableQuesionView", "setTableHeaderVisibility getChildCount:" + table.getChildCount());
    	if ( !bButtonGrid && !bScoreCard && !bJLLGrid && table.getChildCount() > 1) {
    		TableRow headerRow = (TableRow) table.getChildAt(0);
    		TableRow firstRow = (TableRow) table.getChildAt(1);
    		for (int j = 0; j < headerRow.getChildCount(); j++) {
    			View header = headerRow.getChildAt(j);
    			if ( header instanceof TextView) {
    				TextView headerText = (TextView) header;
    				View cell = firstRow.getChildAt(j);
    				if ( cell instanceof QuestionView) {
    					FormEntryPrompt prompt = ((QuestionView) cell).getFormEntryPrompt();
    					String longText = prompt.getLongText();
    					String label = CommonUtils.getInstance().processSpecialChars(longText);
    					// mark required columns with a red asterisk
    					if ( prompt.isRequired() && !prompt.isRequiredCond() || prompt.isTemplateRequired()) {
    						label = label + "<font color=\"red\">*</font>";
    					}
    					if ( prompt.getTreeElement().isVisible()) {
    						headerText.setText(CommonUtils.getInstance().fromHtml(label));
    					} else {
    						headerText.setText("");
    					}
    				}
    			}
    		}
    	}
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // Restores only this view's own saved state, not that of its cell views.
        dispatchThawSelfOnly(container);
    }

    /**
     * Vertical position of the selection: this view's top plus the top of the selected row, or of
     * the row holding a selected cell; just this view's top when nothing is selected.
     */
    public int getCellTop() {
    	
    	if (lastSelected instanceof TableRow) {
        	Log.i("FixedTableQuesionView", "getCellTop lastSelected:" + lastSelected + ", getTop()+ lastSelected.getTop(): " + (getTop()+lastSelected.getTop()));
    		return getTop()+lastSelected.getTop();
    	} else if ( lastSelected != null){
    		Log.i("FixedTableQuesionView", "getCellTop getTop() + lastSelected.getTop():" + (getTop()+ ((View)lastSelected.getParent()).getTop()));
    		return getTop()+ ((View)lastSelected.getParent()).getTop();
    	} else {
        	Log.i("FixedTableQuesionView", "getCellTop getTop():" + getTop());
    		return getTop();
    	}
    } 
    
    
    /**
     * After a width change, columns exactly as wide as the old layout or wider than the new one
     * are remeasured: the width becomes the widest label or text in the column, capped at the new
     * width. A 900 column on an old 900 layout with a 400 caption becomes 400 after shrinking to
     * 600. Columns with no such cell keep their width.
     */
    void resetColumnHasScreenWidth()  {
    	
    	int newScreenWidth = this.getLayoutWidth();
    	Log.i("FixedTableQuesionView", "resetColumnHasScreenWidth mScreenWidth:" + mScreenWidth + ", newScreenWidth:" + newScreenWidth);
    	boolean bColumnExceedScreenWidth[] = new boolean[mColumnWidths.length];
    	int expectedColumnWidth[] = new int[mColumnWidths.length];
        for (int j = 0; j < mColumnWidths.length; j++) {
        	expectedColumnWidth[j] = 0;
        	if ( mColumnWidths[j] == mScreenWidth || mColumnWidths[j]>newScreenWidth) {
        		Log.i("FixedTableQuesionView", "resetColumnHasScreenWidth need to reset :[" + j + "]" );
        		bColumnExceedScreenWidth[j] = true;
        	} else
        		bColumnExceedScreenWidth[j] = false;
        }
    	
		final float scale = getContext().getResources().getDimension(R.dimen.shading_padding);

		int expectWDForScreenWidth;
		int newColNumber;
		
		TableLayout allTableContentLayout = (TableLayout) findViewById(R.id.table_body);

		for (int i = 0; i < allTableContentLayout.getChildCount(); i++) {
			TableRow cellRow = (TableRow) allTableContentLayout.getChildAt(i);
			for (int j = 0; j < cellRow.getChildCount(); j++) {
				newColNumber = j;
				// Child 0 is the row number when bRowCountDisplay is on, so child j maps to column
				// j-1.
				if (bRowCountDisplay) {
					if ( j==0)
						continue;
					newColNumber = j-1;
				}				
				
				View widget = cellRow.getChildAt(j);
				
				if (widget != null && bColumnExceedScreenWidth[newColNumber]) {
					if (widget instanceof QuestionView) {
						if( ((QuestionView)widget).getWidgetClass() instanceof TableLabelWidget) {
							TableLabelWidget tlw = (TableLabelWidget)((QuestionView)widget).getWidgetClass();
						    
							mFormEntryModel.getQuestionPrompt(((QuestionView) widget).getFormIndex());
							TextView captionText = tlw.getQuestionText();
				
							int padding = tlw.getPaddingLeft()+tlw.getPaddingRight();
							expectWDForScreenWidth = getBoundWidthNew(captionText ) + padding;
							Log.i("FixedTableQuesionView", "resetColumnHasScreenWidth TableLabelWidget captionText: "+captionText.getText() + ", expectedWidth["+ j + "]: " + expectedColumnWidth[newColNumber]  + ", newScreenWidth: " + newScreenWidth + ", boundWidth: " + expectWDForScreenWidth);

							if (expectWDForScreenWidth>newScreenWidth) 
								expectWDForScreenWidth = newScreenWidth;
							
							expectedColumnWidth[newColNumber] = Math.max(expectedColumnWidth[newColNumber], expectWDForScreenWidth);
						}
					} else if (widget instanceof TextView) {
						TextView col = (TextView) widget;
						String captionText = col.getText().toString();
				          
						expectWDForScreenWidth = getBoundWidthNew(col) + (int) (2 * scale);
						
						Log.i("FixedTableQuesionView", "resetColumnHasScreenWidth TextView captionText: "+captionText + ", expectedWidth["+ newColNumber + "]: " + expectedColumnWidth[newColNumber] + ", newScreenWidth: " + newScreenWidth + ", boundWidth: " + expectWDForScreenWidth);
						if (expectWDForScreenWidth>newScreenWidth) 
							expectWDForScreenWidth = newScreenWidth;
					
						expectedColumnWidth[newColNumber] = Math.max(expectedColumnWidth[newColNumber], expectWDForScreenWidth);
					}
				}
			}
		}

        for (int i = 0; i < allTableContentLayout.getChildCount(); i++) {
            TableRow cellRow = (TableRow) allTableContentLayout.getChildAt(i);
            for (int j = 0; j < cellRow.getChildCount(); j++) {
                newColNumber = j;
                if (bRowCountDisplay) {
                    if ( j==0)
                        continue;
                    newColNumber = j-1;
                }               
                
                View widget = cellRow.getChildAt(j); 
                // Only columns that got a measured width different from the stored one change; the
                // new width is saved and applied cell by cell.
                if ( expectedColumnWidth[newColNumber]>0 && mColumnWidths[newColNumber]!= expectedColumnWidth[newColNumber]){
         
	               Log.i("FixedTableQuesionView","resetColumnHasScreenWidth [" + newColNumber + "]:"+mColumnWidths[newColNumber]+"->"+expectedColumnWidth[newColNumber]);
				   TableRow.LayoutParams params = (TableRow.LayoutParams)widget.getLayoutParams();
				   
				   mColumnWidths[newColNumber] = expectedColumnWidth[newColNumber];
				   params.width = mColumnWidths[newColNumber];
				   
				   widget.setLayoutParams(params);
	 	        }	
 	         }
         }
    }
	/**
	 * Button grid widths: each column becomes the widest button bitmap among its ActionWidget and
	 * RetrieveWidget cells, falling back to an equal share of the layout when a bitmap width is
	 * not positive. Widths are rebuilt from zero, sized by the first row's child count, then
	 * applied to ActionWidget cells.
	 */
	void resetColumnHasImageSize() {
		int newWidth = getLayoutWidth();
		Log.i("FixedTableQuesionView","resetColumnHasImageSize mScreenWidth:"+mScreenWidth+", newWidth:"+newWidth);
		
		mColumnWidths = null;
		TableLayout tl = (TableLayout) findViewById(R.id.table_body);
		for(int i=0;i<tl.getChildCount();i++){
			TableRow row = (TableRow) tl.getChildAt(i);
			for(int j=0;j<row.getChildCount();j++){
				if(mColumnWidths==null)
					mColumnWidths = new int[row.getChildCount()];
				View child = row.getChildAt(j);
				if(child instanceof QuestionView){
					QuestionView iqw = (QuestionView)child;
					if(iqw.getWidgetClass() instanceof ActionWidget || iqw.getWidgetClass() instanceof RetrieveWidget){
						int buttonWidth = ((ActionWidget)iqw.getWidgetClass()).getBitmapWidth();
						if(buttonWidth<=0)
							buttonWidth = newWidth/row.getChildCount();
						mColumnWidths[j] = Math.max(mColumnWidths[j], buttonWidth);
					}	
				}
			}
		}
		for(int i=0;i<tl.getChildCount();i++){
			TableRow row = (TableRow) tl.getChildAt(i);
			for(int j=0;j<row.getChildCount();j++){
				View child = row.getChildAt(j);
				if(child instanceof QuestionView){
					QuestionView iqw = (QuestionView)child;
					if(iqw.getWidgetClass() instanceof ActionWidget){
						TableRow.LayoutParams rowLayout = (TableRow.LayoutParams) child.getLayoutParams();
						rowLayout.width = mColumnWidths[j];
						child.setLayoutParams(rowLayout);
					}	
				}
			}
		}
		
	}
	
	//replaces the cells of zero width columns with a header cell
	void setDummyForZeroColumnWidth() {
		// Each zero-width column cell is swapped for a blank header cell that keeps the removed
		// cell's layout params, so the column keeps its place and its zero width. Row number cells
		// are skipped.
		Log.i("FixedTableQuesionView","setDummyForZeroColumnWidth");
		TableLayout tl = (TableLayout) findViewById(R.id.table_body);
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		
		for(int i=0;i<tl.getChildCount();i++){
			TableRow row = (TableRow) tl.getChildAt(i);
			for(int j=0;j<row.getChildCount();j++){
				View child = row.getChildAt(j);
					int colIdx = j;
					if(bRowCountDisplay){
						if(j==0)
							continue;
						colIdx--;
					}
					if(mColumnWidths!=null && colIdx < mColumnWidths.length && mColumnWidths[colIdx]==0){
						TableRow.LayoutParams rowLayout = (TableRow.LayoutParams) child.getLayoutParams();
						row.removeViewAt(j);
						TextView caption = (TextView) inflater.inflate(R.layout.tablet_fixed_table_cell_header, null, true);
						row.addView(caption,j, rowLayout);	
						Log.i("FixedTableQuesionView","setDummyForZeroColumnWidth col:"+j);
					
					}
			}
		}
    }
	
	/**
	 * Re-applies widths after the available width changes. Padding and caption width come first;
	 * score cards then recompute fully, weighted tables recompute from weights, and unequal
	 * caption or free-form grids remeasure full-width columns. Button grids recompute from
	 * bitmaps; others remeasure (without weights) and re-apply shared and stretched widths.
	 * mScreenWidth is updated last so resetColumnHasScreenWidth compares against the previous
	 * width.
	 */
	public void invalidate2(){ 
		super.invalidate(); 
		setTablePadding();
		TextView caption = (TextView)findViewById(R.id.question_text);
		if(caption!=null){
			caption.setWidth(getLayoutWidth());
			if(bScoreCard){
				invalidateScoreCard(BorderStyle.ALL);
			}else{
				if(isUseColumnWeight(0))
					resetColumnWidths();
				else if(mCaptionBasedType==CaptionBasedGridType.COLUMN && !bEquallySpaceColumns){
					resetColumnHasScreenWidth();
					resetAnswerColumnWidths();
				}else if( mCaptionBasedType==CaptionBasedGridType.NONE && !bEquallySpaceColumns){
					resetColumnHasScreenWidth();
				}
				
				if(mColumnWidths!=null){
					if(bButtonGrid){
						resetColumnHasImageSize();
					}else{
						if(!isUseColumnWeight(0))
							resetColumnHasScreenWidth();
						replaceColWidthByMaxWidth();
						fitToWidth();
					}
				}else{
					// Tables with no stored widths only have the first cell of each row
					// invalidated.
					TableLayout tl = (TableLayout) findViewById(R.id.table_body);
					for(int i=0;i<tl.getChildCount();i++){
						TableRow row = (TableRow) tl.getChildAt(i);
						row.getChildAt(0).invalidate();
					}	
				}
			}
			mScreenWidth = getLayoutWidth();
		}
	}
	
	/**
	 * Passes the column width to radio or checkbox widgets so their bitmaps are sized to it; other
	 * views are ignored.
	 */
	public void refreshChooseOneSelectMultiBitmapWidth(View questionCell,int iWidth){
		if (questionCell instanceof QuestionView) {
			QuestionView iqw = (QuestionView) questionCell;
			if (iqw.getWidgetClass() instanceof SelectOneWidget){
				((SelectOneWidget) iqw.getWidgetClass()).setRadioBitmapWidth(iWidth);
			}else if (iqw.getWidgetClass() instanceof SelectMultiWidget) {
				((SelectMultiWidget) iqw.getWidgetClass()).setCheckboxBitmapWidth(iWidth);
			}
		}
	}
	
	/**
	 * Pushes widths onto every cell. Equally spaced: each column becomes the widest stored width,
	 * or mMaxOfMinWidth when a special widget is present, so [120, 200, 80] becomes [200, 200,
	 * 200]; nothing changes when all widths are zero. Otherwise each cell gets its column's stored
	 * width.
	 */
	public void replaceColWidthByMaxWidth() {
		if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
			Log.i("FixedTableQuesionView","replaceColWidthByMaxWidth bEquallySpaceColumns:"+bEquallySpaceColumns+", containsSpecialWidget:"+containsSpecialWidget());
		if(bEquallySpaceColumns){
			TableLayout tl = (TableLayout) findViewById(R.id.table_body);
			int maxWidth = 0;
			boolean bChange = false;
			if(containsSpecialWidget())
			{
				maxWidth = mMaxOfMinWidth;
				bChange = true;
			}
			else
			{
				for(int w:mColumnWidths){
					if(w > maxWidth){
						if(maxWidth==0)
							bChange = true;
						maxWidth = w;	
					}
				}
			}			
			
			if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
				Log.i("FixedTableQuesionView","replaceColWidthByMaxWidth maxWidth:"+maxWidth+", bChange: "+bChange);
			if(bChange){
				for(int i=0;i<tl.getChildCount();i++){
					TableRow row = (TableRow) tl.getChildAt(i);
					for(int j=0;j<row.getChildCount();j++){
						if(j==0 && bRowCountDisplay)
							continue;
						View child = row.getChildAt(j);
						if(child!=null){
							TableRow.LayoutParams rowLayout = (TableRow.LayoutParams) child.getLayoutParams();
							rowLayout.width = maxWidth;
							if(bRowCountDisplay)
								mColumnWidths[j-1] = maxWidth;
							else
								mColumnWidths[j] = maxWidth;
							child.setLayoutParams(rowLayout);
						}
					}
				}
			}
		}else{
			TableLayout tl = (TableLayout) findViewById(R.id.table_body);
			for(int i=0;i<tl.getChildCount();i++){
				TableRow row = (TableRow) tl.getChildAt(i);
				for(int j=0;j<row.getChildCount();j++){
					if(j==0 && bRowCountDisplay)
						continue;
					View child = row.getChildAt(j);
					if(child!=null){
						TableRow.LayoutParams rowLayout = (TableRow.LayoutParams) child.getLayoutParams();
						if(bRowCountDisplay){
							rowLayout.width = mColumnWidths[j-1];
							if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
								Log.i("FixedTableQuesionView","replaceColWidthByMaxWidth ["+i+"]["+j+"]:"+mColumnWidths[j-1]);
						}else{
							rowLayout.width = mColumnWidths[j];
							if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
								Log.i("FixedTableQuesionView","replaceColWidthByMaxWidth ["+i+"]["+j+"]:"+mColumnWidths[j]);
						}
						child.setLayoutParams(rowLayout);
					}
				}
			}
		}
		
	}
	
	//if the columns after the first one are narrower than the rest of the layout width, spreads that width over them in proportion
	public void utilizingFullScreenWidthForScoreCard(int [] showedColWidth) {
        // Works in place on showedColWidth. Layout 1000 with [300, 100, 100, 150]: the options
        // total 350 against 700 left over, so they become 200, 200 and the last 700 - 400 = 300,
        // which absorbs rounding so the sum is exact.
        int newWidth = getLayoutWidth();
        
        Log.i("FixedTableQuesionView", "utilizingFullScreenWidthForScoreCard "
                        + " bEquallySpaceColumns:" + bEquallySpaceColumns
                        + ", bUtilizingFullScreenWidth:"
                        + bUtilizingFullScreenWidth + ", newWidth: "
                        + newWidth);
        int totalShowed = 0;
        int firstColumnLength = 0;
        for (int k = 0; k < showedColWidth.length; k++) {
                if (k == 0) {
                        firstColumnLength = showedColWidth[0];
                        continue;
                }
                totalShowed = totalShowed + showedColWidth[k];

        }
        newWidth = newWidth - firstColumnLength;

        boolean bNeedToChange = totalShowed < newWidth;
        Log.i("FixedTableQuesionView",
                        "utilizingFullScreenWidthForScoreCard totalShowed: "
                                        + totalShowed + ", newWidth without first column: " + newWidth
                                        + ", bNeedToChange: " + bNeedToChange);

        
        if (bNeedToChange) {
                int totalWidth = 0;
                for (int i = 0; i < showedColWidth.length; i++) {
                        if (i > 0) {
                                // The product is divided in integer arithmetic before being stored
                                // in the float.
                                float width = showedColWidth[i] * newWidth / totalShowed;
                                Log.i("FixedTableQuesionView",
                                                "utilizingFullScreenWidthForScoreCard Bef showedColWidth["
                                                                + i + "]:" + showedColWidth[i] + ", width:"
                                                                + width);
                                if (i == showedColWidth.length - 1)
                                        showedColWidth[i] = newWidth - totalWidth;
                                else
                                        showedColWidth[i] = Float.valueOf(width).intValue();

                                totalWidth = totalWidth + showedColWidth[i];
                                Log.i("FixedTableQuesionView",
                                                "utilizingFullScreenWidthForScoreCard Aft showedColWidth["
                                                                + i + "]:" + showedColWidth[i]+" by SRC ");
                        }
                }
        }

	}
	/**
	 * Window width minus container padding and the table body's padding; score cards ignore the
	 * table padding. While printing, except for action 31, the print width is used instead.
	 */
	public int getLayoutWidth() {
		Activity activity = (Activity)getContext();
		int padding = ((int) getResources().getDimension(R.dimen.inside_widget_container_padding_left)+(int) getResources().getDimension(R.dimen.inside_widget_container_padding_right));
		TableLayout tl = (TableLayout) findViewById(R.id.table_body);	
		
		int newWidth = activity.getWindowManager().getDefaultDisplay().getWidth()-padding - tl.getPaddingLeft()-tl.getPaddingRight();
		if(bScoreCard){
			getResources().getDimension(R.dimen.shading_border_width);
			newWidth = activity.getWindowManager().getDefaultDisplay().getWidth() - padding;
		}
		if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
			Log.i("FixedTableQuesionView", "getLayoutWidth "+newWidth);
		//for print
		if(CommonUtils.getInstance().isPrinting(getContext())&&((FormEntryTabletActivity)getContext()).mFepForPrinting!=null)
		{
			if(((FormEntryTabletActivity)getContext()).mFepForPrinting.getAction()!=31)
			{
				newWidth = CommonUtils.getInstance().getPrintWidth(getContext());
				Log.i("FixedTableQuesionView", "getLayoutWidth change newWidth for PRINTING:"+newWidth);
			}
		}
		return newWidth;
	}
	
	/**
	 * Stretches columns proportionally when fitting is on and their total is below the target
	 * (layout width times mAdjustWidth, minus any row number column), or otherwise resets each
	 * cell to its stored width. Wider tables are never shrunk here. Stretched widths reach the
	 * cells and bitmaps but not mColumnWidths, so each call starts from the unstretched widths.
	 */
	public void fitToWidth() {
		TextView caption = (TextView)findViewById(R.id.question_text);
        int newWidth = (int) (getLayoutWidth() * mAdjustWidth);
        if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
        	Log.i("FixedTableQuesionView","fitToWidth START name:"+caption.getText().toString()+", bEquallySpaceColumns:"+bEquallySpaceColumns+", containsSpecialWidget: "+containsSpecialWidget()+", isFitToWidth: "+isFitToWidth()+", mColumnWidths.length: "+mColumnWidths.length+", newWidth: "+newWidth);
        if(bRowCountDisplay)
        {
        	newWidth = newWidth - countColWidth;
        	if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
        		Log.i("FixedTableQuesionView","fitToWidth bRowCountDisplay=true countColWidth:"+countColWidth+", change newWidth:"+newWidth);
        }
        
        TableLayout tl = (TableLayout) findViewById(R.id.table_body);
        int adjustWidths[] = new int[mColumnWidths.length];
        int orgTotal = 0;
        for (int i = 0; i < mColumnWidths.length; i++)
        {
            orgTotal += mColumnWidths[i];
        }


        // With fitting off nothing is touched. With it on, only a total below the target is
        // stretched; the other two cases just log and fall through to the reset.
        if (isFitToWidth()) {
        	Log.i("FixedTableQuesionView","fitToWidth newWidth: "+newWidth+", orgTotal:"+orgTotal);
        	boolean bDoCalcule = false;
            if (orgTotal < newWidth) {
            	bDoCalcule = true;
            	Log.i("FixedTableQuesionView","fitToWidth case 1: LESS THAN SCREEN WIDTH");
            }
            else if(orgTotal > newWidth && true==bEquallySpaceColumns && !containsSpecialWidget())
	        {
	            Log.i("FixedTableQuesionView","fitToWidth case 2: GREATER THAN SCREEN WIDTH AND NO SPECIAL WIDGET : DO NOTHING");
	        }
	        else
	        {
	        	Log.i("FixedTableQuesionView","fitToWidth case 3: DO NOTHING");
	        }
            
			if (bDoCalcule && orgTotal!=newWidth) {
				int totalWidth = 0;
				for (int i = 0; i < mColumnWidths.length; i++) {
					// Widths [100, 200] with target 600: the first gets 100 * 600 / 300 = 200 and
					// the last 600 - 200 = 400, so the columns fill the target exactly.
					float width = mColumnWidths[i] * newWidth / orgTotal;
					int oldWidth = mColumnWidths[i];
					if ( i == mColumnWidths.length - 1 )
						adjustWidths[i] = newWidth - totalWidth;
					else
					{
						adjustWidths[i] = Float.valueOf(width).intValue();
						totalWidth += adjustWidths[i];
					}
					
					int newWidth2 = adjustWidths[i];
					if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
						Log.i("FixedTableQuesionView","fitToWidth ["+i+"] FROM:"+oldWidth+(orgTotal>newWidth?" SHRINK TO ":" EXPAND TO ")+newWidth2);
				}
				
				// adjust scaled width including widget inside cell
				for(int i=0;i<tl.getChildCount();i++){
					TableRow row = (TableRow) tl.getChildAt(i);
					for(int j=0;j<row.getChildCount();j++){
						if(j==0 && bRowCountDisplay)
							continue;
						View child = row.getChildAt(j);
						if(child!=null){
							TableRow.LayoutParams rowLayout = (TableRow.LayoutParams) child.getLayoutParams();
							if(bRowCountDisplay)
								rowLayout.width = adjustWidths[j-1];
							else
								rowLayout.width = adjustWidths[j];
							refreshChooseOneSelectMultiBitmapWidth(child,rowLayout.width);
							child.setLayoutParams(rowLayout);
						}
					}
				}
			}
			else//reset to original widths
			{
				Log.i("FixedTableQuesionView","fitToWidth reset to original widths");
				for(int i=0;i<tl.getChildCount();i++){
					TableRow row = (TableRow) tl.getChildAt(i);
					for(int j=0;j<row.getChildCount();j++){
						if(j==0 && bRowCountDisplay)
							continue;
						View child = row.getChildAt(j);
						if(child!=null){
							TableRow.LayoutParams rowLayout = (TableRow.LayoutParams) child.getLayoutParams();
							if(bRowCountDisplay)
								rowLayout.width = mColumnWidths[j-1];
							else
								rowLayout.width = mColumnWidths[j];
							refreshChooseOneSelectMultiBitmapWidth(child,rowLayout.width);
							child.setLayoutParams(rowLayout);
						}
					}
				}
			}
		}
        if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
        	Log.i("FixedTableQuesionView","fitToWidth END");
	}
	
	/**
	 * Finds the cell next to index. RIGHT: the next cell in the row, or the first data cell of the
	 * next row when index is in the last column; with no next row the current index is returned.
	 * DOWN: the first later-row cell at the same child position with a different index. Null when
	 * nothing matches.
	 */
	public FormIndex getRelatedCellByIndex(FormIndex index,TreeElement.ACTION_JUMP jump) {
		TableLayout tl = (TableLayout) findViewById(R.id.table_body);
		boolean isMatch = false;
		int jumpRow = 0;
		int jumpCol = 0;
		FormIndex retIndex = null;
		for(int i=0;i<tl.getChildCount();i++){
			TableRow row = (TableRow) tl.getChildAt(i);
			for(int j=0;j<row.getChildCount();j++){
				if(j==0 && bRowCountDisplay)
					continue;
				View child = row.getChildAt(j);
				if(child instanceof QuestionView){
					QuestionView cell = (QuestionView) child;
					if(!isMatch && index.equals(cell.getFormIndex())){
						isMatch = true;
						jumpRow = i;
						jumpCol = j;
					}
					if(isMatch){
						if(jump == TreeElement.ACTION_JUMP.RIGHT){
							//stays on the current cell when there is no next one
							View nextCell = child;
							if(jumpCol+1<row.getChildCount()){
								nextCell = row.getChildAt(jumpCol+1);
							}else if(jumpRow+1<tl.getChildCount()){
								int nextJ = 0;
								if(bRowCountDisplay)
									nextJ = 1;
								jumpCol = nextJ;
								row = (TableRow) tl.getChildAt(jumpRow+1);
								nextCell = row.getChildAt(nextJ);
								Log.i("FixedTableQuesionView","getRelatedCellByIndex "+jump+" jump NEXT row at last column");
								jumpRow = jumpRow+1;
							}
							if(nextCell instanceof QuestionView){
								retIndex = ((QuestionView) nextCell).getFormIndex();
								break;
							}
						}
						else if(jump == TreeElement.ACTION_JUMP.DOWN && i>jumpRow){
							if(jumpCol<row.getChildCount()){								
								View nextCell = row.getChildAt(jumpCol);
								if(nextCell instanceof QuestionView){								
									if(!index.equals(((QuestionView) nextCell).getFormIndex())){
										retIndex = ((QuestionView) nextCell).getFormIndex();
										break;
									}
									else
										continue;
								}
							}
						}
					}
					
				}
			}
			if(retIndex!=null)
				break;
		}
		Log.i("FixedTableQuesionView","getRelatedCellByIndex "+jump+", ret:"+((retIndex!=null)?retIndex.getReference():"null"));
		return retIndex;
	}


	/**
	 * Replaces the answer cell for formIndex (not its caption label) with one built from mFEP,
	 * keeping the column width and the old background, and returns the new widget, which
	 * createTableCellNew re-registers under the same index. Null when no such cell exists.
	 */
	public IFormViewQuestionWidget reCreateCellByIndex(FormEntryPrompt mFEP,
			FormIndex formIndex) {
		TableLayout tl = (TableLayout) findViewById(R.id.table_body);
		IFormViewQuestionWidget ret = null;
		for(int i=0;i<tl.getChildCount();i++){
			TableRow row = (TableRow) tl.getChildAt(i);
			for(int j=0;j<row.getChildCount();j++){
				if(j==0 && bRowCountDisplay)
					continue;
				View child = row.getChildAt(j);
				if(child instanceof QuestionView){
					QuestionView cell = (QuestionView) child;
					if(formIndex.equals(cell.getFormIndex()) && !(cell.getWidgetClass() instanceof TableLabelWidget)){
						row.removeView(child);
						TableRow.LayoutParams rowLayout = new TableRow.LayoutParams(mColumnWidths[bRowCountDisplay ? j-1 : j], TableRow.LayoutParams.FILL_PARENT);
						child = createTableCellNew(mFEP,formIndex,qvChangeListener);
						Log.i("FixedTableQuesionView","reCreateCellByIndex re-create cell due to read only condition change ref:"+formIndex.getReference());
						child.setBackgroundDrawable(cell.getBackground());
						row.addView(child,j,rowLayout);
						ret = getQuestionViewWidgetByIndex(formIndex);
						break;
					}
				}
			}
			if(ret!=null)
				break;
		}
		return ret;
	}

	/**
	 * Column caption grids: answer columns (odd) share what the caption columns (even) leave.
	 * Layout 1000 with captions 200 and 150 over 4 columns gives (1000 - 350) / 2 = 325 each. Each
	 * answer cell then raises its column to its widget minimum if special, or to the normal widget
	 * minimum otherwise, and takes that width.
	 */
	void resetAnswerColumnWidths() {
		if (mColumnWidths != null) {
			int totalWidthWithoutAnswerCol = 0;
			for(int j=0; j< mColumnWidths.length; j++){
				if(j%2 == 0){
					totalWidthWithoutAnswerCol = totalWidthWithoutAnswerCol + mColumnWidths[j];
				}
			}
			int newAnswerWidth = (getLayoutWidth() - totalWidthWithoutAnswerCol) / ( mColumnWidths.length / 2 );
			if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG){Log.i("FixedTableQuesionView","resetAnswerColumnWidths newAnswerWidth: "+newAnswerWidth+", totalCaptionWidth:"+totalWidthWithoutAnswerCol);}
			for(int j=0; j< mColumnWidths.length; j++){
				if(j%2 == 1){
					mColumnWidths[j] = newAnswerWidth;
				}
			}
			TableLayout tl = (TableLayout) findViewById(R.id.table_body);

			for (int j = 0; j < tl.getChildCount(); j++) {
				TableRow tr = (TableRow) tl.getChildAt(j);

				for (int i = 0; i < tr.getChildCount(); i++) {
					int counter = i ;
					View v = tr.getChildAt(counter);
					if (v == null) {
						continue;

					} 
					if(counter%2 != 1 ){
						continue;
					}
					int minWidth = 0;
					if ( mSpecialWidgets[counter]) { // widget has special layout like widget layout
						if (v instanceof QuestionView) {
							QuestionView qv = (QuestionView) v;
							if ( qv.getWidgetClass() instanceof ITableLayout ) {
								ITableLayout m = (ITableLayout)qv.getWidgetClass();
								minWidth = m.getMinimumWidth();
								if ( minWidth > mColumnWidths[counter] ) {
									Log.i("FixedTableQuesionView","resetAnswerColumnWidths " + m.getClass().getSimpleName()+ " REPLACE mColumnWidths["+j+"]["+(counter)+"] "+mColumnWidths[counter]+" WITH minWidth:"+minWidth );
									mColumnWidths[counter] = minWidth;							
								}
							}
						}
					} else
					{
						int normalWidgetMinWidth = (int) getContext().getResources().getDimension(R.dimen.normal_widget_min_width);
						mColumnWidths[counter] = Math.max(mColumnWidths[counter], normalWidgetMinWidth);

					}
					TableRow.LayoutParams params = (TableRow.LayoutParams) v
							.getLayoutParams();
					if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
						Log.i("FixedTableQuesionView", "resetAnswerColumnWidths mColumnWidths[" + j
								+ "][" + (counter) + "]"
								+ mColumnWidths[counter]);
					}
					params.width = mColumnWidths[counter];
					v.setLayoutParams(params);

				}
			}
		} else {
			Log.i("FixedTableQuesionView",
					"resetAnswerColumnWidths mColumnWidths: " + mColumnWidths);
		}
	}

	/**
	 * Recomputes every column from its weight and applies it cell by cell; each column ends as its
	 * weight width or, if larger, the largest special widget minimum among its cells. The array is
	 * rebuilt from zero, so earlier widths do not carry over.
	 */
	void resetColumnWidths() {
		if (mColumnWidths != null) {
			mColumnWidths = new int[mColumnWidths.length];
			TableLayout tl = (TableLayout) findViewById(R.id.table_body);
			for (int j = 0; j < tl.getChildCount(); j++) {
				TableRow tr = (TableRow) tl.getChildAt(j);

				for (int i = 0; i < tr.getChildCount(); i++) {
					int counter = i;
					if (bRowCountDisplay) {
						if (i == 0) {
							continue;
						}
						counter = i - 1;
					}
					View v = tr.getChildAt(i);
					if (v == null) {
						continue;

					}
					mColumnWidths[counter] = Math.max(
							getColumnWidthByWeight(getColumWeight(counter)),
							mColumnWidths[counter]);


					int minWidth = 0;
					if ( mSpecialWidgets[counter]) { // widget has special layout like widget layout
						if (v instanceof QuestionView) {
							QuestionView qv = (QuestionView) v;
							if ( qv.getWidgetClass() instanceof ITableLayout ) {
								ITableLayout m = (ITableLayout)qv.getWidgetClass();
								minWidth = m.getMinimumWidth();
								if ( minWidth > mColumnWidths[counter] ) {
									Log.i("FixedTableQuesionView","resetColumnWidths " + m.getClass().getSimpleName()+ " REPLACE mColumnWidths["+j+"]["+counter+"] "+mColumnWidths[counter]+" WITH minWidth:"+minWidth );
									mColumnWidths[counter] = Math.max(getColumnWidthByWeight(getColumWeight(counter)), minWidth);


								}
							}
						}
					}

					TableRow.LayoutParams params = (TableRow.LayoutParams) v
							.getLayoutParams();
					if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
						Log.i("FixedTableQuesionView", "resetColumnWidths mColumnWidths[" + j
								+ "][" + counter + "]"
								+ mColumnWidths[counter]);
					}
					params.width = mColumnWidths[counter];
					v.setLayoutParams(params);

				}
			}
		} else {
			Log.i("FixedTableQuesionView",
					"resetColumnWidths mColumnWidths: " + mColumnWidths);
		}
	}
	// Spaces the table columns to fit the window width (minus the container padding) according to 3 conditions:
	// 1st condition: bEquallySpaceColumns and 2 columns, every column gets half of the width
	// 2nd condition: bEquallySpaceColumns and mMaxOfMinWidth > 0, every column gets mMaxOfMinWidth
	// 3rd condition: bUtilizingFullScreenWidth and mMaxOfMinWidth == 0, the column widths are recalculated from the window width, the shown (SRC) and the original (ORG) widths

	public void utilizingFullScreenWidth() {
		// Uses the window width minus container padding, without the table's own padding. Stored
		// widths are the original (ORG) values and the cells' current layout widths the shown
		// (SRC) ones; only row 0 adds to the shown total.
		TableLayout tl = (TableLayout) findViewById(R.id.table_body);
		Activity activity = (Activity) this.getContext();

		// window width minus the container padding
		int padding = ((int) this.getResources().getDimension(
				R.dimen.inside_widget_container_padding_left) 
				+ (int) this.getResources().getDimension(
						R.dimen.inside_widget_container_padding_right));
		int newWidth =  activity.getWindowManager().getDefaultDisplay().getWidth() - padding ;

		Log.i("FixedTableQuesionView", "utilizingFullScreenWidth "
				+ " bEquallySpaceColumns:" + bEquallySpaceColumns
				+ ", bUtilizingFullScreenWidth:" + bUtilizingFullScreenWidth
				+ ", mMaxOfMinWidth: " + mMaxOfMinWidth
				+ ", mColumnWidths.length: " + mColumnWidths.length
				+ ", newWidth: " + newWidth);
		// 1st condition: equally spaced 2 columns
		if (this.bEquallySpaceColumns && mColumnWidths.length == 2) {
			Log.i("FixedTableQuesionView",
					"utilizingFullScreenWidth set full screen witdth due to 2 columns");
			for (int j = 0; j < tl.getChildCount(); j++) {
				TableRow tr = (TableRow) tl.getChildAt(j);
				for (int i = 0; i < tr.getChildCount(); i++) {
					View row = tr.getChildAt(i);
					if (row == null) {
						continue;
					}
					TableRow.LayoutParams trParam = (TableRow.LayoutParams) row
							.getLayoutParams();
					trParam.width = newWidth / 2;
					row.setLayoutParams(trParam);
				} // end of for
			} // end of for
		} else
		// 2nd condition: equally spaced columns with mMaxOfMinWidth set
			if (this.bEquallySpaceColumns && mMaxOfMinWidth > 0) {
				Log.i("FixedTableQuesionView",
						"utilizingFullScreenWidth set all columns with mMaxOfMinWidth");
				for (int j = 0; j < tl.getChildCount(); j++) {
					TableRow tr = (TableRow) tl.getChildAt(j);
					for (int i = 0; i < tr.getChildCount(); i++) {
						View row = tr.getChildAt(i);
						if (row == null) {
							continue;
						}
						TableRow.LayoutParams trParam = (TableRow.LayoutParams) row
								.getLayoutParams();
						trParam.width = this.mMaxOfMinWidth;
						row.setLayoutParams(trParam);
					} // end of for
				} // end of for
			} else
			// 3rd condition: fit the columns to the full screen width
				
				if (true == bUtilizingFullScreenWidth && mMaxOfMinWidth == 0) {

					int orgColWidth[] = null; // org column width array
					int showedColWidth[] = null; // showed column width array
					int orgTotal = 0;
					int totalShowed = 0;
					for (int i = 0; i < mColumnWidths.length; i++) {

						if (orgColWidth == null) {
							orgColWidth = new int[mColumnWidths.length];
						}

						orgTotal = orgTotal + mColumnWidths[i];
						orgColWidth[i] = mColumnWidths[i];
					}

					// collect the shown column widths and the total shown width of the first row
					for (int j = 0; j < tl.getChildCount(); j++) {
						TableRow tr = (TableRow) tl.getChildAt(j);

						for (int i = 0; i < tr.getChildCount(); i++) {

							int counter = i;
							View row = tr.getChildAt(counter);
							if (row == null) {
								continue;
							}
							TableRow.LayoutParams trParam = (TableRow.LayoutParams) row
									.getLayoutParams();
							if(showedColWidth==null){
								showedColWidth = new int[tr.getChildCount()];
							}
							showedColWidth[counter] = trParam.width;
							if (j == 0) {
								totalShowed = totalShowed + trParam.width;

							}
						} // end of for
					} // end of for
					Log.i("FixedTableQuesionView",
							"utilizingFullScreenWidth " + " orgTotal:"
									+ orgTotal + ", totalShowed: "
									+ totalShowed + ", newWidth: " + newWidth);
					
					// shown column widths do not fit the window: scale them to the window width
					if (!(totalShowed >= newWidth && orgTotal == newWidth)) {
						int tmppaddingTotal = 0;
						for (int i = 0; i < showedColWidth.length; i++) {

							float width = showedColWidth[i] * newWidth / totalShowed;

							Log.i("FixedTableQuesionView",
									"utilizingFullScreenWidth" + " Bef showedColWidth["
											+ i + "]:" + showedColWidth[i]
											+ ", width:" + width);
							if (i == showedColWidth.length - 1) {
								// last column takes the remaining width
								showedColWidth[i] = newWidth
										- tmppaddingTotal;
							} else {
								showedColWidth[i] = Float.valueOf(width).intValue();
											
								tmppaddingTotal = tmppaddingTotal
										+ showedColWidth[i];
							}
							Log.i("FixedTableQuesionView",
									"utilizingFullScreenWidth" + " Aft showedColWidth[" + i
											+ "]:" + showedColWidth[i] +" by SRC " );
						} // end of for
						
						
					} else if(totalShowed > orgTotal ){ 
						// shown widths exceed the original widths: restore the original widths
						if(this.bRowCountDisplay){
							int counter = 0;
							for(int i=0;i<orgColWidth.length;i++){
								counter = i+1;
								Log.i("FixedTableQuesionView",
										"utilizingFullScreenWidth " 
										+"[Rowcountdisplay]"
										+" Bef showedColWidth[" + counter + "]:" + showedColWidth[counter] + ", orgColWidth[i]:"+orgColWidth[i]);
								showedColWidth[counter] = orgColWidth[i];
								
								Log.i("FixedTableQuesionView",
										"utilizingFullScreenWidth " 
										+"[Rowcountdisplay]"
										+" Aft showedColWidth[" + counter + "]:"
												+ showedColWidth[counter]+" by ORG " );
							}
						}else{
	for (int i = 0; i < showedColWidth.length; i++) {
								
								float width = showedColWidth[i] * newWidth / orgTotal;

								Log.i("FixedTableQuesionView",
										"utilizingFullScreenWidth" 
										+" Bef showedColWidth[" + i + "]:" + showedColWidth[i] + ", width:"
												+ width);
								showedColWidth[i] = orgColWidth[i];
								
								
								Log.i("FixedTableQuesionView",
										"utilizingFullScreenWidth" 
										+" Aft showedColWidth[" + i + "]:"
												+ showedColWidth[i]+" by ORG " );
							} // end of for
						}
						
						
					} else{
						// Shown and original widths both fit the window: nothing to change.
						return ;
					}
					for (int j = 0; j < tl.getChildCount(); j++) {
						TableRow tr = (TableRow) tl.getChildAt(j);
						for (int i = 0; i < tr.getChildCount(); i++) {

							View row = tr.getChildAt(i);
							if (row == null) {

								continue;
							}
							TableRow.LayoutParams trParam = (TableRow.LayoutParams) row
									.getLayoutParams();

							trParam.width = showedColWidth[i];

							row.setLayoutParams(trParam);
						} // end of for
					} // end of for

				} 
	}
	/**
	 * When a row holds a counter widget, its integer, decimal and calculated string widgets and
	 * its numeric text cells take the counter's text size and right alignment; calculated strings
	 * align right only for calculation type 1, otherwise left.
	 */
	private void replaceTextSizeWithCounterSize(TableRow tableRow) {
		float sizeTo = 0;
		boolean bExistCounter = false;
		for (int i = 0; i < tableRow.getChildCount(); i++) {
			View v = tableRow.getChildAt(i);
			if (v instanceof QuestionView) {
				QuestionView qv = (QuestionView) v;
				if (qv.getWidgetClass() instanceof TableCounterWidget) {
					bExistCounter = true;
					sizeTo = getContext()
							.getResources()
							.getDimension(R.dimen.counter_value_text_size);
					break;
				}
			}

		}
		// if exist counter , modify text size
		
		if ( bExistCounter ) {

			for (int i = 0; i < tableRow.getChildCount(); i++) {
				View v = tableRow.getChildAt(i);
				if ( v instanceof QuestionView) {
					QuestionView qv = (QuestionView) v;
					if ( qv.getWidgetClass() instanceof TableIntegerWidget ) {
						TableIntegerWidget m = (TableIntegerWidget) qv.getWidgetClass();
						m.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTo);

						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)m.getLayoutParams();
						lp.gravity = (Gravity.RIGHT | Gravity.CENTER_VERTICAL);
						m.setLayoutParams(lp);

					} else if ( qv.getWidgetClass() instanceof TableDecimalWidget ) {
						TableDecimalWidget m = (TableDecimalWidget) qv.getWidgetClass();
						m.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTo);
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)m.getLayoutParams();
						lp.gravity = (Gravity.RIGHT | Gravity.CENTER_VERTICAL);
						m.setLayoutParams(lp);
					} else if ( qv.getWidgetClass() instanceof TableStringWidget) {
						TableStringWidget m = (TableStringWidget) qv.getWidgetClass();
						if ( m.getQuesionView().getFormEntryPrompt() != null && m.getQuesionView().getFormEntryPrompt().isCalculate() ) {
							int gravity = Gravity.LEFT;
							if ( m.getQuesionView().getFormEntryPrompt().getCalType() == 1 )
								gravity = Gravity.RIGHT;
							m.setGravity(gravity);
							m.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTo);
							LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)m.getLayoutParams();
							lp.gravity = (gravity | Gravity.CENTER_VERTICAL);
							m.setLayoutParams(lp);
						}
					}

				} else if ( v instanceof TableTextView) {
					TableTextView tt = (TableTextView) v;
					FormIndex index = tt.getFormIndex();
					FormEntryPrompt fep = mFormEntryModel.getQuestionPrompt(index);
					if ( fep.getDataType() == Constants.DATATYPE_INTEGER ||
							fep.getDataType() == Constants.DATATYPE_DECIMAL ||
							fep.isCalculate())
					{
						tt.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTo);
						tt.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					}
				}
			}
		}
		if ( CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG ) {
			Log.i("FixedTableQuesionView","replaceTextSizeWithCounterSize bExistCounter: " + bExistCounter + ", counterSize: "+ sizeTo);
		}
	}
	boolean isFitToWidth(){
		return bUtilizingFullScreenWidth;
	}

	/**
	 * True when a weight exists for column i; with i = 0 it means the table uses weights at all.
	 */
	boolean isUseColumnWeight(int i) {

		return (mColumnWeights != null) && (mColumnWeights.length > i);
	}

	/**
	 * Linear scan of the score card map; the value may be a ScoreCardView or a comment EditText.
	 */
	private View getTableScoreCardByIndex(FormIndex index) {
		Enumeration<FormIndex> keys = mTableScoreCardList.keys();
		while (keys.hasMoreElements()) {
			org.elrovex.core.model.FormIndex idx = keys
					.nextElement();
			if (idx.equals(index)) {
				return mTableScoreCardList.get(idx);
			}
		}
		return null;
	}
	private void buildScoreCard(TreeIndexElement startNode,
			FormEntryModel formEntryModel, OnQuestionViewChangeListener listener) {
		// Builds a score card from the first row group: each question of control type 2 or 3 with
		// choices gets a row, with the next sibling as its comment field when that is an input
		// control. Row 0 is a header card of choice captions behind an empty placeholder cell.
		// Widths, visibility and shading are then set by invalidateScoreCard.
		Log.i("FixedTableQuesionView", "buildScoreCard");
		LayoutInflater inflater = ((LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		TreeIndexElement levelTree = startNode.getChildAt(0);
		TableLayout tl = (TableLayout) findViewById(R.id.table_body);
		// Nothing is built when the first child is a leaf, though invalidateScoreCard still runs
		// at the end.
		if (!(levelTree.isLeaf())) {
			TableRow.LayoutParams clparm = new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
			TableRow.LayoutParams parm = new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
			ScoreCardView scv = null;
			for (int i = 0; i < levelTree.getNumChildren(); i++) {

				FormIndex index = levelTree.getChildAt(i).getValue();
				FormEntryPrompt fep = formEntryModel.getQuestionPrompt(index);

				int counter = i;
				int type = fep.getControlType();
				if (type == 2 || type == 3) {
					bEquallySpaceColumns = fep.isEquallySpaceColumns();
					
					FormEntryPrompt fep2 = null;

					// The following input question, if any, becomes this question's comment, and
					// its index is mapped to the card's comment EditText.
					if( (i+1) < levelTree.getNumChildren() ) {
						FormIndex index2 = levelTree.getChildAt(i+1).getValue();
						
						if (formEntryModel.getQuestionPrompt(index2)
								.getControlType() == Constants.CONTROL_INPUT) {

							fep2 = formEntryModel
									.getQuestionPrompt(index2);
						}
						
					}
					if (fep.getSelectChoices() != null) {

						// The header card is built from the first child's prompt, before that
						// question's own row.
						if (i == 0) {
							TableRow tr = (TableRow) inflater.inflate(
									R.layout.tablet_fixed_table_row_1, null,
									true);
							setRowMinHeight(tr);
							scv = new ScoreCardView(getContext(),
									fep, fep2,
									isShadedHeading(),
									getHeadingTextColor(),
									ScoreCardView.HEADER_ROW);


							tr.addView(new LinearLayout(getContext()));

							tr.addView(scv, clparm);

							tl.addView(tr, parm);

						}
						// Even and odd positions use different row layouts; both branches build
						// the same cells.
						if (counter % 2 == 0) {

							TableRow tr = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_0,
									null, true);
							setRowMinHeight(tr);
							scv = new ScoreCardView(getContext(),
									fep,
									fep2, 
									isShadedHeading(), getHeadingTextColor(),
									ScoreCardView.QUESTION_ROW);

							scv.setOnScoreCardChangeListener(mScoreCardListener);
							if ( fep2 != null) {
								scv.setOnScoreCardCommentChangeListener(mScoreCardListener);
								if (fep2 != null) {

									mTableScoreCardList.put(fep2.getIndex(),
											scv.getCommentEditText());
								}
							}
							
							// The card's change listener is then set again to one that repaints
							// the whole card on any check change.
							scv.setOnScoreCardChangeListener(new ScoreCardView.OnScoreCardChangeListener(){
								@Override
								public boolean onCheckedChanged(
										ScoreCardView view) {
									invalidateScoreCard(BorderStyle.ALL);
									return true;
								}
	
								@Override
								public void onClick(View v) {

								}

								@Override
								public void onCommentChanged(
										doFormsEditText text,
										boolean changed) {}
								
							});

							LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.tablet_scorecard_question_view,
									null, true);
							TableTextView ttv = (TableTextView) ll.findViewById(R.id.question_text);
							ttv.setFormIndex(fep.getIndex());
							TableTextView ttvHelpText = (TableTextView) ll.findViewById(R.id.help_text);
							ttvHelpText.setFormIndex(fep.getIndex());
							
							int padding = (int)getContext().getResources().getDimension(R.dimen.shading_padding);
							int halfPadding = (int)getContext().getResources().getDimension(R.dimen.shading_half_padding);
							
							ll.setPadding(padding,halfPadding,padding,halfPadding); 
							ttv.setTextAppearance(getContext(),R.style.TabletStringWidgetText);
							String questionText = fep.getLongText();
							questionText = CommonUtils.getInstance().processSpecialChars(questionText);
							if (fep.isRequired())
								ttv.setText(CommonUtils.getInstance().fromHtml(	questionText + " <font color=\"red\">*</font>"));
							else 
								ttv.setText(CommonUtils.getInstance().fromHtml(questionText));

							ttvHelpText.setHorizontallyScrolling(false);
							// doForms - write helptext
							if (!fep.getHelpText().trim().equals("")) {
								ttvHelpText.setText(CommonUtils.getInstance().fromHtml(fep.getHelpText()));
							
						} else {
							
							ttvHelpText.setVisibility(View.GONE);
						}

							clparm.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
							tr.addView(ll,clparm);
							if (scv.getCommentEditText() != null ) {
								// Only for the question at position count-2, whose comment is the
								// last child, is the listener given the comment EditText.
								if(counter == levelTree.getNumChildren() - 2) {
								 listener.setOnEditorActionListener(null, scv.getCommentEditText());
								}
							}
							scv.setSelectedText(ttv);
							tr.addView(scv, clparm);
							tl.addView(tr, parm);
							mTableScoreCardList.put(index, scv);

							
						} else {

							TableRow tr = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_1, null,
									true);
							setRowMinHeight(tr);
							scv = new ScoreCardView(getContext(),fep, fep2,
									isShadedHeading(), getHeadingTextColor(),
									ScoreCardView.QUESTION_ROW);
							scv.setOnScoreCardChangeListener(mScoreCardListener);
							if ( fep2 != null) {
								scv.setOnScoreCardCommentChangeListener(mScoreCardListener);

							if (fep2 != null) {

								mTableScoreCardList.put(fep2.getIndex(), scv.getCommentEditText());
							 }
							}
							scv.setOnScoreCardChangeListener(new ScoreCardView.OnScoreCardChangeListener(){
								@Override
								public boolean onCheckedChanged(
										ScoreCardView view) {
									invalidateScoreCard(BorderStyle.ALL);
									return true;
								}
	
								@Override
								public void onClick(View v) {

								}

								@Override
								public void onCommentChanged(
										doFormsEditText text,
										boolean changed) {}
								
							});
							LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.tablet_scorecard_question_view,
									null, true);
							TableTextView ttv = (TableTextView) ll.findViewById(R.id.question_text);
							ttv.setFormIndex(fep.getIndex());
							TableTextView ttvHelpText = (TableTextView) ll.findViewById(R.id.help_text);
							ttvHelpText.setFormIndex(fep.getIndex());
							int padding = (int)getContext().getResources().getDimension(R.dimen.shading_padding);
							int halfPadding = (int)getContext().getResources().getDimension(R.dimen.shading_half_padding);
							
							ll.setPadding(padding,halfPadding,padding,halfPadding); 
							ttv.setTextAppearance(getContext(),R.style.TabletStringWidgetText);
							String questionText = fep.getLongText();
							questionText = CommonUtils.getInstance().processSpecialChars(questionText);
							if (fep.isRequired()) 
								ttv.setText(CommonUtils.getInstance().fromHtml(questionText
										+ " <font color=\"red\">*</font>"));
							else
								ttv.setText(CommonUtils.getInstance().fromHtml(questionText));

							ttvHelpText.setHorizontallyScrolling(false);
							// doForms - write helptext
							if (!fep.getHelpText().trim().equals("")) {
								ttvHelpText.setText(CommonUtils.getInstance().fromHtml(fep.getHelpText()));
							
						} else {
							
							ttvHelpText.setVisibility(View.GONE);
						}

							clparm.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

							tr.addView(ll,clparm);
							if (scv.getCommentEditText() != null ) {
								if(counter == levelTree.getNumChildren() - 2) {
									 listener.setOnEditorActionListener(null, scv.getCommentEditText());
									}
								}
							scv.setSelectedText(ttv);
							tr.addView(scv, clparm);
							tl.addView(tr, parm);
							mTableScoreCardList.put(index, scv);
						}

					}
				}

			}
		}
		
		invalidateScoreCard(BorderStyle.ALL);
	}

    /**
     * Lays out and paints the score card. Column widths come from weights or measurement, option
     * columns are equalised when equally spaced and stretched when full width is used. Each row is
     * shown only when its card is relevant (the header row always counts), text colors and
     * justification are set, option cells are sized, and each counted row gets a shaded background
     * with borders. With only the header visible, the table and caption are hidden.
     */
    private void invalidateScoreCard(BorderStyle borderStyle) {

        int layoutWidth = getLayoutWidth();

        Log.i("FixedTableQuesionView", "invalidateScoreCard: ref: " + mFormIndex.getReference() + ", mFormIndex: " + mFormIndex + ", Build.MODEL:" + android.os.Build.MODEL);

        TableLayout tableLayout = (TableLayout) findViewById(R.id.table_body);
        if (tableLayout.getChildCount() == 0) {
            return;
        }

        int[] columnWidths;
        if (isUseColumnWeight(0)) {
            columnWidths = getScoreCardColumnWidthsByWeight();

        } else {
            columnWidths = getScoreCardColumnWidthsByRow(layoutWidth);
        }

        // Equal spacing gives every option column the widest option width; column 0, the
        // questions, is untouched.
        if (bEquallySpaceColumns) {
            int maxOptionWidth = 0;
            for (int j = 0; j < columnWidths.length; j++) {
                if (j > 0) {
                    if (maxOptionWidth < columnWidths[j])
                        maxOptionWidth = columnWidths[j];
                }
            }

            for (int j = 0; j < columnWidths.length; j++) {
                if (j > 0)
                    columnWidths[j] = maxOptionWidth;
            }
        }

        if (bUtilizingFullScreenWidth) {
            utilizingFullScreenWidthForScoreCard(columnWidths);
        }

        float shadingBorderWidth = getResources().getDimension(R.dimen.shading_border_width);
        int countShadedRows = 0;
        TableRow lastShadedRow = null;

        for (int i = 0; i < tableLayout.getChildCount(); i++) {
            TableRow tableRow = (TableRow) tableLayout.getChildAt(i);
            tableRow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            boolean atLeastOneElementNotHidden = false;

            for (int k = 0; k < tableRow.getChildCount(); k++) {
                // Child 0 is the question cell; the inner loop looks for the ScoreCardView among
                // the row's children.
                View question = tableRow.getChildAt(0);
                View scoreCard = tableRow.getChildAt(k);
                boolean isScoreCard = false;

                if (scoreCard instanceof ScoreCardView) {
                    isScoreCard = true;
                    ScoreCardView scoreCardView = (ScoreCardView) scoreCard;

                    if (mFormEntryModel.isIndexRelevant(scoreCardView.getFormIndex())) {

                        tableRow.setVisibility(View.VISIBLE);
                        atLeastOneElementNotHidden = true;
                    } else {

                        // The header row is never hidden and always counts as shown.
                        if (i > 0)
                            tableRow.setVisibility(View.GONE);
                        if (i == 0) {
                            atLeastOneElementNotHidden = true;
                        }
                    }

                    if (question instanceof LinearLayout) {
                        if (isShadedCell(countShadedRows, 0)) {
                            TableTextView questionText = (TableTextView) question.findViewById(R.id.question_text);
                            if (questionText != null)
                                questionText.setTextColor(getCellTextColor(
                                        countShadedRows, 0, true));
                            TableTextView helpText = (TableTextView) question
                                    .findViewById(R.id.help_text);
                            if (helpText != null)
                                helpText.setTextColor(getCellTextColor(
                                        countShadedRows, 0));
                        } else {
                            TableTextView questionText = (TableTextView) question.findViewById(R.id.question_text);
                            if (questionText != null) {
                                ColorStateList colorStateList = new ColorStateList(
                                        new int[][]{
                                                {android.R.attr.state_selected},
                                                {-android.R.attr.state_enabled},
                                                {android.R.attr.state_enabled}},
                                        new int[]{
                                                getContext().getResources().getColor(
                                                        R.color.shading_selected_text_color),
                                                getContext().getResources().getColor(
                                                        R.color.shading_disable_text_color),
                                                Color.BLACK});
                                questionText.setTextColor(colorStateList);
                            }
                        }

                        // Column 0 width goes to the question cell; the header row's empty
                        // placeholder gets it too.
                        int columnWidth = columnWidths[0];

                        TableRow.LayoutParams params = new TableRow.LayoutParams(
                                columnWidth, TableRow.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.CENTER_VERTICAL;
                        question.setLayoutParams(params);

                        FormEntryPrompt formEntryPrompt = mFormEntryModel.getQuestionPrompt(scoreCardView.getFormIndex());

                        if (formEntryPrompt.hasJustification()) {
                            TableTextView questionTextView = (TableTextView) question.findViewById(R.id.question_text);
                            if (questionTextView != null) {
                                LinearLayout.LayoutParams questionParams = (LinearLayout.LayoutParams) questionTextView.getLayoutParams();
                                questionParams.width = LinearLayout.LayoutParams.MATCH_PARENT;

                                // justification: 0 = left, 1 = center, 2 = right
                                if (formEntryPrompt.getCaptionJustification() == 0) {
                                    questionTextView.setGravity(Gravity.LEFT);
                                } else if (formEntryPrompt.getCaptionJustification() == 1) {
                                    questionTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                                } else if (formEntryPrompt.getCaptionJustification() == 2) {
                                    questionTextView.setGravity(Gravity.RIGHT);
                                }
                            }

                            TableTextView helpTextView = (TableTextView) question.findViewById(R.id.help_text);
                            if (helpTextView != null) {
                                LinearLayout.LayoutParams helpParams = (LinearLayout.LayoutParams) helpTextView.getLayoutParams();
                                helpParams.width = LinearLayout.LayoutParams.MATCH_PARENT;

                                if (formEntryPrompt.getHintJustification() == 0) {
                                    helpTextView.setGravity(Gravity.LEFT);
                                } else if (formEntryPrompt.getHintJustification() == 1) {
                                    helpTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                                } else if (formEntryPrompt.getHintJustification() == 2) {
                                    helpTextView.setGravity(Gravity.RIGHT);
                                }
                            }
                        }
                    }
                    for (int j = 0; j < scoreCardView.getChildCount(); j++) {
                        View selectButton = scoreCardView.getChildAt(j);

                        // Option j of the card sits in column j+1; widths below 1 become 1.
                        int expectedWidth = columnWidths[j + 1];

                        if (expectedWidth < 1) {

                            if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
                                Log.i("FixedTableQuesionView", "invalidateScoreCard REPLACE expectedWidth: " + expectedWidth + " WITH : 1");

                            expectedWidth = 1;
                        }

                        if (selectButton == null) {
                            continue;
                        }

                        TableRow.LayoutParams cellParams = new TableRow.LayoutParams(expectedWidth,
                                TableRow.LayoutParams.MATCH_PARENT);

                        if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
                            Log.i("FixedTableQuesionView", "invalidateScoreCard , expectedWidth:" + expectedWidth + ", Build.MODEL:" + android.os.Build.MODEL + ", getScreenLayout:" + getScreenLayout(getContext()));

                        // The comment EditText is 5px narrower than its column, with a 5px right
                        // margin, and centred vertically.
                        if (selectButton instanceof EditText) {

                            cellParams = new TableRow.LayoutParams(expectedWidth - 5,
                                    TableRow.LayoutParams.WRAP_CONTENT);
                            cellParams.setMargins(0, 0, 5, 0);
                            cellParams.gravity = Gravity.CENTER_VERTICAL;

                            if (isShadedCell(countShadedRows, 2)) {
                                EditText editText = (EditText) selectButton;
                                editText.setTextColor(getCellTextColor(countShadedRows, 2));
                            }
                        }

                        if (selectButton instanceof RadioButton
                                || selectButton instanceof CheckBox) {
                            cellParams.gravity = Gravity.CENTER_VERTICAL;
                        }

                        if (selectButton instanceof ImageView) {

                            ImageView imgView = (ImageView) selectButton;

                            int imgViewHeight;

                            // The image keeps its aspect ratio: a 200px wide image in a 100px
                            // column gets half its intrinsic height.
                            int boundWidth = imgView.getDrawable().getIntrinsicWidth();
                            int boundHeight = imgView.getDrawable().getIntrinsicHeight();

                            Log.i("FixedTableQuesionView", "invalidateScoreCard , expectedWidth:" + expectedWidth + ", boundWidth:" + boundWidth);

                            // scale the height down when the image is wider than its column
                            if (boundWidth > expectedWidth)
                                imgViewHeight = (int) (boundHeight * ((float) expectedWidth / boundWidth));
                            else
                                imgViewHeight = boundHeight;

                            cellParams.height = imgViewHeight;
                            cellParams.gravity = Gravity.CENTER_VERTICAL;
                        }
                        selectButton.setLayoutParams(cellParams);
                    }
                }

                // The background is drawn once the row's ScoreCardView has been seen. The header
                // row gets left and right borders, plus the top one when the border above is
                // drawn, only if headings have borders; other rows drop every border when their
                // question turns the answer border off.
                if (atLeastOneElementNotHidden) {

                    EnumSet<FillStyle> fillStyles;
                    if (i == 0) {
                        if (!isBorderAroundHeading()) {
                            fillStyles = EnumSet.of(FillStyle.FILL);
                        } else {
                            fillStyles = EnumSet.of(FillStyle.FILL, FillStyle.BORDER_LEFT, FillStyle.BORDER_RIGHT);
                            if (bBorderAboveDrawn) {
                                fillStyles.add(FillStyle.BORDER_TOP);
                            }
                        }
                    } else {
                        fillStyles = EnumSet.of(FillStyle.FILL, FillStyle.BORDER_LEFT, FillStyle.BORDER_RIGHT);

                        if (isScoreCard) {

                            ScoreCardView scoreCardView = (ScoreCardView) scoreCard;

                            FormIndex formIndex = scoreCardView.getFormIndex();

                            FormEntryPrompt formEntryPrompt = mFormEntryModel.getQuestionPrompt(formIndex);

                            bScoreLastBorder = formEntryPrompt.isBorderAroundAnswer(getContext());

                            if (!bScoreLastBorder) {
                                fillStyles = EnumSet.of(FillStyle.FILL);
                            }
                        }
                    }

                    // Remembered so its bottom border can be added after the loop.
                    lastShadedRow = tableRow;

                    tableRow.setBackgroundDrawable(new ShapeDrawable(new ShadingShape(
                            getContext(), getShadingCellColor(countShadedRows, 0),
                            getResources().getColor(R.color.table_grid_line_color),
                            shadingBorderWidth, fillStyles)));

                    ++countShadedRows;
                }
            }
        }
        Log.i("FixedTableQuesionView", "invalidateScoreCard , visibleStep:" + countShadedRows);

        // One counted row means only the header is visible, so the table and caption are hidden.
        if (countShadedRows == 1) {

            tableLayout.setVisibility(View.GONE);
            View txtView = findViewById(R.id.question_text);
            txtView.setVisibility(View.GONE);
        } else {
            tableLayout.setVisibility(View.VISIBLE);

            TextView txtView = (TextView) findViewById(R.id.question_text);

            if (txtView.getText().toString().trim().equals("")) {
                txtView.setVisibility(View.GONE);
            } else {
                txtView.setVisibility(View.VISIBLE);
            }

            // The last shown row gets the bottom border, unless the border below is not drawn or
            // the answer border is off.
            if (lastShadedRow != null) {

                EnumSet<FillStyle> fillStyles;

                fillStyles = EnumSet.of(FillStyle.FILL, FillStyle.BORDER_LEFT, FillStyle.BORDER_RIGHT);

                if (bBorderBelowDrawn) {
                    fillStyles.add(FillStyle.BORDER_BOTTOM);
                }

                if (!bScoreLastBorder) {
                    fillStyles = EnumSet.of(FillStyle.FILL);
                }

                lastShadedRow.setBackgroundDrawable(new ShapeDrawable(new ShadingShape(
                        getContext(), getShadingCellColor(countShadedRows - 1, 0),
                        getResources().getColor(R.color.table_grid_line_color),
                        shadingBorderWidth, fillStyles)));
            }
        }

        if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
            Log.i("FixedTableQuesionView", "invalidateScoreCard: end visibleStep:" + countShadedRows);
    }

    private int[] getScoreCardColumnWidthsByWeight() {

        // Widths from weights: weight 0 sizes the question column, a comment uses its own weight,
        // and option columns split the rest evenly with the last taking the remainder. Weights
        // [40, 20, 20, 20], 3 options, no comment and a 1000px layout give 400, then 600 shared as
        // 200, 200, 200.
        TableLayout tableLayout = (TableLayout) findViewById(R.id.table_body);
        TableRow tableRow = (TableRow) tableLayout.getChildAt(0);
        int columnWidths[] = null;
        // Child 1 of the header row is the header card; buildScoreCard puts an empty placeholder
        // at child 0.
        if (tableRow.getChildCount() > 0) {
            View view = tableRow.getChildAt(1);
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                columnWidths = new int[viewGroup.getChildCount() + 1];
            }
        }

        int columnCount = columnWidths.length - 1;

        boolean comment = false;
        // Row 1, the first question row, tells whether cards carry a comment column, which is then
        // taken out of the option count.
        tableRow = (TableRow) tableLayout.getChildAt(1);
        if (tableRow.getChildCount() > 0) {
            View view = tableRow.getChildAt(1);
            if (view instanceof ScoreCardView) {
                ScoreCardView scoreCardView = (ScoreCardView) view;
                if (scoreCardView.getCommentEditText() != null) {

                    columnCount -= 1;
                    comment = true;
                }
            }
        }

        float fRemainWeight = 0;
        float fLastWeight = 0;

        int remainWidth = 0;

        // With fewer weights than columns, weight 1 sizes the whole option area and weight 2 the
        // comment.
        if (mColumnWeights.length < columnWidths.length) {

            Log.i("FixedTableQuesionView", "getScoreCardColumnWidthsByWeight mColumnWeights.length:" + mColumnWeights.length);
            remainWidth = getColumnWidthByWeight(mColumnWeights[1]);
        } else {

            if (comment) {
                fLastWeight = mColumnWeights[columnWidths.length - 1];
            }
            fRemainWeight = 100 - mColumnWeights[0]
                    - fLastWeight;
            remainWidth = getColumnWidthByWeight(fRemainWeight);
        }

        int remainWidthUsed = 0;

        for (int j = 0; j < columnWidths.length; j++) {

            if (j == 0) {
                columnWidths[j] = getColumnWidthByWeight(mColumnWeights[0]);
            } else if (comment && j == columnWidths.length - 1) {
                if (mColumnWeights.length < columnWidths.length) {
                    columnWidths[j] = getColumnWidthByWeight(mColumnWeights[2]);
                } else
                    columnWidths[j] = getColumnWidthByWeight(mColumnWeights[j]);
            } else if (j == columnCount) {

                // the last option column takes whatever is left over from rounding
                columnWidths[j] = remainWidth - remainWidthUsed;
            } else {
                columnWidths[j] = Math.round(remainWidth / (float) columnCount);

                remainWidthUsed += columnWidths[j];
            }
        }

        String strColumnWidths = "";
        for (int j = 0; j < columnWidths.length; j++) {
            strColumnWidths += "[" + j + "]" + columnWidths[j] + " ";

        }
        Log.i("FixedTableQuesionView", "getScoreCardColumnWidthsByWeight " + strColumnWidths);

        return columnWidths;
    }

    private int[] getScoreCardColumnWidthsByRow(int fullScreenWidth) {
        // Widths by measurement: the question column is a third of the width; each option column
        // is measured from the first relevant row, at least the select button height plus padding
        // and at most the full width. In the header row, columns still unset are measured without
        // that minimum. With button height 48 and half padding 4, a 30px caption becomes 38,
        // raised to 56.
        Log.i("FixedTableQuesionView", "getScoreCardColumnWidthsByRow: fullWidth: " + fullScreenWidth);

        TableLayout tableLayout = (TableLayout) findViewById(R.id.table_body);
        int selectButtonHeight = 0;

        int columnWidths[] = null;

        for (int i = 0; i < tableLayout.getChildCount(); i++) {
            TableRow tableRow = (TableRow) tableLayout.getChildAt(i);

            if (tableRow.getChildCount() > 0) {
                View question = tableRow.getChildAt(0);
                View scoreCard = tableRow.getChildAt(1);
                if (scoreCard instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) scoreCard;
                    if (columnWidths == null) {

                        columnWidths = new int[viewGroup.getChildCount() + 1];
                    }

                    ScoreCardView scoreCardView = (ScoreCardView) scoreCard;
                    if (selectButtonHeight == 0) {
                        selectButtonHeight = scoreCardView.getSelectButtonHeight();
                    }

                    if (mFormEntryModel.isIndexRelevant(scoreCardView.getFormIndex())) {

                        if (question instanceof LinearLayout) {
                            question.setVisibility(View.VISIBLE);
                            LinearLayout lnrLayout = (LinearLayout) question;
                            TextView textView = (TextView) lnrLayout.findViewById(R.id.question_text);
                            if (textView instanceof TextView) {

                                textView.getText().toString();
                                columnWidths[0] = fullScreenWidth / 3;

                                if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
                                    Log.i("FixedTableQuesionView", "getScoreCardColumnWidthsByRow SET fullWidth/3 -> columnWidths[0]: " + columnWidths[0]);


                            }
                        }

                        scoreCardView.setVisibility(View.VISIBLE);

                        for (int childIndex = 0; childIndex < viewGroup.getChildCount(); childIndex++) {
                            View childView = viewGroup.getChildAt(childIndex);

                            if (childView != null) {
                                if (columnWidths[childIndex + 1] == 0) {
                                    if (childView instanceof ImageView) {

                                        ImageView imgView = (ImageView) childView;

                                        Log.i("FixedTableQuesionView", "getScoreCardColumnWidthsByRow img.w:" + imgView.getDrawable().getIntrinsicWidth());

                                        int boundWidth = imgView.getDrawable().getIntrinsicWidth();

                                        float shadingHalfPadding = getContext().getResources().getDimension(
                                                R.dimen.shading_half_padding);

                                        // the select button height serves as the minimum column width
                                        int colMinWidth = selectButtonHeight;

                                        boundWidth += (int) (shadingHalfPadding * 2);

                                        if (boundWidth < fullScreenWidth) {

                                            int minColWidth = colMinWidth + (int) (shadingHalfPadding * 2);
                                            if (boundWidth < minColWidth) {

                                                columnWidths[childIndex + 1] = minColWidth;
                                            } else {

                                                columnWidths[childIndex + 1] = boundWidth;
                                            }
                                        } else {

                                            columnWidths[childIndex + 1] = boundWidth = fullScreenWidth;
                                        }

                                        Log.i("FixedTableQuesionView", "getScoreCardColumnWidthsByRow columnWidths[" + (childIndex + 1) + "]: " + columnWidths[childIndex + 1]);

                                    }
                                }
                                if (columnWidths[childIndex + 1] == 0) {
                                    if (childView instanceof TextView) {
                                        TextView textView = (TextView) childView;

                                        String optionName = textView.getText().toString();

                                        float shadingHalfPadding = getContext().getResources().getDimension(
                                                R.dimen.shading_half_padding);

                                        int colMinWidth = selectButtonHeight;

                                        int columnWidth = getBoundWidthNew(textView);
                                        columnWidth += (int) (shadingHalfPadding * 2);

                                        if (columnWidth < fullScreenWidth) {

                                            int minColWidth = colMinWidth + (int) (shadingHalfPadding * 2);
                                            if (columnWidth < minColWidth) {

                                                columnWidths[childIndex + 1] = minColWidth;
                                            } else {

                                                columnWidths[childIndex + 1] = columnWidth;
                                            }
                                        } else {

                                            columnWidths[childIndex + 1] = columnWidth = fullScreenWidth;
                                        }

                                        if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
                                            Log.i("FixedTableQuesionView", "getScoreCardColumnWidthsByRow SET optionName: " + optionName + ", columnWidths[" + (childIndex + 1) + "]: " + columnWidths[childIndex + 1]);

                                    }
                                }
                            }
                        }
                    } else {

                        if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
                            Log.i("FixedTableQuesionView", "getScoreCardColumnWidthsByRow omit row[" + i + "] due to NOT RELEVANT");
                    }

                    if (i == 0) {

                        for (int childIndex = 0; childIndex < viewGroup.getChildCount(); childIndex++) {
                            View childView = viewGroup.getChildAt(childIndex);

                            if (childView != null) {

                                if (columnWidths[childIndex + 1] == 0) {
                                    if (childView instanceof TextView) {
                                        TextView textView = (TextView) childView;

                                        String optionName = textView.getText().toString();

                                        float shadingHalfPadding = getContext().getResources().getDimension(
                                                R.dimen.shading_half_padding);

                                        int columnWidth = getBoundWidthNew(textView);

                                        {
                                            columnWidth = columnWidth + (int) (shadingHalfPadding * 2);
                                        }

                                        if (columnWidth < fullScreenWidth) {
                                            columnWidths[childIndex + 1] = columnWidth;
                                        } else {

                                            columnWidths[childIndex + 1] = columnWidth = fullScreenWidth;
                                        }
                                        if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
                                            Log.i("FixedTableQuesionView", "getScoreCardColumnWidthsByRow in row 0 SET optionName: " + optionName + ", columnWidths[" + (childIndex + 1) + "]: " + columnWidths[childIndex + 1]);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The question column never exceeds the full width.
        if (columnWidths[0] > fullScreenWidth) {
            columnWidths[0] = fullScreenWidth;
        }

        return columnWidths;
    }

    /**
     * Standard minimum row height from resources; hidden rows are set to 0 instead.
     */
    void setRowMinHeight(TableRow tableRow) {
        tableRow.setMinimumHeight((int) getResources().getDimension(R.dimen.table_row_min_height));
    }
	
	// Table can customize its Widget
	// QuestionView will decide the Widget to show
	private void buildJLLGrid2(TreeIndexElement parentIndexElement,
			FormEntryModel dataModel, OnQuestionViewChangeListener lis) {
		// Lays the grid's questions out row by row, numOfColumn per row, each as a QuestionView
		// whose widget the view chooses. A column's width is the largest any of its cells asks
		// for, and is saved in mColumnWidths.
		Log.i("FixedTableQuesionView", "buildJLLGrid2");
		
		TreeIndexElement tableIndexElement = parentIndexElement.getChildAt(0);
		if (true == tableIndexElement.isLeaf()) { // empty table ?
			return;
		}
		
		int numOfColumn = mNumOfColumn;
		// Pads the question list with "dummy" children to a multiple of the column count: 7
		// questions in 3 columns get 2 dummies and fill 3 rows. The dummies are added to the
		// TreeIndexElement passed in, and setAnswer stops at any cell named "dummy".
		int numOfUnfilledRow = tableIndexElement.getNumChildren() % numOfColumn;
		if (numOfUnfilledRow != 0) {
			// add extra dummy question for make the table is completed
			int numberOfExtraDummyQuestion = numOfColumn - numOfUnfilledRow;
			Log.i("FixedTableQuesionView", "buildJLLGrid2 table not-completed : num of question:" 
					+ tableIndexElement.getNumChildren()
					+ ", num of column: " + numOfColumn
					+ ", create dummy cell: " + numberOfExtraDummyQuestion);
			for (int i=0;i<numberOfExtraDummyQuestion;i++) {
				TreeIndexElement newdummyIndexElement = new TreeIndexElement("dummy");
				tableIndexElement.addChild(newdummyIndexElement);
			}	
		}
		
		// Create Grid
		
		// table root
		LayoutInflater inflateRow = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		TableLayout tl = (TableLayout) this.findViewById(R.id.table_body);
		
		// get table width
		int tableWidth = getLayoutWidth(); 
		
		TableRow tr = null;
		TableRow.LayoutParams[] layoutParams = null;
		for (int rowCounter =0, eIndex=0; eIndex < tableIndexElement.getNumChildren(); ++eIndex) {

			TreeIndexElement questionIndexElement = 
				tableIndexElement.getChildAt(eIndex);

			int colCounter = eIndex % numOfColumn;
			
			// Here even rows use row layout 1 and odd rows layout 0, the reverse of the plain
			// table.
			if (0 == colCounter) {
				// add new row
				if (0 == (rowCounter % 2)) {
					tr = (TableRow) inflateRow.inflate(R.layout.tablet_fixed_table_row_1, null, true);	
				} else {
					tr = (TableRow) inflateRow.inflate(R.layout.tablet_fixed_table_row_0, null, true);
				}
			}
			setRowMinHeight(tr);
			
			if (null == layoutParams) {
				layoutParams = new TableRow.LayoutParams[numOfColumn];
				mColumnWidths = new int[numOfColumn];
				mSpecialWidgets = new boolean[numOfColumn];
			}
			
			StringBuffer sb = new StringBuffer();
			sb.append("row["+ rowCounter +"]: ");
			
			FormIndex index = questionIndexElement.getValue();
			if (null != index) { 
				FormEntryPrompt prompt = dataModel.getQuestionPrompt(index);
				sb.append(questionIndexElement.getName() + ": " + prompt.getAnswerText() + ", ");

				// check widget name to decide how to create widget
				QuestionView qv = new QuestionView(getContext(), prompt, mInstancePath, lis);

				// adjust widget style and size
				int expectedWidthPx = MIN_WIDTH_FOR_NORMAL_WIDGET;
				if (qv.getWidgetClass() instanceof IFormViewQuestionWidget) {
					IFormViewQuestionWidget class1 = (IFormViewQuestionWidget) qv.getWidgetClass();
					mQuestionViewList.put(prompt.getIndex(), class1);
					bEquallySpaceColumns = prompt.isEquallySpaceColumns();
					if (this.isUseColumnWeight(colCounter)) {
						expectedWidthPx = this.getColumnWidthByWeight(this.getColumWeight(colCounter));
				        if (class1 instanceof TableLabelWidget) {
				        	TableLabelWidget widget = (TableLabelWidget) class1;
				        	this.changeFontSizeForLabelWidget(widget);
				        }
						Log.i("FixedTableQuesionView", "buildJLLGrid2 expectedWidth["+colCounter+"]:" + expectedWidthPx);
					} else if (class1 instanceof TableLabelWidget) {
				        TableLabelWidget widget = (TableLabelWidget) class1;
				        this.changeFontSizeForLabelWidget(widget);
						
						TextView qt = widget.getQuestionText();
						int paddingLfRt = widget.getPaddingLeft();
						paddingLfRt =  paddingLfRt + widget.getPaddingRight(); 
						if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
							Log.i("FixedTableQuesionView", "buildJLLGrid2 paddingLfRt " + paddingLfRt);
						}
						expectedWidthPx = getBoundWidthNew(qt)+ paddingLfRt;
						if (expectedWidthPx > tableWidth) {
							expectedWidthPx = tableWidth;
						}
						if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
							Log.i("FixedTableQuesionView", "buildJLLGrid2 expectedWidths " + expectedWidthPx + ", caption:$" + qt.getText() + "$");
						}
					} else if (bButtonGrid && (class1 instanceof ActionWidget || class1 instanceof RetrieveWidget)) {
						// adjust the button size
						ActionWidget aw = (ActionWidget) class1;
						expectedWidthPx = aw.getBitmapWidth();
						if (expectedWidthPx <= 0) {
							expectedWidthPx = tableWidth/numOfColumn;
						}
					} else if (bButtonGrid && (class1 instanceof GeoPointWidget)) {
						// adjust the button size
						GeoPointWidget aw = (GeoPointWidget) class1;
						expectedWidthPx = aw.getBitmapWidth();
						if (expectedWidthPx <= 0) {
							expectedWidthPx = tableWidth/numOfColumn;
						}
					}

				} else {
					Log.i("FixedTableQuesionView", "buildJLLGrid2 widget class " + qv.getWidgetClass());
				}

				// Keeps the widest width any row has requested in this column.
				if (layoutParams[colCounter] != null) {
					if (expectedWidthPx < layoutParams[colCounter].width) {
						expectedWidthPx = layoutParams[colCounter].width;
					}
				}
				layoutParams[colCounter] =
					new TableRow.LayoutParams(expectedWidthPx, TableRow.LayoutParams.MATCH_PARENT);

				if (qv.getWidgetClass() instanceof IFormViewQuestionWidget) {
					IFormViewQuestionWidget class1 = (IFormViewQuestionWidget) qv.getWidgetClass();
					if (class1 instanceof TableLabelWidget) {
						TableLabelWidget widget = (TableLabelWidget) class1;
						TextView questionText = (TextView) widget.findViewById(R.id.label_question_text);
	                    LinearLayout.LayoutParams qlp = (LinearLayout.LayoutParams) questionText.getLayoutParams();
	                    qlp.gravity = (Gravity.LEFT | Gravity.CENTER_VERTICAL);
						TextView helpText = (TextView) widget.findViewById(R.id.label_help_text);
	                    qlp = (LinearLayout.LayoutParams) helpText.getLayoutParams();
	                    qlp.gravity = (Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        LinearLayout.LayoutParams wlp = (LinearLayout.LayoutParams) widget.getLayoutParams();
                        wlp.gravity = (Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        widget.setLayoutParams(wlp);
                        if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
                        	Log.i("FixedTableQuesionView", "buildJLLGrid2 Change layout LEFT and CENTER_VERTICAL if TableLabelWiget " + wlp.gravity);
                        }
                        // :TODO: need solution to view row without widget
                        if ((questionText.getVisibility() == View.GONE) && (helpText.getVisibility() == View.GONE)) {
                        	// A label with neither caption nor help text gets half the standard
                        	// row height.
                        	tr.setMinimumHeight((int) (getResources().getDimension(R.dimen.table_row_min_height)/2));
                        }
						applyJustification(prompt, questionText, helpText);
					} else {
						setCenterVertical(qv);
					}
					
					// Without weights, non-button cells whose widget has its own minimum width can
					// widen the column further.
					if (!bButtonGrid && !this.isUseColumnWeight(0)) {
						replaceColWidthIfNeeded(qv, colCounter, layoutParams[colCounter]);
					}
				}
				
				// Save real col width
				mColumnWidths[colCounter] = layoutParams[colCounter].width;
				tr.addView(qv, layoutParams[colCounter]);
				
			} else {
				// A dummy cell sets the column width only in the first row; later dummies reuse
				// the width already set.
				if (0 == rowCounter) {
					int widthPx = tableWidth/numOfColumn;
					if (isUseColumnWeight(colCounter)) {
						widthPx = this.getColumnWidthByWeight(this.getColumWeight(colCounter));
						Log.i("FixedTableQuesionView", "buildJLLGrid2 expectedWidth["+colCounter+"]:" + widthPx);
					}
					Log.i("FixedTableQuesionView", "buildJLLGrid2 expectedWidths " + widthPx);

					layoutParams[colCounter] =
						new TableRow.LayoutParams(widthPx, TableRow.LayoutParams.MATCH_PARENT);
					// Save real col width
					mColumnWidths[colCounter] = layoutParams[colCounter].width;
				}
				
				// add dummy cell for table body
				TextView dummy = (TextView) inflateRow.inflate(R.layout.tablet_fixed_table_cell_header, null, true);
				// Button grid dummies have no background, so the blank cell is not framed.
				if (bButtonGrid) {
					dummy.setBackgroundDrawable(null);
				}
				tr.addView(dummy, layoutParams[colCounter]);
				Log.i("FixedTableQuesionView", "buildJLLGrid2 create dummy cell at col: " + colCounter);
			}
			
			// A row joins the table only once its last column is filled, which the dummy padding
			// guarantees for the final row.
			if (colCounter == (numOfColumn -1)) {
				tl.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
						TableLayout.LayoutParams.WRAP_CONTENT));
				rowCounter++;
			}
			
			if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
				Log.i("FixedTableQuesionView", "buildJLLGrid2 " + sb.toString());
			}
		}
	}
	
	// Table can customize its Widget
	// QuestionView will decide the Widget to show
	private void buildIgnoreGrid(TreeIndexElement parentIndexElement,
			FormEntryModel dataModel, OnQuestionViewChangeListener lis) {
		// Lays each grid question out as a full-width row of its own using the tablet question
		// view; no column widths are recorded here, and the constructor runs no width fitting
		// afterwards.
		Log.i("FixedTableQuesionView", "buildIgnoreGrid");
		
		TreeIndexElement tableIndexElement = parentIndexElement.getChildAt(0);
		if (true == tableIndexElement.isLeaf()) { // empty table ?
			// no data
			return;
		}
		
		// Create Grid
		
		// table root
		LayoutInflater inflateRow = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		TableLayout tl = (TableLayout) this.findViewById(R.id.table_body);
		
		TableRow tr = null;
		for (int eIndex=0; eIndex < tableIndexElement.getNumChildren(); ++eIndex) {

			TreeIndexElement questionIndexElement = 
				tableIndexElement.getChildAt(eIndex);

			tr = (TableRow) inflateRow.inflate(R.layout.tablet_fixed_table_row_1, null, true);
			
			StringBuffer sb = new StringBuffer();
			FormIndex index = questionIndexElement.getValue();
			if (null != index) { 
				FormEntryPrompt prompt = dataModel.getQuestionPrompt(index);
				sb.append(questionIndexElement.getName() + ": " + prompt.getAnswerText() + ", ");

				// check widget name to decide how to create widget
				QuestionView qv = new TabletQuesionView(prompt, getContext(), mInstancePath, 0, lis);
				IFormViewQuestionWidget class1 = (IFormViewQuestionWidget) qv.getWidgetClass();
				
				mQuestionViewList.put(prompt.getIndex(), class1);
				tr.addView(qv, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

				tl.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
						TableLayout.LayoutParams.WRAP_CONTENT));
			}

			if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
				Log.i("FixedTableQuesionView", "buildIgnoreGrid " + sb.toString());
			}
		}
	}
	
	/**
	 * Minimum width an answer widget needs, and whether its column is special. Date/time and
	 * counter inputs build a throwaway widget to measure; barcode, NFC, geopoint and
	 * lookup-without-checklist inputs use resource widths; multi-select, list-style select-one,
	 * image choice and signature use the image minimum; dropdown select-one measures a dropdown
	 * widget. Any other input or control type returns 0 and is not special. A special column is
	 * flagged in mSpecialWidgets and raises mMaxOfMinWidth.
	 */
	int getWidgetMinWidth(FormEntryPrompt prompt, OnQuestionViewChangeListener lis, int colIndex) {
		boolean bMarkSpecial = false;
		int minWidth = 0;
		if (prompt.getControlType() == Constants.CONTROL_INPUT) {
			bMarkSpecial = true;
			if (prompt.getDataType() == Constants.DATATYPE_DATE
					|| prompt.getDataType() == Constants.DATATYPE_DATE_TIME || prompt.getDataType() == Constants.DATATYPE_TIME) {
				TableDateTimeWidget dateWidget = new TableDateTimeWidget(getContext(), prompt, this, lis);
				minWidth = dateWidget.getMinimumWidth();
			} else if(prompt.getDataType() == Constants.DATATYPE_COUNTER){
				TableCounterWidget widget = new TableCounterWidget(getContext(), prompt, this, null);
				minWidth = widget.getMinimumWidth();
			} else if(prompt.getDataType() == Constants.DATATYPE_BARCODE){
				float fTmpWidth = getContext().getResources().getDimension(R.dimen.barcode_widget_min_width);
				minWidth = (int) fTmpWidth;
			} else if(prompt.getDataType() == Constants.DATATYPE_NFC){
				float fMinWidth = getContext().getResources().getDimension(R.dimen.nfc_widget_min_width);
				minWidth = (int) fMinWidth;
			} else if(prompt.getDataType() == Constants.DATATYPE_GEOPOINT){
				float fTmpWidth = getContext().getResources().getDimension(R.dimen.geopoint_widget_min_width);
				minWidth = (int) fTmpWidth;
			} else if (prompt.isLookupAvailable() && prompt.isUseCheckList() == false) {
				// lookup without check list
				float fTmpWidth = getContext().getResources().getDimension(R.dimen.lookup_widget_min_width);
				minWidth = (int) fTmpWidth;
			} else {
				// no minimum width needed
				bMarkSpecial = false;
			}
		} else if (prompt.getControlType() == Constants.CONTROL_SELECT_MULTI) {
			bMarkSpecial = true;
			float fTmpWidth = getContext().getResources().getDimension(R.dimen.image_widget_min_width);
			minWidth = (int) fTmpWidth;
		} else if (prompt.getControlType() == Constants.CONTROL_SELECT_ONE) {
			bMarkSpecial = true;
			if (prompt.isShowAsDropdown()) {
				SelectOneWidget widget = new SelectOneWidget(getContext(), prompt, this, lis, true);
				minWidth = widget.getMinimumWidth();
			} else {
				// default is pic list
				float fTmpWidth = getContext().getResources().getDimension(R.dimen.image_widget_min_width);
				minWidth = (int) fTmpWidth;
			}
			
		} else if (prompt.getControlType() == Constants.CONTROL_IMAGE_CHOOSE) {
			bMarkSpecial = true;
			float fTmpWidth = getContext().getResources().getDimension(R.dimen.image_widget_min_width);
			minWidth = (int) fTmpWidth;
		} else if (prompt.getControlType() == Constants.CONTROL_SIGNATURE) {
			bMarkSpecial = true;
			float fTmpWidth = getContext().getResources().getDimension(R.dimen.image_widget_min_width);
			minWidth = (int) fTmpWidth;
		}
		
		if (true == bMarkSpecial) {
			if (this.mMaxOfMinWidth < minWidth) {
				this.mMaxOfMinWidth = minWidth;
			}
			
			this.mSpecialWidgets[colIndex] = true;
		}
		if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
			Log.i("FixedTableQuesionView", "getWidgetMinWidth: " + minWidth + ", type:"+prompt.getDataType());
		}
		return minWidth;
	}
	
	/**
	 * Rotated caption: the text is laid out with the row height as line width, and the resulting
	 * block height becomes the view's width. A row 200 tall whose caption wraps to three 20px
	 * lines gives a 60px wide view. The label group takes the row height and its gravity follows
	 * the caption justification.
	 */
	private void applyVerticalCaption(int tableHeight, FormEntryPrompt prompt, TextView questionTextEx, TextView hintTextViewEx) {

		TextPaint paint = new TextPaint();
		paint.setTextSize(questionTextEx.getTextSize());

		//
		// 'height' is the upper bound of the text block height
		//
		int height = (int) (tableHeight - 0.0f);
		
		StaticLayout measure = new StaticLayout(questionTextEx.getText(), paint, height,
		        Layout.Alignment.ALIGN_CENTER, (float)1.0, (float)0.0, false);
		questionTextEx.setLayoutParams(new LinearLayout.LayoutParams(measure.getHeight(),LinearLayout.LayoutParams.MATCH_PARENT));
		Log.i("FixedTableQuesionView", "applyVerticalCaption questionText height: " + measure.getHeight());

		paint.setTextSize(hintTextViewEx.getTextSize());
		measure = new StaticLayout(hintTextViewEx.getText(), paint, height,
		        Layout.Alignment.ALIGN_CENTER, (float)1.0, (float)0.0, false);
		hintTextViewEx.setLayoutParams(new LinearLayout.LayoutParams(measure.getHeight(),LinearLayout.LayoutParams.MATCH_PARENT));
		Log.i("FixedTableQuesionView", "applyVerticalCaption hintText height: : " + measure.getHeight());

		LinearLayout groupLabel = (LinearLayout) questionTextEx.getParent();
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) groupLabel.getLayoutParams();
		params.height = tableHeight;
		
		// Without justification the label is centred; 0, 1 and 2 give left, centre and right, each
		// centred vertically; any other value centres vertically only.
		int horiJustification = Gravity.CENTER;
		if (prompt.hasJustification()) {
			if (prompt.getCaptionJustification() == 0) {
				horiJustification = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			} else if (prompt.getCaptionJustification() == 1) {
				horiJustification = Gravity.CENTER;
			} else if (prompt.getCaptionJustification() == 2) {
				horiJustification = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			} else {
				horiJustification = Gravity.CENTER_VERTICAL;
			}
		}
		groupLabel.setGravity(horiJustification);
        
		((VerticalTextView) questionTextEx).setVerText(questionTextEx.getText());
		questionTextEx.setText(null);

		((VerticalTextView) hintTextViewEx).setVerText(hintTextViewEx.getText());
		hintTextViewEx.setText(null);
	}

	// calculate the max height for vertical caption in every rows 
	private int[] getMaxHeightForVerticalCaption(TreeIndexElement parentIndexElement,
			FormEntryModel dataModel
			) {
		// Height of the tallest rotated caption in each grid row. Rows are the child count divided
		// by mNumOfColumn, rounded up, so 5 captions in 2 columns give 3 rows. One label widget is
		// reused to measure every caption.
		TreeIndexElement tableIndexElement = parentIndexElement.getChildAt(0);
		int numberOfRow = tableIndexElement.getNumChildren() / mNumOfColumn;
		// use extra row for collect table body
		if (tableIndexElement.getNumChildren() % mNumOfColumn != 0) {
			numberOfRow++;
		}
		// a. Measure each row's height
		int[] maxHeight = new int[numberOfRow];
	    int rowIndex = 0;
		int colCounter = 1;
    	float paddingBetween = getContext().getResources().getDimension(R.dimen.shading_padding);

		TableLabelWidget widget = null;
		for (int eIndex=0; eIndex < tableIndexElement.getNumChildren(); ++eIndex) {
			TreeIndexElement questionIndexElement = 
				tableIndexElement.getChildAt(eIndex);
			FormIndex index = questionIndexElement.getValue();
			if (null != index) { 
				FormEntryPrompt prompt = dataModel.getQuestionPrompt(index);
				// check widget name to decide how to create widget
				if (widget == null) {
					widget = new TableLabelWidget(getContext(), prompt, this, null);
					changeFontSizeForLabelWidget(widget);
				}
				
				String s = prompt.getLongText();
				s = CommonUtils.getInstance().processSpecialChars(s);
				if (prompt.isRequired()) {
					s += "<font color=\"red\">*</font>";
				}
				
				TextView qTextView = (TextView) widget.findViewById(R.id.label_question_text);
				qTextView.setText(CommonUtils.getInstance().fromHtml(s.replace("&nbsp;", "  ")));
				maxHeight[rowIndex] = (int) Math.max(maxHeight[rowIndex],
						VerticalTextView.getApproxHeight(qTextView,
						getBoundWidthNew(qTextView), captionHeight) + 2*paddingBetween);
			}

			// last column of a row ?
			if (colCounter == mNumOfColumn) {
				// yes
				rowIndex++;
				colCounter = 1;
			} else {
				// no
				colCounter++;
			}
		}
		
		Log.i("FixedTableQuesionView", "getMaxHeightForVerticalCaption ret:" + Arrays.toString(maxHeight));
		return maxHeight;
	}

	/**
	 * Computes the column widths of a caption based grid.
	 */
	private TableRow.LayoutParams[] getCaptionBasedColumnWidths(TreeIndexElement gridIte,
			FormEntryModel formEntryModel,
			OnQuestionViewChangeListener onChangeListener) {
		// Column widths for caption grids. Each question fills caption column captionColCount and
		// answer column colCount: in ROW grids these are the same column, in COLUMN grids captions
		// step through even and answers through odd columns (with 4 columns: 0/1, then 2/3). Each
		// column keeps the widest width seen. mSpecialWidgets must already be sized to
		// mNumOfColumn, as buildCaptionBasedGrid ensures.
		int captionWidth = 0;
		int answerWidth = 0;

		Log.i("FixedTableQuesionView", "getCaptionBasedColumnWidths " + mCaptionBasedType);
		TreeIndexElement captionGroup = null;
		FormIndex formIndex = null;
		int numOfColumn = 0;
		int side_total_width = 0;

		TableRow.LayoutParams[] captionLayouts = null;
		captionGroup = gridIte.getChildAt(0);
		if (captionGroup.isLeaf()) {
			return null;
		}
		numOfColumn = mNumOfColumn;
		side_total_width = getLayoutWidth();
		captionLayouts = new TableRow.LayoutParams[numOfColumn];
		int rowCount = 0;
		int colCount = 0;
		int countStep = mCaptionBasedType == CaptionBasedGridType.COLUMN ? 2
				: 1;
		int firstAnswerCol = mCaptionBasedType == CaptionBasedGridType.COLUMN ? 1 : 0;
		colCount = firstAnswerCol;
		int columnWidths[] = new int[numOfColumn];
		mColumnWidths = new int[numOfColumn];
		int captionColCount = 0;
		int extra_padding = 0;
		TableLabelWidget tempLW = null;

		for (int hori = 0; hori < captionGroup.getNumChildren(); hori++) {

			formIndex = captionGroup.getChildAt(hori).getValue();
			captionWidth = 0;
			answerWidth = 0;

			if (formIndex != null) {
				FormEntryPrompt fp = formEntryModel
						.getQuestionPrompt(formIndex);
				bEquallySpaceColumns = fp.isEquallySpaceColumns();

				// The answer width is the widget minimum, unless the table uses weights.
				answerWidth = isUseColumnWeight(0) ? 0 : getWidgetMinWidth(fp,
						onChangeListener, colCount);

				// Measure caption width
				String captionStr = "";
				if (isUseColumnWeight(colCount)) {
					captionWidth = getColumnWidthByWeight(getColumWeight(captionColCount));
					answerWidth = Math.max(answerWidth,
							getColumnWidthByWeight(getColumWeight(colCount)));
				} else {

					if (tempLW == null) {
						tempLW = new TableLabelWidget(this.getContext(), fp,
								this, null);
						changeFontSizeForLabelWidget(tempLW);
						extra_padding = tempLW.getPaddingLeft()
								+ tempLW.getPaddingRight();
					}

					captionStr = fp.getLongText();
					captionStr = CommonUtils.getInstance().processSpecialChars(
							captionStr);
					if (fp.isRequired()) {
						captionStr = captionStr + "<font color=\"red\">*</font>";
					}
					TextView tv = (TextView) tempLW
							.findViewById(R.id.label_question_text);
					tv.setText(CommonUtils.getInstance().fromHtml(
							captionStr.replace("&nbsp;", "  ")));
					captionWidth = getBoundWidthNew(tv) + extra_padding;
					if (captionWidth > side_total_width) {
						captionWidth = side_total_width;
					}
					if (captionWidth < 0) {
						captionWidth = 0;
					}
					// In ROW grids caption and answer share a column, so a nonzero answer minimum
					// replaces the measured caption width.
					if (mCaptionBasedType == CaptionBasedGridType.ROW) {
						if (answerWidth > 0) {
							captionWidth = answerWidth;
						}

						// Calculate minimum widget width, if not equal space
						// column
						if (!bEquallySpaceColumns && mSpecialWidgets[colCount]) {
							columnWidths[colCount] = (int) getContext().getResources()
									.getDimension(R.dimen.image_widget_min_width);
						}
					}

				}
				if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
					Log.i("FixedTableQuesionView", "getCaptionBasedColumnWidths captionText:" + captionStr
							+ ", Caption[" + captionColCount + "]:"
							+ columnWidths[captionColCount] + ", captionWidth:"
							+ captionWidth + ", Answer[" + colCount + "]:"
							+ columnWidths[colCount] + ", answerWidth:"
							+ answerWidth);
				}

			} else {
				// A dummy in the first row reserves an equal share of the width (or its weight);
				// later dummies reserve nothing.
				if (rowCount == 0) {
					captionWidth = side_total_width / mNumOfColumn;
					if (isUseColumnWeight(colCount)) {
						answerWidth = getColumnWidthByWeight(getColumWeight(colCount));
					} else {
						answerWidth = captionWidth;
					}
					if (isUseColumnWeight(captionColCount)) {
						captionWidth = getColumnWidthByWeight(getColumWeight(captionColCount));
					}
				} else {
					captionWidth = 0;
					answerWidth = 0;
				}

				if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
					Log.i("FixedTableQuesionView", "getCaptionBasedColumnWidths dummy colCount["
							+ colCount + "], captionWidth:" + captionWidth
							+ ", answerWidth:" + answerWidth);
				}
			}
			if (captionWidth > columnWidths[captionColCount]) {
				columnWidths[captionColCount] = captionWidth;
			}
			if (answerWidth > columnWidths[colCount]) {
				columnWidths[colCount] = answerWidth;
			}

			if (colCount == numOfColumn - 1) {
				rowCount++;
				colCount = firstAnswerCol;
				captionColCount = 0;
			} else {
				colCount += countStep;
				captionColCount += countStep;
			}
		}
		// Unequal COLUMN grids without weights: answer columns grow to an equal share of what the
		// captions leave. Layout 1000, captions 200 and 150, 4 columns: (1000 - 350) / 2 = 325. A
		// share of zero or less falls back to the normal widget minimum.
		if (mCaptionBasedType == CaptionBasedGridType.COLUMN
				&& !bEquallySpaceColumns && !isUseColumnWeight(0)) {
			// ADJUST THE ANSWER COLUMN
			int caption_total_width = 0;
			int new_ansewer_width = 0;
			for (int i = 0; i < numOfColumn; i++) {
				if (i % 2 == 0) {
					caption_total_width += columnWidths[i];
				}
			}
			new_ansewer_width = (side_total_width - caption_total_width)
					/ (numOfColumn / 2);
			if (new_ansewer_width <= 0) {
				Log.i("FixedTableQuesionView",
						"getCaptionBasedColumnWidths set to [normal_widget_min_width] due to newAnswerWidth: "
								+ new_ansewer_width);
				new_ansewer_width = (int) getContext().getResources()
						.getDimension(R.dimen.normal_widget_min_width);
			}
			if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
				Log.i("FixedTableQuesionView", "getCaptionBasedColumnWidths newAnswerWidth: "
						+ new_ansewer_width);
			}
			for (int i = 0; i < numOfColumn; i++) {
				if (i % 2 == 1) {
					if (columnWidths[i] < new_ansewer_width) {
						columnWidths[i] = new_ansewer_width;
					}
				}
			}
		}

		String strWidth = "";
		TableRow.LayoutParams layoutParams;
		for (int i = 0; i < columnWidths.length; i++) {
			layoutParams = new TableRow.LayoutParams(columnWidths[i],
					TableRow.LayoutParams.MATCH_PARENT);
			captionLayouts[i] = layoutParams;
			mColumnWidths[i] = columnWidths[i];
			strWidth += "[" + i + "]" + columnWidths[i] + " ";
		}
		Log.i("FixedTableQuesionView", "getCaptionBasedColumnWidths " + strWidth);
		return captionLayouts;
	}

	/**
	 * Applied before label widgets are measured, so the measured width uses the tablet question
	 * and help text styles.
	 */
	void changeFontSizeForLabelWidget(TableLabelWidget labelWidget) {
		TextView title = (TextView) labelWidget
				.findViewById(R.id.label_question_text);
		TextView help = (TextView) labelWidget
				.findViewById(R.id.label_help_text);
		title.setTextAppearance(getContext(), R.style.TabletQuestionText);
		help.setTextAppearance(getContext(), R.style.TabletHelpText);
	}

	/**
	 * Widens a column for a widget with its own minimum width, capped at half the window width
	 * less container padding and a further 22px. A 1022 window with no padding leaves 1000 and a
	 * cap of 500, so a 600 minimum on a 300 column gives 500.
	 */
	private void replaceColWidthIfNeeded(View widget,
			TableRow.LayoutParams layoutParams) {
		// Special widget
		if (widget instanceof QuestionView) {
			QuestionView questionView = (QuestionView) widget;
			if (questionView.getWidgetClass() instanceof ITableLayout) {
				Activity activity = (Activity) getContext();
				int border_width = (int) getResources().getDimension(
						R.dimen.inside_widget_container_padding_left)
						+ (int) getResources().getDimension(
								R.dimen.inside_widget_container_padding_right);
				int width = activity.getWindowManager().getDefaultDisplay()
						.getWidth();
				width -= border_width + 22;
				int minWidth = ((ITableLayout) questionView
						.getWidgetClass()).getMinimumWidth();

				int newWidth = width / 2;

				Log.i("FixedTableQuesionView", "replaceColWidthIfNeeded minWidth: " + minWidth
						+ ", newWidth/2:" + newWidth + ", layout.width:"
						+ layoutParams.width);
				if (minWidth > layoutParams.width) {
					layoutParams.width = minWidth > newWidth ? newWidth
							: minWidth;
					Log.i("FixedTableQuesionView", "replaceColWidthIfNeeded replace expectedWidth by: "
							+ layoutParams.width);
				}
				if (mMaxOfMinWidth < layoutParams.width) {
					mMaxOfMinWidth = layoutParams.width;
				}
			}
		}
	}

	/**
	 * Widens the column to the widget's minimum width whenever that is larger, with or without
	 * weights, records the column as special and raises mMaxOfMinWidth.
	 */
	private void replaceColWidthIfNeeded(View widget, int coloum,
			TableRow.LayoutParams layoutParams) {
		if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
			Log.i("FixedTableQuesionView", "replaceColWidthIfNeeded mSpecialWidgets[" + coloum + "]: "
					+ mSpecialWidgets[coloum]);
		}

		// Special widget
		if (widget instanceof QuestionView) {
			QuestionView questionView = (QuestionView) widget;
			if (questionView.getWidgetClass() instanceof ITableLayout) {
				int minWidth = ((ITableLayout) questionView
						.getWidgetClass()).getMinimumWidth();

				if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
					Log.i("FixedTableQuesionView", "replaceColWidthIfNeeded ITableLayout "
							+ ", layout.width: " + layoutParams.width
							+ " replace layout width by: " + minWidth);
				}

				// Keep max for column
				if (isUseColumnWeight(coloum)) {
					if (layoutParams.width < minWidth) {
						layoutParams.width = minWidth;
					}
				} else {
					if (layoutParams.width < minWidth) {
						layoutParams.width = minWidth;
					}
				}

				if (mMaxOfMinWidth < layoutParams.width) {
					mMaxOfMinWidth = layoutParams.width;
				}
				mSpecialWidgets[coloum] = true;
			}
		}
	}

	// Measure column width
	private int getBoundWidthNew(TextView tv) {
		// Measures the text unconstrained and returns its content width plus one border width per
		// side, rounded. Measured 120 with 8px padding on each side and border 1 gives 104 + 2 =
		// 106. The second measurement of multi-line text is only logged.
		float border_width = getResources().getDimension(
				R.dimen.shading_border_width);

		String txt = tv.getText().toString();
		tv.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		if (txt.contains("\n")) {
			int oldW = tv.getMeasuredWidth();
			tv.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			Log.i("FixedTableQuesionView", "getBoundWidthNew " + oldW + ">>"
					+ tv.getMeasuredWidth());
		}
		int ret = tv.getMeasuredWidth() - tv.getPaddingLeft()
				- tv.getPaddingRight();
		Log.i("FixedTableQuesionView", "getBoundWidthNew " + txt + ", " + ret + ", L:"
				+ tv.getPaddingLeft() + ", R:" + tv.getPaddingRight());
		return Math.round(ret + border_width * 2.0F);
	}

	// Measure the width of string on single line
	private int getBoundWidth(TextView prompt, String str) {
		// Width of str on one line with the view's text size and typeface: the text with each
		// &nbsp; turned into a space is measured, one non-breaking space width per occurrence is
		// added, plus one border width per side. The bounds rectangle only feeds the log.
		Paint textPaint = new Paint();
		textPaint.setTextSize(prompt.getTextSize());
		textPaint.setTypeface(prompt.getTypeface());
		Rect bounds = new Rect();
		int MORE_ROOM = (int) getContext().getResources().getDimension(
				R.dimen.column_width_more_room);
		if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
			Log.i("FixedTableQuesionView", "getBoundWidth MORE_ROOM:" + MORE_ROOM);
		}
		// Adjust spaces
		String tempStr = str;
		int countSpace = tempStr.split(" ", -1).length - 1;
		float spaceW = textPaint.measureText(" ");
		if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
			Log.i("FixedTableQuesionView", "getBoundWidth [ ] countSpace:" + countSpace
					+ ",  spaceW :" + spaceW);
		}

		String htmlSpace = "&nbsp;";
		int countSpace1 = tempStr.split(htmlSpace, -1).length - 1;
		float spaceW1 = textPaint.measureText(String.valueOf(Html
				.fromHtml(htmlSpace)));
		if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
			Log.i("FixedTableQuesionView", "getBoundWidth [" + htmlSpace + "]" + "countSpace1:"
					+ countSpace1 + ",  spaceW1 :" + spaceW1);
		}
		float valueMore = spaceW1 * countSpace1;

		tempStr = tempStr.replace(htmlSpace, " ");
		textPaint.getTextBounds(tempStr, 0, tempStr.length(), bounds);
		int ret = bounds.width();

		float border_width = getResources().getDimension(
				R.dimen.shading_border_width);
		if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
			Log.i("FixedTableQuesionView", "getBoundWidth " + str + ", ret:"
					+ Math.round(ret + valueMore + border_width * 2.0F));
		}
		return Math.round(textPaint.measureText(tempStr) + valueMore
				+ border_width * 2.0F);
	}

	private int getScreenLayout(Context context) {
		// Screen size class bits of the current configuration.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
	}

	/**
	 * Whether this grid's caption prompt shades its heading.
	 */
	boolean isShadedHeading() {
		return mFormEntryModel.getCaptionPrompt(mFormIndex).toEntryPrompt()
				.isShadedHeading(getContext());
	}

	/**
	 * The caption prompt's text color when the heading is shaded, black otherwise.
	 */
	int getHeadingTextColor() {
		FormEntryPrompt prompt = mFormEntryModel.getCaptionPrompt(mFormIndex)
				.toEntryPrompt();
		return prompt.isShadedHeading(getContext()) ? prompt
				.getTextColor(getContext()) : Color.BLACK;
	}

	ColorStateList getCellTextColor(int rowIndex, int colIndex) {
		return getCellTextColor(rowIndex, colIndex, false);
	}

	/**
	 * Data rows of a shaded-row grid take the row text color and row 0 of a shaded-heading grid
	 * the heading text color. Otherwise a default list applies: black when enabled and the
	 * disabled color when disabled, plus, with isRec, the selected color when selected.
	 */
	ColorStateList getCellTextColor(int rowIndex, int colIndex, boolean isRec) {
		FormEntryPrompt prompt = mFormEntryModel.getCaptionPrompt(mFormIndex)
				.toEntryPrompt();
		return isRowCell(rowIndex) && prompt.isShadedRow(getContext())
				? prompt.getRowTextColor(getContext(), isRec)
				: isHeadingCell(rowIndex, colIndex)
						&& prompt.isShadedHeading(getContext())
								? prompt.getHeadingTextColor(getContext(),
										isRec)
								: isRec
										? new ColorStateList(
												new int[][] {
														{ android.R.attr.state_selected },
														{
																-android.R.attr.state_enabled },
														{ android.R.attr.state_enabled } },
												new int[] {
														getContext()
																.getResources()
																.getColor(
																		R.color.shading_selected_text_color),
														getContext()
																.getResources()
																.getColor(
																		R.color.shading_disable_text_color),
														Color.BLACK })
										: new ColorStateList(
												new int[][] {
														{ -android.R.attr.state_enabled },
														{
																android.R.attr.state_enabled } },
												new int[] {
														getContext()
																.getResources()
																.getColor(
																		R.color.shading_disable_text_color),
														Color.BLACK });
	}

	private void buildCaptionBasedGrid(TreeIndexElement gridIte,
			FormEntryModel formEntryModel,
			OnQuestionViewChangeListener onChangeListener) {

		// Builds caption grids. Each question gets a caption QuestionView (a label) and an answer
		// QuestionView, linked as each other's extra view. ROW grids put captions in a caption row
		// above the answer row; COLUMN grids put each caption just left of its answer. Dummy
		// children fill the last row, and widths come from getCaptionBasedColumnWidths.
		Log.i("FixedTableQuesionView", "buildCaptionBasedGrid");
		TreeIndexElement captionGroup = null;
		TreeIndexElement rec_grp = null;
		// the first child holds the captions
		rec_grp = gridIte.getChildAt(0);
		captionGroup = rec_grp;

		if (captionGroup.isLeaf()) {
			return;
		}
		int numOfColumn = mNumOfColumn;

		int numQuestions = captionGroup.getNumChildren();
		// A COLUMN question takes two cells, so the count is doubled before padding; in a ROW grid
		// 5 questions in 3 columns get 1 dummy.
		if (mCaptionBasedType == CaptionBasedGridType.COLUMN) {
			numQuestions = captionGroup.getNumChildren() * 2;
		}

		int num_mod = numQuestions % numOfColumn;
		if (num_mod != 0) {
			int new_num = numOfColumn - num_mod;
			Log.i("FixedTableQuesionView", "buildCaptionBasedGrid table not-completed : "
					+ "num of question:" + captionGroup.getNumChildren()
					+ ", num of column: " + numOfColumn + ", create dummy cell: "
					+ new_num);
			for (int dummyIndex = 0; dummyIndex < new_num; dummyIndex++) {
				captionGroup.addChild(new TreeIndexElement("dummy"));
			}
		}
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TableRow headerRowExtra = null;
		TableRow headerRow = null;
		TableLayout tl = (TableLayout) findViewById(R.id.table_body);
		int colCount = 0;
		int countStep = mCaptionBasedType == CaptionBasedGridType.COLUMN ? 2
				: 1;
		int firstAnswerCol = mCaptionBasedType == CaptionBasedGridType.COLUMN ? 1 : 0;
		colCount = firstAnswerCol;
		int captionColCount = 0;

		// Allocated before getCaptionBasedColumnWidths, which flags special columns in it.
		if (numOfColumn > 0) {
			mSpecialWidgets = new boolean[numOfColumn];
		}
		TableRow.LayoutParams[] captionLayouts = getCaptionBasedColumnWidths(
				gridIte, formEntryModel, onChangeListener);

		int indexRow = 0;
		for (int hori = 0; hori < captionGroup.getNumChildren(); hori++) {
			TreeIndexElement currentChild = captionGroup.getChildAt(hori);

			// A new row starts at the first column; ROW grids also start a caption row.
			if ((mCaptionBasedType == CaptionBasedGridType.ROW && colCount == 0)
					|| (mCaptionBasedType == CaptionBasedGridType.COLUMN && captionColCount == 0)) {
				if (mCaptionBasedType == CaptionBasedGridType.ROW) {
					headerRowExtra = (TableRow) inflater.inflate(
							R.layout.tablet_fixed_table_row_0, null, true);
					// limit table row's height
					setRowMinHeight(headerRowExtra);
				}
				headerRow = (TableRow) inflater.inflate(
						R.layout.tablet_fixed_table_row_0, null, true);
				// limit table row's height
				setRowMinHeight(headerRow);
			}

			FormIndex formIndex = currentChild.getValue();
			if (formIndex != null) {
				FormEntryPrompt fp = formEntryModel
						.getQuestionPrompt(formIndex);

				// vertical alignment of caption and answer
				final QuestionView captionQV = new QuestionView(getContext(),
						fp, mInstancePath, onChangeListener, true);
				TableLabelWidget labelWidget = (TableLabelWidget) captionQV
						.getWidgetClass();

				changeFontSizeForLabelWidget(labelWidget);

				TextView title = (TextView) labelWidget
						.findViewById(R.id.label_question_text);
				((LinearLayout.LayoutParams) title.getLayoutParams()).gravity = Gravity.LEFT
						| Gravity.CENTER_VERTICAL;
				TextView help = (TextView) labelWidget
						.findViewById(R.id.label_help_text);
				((LinearLayout.LayoutParams) help.getLayoutParams()).gravity = Gravity.LEFT
						| Gravity.CENTER_VERTICAL;

				OnClickListener onClick = new OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.i("FixedTableQuesionView", "onClick v:" + v + ", listener!=null: "
								+ (onChangeListener != null));
						if (onChangeListener != null) {
							if (captionQV.getExtraQv() != null) {
								onChangeListener.onFocusChanged(
										captionQV.getExtraQv(), true, true);
							} else {
								onChangeListener.onFocusChanged(captionQV,
										true, true);
							}
						}
					}
				};
				// change the gravity of the caption label widget
				LinearLayout.LayoutParams lp;
				lp = (LinearLayout.LayoutParams) labelWidget.getLayoutParams();
				lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
				labelWidget.setLayoutParams(lp);

				QuestionView qv = new QuestionView(getContext(), fp,
						mInstancePath, onChangeListener);
				setCenterVertical(qv);

				// Caption and answer point at each other, so setAnswer can show or hide the
				// caption together with its answer.
				qv.setExtraQv(captionQV);
				captionQV.setExtraQv(qv);

				if (qv.getWidgetClass() instanceof IFormViewQuestionWidget) {
					IFormViewQuestionWidget fvqw = (IFormViewQuestionWidget) qv
							.getWidgetClass();
					mQuestionViewList.put(fp.getIndex(), fvqw);

					bEquallySpaceColumns = fp.isEquallySpaceColumns();
				} else {
					Log.i("FixedTableQuesionView", "buildCaptionBasedGrid widget class "
							+ qv.getWidgetClass());
				}

				// Force width for caption
				if (mCaptionBasedType == CaptionBasedGridType.ROW) {
					headerRowExtra.addView(captionQV,
							captionLayouts[captionColCount]);
				} else {
					headerRow.addView(captionQV,
							captionLayouts[captionColCount]);
				}

				// If the answer widget is itself a label its contents are removed; the caption
				// cell holds the text.
				if (qv.getWidgetClass() instanceof TableLabelWidget) {
					((TableLabelWidget) qv.getWidgetClass())
							.removeAllViews();
				}

				headerRow.addView(qv, captionLayouts[colCount]);

				// check to use vertical captions
				if (bUseVerticalCaption) {
					// Vertical captions are sized to the tallest caption of the current row.
					int[] maxHeight = getMaxHeightForVerticalCaption(gridIte,
							formEntryModel);
					applyVerticalCaption(maxHeight[indexRow], fp, title, help);
				} else {
					applyJustification(fp, title, help);
				}

			} else {
				// A dummy question fills both its caption and its answer position with blank
				// header cells.
				TextView colHeader = (TextView) inflater.inflate(
						R.layout.tablet_fixed_table_cell_header, null, true);
				if (mCaptionBasedType == CaptionBasedGridType.ROW) {
					headerRowExtra.addView(colHeader,
							captionLayouts[captionColCount]);
				} else {
					headerRow.addView(colHeader,
							captionLayouts[captionColCount]);
				}
				headerRow.addView((TextView) inflater.inflate(
						R.layout.tablet_fixed_table_cell_header, null, true),
						captionLayouts[colCount]);
				Log.i("FixedTableQuesionView", "buildCaptionBasedGrid create dummy cell at col: "
						+ colCount);
			}

			// At a row's last column the counters reset and the finished rows are added, caption
			// row first.
			if (colCount == numOfColumn - 1) {
				colCount = firstAnswerCol;
				captionColCount = 0;

				if (mCaptionBasedType == CaptionBasedGridType.ROW) {
					if (bUseVerticalCaption) {
						int[] maxHeight = getMaxHeightForVerticalCaption(
								gridIte, formEntryModel);
						headerRowExtra.setMinimumHeight(maxHeight[indexRow]);
						Log.i("FixedTableQuesionView", "buildCaptionBasedGrid maxHeight:"
								+ maxHeight[indexRow]);
						indexRow++;
					}
					tl.addView(headerRowExtra,
							new TableLayout.LayoutParams(
									TableLayout.LayoutParams.WRAP_CONTENT,
									TableLayout.LayoutParams.WRAP_CONTENT));
				}

				tl.addView(headerRow,
						new TableLayout.LayoutParams(
								TableLayout.LayoutParams.WRAP_CONTENT,
								TableLayout.LayoutParams.WRAP_CONTENT));
			} else {
				colCount += countStep;
				captionColCount += countStep;
			}
		}
	}
	
	/**
	 * Fill color of a cell: white unless shaded; shaded cells take the fill color resource on
	 * forms before version 4, overridden by the prompt's row color for data rows or heading color
	 * for row 0 when the grid defines them.
	 */
	int getShadingCellColor(int row, int col) {
		boolean isShadedCell = isShadedCell(row, col);
		int color = android.graphics.Color.WHITE;
		if(isShadedCell) {// shading fill color
			
			if (isBefore4Version()) {
				color = getContext().getResources().getColor(
						R.color.shading_fill_color);
			}
			FormEntryCaption caption = mFormEntryModel.getCaptionPrompt(mFormIndex);
			FormEntryPrompt prompt = caption.toEntryPrompt();
			if (isRowCell(row) && prompt.isShadedRow(getContext())) {
				color = prompt.getRowColor(getContext());
			} else if (isHeadingCell(row, col) && prompt.isShadedHeading(getContext())) {
				color = prompt.getHeadingColor(getContext());
			}
		}

		return color;
	}
	
	/**
	 * check the row, col in grid is shading cell or not
	 * @param row row index
	 * @param col column index, counted over the visible columns
	 * @return true for shaded cells and for the first row
	 */
	boolean isShadedCell(int row, int col) {
		// col is renumbered to count only columns with nonzero width: widths [100, 0, 80] and col
		// 2 give 1. Then TOP_ROW shades row 1, EVR_OTHER_ROW even rows, FIRST_COL column 0 below
		// the header and EVR_OTHER_COL even columns below the header; other kinds shade nothing.
		if (mColumnWidths != null && mColumnWidths.length > col) {
			int index = -1;
			for (int i = 0; i <= col; ++i) {
				if (mColumnWidths[i] > 0) {
					++index;
				}
			}
			col = index;
		}
		boolean isShadedCell = ((mShadingType == TreeElement.ShadedType.TOP_ROW) ? row == 1
				: ((mShadingType == TreeElement.ShadedType.EVR_OTHER_ROW) ? row % 2 == 0 : 
					((mShadingType == TreeElement.ShadedType.FIRST_COL) ? (row>0?col==0:false)
							: (mShadingType == TreeElement.ShadedType.EVR_OTHER_COL) ? (row>0?col % 2 == 0:false)
									: false)));
		return isShadedCell || row == 0;
	}
	
	/**
	 * set background shading for child of table
	 */
	void setTableBackgroundDrawable(BorderStyle borderStyle) {
		// Repaints cell backgrounds and borders. Printing uses the print line width and black
		// borders. Score cards repaint only for ABOVE or BELOW, button grids only get gaps between
		// cells, ignored grids stay transparent. Other tables give each visible cell a
		// ShadingShape whose border set depends on its position, shading and the prompts' border
		// settings, and store that set as the cell's tag.
		TableLayout root = (TableLayout) findViewById(R.id.table_body);
		float lineWidth = getResources().getDimension(
				R.dimen.shading_border_width);
		int borderColor = R.color.table_grid_line_color;
		if (CommonUtils.getInstance().isPrinting(getContext())) {
			lineWidth = ZebraPrintView.getBorderLineWidth(getContext());
			borderColor = R.drawable.black;
			Log.i("FixedTableQuesionView",
					String.format(
							"setTableBackgroundDrawable change lineWidth %s, borderColor %s for PRINTING",
							lineWidth, R.drawable.black));
		}

		// fix score card
		if (bScoreCard) {
			if(borderStyle.equals(BorderStyle.ABOVE) || borderStyle.equals(BorderStyle.BELOW)){
				invalidateScoreCard(borderStyle);
			}
			
		} else if (bButtonGrid) {
			// fix for button grid
			// Add padding to make a space when shading
			int half_padding = (int) getContext().getResources().getDimension(
					R.dimen.shading_half_padding);

			// Button cells get half padding on inner edges only; the outer edges of the table get
			// none.
			for (int i = 0; i < root.getChildCount(); i++) {
				TableRow row = (TableRow) root.getChildAt(i);
				row.setBackgroundDrawable(new ColorDrawable(
						android.graphics.Color.TRANSPARENT));

				int top = (i == 0) ? 0 : half_padding;

				int right = 0;
				int bottom = (i == root.getChildCount() - 1) ? 0 : half_padding;
				for (int j = 0; j < row.getChildCount(); j++) {
					int left = (j == 0) ? 0 : half_padding;
					right = (j == row.getChildCount() - 1) ? 0 : half_padding;
					View child = row.getChildAt(j);
					child.setPadding(left, top, right, bottom);
				}
			}
		}

		/* ignore grid lines */
		else if (isIgnoreGrid()) {
			for (int i = 0; i < root.getChildCount(); i++) {
				TableRow row = (TableRow) root.getChildAt(i);
				row.setBackgroundDrawable(new ColorDrawable(
						android.graphics.Color.TRANSPARENT));
			}
		} else {
			int backgroundColor = android.graphics.Color.WHITE;
			int rowIndex = 0; // row index must be visible
			for (int i = 0; i < root.getChildCount(); i++) {
				TableRow row = (TableRow) root.getChildAt(i);
				
				/* handle for JLL border custom */
				if(borderStyle.equals(BorderStyle.ABOVE)){
					if(i > 0){
						break;
					}
				}else if(borderStyle.equals(BorderStyle.BELOW)){
					if(!(i >= root.getChildCount() - 1)){
						if(row.getVisibility() == View.VISIBLE) {
							rowIndex++;
						}
						continue;
					}
				}
				
		        // GONE rows get no background and do not advance the shading row index.
		        if (row.getVisibility() == View.GONE) {
		            continue;
		        }
		        
				row.setBackgroundDrawable(new ColorDrawable(
						android.graphics.Color.TRANSPARENT));
				for (int j = 0; j < row.getChildCount(); j++) {
					int padding = (int) lineWidth;

					boolean isBottomBorder = i >= root.getChildCount() - 1;
		            
					// Every cell draws its left border; the top border is drawn for ALL or when
					// the border above is on.
					Set<FillStyle> left = EnumSet.of(FillStyle.BORDER_LEFT);
					if(borderStyle.equals(BorderStyle.ALL) || bBorderAboveDrawn){
						left.add(FillStyle.BORDER_TOP);
					}

					/* top border for the last row when BELOW */
					if(borderStyle.equals(BorderStyle.BELOW) && i == root.getChildCount() - 1){
						left.add(FillStyle.BORDER_TOP);
					}
					
					int right_padding = 0;
					int top_padding = 0;
					int bottom_padding = 0;
					boolean isRightest = true;
					/* rightest when no visible column follows */
		            for (int z = bRowCountDisplay ? j : j + 1; z < mColumnWidths.length; ++z) {
		                if (mColumnWidths[z] > 0) {
		                    isRightest = false;
		                    break;
		                }
		            }

					if (isRightest) {
						left.add(FillStyle.BORDER_RIGHT);
						right_padding = padding;
					}

					// The last row, or a row with no visible row after it, draws its bottom border
					// for ALL or when the border below is on.
					if (isBottomBorder || !isRestRowVisible(i)) {
						
						/* bottom border only for ALL or when the border below is drawn */
						if(borderStyle.equals(BorderStyle.ALL) || bBorderBelowDrawn){
							left.add(FillStyle.BORDER_BOTTOM);
							
							/* fix bottom border for table body and table footer */
							if(mCaptionBasedType == CaptionBasedGridType.COLUMN || mCaptionBasedType == CaptionBasedGridType.ROW){
								left.add(FillStyle.BORDER_TOP);
							}
							bottom_padding = padding;
						}
					}
					
					View child = row.getChildAt(j);
					/* draw border for JLL template */
					if (bJLLGrid) {
						// In free-form grids a label cell is filled with the heading color (or the
						// fill color on old forms) and sets its text colors, while other cells are
						// white; whether the cell has a border comes from the prompt's heading or
						// answer border setting.
						if (child instanceof QuestionView) {
							QuestionView qv = (QuestionView) child;
							if(mCaptionBasedType == CaptionBasedGridType.NONE){
								FormEntryPrompt prompt = mFormEntryModel.getQuestionPrompt(qv.getFormIndex());
								isBefore4Version();
								boolean border = false;
								if (qv.getWidgetClass() instanceof TableLabelWidget) {// is caption this item
									if (prompt.isShadedHeading(getContext())) {
										backgroundColor = prompt
												.getHeadingColor(getContext());
									} else if (isBefore4Version()) {
										backgroundColor = getContext()
												.getResources()
												.getColor(
														R.color.shading_fill_color);
									}

									/* create background fill when caption */
									left.add(FillStyle.FILL);

									TableLabelWidget labelWidget = (TableLabelWidget) qv
											.getWidgetClass();
									TextView tv = (TextView) labelWidget
											.findViewById(R.id.label_question_text);
									tv.setTextColor(prompt
											.getHeadingTextColor(
													getContext(), true));

									tv = (TextView) labelWidget
											.findViewById(R.id.label_help_text);
									tv.setTextColor(prompt
											.getHeadingTextColor(
													getContext(), false));
									border = prompt.isBorderAroundHeading(getContext());
								}else{
									border = prompt
											.isBorderAroundAnswer(getContext());
									backgroundColor = android.graphics.Color.WHITE;
								}
								//border around
								if(!border){
									// A borderless cell draws nothing of its own, but takes a left
									// border when its left neighbour has one and a top border when
									// the cell above has one, so shared edges stay drawn.
									left = EnumSet.of(FillStyle.NONE);
									
									// check left border
									int indexLeft = j - 1;
									if(indexLeft >= 0){
										QuestionView leftView = null;
										View leftChild = row.getChildAt(indexLeft);
										if(leftChild instanceof QuestionView){
											leftView = (QuestionView) leftChild;
											FormEntryPrompt leftPrompt = mFormEntryModel.getQuestionPrompt(leftView.getFormIndex());
											if(leftView.getWidgetClass() instanceof TableLabelWidget){
												if(leftPrompt.isBorderAroundHeading(getContext())){
													left.add(FillStyle.BORDER_LEFT);
												}
											}else{
												if(leftPrompt.isBorderAroundAnswer(getContext())){
													left.add(FillStyle.BORDER_LEFT);
												}
											}
										}
									}
									
								
									// check above border
									if(borderStyle.equals(BorderStyle.ABOVE) && bBorderAboveDrawn){
										left.add(FillStyle.BORDER_TOP);
									}else{
										// i is stepped back to look at the row above and restored
										// right after; the outer loop depends on it.
										--i;
										if(i>=0){
											TableRow topRow = (TableRow) root.getChildAt(i);
											QuestionView aboveView = null;
											View aboveChild = topRow.getChildAt(j);
											if(aboveChild instanceof QuestionView){
												aboveView = (QuestionView) aboveChild;
												FormEntryPrompt abovePrompt = mFormEntryModel.getQuestionPrompt(aboveView.getFormIndex());
												if(aboveView.getWidgetClass() instanceof TableLabelWidget){
													if(abovePrompt.isBorderAroundHeading(getContext())){
														left.add(FillStyle.BORDER_TOP);
													}
												}else{
													if(abovePrompt.isBorderAroundAnswer(getContext())){
														left.add(FillStyle.BORDER_TOP);
													}
												}
											}
										}
										++i;
									}
									
									//check below border
									if(borderStyle.equals(BorderStyle.BELOW) && bBorderBelowDrawn){
										left.add(FillStyle.BORDER_BOTTOM);
										right_padding = 0;
										bottom_padding = padding;
									} else {
										right_padding = 0;
										bottom_padding = 0;
									}
									
								}
								
								// label without border and without fill color: drop the left padding
								if (qv.getWidgetClass() instanceof TableLabelWidget &&
										(backgroundColor == android.graphics.Color.WHITE || backgroundColor == android.graphics.Color.TRANSPARENT) && !border) {
									TableLabelWidget labelWidget = (TableLabelWidget) qv
											.getWidgetClass(); 
									labelWidget.setPadding(0, labelWidget.getPaddingTop(),	labelWidget.getPaddingRight(), labelWidget.getPaddingBottom());
								}
								left.add(FillStyle.FILL);
							} else {
								// Caption-based grids follow the same border rules, using
								// qv.isCaption() instead of the label widget type to tell captions
								// from answers.
								FormEntryPrompt prompt = mFormEntryModel.getQuestionPrompt(qv.getFormIndex());
								boolean border = false;
								if (qv.isCaption()) {// is caption this
															// item
									border = prompt
											.isBorderAroundHeading(getContext());
									backgroundColor = prompt
											.getHeadingColor(getContext());
								}else{
									border = prompt
											.isBorderAroundAnswer(getContext());
									backgroundColor = android.graphics.Color.WHITE;
								}
								
								if(!border){
									left = EnumSet.of(FillStyle.NONE);
									
									// check left border
									int indexLeft = j - 1;
									if(indexLeft >= 0){
										QuestionView leftView = null;
										View leftChild = row.getChildAt(indexLeft);
										if(leftChild instanceof QuestionView){
											leftView = (QuestionView) leftChild;
											FormEntryPrompt leftPrompt = mFormEntryModel.getQuestionPrompt(leftView.getFormIndex());
											if(leftView.isCaption()){
												if(leftPrompt.isBorderAroundHeading(getContext())){
													left.add(FillStyle.BORDER_LEFT);
												}
											}else{
												if(leftPrompt.isBorderAroundAnswer(getContext())){
													left.add(FillStyle.BORDER_LEFT);
												}
											}
										}
									}
									
								
									// check above border
									if(borderStyle.equals(BorderStyle.ABOVE) && bBorderAboveDrawn){
										left.add(FillStyle.BORDER_TOP);
									}else{
										--i;
										if(i>=0){
											TableRow topRow = (TableRow) root.getChildAt(i);
											QuestionView aboveView = null;
											View aboveChild = topRow.getChildAt(j);
											if(aboveChild instanceof QuestionView){
												aboveView = (QuestionView) aboveChild;
												FormEntryPrompt abovePrompt = mFormEntryModel.getQuestionPrompt(aboveView.getFormIndex());
												if(aboveView.isCaption()){
													if(abovePrompt.isBorderAroundHeading(getContext())){
														left.add(FillStyle.BORDER_TOP);
													}
												}else{
													if(abovePrompt.isBorderAroundAnswer(getContext())){
														left.add(FillStyle.BORDER_TOP);
													}
												}
											}
										}
										++i;
									}
									
									//check below border
									if(borderStyle.equals(BorderStyle.BELOW) && bBorderBelowDrawn){
										left.add(FillStyle.BORDER_BOTTOM);
										right_padding = 0;
										bottom_padding = padding;
									} else {
										right_padding = 0;
										bottom_padding = 0;
									}
									
								}
								
								/* background fill */
								left.add(FillStyle.FILL);
								if (qv.isCaption()) {// is caption this item
									TableLabelWidget labelWidget = (TableLabelWidget) qv
											.getWidgetClass();
									TextView tv = (TextView) labelWidget
											.findViewById(R.id.label_question_text);
									tv.setTextColor(prompt
											.getHeadingTextColor(
													getContext(), true));

									tv = (TextView) labelWidget
											.findViewById(R.id.label_help_text);
									tv.setTextColor(prompt
											.getHeadingTextColor(
													getContext(), false));		
									
									// label without border and without fill color: drop the left padding
									if (qv.getWidgetClass() instanceof TableLabelWidget &&
											(backgroundColor == android.graphics.Color.WHITE || backgroundColor == android.graphics.Color.TRANSPARENT) && !border) {
										labelWidget.setPadding(0, labelWidget.getPaddingTop(),	labelWidget.getPaddingRight(), labelWidget.getPaddingBottom());
									}
								}
							}
						}
					} else {

						/* heading row without border */
						if(!isBorderAroundHeading() && i == 0){
							left = EnumSet.of(FillStyle.NONE);
							right_padding = 0;
							bottom_padding = 0;
						}
						/* shading effect */
						backgroundColor = getShadingCellColor(rowIndex, j);
			            if (isShadedCell(rowIndex, j)) {
			                left.add(FillStyle.FILL);
			            } else {
			                left.remove(FillStyle.FILL);
			            }
			            
			            String log = String.format("[%d:%d] BG:%x", rowIndex, j, backgroundColor);
			            QuestionView qv = null;
						if (child instanceof QuestionView) {
							qv = (QuestionView) child;
							FormEntryCaption caption = mFormEntryModel.getCaptionPrompt(mFormIndex);
							FormEntryPrompt parent = caption.toEntryPrompt();
							FormEntryPrompt prompt = mFormEntryModel.getQuestionPrompt(qv.getFormIndex());
							
							/*
							 * on shaded cells the child's answer color is used only
							 * when the parent has no shading color
							 */
							if (!isShadedCell(rowIndex, j)) {
								// An unshaded cell can still take its question's answer background
								// color.
								if (prompt.hasAnswerBGColor(getContext())) {
									backgroundColor = prompt.getAnswerBGColor(getContext(), backgroundColor);
									left.add(FillStyle.FILL);
									
									log += String.format(" -> %x #2", backgroundColor);
								}							
							} else {
								if (!parent.hasShadedRowColumnColor(getContext())) {// use child color
									if (prompt.hasAnswerBGColor(getContext())) {
										backgroundColor = prompt.getAnswerBGColor(getContext(), backgroundColor);
										left.add(FillStyle.FILL);
										
										log += String.format(" -> %x #1", backgroundColor);
									}
								}
							}
						} else if (child instanceof TextView) {
							TextView tv = (TextView) child;

							// Header text cells take custom heading shading from the question in
							// the same column of row 1, the first data row.
							View headerChild = ((TableRow) root.getChildAt(1))
									.getChildAt(j);
							if (headerChild instanceof QuestionView) {
								qv = (QuestionView) headerChild;

								FormEntryPrompt prompt = mFormEntryModel
										.getQuestionPrompt(qv
												.getFormIndex());
								if (prompt.isCustomShading()) { // used
																// parent
									if(prompt.isCustomHeadingShading()){
										tv.setTextColor(prompt.getTextColor(getContext()));
										backgroundColor = prompt
												.getHeadingColor(getContext());

										/* create background fill when caption */
										left.add(FillStyle.FILL);
										log += String
												.format(" -> %x", backgroundColor)
												+ ", TXT:"
												+ String.format(
														"%x",
														prompt.getTextColor(getContext()));
									}
								}
							}
						}
			            // Only the first two rows are logged.
			            if (i <= 1) {
			                Log.i("FixedTableQuesionView", "setTableBackgroundDrawable " + log);
			            }

					}

					// The border set decides the extra padding: left always by one line width, top
					// when a top or full border is drawn, right and bottom as set above.
					if(child != null){
						int color_border = getResources().getColor(borderColor); 
						ShadingShape shape = new ShadingShape(getContext(), backgroundColor, color_border, lineWidth, left);
						child.setBackgroundDrawable(new ShapeDrawable(shape));
						if (left.contains(FillStyle.BORDER_ALL) || left.contains(FillStyle.BORDER_TOP)) {
							top_padding = padding;
						}

						if(child instanceof TextView){
							// text view uses the table padding
							TextView tv = (TextView) child;
							
							StringWidget.setTablePadding(getContext(), tv);
							child.setPadding(child.getPaddingLeft() + padding, child.getPaddingTop() + top_padding, child.getPaddingRight() + right_padding,
									child.getPaddingBottom() + bottom_padding);
							Log.i("FixedTableQuesionView", "setTableBackgroundDrawable " + tv.getText()+", L:"+child.getPaddingLeft()+", R:"+child.getPaddingRight());
						}else{
							child.setPadding(padding, top_padding, right_padding, bottom_padding);
						}


						if (child instanceof QuestionView) {
							QuestionView qv = (QuestionView) child;
							if (!qv.isCaption()
									&& !(mQuestionWidget instanceof AttachFormWidget)
		                            && !(mQuestionWidget instanceof TableImageWidget)
		                            && !(mQuestionWidget instanceof TableSignatureWidget)
		                            && !(mQuestionWidget instanceof GeoPointWidget)) {
		                        StateListDrawable stateListDrawable = new StateListDrawable();
		                        float lineWidthTemp = lineWidth * 1.5f;
		                        FormEntryPrompt prompt = mFormEntryModel
		                                .getQuestionPrompt(qv.getFormIndex());
		                        if (!prompt.isTurnOffOutline()) {
		                            int state = android.R.attr.state_selected;
		                            int[] stateSelected = new int[] { state };
		                            ShadingSelectedShape stateSelectedShape = new ShadingSelectedShape(
		                                    getContext(), backgroundColor,
		                                    getResources().getColor(borderColor),
		                                    prompt.getBorderAnswerColor(getContext()), lineWidth, left, lineWidthTemp);
		                            stateListDrawable.addState(stateSelected,
		                                    new ShapeDrawable(stateSelectedShape));
		                        }
		                        ShadingShape defaultShape = new ShadingShape(
		                                getContext(), backgroundColor, getResources().getColor(borderColor), lineWidth, left);
		                        stateListDrawable.addState(new int[] {}, new ShapeDrawable(defaultShape));
		                        int left_padding_temp = child.getPaddingLeft();
		                        int top_padding_temp = child.getPaddingTop();
		                        right_padding = child.getPaddingRight();
		                        bottom_padding = child.getPaddingBottom();
		                        child.setBackgroundDrawable(stateListDrawable);
		                        child.setPadding(left_padding_temp, top_padding_temp, right_padding, bottom_padding);
		                    }

							// Shaded cells of plain tables whose parent defines a row or column
							// color get shaded text colors.
							if (!bJLLGrid) {
								QuestionView view = (QuestionView) child;
								// shading text color to white
								IFormViewQuestionWidget widget = (IFormViewQuestionWidget) view
										.getWidgetClass();

								
								FormEntryCaption caption = mFormEntryModel.getCaptionPrompt(mFormIndex);
								FormEntryPrompt parent = caption.toEntryPrompt();
								mFormEntryModel.getQuestionPrompt(view.getFormIndex());
								if (widget instanceof IShadedTableLayout
										&& isShadedCell(rowIndex, j) && parent.hasShadedRowColumnColor(getContext())) {

									((IShadedTableLayout) widget)
											.setShadedTextColor(getCellTextColor(rowIndex, j));
									
								}
							}
							// The border set is kept as the tag, which isBorderAroundHeading and
							// isBorderAroundAnswer read.
							child.setTag(left);
						}
					}
				}
				++rowIndex;
			}
		}
	}
	
	
	/**
	 * check whether any later row is VISIBLE
	 * @param i row index
	 * @return true if a row after i is visible
	 */
	protected boolean isRestRowVisible(int i) {
		// INVISIBLE rows count as hidden as well as GONE ones.
		TableLayout root = (TableLayout) findViewById(R.id.table_body);

        for (int z=i+1; z<root.getChildCount(); ++z) {
            if (((TableRow)root.getChildAt(z)).getVisibility() == View.VISIBLE) {
                return true;
            }
        }

        return false;
    }
	
	
	 /*
     * (non-Javadoc)
     * 
     * @see org.raltalor.collect.android.views.QuestionView#getName()
     */
    @Override
    public String getName() {
        // The grid's reference as text, or "null" when there is no index.
        String referenceName = (mFormIndex != null) ? mFormIndex
                .getReference().toString() : "null";
        return referenceName;
    }

	@Override
	public boolean isRemovingSpaceAbove() {
		return bRemovingSpaceAbove;
	}

	@Override
	public boolean isRemovingSpaceBelow() {
		return bRemovingSpaceBelow;
	}

	/**
	 * ABOVE and BELOW record whether the outer border on that side is drawn, then repaint only
	 * that side; ALL repaints everything without changing either flag.
	 */
	void redrawBorder(BorderStyle style, boolean bBorderDrawn) {
		if (style.equals(BorderStyle.ABOVE)) {
			bBorderAboveDrawn = bBorderDrawn;
		} else if (style.equals(BorderStyle.BELOW)) {
			bBorderBelowDrawn = bBorderDrawn;
		}
		setTableBackgroundDrawable(style);
	}

	@Override
	public void redrawBorderAbove(boolean bBorderDrawn) {
		redrawBorder(BorderStyle.ABOVE, bBorderDrawn);
	}

	@Override
	public void redrawBorderBelow(boolean bBorderDrawn) {
		redrawBorder(BorderStyle.BELOW, bBorderDrawn);
	}

	/**
	 * Repaints all rows; the above and below flags are left unchanged.
	 */
	public void redrawBorderDefault() {
		redrawBorder(BorderStyle.ALL, false);
	}

	@Override
	public int getBelowBorderWidth() {
		// same as getAboveBorderWidth()
		return getAboveBorderWidth();
	}

	/**
	 * get the summed width of the cells in the first row
	 */
	@Override
	public int getAboveBorderWidth() {

		// Sums the layout widths of row 0's cells; a score card contributes each of its option
		// cells' widths.
		TableLayout table = (TableLayout) this.findViewById(R.id.table_body);
		TableRow row = (TableRow) table.getChildAt(0);
		int width = 0;

		for (int i=0; i<row.getChildCount(); ++i) {
			View childView = row.getChildAt(i);
			if (childView instanceof ScoreCardView) {
				ScoreCardView scoreCardView = (ScoreCardView) childView;
				for (int j=0; j<scoreCardView.getChildCount(); ++j) {
					width += scoreCardView.getChildAt(j).getLayoutParams().width;
				}
			} else if (childView != null) {
				width += childView.getLayoutParams().width;
			}
		}

		return width;
	}

	/**
	 * check if the form version is before 4.0
	 * 
	 */
	boolean isBefore4Version() {
		// Forms with no version, an empty version or version "3.0" count as before 4.
		boolean bBefore = false;
		// check the version number of the form
		String version = mFormEntryModel.getForm().getInstance().formVersion;
		if (version == null || version.equals("") || version.equals("3.0")) {
			bBefore = true;
		}
		return bBefore;
	}

	/**
	 * Returns true if there is a border around header tr
	 */
	@Override
	public boolean isBorderAroundHeading() {
		// Free-form and caption grids: true unless some row 0 cell's stored border set lacks
		// BORDER_TOP (cells without a set count as bordered). Other tables: forms before version 4
		// always have it; newer ones take the heading prompt's custom setting or, with default
		// shading, the layout setting for the form key; an exception leaves it false.
		boolean bBorderAroundHeading = false;
		if (bJLLGrid) {
			TableLayout table = (TableLayout) this.findViewById(R.id.table_body);
			TableRow row = (TableRow) table.getChildAt(0);
			boolean bBorderTop = true;
			for (int i=0; i<row.getChildCount(); ++i) {
				View childView = row.getChildAt(i);
				if (childView.getTag() instanceof Set<?> && !((Set<?>) childView.getTag()).contains(ShadingShape.FillStyle.BORDER_TOP)) {
					
					Log.i("FixedTableQuesionView", "isBorderAroundHeading NO BORDER_TOP at column: "+ i);

					bBorderTop = false;
					break;
				}
			}
			bBorderAroundHeading = bBorderTop;
		} else {
			FormEntryPrompt heading = mFormEntryModel.getCaptionPrompt( mFormIndex).toEntryPrompt();
			if (!isBefore4Version()) {
				try {
					if (heading.isCustomShading()) {
						bBorderAroundHeading = heading.isBorderAroundHeading();
					} else if (heading.isDefaultShading()) {
						// use the layout settings for the form key
						bBorderAroundHeading = CustomLayoutUtils.getInstance()
								.isBorderAroundHeading(getContext(),
										heading.getFormKey());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				bBorderAroundHeading = true;
			}
		}

		return bBorderAroundHeading;
	}

	/**
	 * Returns true if there is a border around the question part of table tr
	 */
	@Override
	public boolean isBorderAroundAnswer() {
		// Score cards report the last row's answer border; other tables are true unless some
		// last-row cell's stored border set lacks BORDER_BOTTOM.
		boolean bBorderAroundAnswer = false;
		if (bScoreCard) {
			bBorderAroundAnswer = bScoreLastBorder;
		} else {
			TableLayout table = (TableLayout) this.findViewById(R.id.table_body);
			TableRow row = (TableRow) table.getChildAt(table.getChildCount()-1);
			boolean bBorderBottom = true;

			for (int i=0; i<row.getChildCount(); ++i) {
				View childView = row.getChildAt(i);
				if (childView.getTag() instanceof Set<?>
					&&!((Set<?>) childView.getTag()).contains(ShadingShape.FillStyle.BORDER_BOTTOM)) {

					Log.i("FixedTableQuesionView", "isBorderAroundAnswer NO BORDER_BOTTOM at column: "+ i);

					bBorderBottom = false;
					break;
				}
			}
			bBorderAroundAnswer = bBorderBottom;
		}

		return bBorderAroundAnswer;
	}

	/**
	 * Returns true if there is a caption for the question
	 */
	@Override
	public boolean hasCaptionText() {
		// True unless the caption view is GONE, which the constructor and invalidateScoreCard set
		// for empty captions and empty tables.
		return this.findViewById(R.id.question_text).getVisibility() != View.GONE;
	}

	/**
	 * Only row 0 is a heading; column is not consulted.
	 */
	boolean isHeadingCell(int row, int column) {
		return (row == 0);
	}

	boolean isRowCell(int row) {
		boolean bRow = false;
		
		if (row > 0) {
			bRow = true;
		}

		return bRow;
	}

	public void buildView(FormEntryCaption heading) {
	}

	/*
	 * Clicks are ignored by this view
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
	}

	/*
	 * Selection is ignored by this view
	 */
	@Override
	public void setSelected(boolean selected) {
	}

	/**
	 * Return the widget for the question that represents the entire question as
	 * a widget.
	 */
	public View getIntactView() {
		// The whole table serves as the question's intact view.
		return this;
	}

	/**
	 * Apply the caption and hint justification of the question
	 * 
	 * @param entryPrompt
	 * @param captionWidget
	 * @param hintWidget
	 */
	private void applyJustification(FormEntryPrompt entryPrompt,
			TextView captionWidget, TextView hintWidget) {
		// Replaces both views' layout params with WRAP_CONTENT ones whose gravity follows the
		// justification (0 left, 1 centre, 2 right); other values keep default gravity, and
		// nothing changes without justification.
		if (entryPrompt.hasJustification()) {
			LinearLayout.LayoutParams justifyParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			if (entryPrompt.getCaptionJustification() == 0)
				justifyParams.gravity = Gravity.LEFT;
			else if (entryPrompt.getCaptionJustification() == 1)
				justifyParams.gravity = Gravity.CENTER_HORIZONTAL;
			else if (entryPrompt.getCaptionJustification() == 2)
				justifyParams.gravity = Gravity.RIGHT;
			captionWidget.setLayoutParams(justifyParams);

			LinearLayout.LayoutParams justifyHintParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			if (entryPrompt.getHintJustification() == 0)
				justifyHintParams.gravity = Gravity.LEFT;
			else if (entryPrompt.getHintJustification() == 1)
				justifyHintParams.gravity = Gravity.CENTER_HORIZONTAL;
			else if (entryPrompt.getHintJustification() == 2)
				justifyHintParams.gravity = Gravity.RIGHT;
			hintWidget.setLayoutParams(justifyHintParams);
		}
	}
	
	/**
	 * Counts rows holding a QuestionView whose element is visible, or a visible score card row;
	 * rows of only text cells, such as the plain-table header, are not counted.
	 */
	public int getVisibleRowCount() {
		int rowCount = 0;

		TableLayout table = (TableLayout) this.findViewById(R.id.table_body);
		for (int i=0; i<table.getChildCount(); ++i) {
			// tr
			TableRow row = (TableRow) table.getChildAt(i);
			boolean bVisible = false;
			for (int j=0; j<row.getChildCount(); ++j) {
				// td
				View childView = row.getChildAt(j);
				if (childView instanceof QuestionView) {
					FormEntryPrompt qPrompt = ((QuestionView)childView)
							.getFormEntryPrompt();
					if (qPrompt.getTreeElement().isVisible()) {
						bVisible = true;
						break;
					} 
				} else if (childView instanceof ScoreCardView && row.getVisibility() == View.VISIBLE) {
					bVisible = true;
					break;
				}

			}
			if (bVisible) {
				++rowCount;
			}
		}

		return rowCount;
	}
	
	/**
	 * Pads the table body by the configured percentages of the window width less container
	 * padding: 5% of 1000 is 50.
	 */
	protected void setTablePadding() {
		Activity activity = (Activity) getContext();
		TableLayout table = (TableLayout) this.findViewById(R.id.table_body);
		int borderWidth = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left)
			+ (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
		int tableWidth = activity.getWindowManager().getDefaultDisplay().getWidth() - borderWidth;

		if (bScoreCard) {
			getResources().getDimension(R.dimen.shading_border_width);
			tableWidth = activity.getWindowManager().getDefaultDisplay().getWidth() - borderWidth;
		}
		int paddingLeft = ((tableWidth * paddingLeftPercent) / 100);
		int paddingRight = ((tableWidth * paddingRightPercent) / 100);
		
		Log.i("FixedTableQuesionView", "setTablePadding paddingLeft:" + paddingLeft + ", paddingRight:" + paddingRight);

		table.setPadding(paddingLeft, table.getPaddingTop(), paddingRight, table.getPaddingBottom());
	}

	/**
	 * check if row count display is on and each column has a weight value
	 * 
	 * @return	true if the table has weight values with each column
	 */
	boolean hasRowCountColumnWeight() {
		// True when row numbers are shown and the heading has one weight per template child,
		// meaning the first weight sizes the row number column.
		boolean bFixedColumn = false;
		FormEntryPrompt mHeadingPrompt = mFormEntryModel.getCaptionPrompt(mFormIndex).toEntryPrompt();
		if (bRowCountDisplay && mHeadingPrompt.getTreeElement().getColumnWeight() != null
			&& mHeadingPrompt.getTreeElement().getColumnWeight().length
				== mHeadingPrompt.getTreeElement().getNumChildren()) {
			bFixedColumn = true;
		}

		Log.i("FixedTableQuesionView", "hasRowCountColumnWeight ret:" + bFixedColumn);

		return bFixedColumn;
	}

	/**
	 * Paints one rectangle per column across the shape's height, left to right, each in the
	 * shading color for mRow and that column.
	 */
	class ShadingScoreCardShape extends Shape {

		int mRow = 0;
		int mColumnWidths[] = null;

		/**
		 * Creates  shape.
		 * 
		 * @param context - context to attach shape's resources with
		 * @param row - row number
		 * @param columnWidths - widths of the columns to shade
		 */
		public ShadingScoreCardShape(Context context, int row, int columnWidths[]) {
			super();
			mRow = row;
			mColumnWidths = columnWidths;
		}

		/**
		 * Draw shape
		 * Parameters:
		 * canvas	The Canvas to draw into
		 * paint	The Paint object used to paint the shape
		 */
		@Override
		public void draw(Canvas canvas, Paint paint) {
			int left = 0;
			int width = (int) getWidth();
			int height = (int) getHeight();

			if (width > 0 && mColumnWidths != null) {
				int columnWidth = 0;
				for (int i=0; i<mColumnWidths.length; ++i) {
					columnWidth = mColumnWidths[i];
					paint.setColor(getShadingCellColor(mRow, i));
					canvas.drawRect(left, 0, left+columnWidth, height, paint);
					left += columnWidth;
				}

				canvas.restore();
			}
		}
	}
	
}
