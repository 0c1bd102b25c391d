package com.renvorio.doforms.android.views;
import android.content.Context;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.utilities.TreeIndexElement;
import com.renvorio.powereqmobile.android.R;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xpath.XPathConditional;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.TableLabelWidget;

/**
 * Grid question laid out as a fixed table: a header row at child 0 of R.id.table_body, then one
 * TableRow per non-leaf child of the row element, with cell widths held in mColumnWidths.
 */
public class FixedTableQuesionView extends QuestionView implements IRemoveSpace {

	boolean mUseCheckList = false;
	private FormIndex mFormIndex;
	FormEntryModel mFormEntryModel;

	public enum BorderStyle { ALL, ABOVE, BELOW };

	int[] mColumnWidths;
	View lastSelected;
	int mScreenWidth;
	boolean bJLLGrid;
	boolean bButtonGrid;
	boolean bScoreCard;
	boolean bRowCountDisplay;
	int countColWidth;
	private QuestionView.OnQuestionViewChangeListener qvChangeListener;

	public void setAnswer(TreeIndexElement rowElement, FormEntryModel mFormEntryModel) {
		TableRow tr;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		
		mFormEntryModel.getCaptionPrompt(mFormIndex).toEntryPrompt();

		IAnswerData answer;
		IAnswerData newAnswerValue;
		TableRow cellRow;
		int oldVisibilit;

		boolean scoreCardAnswerChange = false;

		// The loop index i counts leaf children too, so row styles and the displayed row number
		// follow the child position, not the count of rows actually added.
		for (int i = 0; i <rowElement.getNumChildren() ; i++) {
			TreeIndexElement r = rowElement.getChildAt(i);
			if ( r.isLeaf()) {
				continue; // leaf children of the table are not rows
			}
			
			// inflate the layout, alternating row styles
            if (Integer.valueOf(i % 2).equals(0)) {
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
				
				// A null index or a cell named "dummy" ends the whole update at once; later rows
				// are not refreshed, and clearEmptyRows and the score card redraw are skipped.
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
						// The extra question view may hold a TableLabelWidget caption, which is
						// shown or hidden together with the cell so the label never outlives its
						// cell.
						QuestionView vw = itw.getQuesionView().getExtraQv();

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
						
						
						// When the enabled state changed, the cell is rebuilt and itw is replaced
						// by the rebuilt widget, which the later branches then use.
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
						// Treated as changed when exactly one side is null, or when both value and
						// display text differ; a match on either one counts as unchanged because
						// location answers compare by display text.
						if((answer !=null && newAnswerValue==null)
								|| (newAnswerValue !=null && answer==null)
								|| (newAnswerValue !=null && answer!=null
								&&  
								!(answer.getValue().equals(newAnswerValue.getValue())
								  || answer.getDisplayText().equals(newAnswerValue.getDisplayText())))){
								  //special for location widget, value vs displaytext.
							answerChanged = true;
						}
							
						// The answer is read before setAnswer and the row visibility before the
						// relevance check, so both comparisons below see the old state.
						scv.setAnswer(fepCell);
						if ( mFormEntryModel.isIndexRelevant(scv.getFormIndex()))
						{
						    cellRow.setVisibility(View.VISIBLE);
						    setRowMinHeight((TableRow)scv.getParent()); 
						} 
						else
						{
							// A collapsed row also drops its minimum height, otherwise the GONE
							// row could still reserve space after it is shown again.
							cellRow.setVisibility(View.GONE);
							((TableRow)scv.getParent()).setMinimumHeight(0);
						}
					
						
						// Once one score card cell reports a change, the rest are not compared; a
						// single redraw at the end covers them all.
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
						doFormsEditText det = (doFormsEditText)scc;
						// The prompt is reloaded from the edit text's own form index, which may
						// differ from the index of the cell being walked.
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
						// Same change test as for score cards; setting the answer only on change
						// avoids resetting widgets whose shown answer already matches.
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
							// Only reached when the cell has no view yet, so new cells are built
							// here; mColumnWidths must hold at least as many entries as the row
							// has cells.
							TableRow.LayoutParams params = new TableRow.LayoutParams(mColumnWidths[j], LayoutParams.FILL_PARENT);
	
							cellView = createTableCellNew(fepCell, index, qvChangeListener);
							tr.addView(cellView, params);
							hasContent = true;
						}
				}	
				else
					Log.i("FixedTableQuesionView", "setAnswer "+ fepCell.getIndex().getReference() +", getTreeElement:" + fepCell.getTreeElement());
			}

			// A row is attached only if at least one new cell was created, so refreshing existing
			// rows never adds duplicates.
			if (hasContent) {
				TableLayout tbl = (TableLayout) findViewById(R.id.table_body);

				tbl.addView(tr, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT));
				
