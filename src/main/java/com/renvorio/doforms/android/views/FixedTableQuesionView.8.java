package com.renvorio.doforms.android.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.TreeIndexElement;
import com.renvorio.powereqmobile.android.R;
import java.util.Arrays;
import java.util.Hashtable;
import org.elrovex.core.model.FormIndex;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.ActionWidget;
import org.raltalor.collect.android.widgets.GeoPointWidget;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.RetrieveWidget;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.TableCounterWidget;
import org.raltalor.collect.android.widgets.TableDateTimeWidget;
import org.raltalor.collect.android.widgets.TableLabelWidget;

public class FixedTableQuesionView extends QuestionView implements IRemoveSpace { 
	
	// store the width of each column after measurement 
	int[] mColumnWidths;
	
	int MIN_WIDTH_FOR_NORMAL_WIDGET;
	// min width for TableCountWidget, TableDateTimeWidget, ...
	int mMaxOfMinWidth;
	// store groups which have special widget
	// that needs minimum width
	boolean[] mSpecialWidgets;
	
	int mNumOfColumn;
	
	// captionHeight
	int captionHeight;
	
    boolean bEquallySpaceColumns;
	
    // flag to use button grid
	boolean bButtonGrid;

	// Store List of QuesionView
	// key: FormIndex
	// value: IFormViewQuestionWidget
	private Hashtable<FormIndex, IFormViewQuestionWidget> mQuestionViewList;
	
	// Table can customize its Widget
	// QuestionView will decide the Widget to show
	private void buildJLLGrid2(TreeIndexElement parentIndexElement,
			FormEntryModel dataModel, OnQuestionViewChangeListener lis) {
		Log.i("FixedTableQuesionView", "buildJLLGrid2");
		
		TreeIndexElement tableIndexElement = parentIndexElement.getChildAt(0);
		if (true == tableIndexElement.isLeaf()) { // empty table ?
			return;
		}
		
		int numOfColumn = mNumOfColumn;
		// The child count is padded up to a multiple of mNumOfColumn so every row gets exactly
		// mNumOfColumn cells; e.g. 7 questions in 3 columns leaves 1, so 2 dummy children are
		// added and the table holds 9 cells in 3 rows. A zero mNumOfColumn would throw here.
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
		// rowCounter only advances after the last column of a row is added, so row striping and
		// the first-row width setup for dummy cells both depend on it counting completed rows.
		for (int rowCounter =0, eIndex=0; eIndex < tableIndexElement.getNumChildren(); ++eIndex) {

			TreeIndexElement questionIndexElement = 
				tableIndexElement.getChildAt(eIndex);

			int colCounter = eIndex % numOfColumn;
			
			if (0 == colCounter) {
				// add new row
				if (0 == (rowCounter % 2)) {
					tr = (TableRow) inflateRow.inflate(R.layout.tablet_fixed_table_row_1, null, true);	
				} else {
					tr = (TableRow) inflateRow.inflate(R.layout.tablet_fixed_table_row_0, null, true);
				}
			}
			// Called for every cell, not only new rows; tr must already be non-null here, which
			// holds because eIndex 0 always opens a row.
			setRowMinHeight(tr);
			
			// Arrays are sized once per build from the column count and reused for every row.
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
					// Overwritten by every IFormViewQuestionWidget cell, so the last such prompt
					// decides the value.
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
						// Label width is the measured text width plus horizontal padding, capped
						// at the table width; e.g. 180px text with 8+8 padding gives 196px.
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
						// A non-positive bitmap width falls back to an even share of the table,
						// e.g. 900px over 3 columns gives 300px. The cast to ActionWidget also
						// covers RetrieveWidget, so it must be an ActionWidget subtype.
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

				// A column's width only grows: each cell in a column keeps the widest width seen
				// so far in that column, so a later narrow cell cannot shrink an earlier wide one.
				// Earlier rows keep the params object they were added with, so they do not pick up
				// a later increase.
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
                        	tr.setMinimumHeight((int) (getResources().getDimension(R.dimen.table_row_min_height)/2));
                        }
						applyJustification(prompt, questionText, helpText);
					} else {
						setCenterVertical(qv);
					}
					
