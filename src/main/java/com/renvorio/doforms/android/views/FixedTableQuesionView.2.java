package com.renvorio.doforms.android.views;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.renvorio.doforms.android.bluetooth.BluetoothScanner;
import com.renvorio.doforms.android.drawable.TableBordertDrawable;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.TreeIndexElement;
import com.renvorio.doforms.android.widgets.ITabletQuestionWidget;
import com.renvorio.powereqmobile.android.R;
import java.util.Hashtable;
import java.util.Vector;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeElement.ShadedType;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.SelectMultiWidget;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.StringWidget;

/**
 * This fixed table question view displays the question in table.
 */
public class FixedTableQuesionView extends QuestionView implements IRemoveSpace{
	private final String t = "FixedTableQuesionView";
	LinearLayout mQuestionIntact = null;
	ITabletQuestionWidget mTabletQuestionWidget = null;

	private Hashtable<FormIndex, TableTextView> mTableTextViewList = new Hashtable<FormIndex, TableTextView>();
	private Hashtable<FormIndex, IFormViewQuestionWidget> mQuestionViewList = new Hashtable<FormIndex, IFormViewQuestionWidget>();
	
	boolean mUseCheckList = false;
	Hashtable<String, String> mFieldList = new Hashtable<String, String>();
	OnClickListener mCellClickListener = null;

	boolean bEquallySpaceColumns = true;

	boolean bRemovingSpaceAbove = false;
	boolean bRemovingSpaceBelow = false;

	float mAdjustWidth = 1.0f;

	int mMaxOfMinWidth = 0;

	boolean[] mSpecialWidgets = null;

	int MIN_WIDTH_FOR_NORMAL_WIDGET = 0;

	private FormIndex mFormIndex = null;
	private Hashtable<FormIndex, View> mTableScoreCardList = new Hashtable<FormIndex, View>();
	ScoreCardView.OnScoreCardChangeListener mScoreCardListener = null;

	FormEntryModel mFormEntryModel = null;

	int [] mColumnWidths = null;
	float [] mColumnWeights = null;
	float mSumColWidth = 100.0f;		// Table column in percentage 100.0f
	int paddingLeftPercent = 0;
	int paddingRightPercent = 0;

	ShadedType mShadingType = ShadedType.EVR_OTHER_ROW;

	static public enum CaptionBasedGridType { ROW, COLUMN, NONE }

	boolean bIgnoreGrid = false;
	boolean bCaptionOnTop = false;

	int mNumOfColumn = 0;

	CaptionBasedGridType mCaptionBasedType = CaptionBasedGridType.NONE;

	Cursor mCheckListCursor = null;

	View lastSelected = null;

	int mScreenWidth = 0;

	boolean bJLLGrid = false;

	boolean bButtonGrid = false;

	boolean bScoreCard = false;

	boolean bUtilizingFullScreenWidth = false;

	boolean bRowCountDisplay = false;
	int countColWidth = 0;

	boolean bUseVerticalCaption = false;
	int captionHeight = 1;

	public static enum BorderStyle { ALL, ABOVE, BELOW }
	boolean bScoreLastBorder = true;
	boolean bBorderAboveDrawn = true;
	boolean bBorderBelowDrawn = true;
	
	private QuestionView.OnQuestionViewChangeListener qvChangeListener;
	private Context ctx;
	private Button bluetoothButton;
	private TextView itemsFoundTextView;
	private BluetoothScanner bluetoothScanner;
	