				if ( bRowCountDisplay) {
					TextView rowCountText = (TextView)inflater.inflate(R.layout.tablet_fixed_table_row_count, null, true);
					// reset count column width based on the row number's digits
					int rowCountWidth = getCountColWidth(i+1);
                    rowCountText.setText(String.valueOf(i+1));
					// Inserted at position 0, which is why the width code skips child 0 and shifts
					// column numbers by one when row counts are shown.
					tr.addView(rowCountText,0, new TableRow.LayoutParams(rowCountWidth,  LayoutParams.FILL_PARENT));
					if ( countColWidth != rowCountWidth) {
						countColWidth = rowCountWidth;
						resetColumnWidths();
					}
				}
				setTableBackgroundDrawable(BorderStyle.ALL);
				setDummyForZeroColumnWidth();
			}
		}
		clearEmptyRows();
		
		if ( bScoreCard && scoreCardAnswerChange)
			invalidateScoreCard(BorderStyle.ALL);
	}

    
    /**
     * Empty or null error text hides the message view entirely instead of leaving a blank line.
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
     * Hides visible rows whose question cells all lack a display answer; starts at 1 to skip the
     * header row.
     */
    public void setRowPrintable() {
		boolean found = false;

		TableLayout table = (TableLayout) findViewById(R.id.table_body);
		  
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
						           // One answered cell is enough to keep the row, so the scan of
						           // that row stops here.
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
							// rowNumber only counts hidden rows; the border is redrawn only if at
							// least one row was hidden.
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
     * Evaluates the checklist condition for each row and shows or hides the row by the result.
     */
    public void setRowVisible() {
		String condition;
		String oneAndCond = "";
        FormEntryPrompt fep = mFormEntryModel.getCaptionPrompt(mFormIndex).toEntryPrompt();
		condition = fep.getTreeElement().getChecklistCond();
		if ( fep.getTreeElement().isShowAllWhenQuesBlank() && !StringUtils.isNullOrEmpty(condition)) {
			// Strips the outer characters (assumed to be parentheses) and splits on "and"; each
			// comparison against a /data path is widened to also pass when that path is empty, so
			// blank questions show every row. For example "(a = /data/x)" becomes "(isEmpty(
			// /data/x) or a = /data/x)".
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
			if ( condition != null && !"".equals(condition)) {

				TableLayout table = (TableLayout) findViewById(R.id.table_body);

				Log.i("FixedTableQuesionView", "setRowVisible condition:"+condition);
				  
				XPathConditional xpQuestion;
				try {
					xpQuestion = new XPathConditional(condition);
					FormDef formDef = mFormEntryModel.getForm();
					
					boolean tableVisibleChanged = false;

					// Starts at 0, so the header row is evaluated too if it holds a QuestionView;
					// the last QuestionView found in a row stands for the whole row.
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
				
					if ( qvTemp != null ) {
						EvaluationContext ec = new EvaluationContext(formDef.exprEvalContext, qvTemp.getFormIndex().getReference());
					    // Evaluated as a constraint with the row's answer as candidate value, so
					    // the condition can test the current value of that row.
					    ec.isConstraint = true;
					    IAnswerData answervalue = qvTemp.getFormEntryPrompt().getAnswerValue();
					    ec.candidateValue = answervalue;
					
					    Object derivationObj = null;
					
					    derivationObj = xpQuestion.evalRaw(formDef.getInstance(), ec);
					    int oldrielementVisibility = rielement.getVisibility();
						// Any non-Boolean result, including null, hides the row.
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
					if ( tableVisibleChanged) 
						setTableBackgroundDrawable(BorderStyle.ALL);
						
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

    public void setTableHeaderVisibility() {
    	TableLayout table = (TableLayout) findViewById(R.id.table_body);
    	Log.i("FixedTableQuesionView", "setTableHeaderVisibility getChildCount:" + table.getChildCount());
    	// Only plain tables have a header row matching the first data row cell for cell; grids and
    	// score cards are skipped, as are tables with no data row.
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

    /**
     * Restores only this view's own state, so child widgets keep the values just set from the
     * model instead of saved ones.
     */
    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    /**
     * Returns the top of the last selected row relative to this view's parent; for a cell, its
     * parent row's top is used.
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
     * Recomputes widths of columns that were set to the old screen width or no longer fit the new
     * one, sizing each to its widest caption capped at the new width.
     */
    void resetColumnHasScreenWidth()  {
    	
    	int newScreenWidth = this.getLayoutWidth();
    	Log.i("FixedTableQuesionView", "resetColumnHasScreenWidth mScreenWidth:" + mScreenWidth + ", newScreenWidth:" + newScreenWidth);
    	boolean bColumnExceedScreenWidth[] = new boolean[mColumnWidths.length];
    	int expectedColumnWidth[] = new int[mColumnWidths.length];
        for (int j = 0; j < mColumnWidths.length; j++) {
        	expectedColumnWidth[j] = 0;
        	// A width equal to the old screen width marks a column that was stretched to full
        	// width and must be measured again.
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
				if (bRowCountDisplay) {
					if ( j==0)
						continue;
					newColNumber = j-1;
				}				
				
				View widget = (View)cellRow.getChildAt(j);
				
				if (widget != null && bColumnExceedScreenWidth[newColNumber]) {
					if (widget instanceof QuestionView) {
						if( ((QuestionView)widget).getWidgetClass() instanceof TableLabelWidget) {
							TableLabelWidget tlw = (TableLabelWidget)((QuestionView)widget).getWidgetClass();
						    
							mFormEntryModel.getQuestionPrompt(((QuestionView) widget).getFormIndex());
							TextView captionText = (TextView)tlw.getQuestionText();
				
							int padding = tlw.getPaddingLeft()+tlw.getPaddingRight();
							expectWDForScreenWidth = getBoundWidthNew((TextView)captionText ) + padding;
							Log.i("FixedTableQuesionView", "resetColumnHasScreenWidth TableLabelWidget captionText: "+captionText.getText() + ", expectedWidth["+ j + "]: " + expectedColumnWidth[newColNumber]  + ", newScreenWidth: " + newScreenWidth + ", boundWidth: " + expectWDForScreenWidth);

							if (expectWDForScreenWidth>newScreenWidth) 
								expectWDForScreenWidth = newScreenWidth;
							
							// The widest cell across all rows decides the column width, e.g.
							// captions of 80 and 120 with a 100 cap give 100.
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
                
                View widget = (View)cellRow.getChildAt(j); 
                // Zero means the column was not measured, so its width is left unchanged.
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
    
}