					// Width replacement is skipped for button grids and when column 0 uses
					// weights, so those sizes stay as computed above. Only column 0 is checked,
					// whatever colCounter is.
					if (!bButtonGrid && !this.isUseColumnWeight(0)) {
						replaceColWidthIfNeeded(qv, colCounter, layoutParams[colCounter]);
					}
				}
				
				// Save real col width
				mColumnWidths[colCounter] = layoutParams[colCounter].width;
				tr.addView(qv, layoutParams[colCounter]);
				
			} else {
				// Dummy cells only set the column width when they fall in the first row; in later
				// rows they reuse layoutParams[colCounter], which is still null if no real
				// question filled that column before, and addView then gets null params.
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
				if (bButtonGrid) {
					dummy.setBackgroundDrawable(null);
				}
				tr.addView(dummy, layoutParams[colCounter]);
				Log.i("FixedTableQuesionView", "buildJLLGrid2 create dummy cell at col: " + colCounter);
			}
			
			// A row is attached to the table only once its last column is filled; padding above
			// makes sure the final row is always complete.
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
		// Each question gets its own full-width row; the row is added only when the element holds
		// a FormIndex, otherwise the inflated row is dropped.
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
				// Assumes every widget here implements IFormViewQuestionWidget; any other widget
				// throws ClassCastException.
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
	 * Returns the minimum pixel width needed by the widget for this prompt, 0 if none. As a side
	 * effect a special widget raises mMaxOfMinWidth and marks its column in mSpecialWidgets, so
	 * mSpecialWidgets must already be allocated and colIndex within range.
	 */
	int getWidgetMinWidth(FormEntryPrompt prompt, OnQuestionViewChangeListener lis, int colIndex) {
		boolean bMarkSpecial = false;
		int minWidth = 0;
		if (prompt.getControlType() == 1) {
			bMarkSpecial = true;
			if (prompt.getDataType() == 4
					|| prompt.getDataType() == 6 || prompt.getDataType() == 5) {
				// A throwaway widget is built only to read its minimum width.
				TableDateTimeWidget dateWidget = new TableDateTimeWidget(getContext(), prompt, this, lis);
				minWidth = dateWidget.getMinimumWidth();
			} else if(prompt.getDataType() == 21){
				TableCounterWidget widget = new TableCounterWidget(getContext(), prompt, this, null);
				minWidth = widget.getMinimumWidth();
			} else if(prompt.getDataType() == 11){
				float fTmpWidth = getContext().getResources().getDimension(R.dimen.barcode_widget_min_width);
				minWidth = (int) fTmpWidth;
			} else if(prompt.getDataType() == 20){
				float fMinWidth = getContext().getResources().getDimension(R.dimen.nfc_widget_min_width);
				minWidth = (int) fMinWidth;
			} else if(prompt.getDataType() == 10){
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
		} else if (prompt.getControlType() == 3) {
			bMarkSpecial = true;
			float fTmpWidth = getContext().getResources().getDimension(R.dimen.image_widget_min_width);
			minWidth = (int) fTmpWidth;
		} else if (prompt.getControlType() == 2) {
			bMarkSpecial = true;
			if (prompt.isShowAsDropdown()) {
				SelectOneWidget widget = new SelectOneWidget(getContext(), prompt, this, lis, true);
				minWidth = widget.getMinimumWidth();
			} else {
				// default is pic list
				float fTmpWidth = getContext().getResources().getDimension(R.dimen.image_widget_min_width);
				minWidth = (int) fTmpWidth;
			}
			
		} else if (prompt.getControlType() == 10) {
			bMarkSpecial = true;
			float fTmpWidth = getContext().getResources().getDimension(R.dimen.image_widget_min_width);
			minWidth = (int) fTmpWidth;
		} else if (prompt.getControlType() == 15) {
			bMarkSpecial = true;
			float fTmpWidth = getContext().getResources().getDimension(R.dimen.image_widget_min_width);
			minWidth = (int) fTmpWidth;
		}
		
		// mMaxOfMinWidth only rises, so it keeps the largest minimum seen across all columns.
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
	 * Rotates the caption: text is measured with the table height as the line width, and the
	 * measured block height becomes the view's width. The text is then handed to VerticalTextView
	 * and cleared, so both views must be VerticalTextView instances and must share one
	 * LinearLayout parent.
	 */
	private void applyVerticalCaption(int tableHeight, FormEntryPrompt prompt, TextView questionTextEx, TextView hintTextViewEx) {

		TextPaint paint = new TextPaint();
		paint.setTextSize(questionTextEx.getTextSize());

		//
		// 'height' is the upper bound of the text block height
		//
		int height = (int) (tableHeight - 0.0f);
		
		StaticLayout measure = new StaticLayout(questionTextEx.getText(), paint, (int)height,
		        Layout.Alignment.ALIGN_CENTER, (float)1.0, (float)0.0, false);
		// Width and height are swapped on purpose: the text's laid-out height is the horizontal
		// space it needs once rotated.
		questionTextEx.setLayoutParams(new LinearLayout.LayoutParams(measure.getHeight(),LinearLayout.LayoutParams.MATCH_PARENT));
		Log.i("FixedTableQuesionView", "applyVerticalCaption questionText height: " + measure.getHeight());

		paint.setTextSize(hintTextViewEx.getTextSize());
		measure = new StaticLayout(hintTextViewEx.getText(), paint, (int)height,
		        Layout.Alignment.ALIGN_CENTER, (float)1.0, (float)0.0, false);
		hintTextViewEx.setLayoutParams(new LinearLayout.LayoutParams(measure.getHeight(),LinearLayout.LayoutParams.MATCH_PARENT));
		Log.i("FixedTableQuesionView", "applyVerticalCaption hintText height: : " + measure.getHeight());

		LinearLayout groupLabel = (LinearLayout) questionTextEx.getParent();
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) groupLabel.getLayoutParams();
		params.height = tableHeight;
		
		int horiJustification = Gravity.CENTER;
		if (prompt.hasJustification()) {
			// Justification 0 is left, 1 center, 2 right; any other value only centers vertically.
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
		// Cleared after copying so the normal horizontal text is not drawn as well.
		questionTextEx.setText(null);

		((VerticalTextView) hintTextViewEx).setVerText(hintTextViewEx.getText());
		hintTextViewEx.setText(null);
	}

	// calculate the max height for vertical caption in every rows 
	private int[] getMaxHeightForVerticalCaption(TreeIndexElement parentIndexElement,
			FormEntryModel dataModel
			) {
		TreeIndexElement tableIndexElement = parentIndexElement.getChildAt(0);
		// Row count rounds up so a part-filled last row still gets a slot; e.g. 7 cells in 3
		// columns gives 3 rows.
		int numberOfRow = tableIndexElement.getNumChildren() / mNumOfColumn;
		// use extra row for collect table body
		if (tableIndexElement.getNumChildren() % mNumOfColumn != 0) {
			numberOfRow++;
		}
		// a. Measure each row's height
		int[] maxHeight = new int[numberOfRow];
	    int rowIndex = 0;
		// colCounter is 1-based here, unlike the 0-based modulo in buildJLLGrid2; a row ends when
		// it equals mNumOfColumn.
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
					// One label widget is created lazily and reused to measure every caption, so
					// its font size is set only once.
					widget = new TableLabelWidget(getContext(), prompt, this, null);
					changeFontSizeForLabelWidget(widget);
				}
				
				String s = prompt.getLongText();
				s = CommonUtils.getInstance().processSpecialChars(s);
				if (prompt.isRequired()) {
					// Required questions get a red asterisk so the measured height includes it.
					s += "<font color=\"red\">*</font>";
				}
				
				TextView qTextView = (TextView) widget.findViewById(R.id.label_question_text);
				qTextView.setText(CommonUtils.getInstance().fromHtml(s.replace("&nbsp;", "  ")));
				// Each row keeps the tallest caption height among its cells, plus shading padding
				// on both sides.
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
	
	
}