	/**
	 * Builds the table for the given grid element.
	 */
	public FixedTableQuesionView(Context context, String qType, TreeIndexElement element, FormEntryModel formEntryModel, 
			boolean useCheckList,OnClickListener cellClickListener, ScoreCardView.OnScoreCardChangeListener listener, OnQuestionViewChangeListener qvChangeListener, String label) {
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
		
		rowElement = element.getChildAt(0);
		if(rowElement != null && !rowElement.isLeaf() && rowElement.getNumChildren() > 0) {
			final TreeReference repeatRef = formEntryModel.getForm().getChildInstanceRef(element.getValue());
			final FormEntryPrompt prompt = formEntryModel.getQuestionPrompt(rowElement.getChildAt(0).getValue());
			// The scan button and item counter appear only when a checklist is in use and the
			// first cell of the first row is a Bluetooth LE lookup. The rest of the table is built
			// whether or not this applies.
			if(this.mUseCheckList && prompt.isLookupAvailable() && prompt.isLEBluetooth()) {
				this.bluetoothButton.setVisibility(View.VISIBLE);
				this.itemsFoundTextView.setVisibility(View.VISIBLE);
				this.itemsFoundTextView.setText(context.getResources().getString(R.string.items_found, String.valueOf(0)));
				if(prompt.isShadedButton(getContext())) {
					this.bluetoothButton.setBackground(prompt.getShadedButtonDrawable(getContext()));
					this.bluetoothButton.setTextColor(prompt.getShadedButtonTextColor(getContext()));
			    }
				this.bluetoothScanner = new BluetoothScanner(context, prompt);
	    		// If LE Bluetooth cannot start, the button stays visible but is disabled. The
	    		// click listener below is still attached.
	    		if(!this.bluetoothScanner.initializeLEBluetooth())
	    		{
	    			this.bluetoothButton.setEnabled(false);
	    			this.bluetoothButton.setClickable(false);
	    		}
    			this.bluetoothButton.setOnClickListener(new OnClickListener() {

    				@Override
    				public void onClick(View v) {
    					// The same button toggles between starting and stopping a scan. Its label
    					// always names the next action.
    					if(!bluetoothScanner.isScanning()) {
    						bluetoothButton.setText(getResources().getString(R.string.stop_scanning));
    						bluetoothScanner.scan(itemsFoundTextView);
    					}
    					else {
    						bluetoothButton.setText(getResources().getString(R.string.start_scanning));
    						bluetoothScanner.stop(itemsFoundTextView);
    						// Stopping a scan refreshes the checklist from the scan results. The
    						// repeat reference is genericized so the refresh targets the whole
    						// repeat, not one instance. This happens only when the host context is
    						// a FormEntryActivity.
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
		
		FormEntryCaption fcaption = formEntryModel.getCaptionPrompt(element.getValue());
		String label2 = fcaption.getLongText();
		label2 = reformatString(label2);
		questionTextView.setText(CommonUtils.getInstance().fromHtml(label2 + " "));

		TableLayout tableBody = (TableLayout) findViewById(R.id.table_body);

		if(element.getNumChildren() > 0) {
			TreeReference tblRep = formEntryModel.getForm().getChildInstanceRef(element.getValue());
			TreeElement templatePath = formEntryModel.getForm().getInstance().getTemplatePath(tblRep);

			bScoreCard = templatePath.isScoreTable();

			bJLLGrid = templatePath.isJLLGridTable();

			bRowCountDisplay = templatePath.isRowCountDisplay();

			// Adjust column width if it is applied for screen;
			if(templatePath.isApplyForScreen()) {
				// The screen size is in inches. Below the template's threshold the small-screen
				// adjust width applies; at or above it, the normal one does.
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
				mAdjustWidth = 1.0f;
				Log.i(t, "FixedTableQuesionView change mAdjustWidth to 1.0 for PRINTING");
			}

			bUtilizingFullScreenWidth = templatePath.isUtilizingFullScrWidth();

			mColumnWeights = templatePath.getColumnWeight();

			// Drop the weight of the row count column
			float [] mColumnWeightsAfterRemovingRowCount;
			// The check uses column 0 because the weights decide all column widths, not just one.
			if (isUseColumnWeight(0)) {
				// When the weights include an entry for the row count column, that entry is first.
				// Shifting left by one makes index 0 the first data column.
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
				bEquallySpaceColumns = false;

				if (!bJLLGrid && !bScoreCard){
					// adjust for columns that are "not applicable" for mobile
					mSumColWidth = 0.0f;
					// Template child 0 is skipped, so weight index i-1 matches template child i.
					// Hidden columns are first marked -1 and left out of the sum. For example,
					// weights [20, 30, 50] with the middle column hidden give mSumColWidth 70, and
					// the array becomes [20, 50].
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
					// The array is rebuilt only when at least one column was hidden. Its length is
					// the count of visible columns.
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

			// Score cards always shade every other row, whatever the template's shade kind says.
			if(bScoreCard) {
				mShadingType = ShadedType.EVR_OTHER_ROW;
			} else {
				mShadingType = templatePath.getShadeKind();
			}

			View view = this.findViewById(R.id.question_container);
	        bRemovingSpaceAbove = templatePath.isRemovingSpaveAbove();
	        bRemovingSpaceBelow = templatePath.isRemovingSpaveBelow();

	        // Only the top or bottom padding of the container is zeroed. The side padding is kept.
	        if (templatePath.isRemovingSpaveAbove()) {
	        	view.setPadding(view.getPaddingLeft(), 0, view.getPaddingRight(), view.getPaddingBottom());
	    	}
	    	if (templatePath.isRemovingSpaveBelow()) {
	    		view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), 0);
	    	}


			// The column count is read for every table but is overridden below for an ignored JLL
			// grid.
			mNumOfColumn = templatePath.getJLLGridTableColumns();
			this.paddingLeftPercent = templatePath.getTablePaddingLeft();
			this.paddingRightPercent = templatePath.getTablePaddingRight();
			this.setTablePadding();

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

				// On screens smaller than the template's size, an explicit adjust width takes
				// precedence. The ignore-grid layout is considered only when the template has no
				// adjust width.
				double screenSize = CommonUtils.getInstance().getScreenSizeInInch((Activity) getContext());
				if (screenSize < templatePath.getScreenSize()) {
					if(templatePath.hasAdjustWidth()) {
						mAdjustWidth = templatePath.getAdjustWidth();
					} else {
						// This assignment is meant to be inside the condition: it records the
						// template's ignore-grid flag and tests it in one step.
						if(bIgnoreGrid = templatePath.isIgnoreGrid()) {
							if(mCaptionBasedType == CaptionBasedGridType.ROW) {
								mNumOfColumn = 1;
							} else if(mCaptionBasedType == CaptionBasedGridType.COLUMN) {
								bCaptionOnTop = templatePath.isCaptionOnTop();
								mNumOfColumn = 2;
							} else {
								mNumOfColumn = 1;
								// A grid without captions cannot be laid out as an ignored grid.
								// It falls back to one full-width column instead.
								bIgnoreGrid = false;

								bUtilizingFullScreenWidth = true;
								// A weight of zero for column 0 would leave that column
								// unstretched. Giving it 1.0 lets it fill the screen.
								if(mColumnWeights != null && mColumnWeights.length > 0 && mColumnWeights[0] == 0.0f) {
									mColumnWeights[0] = 1.0f;  // At least add 1 to column 0 so it will be streched to full screen.
									Log.i(t, "FixedTableQuesionView [free form grid] set mColumnWeights[0] = 1");
								}
							}
						}
					}
				}
			}

			// This also records the button-grid flag, which decides the build path below.
			if(bButtonGrid = templatePath.isButtonGrid()) {
				// No shading for button grid
				mShadingType = ShadedType.NONE;
			}

			// The gravity set on params is never applied to a view. Only the caption text gravity
			// changes.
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

		MIN_WIDTH_FOR_NORMAL_WIDGET = (int) (getResources().getDimension(R.dimen.normal_widget_min_width));

		Log.i(t, "FixedTableQuesionView bScoreCard:" + bScoreCard + ", bJLLGrid:" + bJLLGrid +
				", bUtilizingFullScreenWidth:" + bUtilizingFullScreenWidth + ", bRowCountDisplay:" + bRowCountDisplay +
				", Grid type:" + mCaptionBasedType + ", mNumOfColumn:" + mNumOfColumn + ", sumColWidth:" + mSumColWidth +
				", mAdjustWidth:" + mAdjustWidth + ", scr size:" + CommonUtils.getInstance().getScreenSizeInInch((Activity) getContext()) +
				", bRemovingSpaceAbove:"+bRemovingSpaceAbove+", bRemovingSpaceBelow:"+bRemovingSpaceBelow+
				", bUseVerticalCaption:"+bUseVerticalCaption + ", captionHeight:" + captionHeight +
				", MIN_WIDTH_FOR_NO_SPEACIAL_WIDGET:" + MIN_WIDTH_FOR_NORMAL_WIDGET);
		boolean useChckList = true;
		// The available width is recorded once. The caption is sized to it before any row is
		// built.
		int layoutWidth = getLayoutWidth();
		mScreenWidth = layoutWidth;
		questionTextView.setWidth(layoutWidth);
		if(bScoreCard) {
			buildScoreCard(element, formEntryModel, qvChangeListener);
		} else if(bJLLGrid) {
			// A leaf first child means the grid has no rows, so nothing is built.
			if(element.getChildAt(0).isLeaf()) {
				Log.i(t, "FixedTableQuesionView not create GRID due to empty grid");
			} else {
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
					// In JLL grids the widths are first set to each column's widest cell and then
					// scaled to fit.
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
				// The row count column's width depends on the number of rows. It is taken from the
				// width left for data columns.
				countColWidth = getCountColWidth(element.getNumChildren());
				layoutWidth -= countColWidth;
			}
			// Create all the rows
			// row 0 is always the caption
			for (int i = 0; i < element.getNumChildren(); i++) {
				rowElement = element.getChildAt(i);
				if (rowElement.isLeaf()) {
					// Skipped rows still advance i. Row parity and the row count label therefore
					// follow the element position, not the number of rows shown.
					continue; // ignore empty rows
				}

				TableRow tableRowHeader = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_header, null, true);

				TableRow tableRow;
				// Even and odd rows use different layouts so that alternating rows look different.
				if (i % 2 == 0) {
					tableRow = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_0, null, true);
				} else {
					tableRow = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_1, null, true);
				}

				setRowMinHeight(tableRowHeader);
				setRowMinHeight(tableRow);

				// Create the cells in the rows
				int count = rowElement.getNumChildren();
				// This gives an equal share per cell. For example, a width of 900 with 3 cells
				// gives 300 each.
				TableRow.LayoutParams row0Param = new TableRow.LayoutParams(layoutWidth / count, TableRow.LayoutParams.MATCH_PARENT);
				TableRow.LayoutParams fillParam = new TableRow.LayoutParams(layoutWidth, TableRow.LayoutParams.MATCH_PARENT);
				
				// The column arrays are sized from the first row built, which is the first
				// non-leaf row. They are never reallocated for later rows.
				if (row0Cells == null) {
					row0Cells = new TableRow.LayoutParams[count];
					mColumnWidths = new int [count];
					mSpecialWidgets = new boolean [count];
				}
				
				StringBuffer strBuf = new StringBuffer();
				strBuf.append("row[" + i + "]: ");
				
				int headerHeight = 0;

				for (int j = 0; j < rowElement.getNumChildren(); j++) {

					TreeIndexElement childElement = rowElement.getChildAt(j);
					FormIndex index = childElement.getValue();

					if (childElement.isLeaf()) {
						FormEntryPrompt p = formEntryModel.getQuestionPrompt(index);
						
						TreeElement treeElement = p.getTreeElement();
						String s = treeElement.getAttributeValue(null, "TableRowCount");
						Log.i("", "TableRowCount: FixedTableQuestionView:" + treeElement.getRef() + " ; AttributeValue: " + s);

						// A row count cell that also uses Bluetooth LE sets a flag. That flag
						// hides the table body at the end of construction.
						if(s!=null && p.isLEBluetooth()){
							useChckList = false;
						}

						strBuf.append(childElement.getName() + ": " + p.getAnswerText() + ", ");
						// Header cells are made only while processing row 0. Each one also sets
						// that column's layout params, which every later row reuses.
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
								tableHeadText.setTextColor(getHeadingTextColor());
							}

							if (j == 0) {
								CommonUtils.getInstance().isUseCheckList(formEntryModel, rowElement.getValue());
							}

							tableHeadText.setBackgroundDrawable(new TableBordertDrawable(
									getContext(), false,1.0f));
							StringWidget.setTablePadding(getContext(), tableHeadText);

							String captionText = p.getLongText();

							captionText = CommonUtils.getInstance().processSpecialChars(captionText);

							if((p.isRequired() && !p.isRequiredCond()) || p.isTemplateRequired()) {
									captionText = captionText + "<font color=\"red\">" + "*" + "</font>";
							}
							tableHeadText.setText(CommonUtils.getInstance().fromHtml(captionText));

							// This is reassigned for each header cell, so the last column's
							// setting is the one that remains.
							bEquallySpaceColumns = p.isEquallySpaceColumns();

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
									// A caption never widens its column beyond the full layout
									// width. A shorter caption narrows the column to its text
									// width plus padding on both sides.
									if(boundWidth >= expectedWidth) {
										boundWidth = expectedWidth;
									}
									if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
										Log.i(t, "FixedTableQuesionView expectedWidth[" + j + "]:" + boundWidth);
									}
									expectedWidth = boundWidth;
								}
							}

							row0Cells[j] = new TableRow.LayoutParams(expectedWidth, TableRow.LayoutParams.MATCH_PARENT);
							// The row count header cell is added before the first data column so
							// the two line up in every row.
							if(j == 0 && bRowCountDisplay) {
								TextView rowCntCaption = (TextView)inflater.inflate(R.layout.tablet_fixed_table_row_count, null, true);
								TableRow.LayoutParams rowCntColumnLayoutParams = new TableRow.LayoutParams(countColWidth, TableRow.LayoutParams.MATCH_PARENT);
								tableRowHeader.addView(rowCntCaption, rowCntColumnLayoutParams);
							}
							
							if(p.hasJustification()) {
								if(p.getCaptionJustification() == 0) {
									tableHeadText.setGravity(Gravity.LEFT);
								} else if(p.getCaptionJustification() == 1) {
									tableHeadText.setGravity(Gravity.CENTER);
								} else if(p.getCaptionJustification() == 2) {
									tableHeadText.setGravity(Gravity.RIGHT);
								}
							}
							
							if(bUseVerticalCaption) {
								float padding = this.getContext().getResources().getDimension(R.dimen.shading_padding);
								int shadingDrawnHeight = (int) (VerticalTextView.getApproxHeight(tableHeadText, 
										getBoundWidthNew(tableHeadText), captionHeight) + (padding*2));
								// The header row must be as tall as its tallest vertical caption.
								headerHeight = Math.max(headerHeight, shadingDrawnHeight);	// Tallest header cell
								((VerticalTextView)tableHeadText).setVerText(tableHeadText.getText());
								// The text is handed to the vertical renderer and cleared from the
								// normal text, so it is drawn only once.
								tableHeadText.setText(null);
							}
							tableRowHeader.addView(tableHeadText, row0Cells[j]);
						}

						View cell = createTableCellNew(p, index, qvChangeListener);
						// Cells that are not relevant are left out of the row. They do not
						// contribute a saved column width.
						if(this.mFormEntryModel.isIndexRelevant(p.getIndex())) {
							if(j == 0 && bRowCountDisplay) {
								TextView rowCntCaption = (TextView)inflater.inflate(R.layout.tablet_fixed_table_row_count, null, true);
								String rowStr = String.valueOf(i+1);
								rowCntCaption.setText(rowStr);
								TableRow.LayoutParams rowCntColumnLayoutParams = new TableRow.LayoutParams(countColWidth, TableRow.LayoutParams.MATCH_PARENT);
								tableRow.addView(rowCntCaption, rowCntColumnLayoutParams);
							}

							if (!this.isUseColumnWeight(0)) {
								// Widths taken from column weights are kept as they are
								replaceColWidthIfNeeded(cell, j, row0Cells[j]);
							}
							// The width is read after any widening. The radio or checkbox images
							// are then sized to the final column width.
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
				
				// Both rows are added during the first pass, so the header is always placed above
				// row 0's data row.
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
			
			// Width fitting runs only when at least one row was added.
			if(tableBody.getChildCount() != 0) {
				this.replaceColWidthByMaxWidth();
				this.fitToWidth();
			}
		}
		
		this.setTableBackgroundDrawable(BorderStyle.ALL);
		// This runs after every build path, including the paths that build no rows.
		this.setDummyForZeroColumnWidth();

		// An empty table hides its caption and scroll container as well. This keeps it from taking
		// up space.
		if (tableBody.getChildCount() == 0) {
			findViewById(R.id.question_text).setVisibility(View.GONE);
			if(findViewById(R.id.HorizontalScrollView01)!= null){
				findViewById(R.id.HorizontalScrollView01).setVisibility(View.GONE);
			}
			tableBody.setVisibility(View.GONE);
		} else {
			// With no caption text, the caption is hidden and the table's top margin is removed so
			// it sits at the top.
			if(fcaption.getLongText().equals("")){
				findViewById(R.id.question_text).setVisibility(View.GONE);
				LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)tableBody.getLayoutParams();
				param.setMargins(param.leftMargin, 0, param.rightMargin, param.bottomMargin);
			}
			else {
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

		// This is applied last, so the hiding set by the Bluetooth row count check overrides any
		// visibility set above.
		if ((!useChckList)) {
			tableBody.setVisibility(View.GONE);
		}
	}
}
