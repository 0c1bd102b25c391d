package com.renvorio.doforms.android.views;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.renvorio.doforms.android.drawable.ShadingSelectedShape;
import com.renvorio.doforms.android.drawable.ShadingShape;
import com.renvorio.doforms.android.drawable.ShadingShape.FillStyle;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;
import java.util.EnumSet;
import java.util.Set;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.AttachFormWidget;
import org.raltalor.collect.android.widgets.GeoPointWidget;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.IShadedTableLayout;
import org.raltalor.collect.android.widgets.StringWidget;
import org.raltalor.collect.android.widgets.TableImageWidget;
import org.raltalor.collect.android.widgets.TableLabelWidget;
import org.raltalor.collect.android.widgets.TableSignatureWidget;

public class FixedTableQuesionView extends QuestionView implements IRemoveSpace {
	
	public enum CaptionBasedGridType{
		ROW,
		COLUMN,
		NONE
	}
	

	public enum BorderStyle{
		ALL,
		ABOVE,
		BELOW
	}
	
	private FormIndex mFormIndex;
	FormEntryModel mFormEntryModel;
	TreeElement.ShadedType mShadingType;
	
	CaptionBasedGridType mCaptionBasedType;
	
	/**
	 * column widths
	 */
	int[] mColumnWidths;
	
	boolean bJLLGrid;
	boolean bButtonGrid;
	boolean bScoreCard;
	
	boolean bRowCountDisplay;
	
	/**
	 * JLL border options: draw a border above and/or below the grid
	 */
	boolean bBorderAboveDrawn;
	boolean bBorderBelowDrawn;
	
	/**
	 * The result starts as white. Before version 4 a shaded cell takes the resource fill colour,
	 * and a row or heading colour from the caption prompt overrides it when that shading is set.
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
		// Column widths of 0 mark hidden columns, so col is remapped to its index among visible
		// columns before the pattern test. For example, widths {100, 0, 50} with col 2 give index
		// 1. The remap is skipped when there are no widths or col is past their end.
		if (mColumnWidths != null && mColumnWidths.length > col) {
			int index = -1;
			for (int i = 0; i <= col; ++i) {
				if (mColumnWidths[i] > 0) {
					++index;
				}
			}
			col = index;
		}
		// Row 0 is excluded from the column patterns and is always treated as shaded by the return
		// below, so TOP_ROW shades row 1. EVR_OTHER_ROW shades even rows, and the column patterns
		// start at row 1.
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
		TableLayout root = (TableLayout) findViewById(R.id.table_body);
		float lineWidth = getResources().getDimension(
				R.dimen.shading_border_width);
		// This holds a resource id, not a colour. It is resolved with getColor only when a shape
		// is built.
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
			// Score cards only handle the partial ABOVE and BELOW passes here. The ALL style
			// leaves score card rows untouched.
			if(borderStyle.equals(BorderStyle.ABOVE) || borderStyle.equals(BorderStyle.BELOW)){
				invalidateScoreCard(borderStyle);
			}
			
		} else if (bButtonGrid) {
			// fix for button grid
			// Add padding to make a space when shading
			int half_padding = (int) getContext().getResources().getDimension(
					R.dimen.shading_half_padding);

			for (int i = 0; i < root.getChildCount(); i++) {
				TableRow row = (TableRow) root.getChildAt(i);
				row.setBackgroundDrawable(new ColorDrawable(
						android.graphics.Color.TRANSPARENT));

				// The half padding is applied only between cells. The outer edges of the first and
				// last row and column get 0, so the spacing gap appears only inside the grid.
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
			// rowIndex counts only visible rows, so the shading pattern ignores GONE rows. The i
			// loop counter counts every child.
			int rowIndex = 0; // row index must be visible
			for (int i = 0; i < root.getChildCount(); i++) {
				TableRow row = (TableRow) root.getChildAt(i);
				
				/* handle for JLL border custom */
				if(borderStyle.equals(BorderStyle.ABOVE)){
					// ABOVE styles only the first row and stops there.
					if(i > 0){
						break;
					}
				}else if(borderStyle.equals(BorderStyle.BELOW)){
					// BELOW styles only the last row. Earlier visible rows are skipped but still
					// counted, so rowIndex for the last row matches what the ALL pass gives it.
					if(!(i >= root.getChildCount() - 1)){
						if(row.getVisibility() == View.VISIBLE) {
							rowIndex++;
						}
						continue;
					}
				}
				
		        // GONE rows are skipped before rowIndex is incremented, so they never take a
		        // shading slot.
		        if (row.getVisibility() == View.GONE) {
		            continue;
		        }
		        
				row.setBackgroundDrawable(new ColorDrawable(
						android.graphics.Color.TRANSPARENT));
				for (int j = 0; j < row.getChildCount(); j++) {
					int padding = (int) lineWidth;

					boolean isBottomBorder = i >= root.getChildCount() - 1;
		            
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

					// A row counts as the bottom when it is the last child or when every later row
					// is hidden. Either way the visible grid is closed.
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
									// With no border of its own, the cell draws only the edges a
									// bordered neighbour needs. That neighbour is the cell to the
									// left or the cell above.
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
										// i is stepped back to read the cell in the row above and
										// must be restored at line 332. It is the outer loop
										// counter, so leaving it changed would reprocess or skip
										// rows. The above cell is read by the same column j, which
										// assumes aligned rows.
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
										// Cells without a border drop their right and bottom
										// padding. A bottom line, and its padding, is kept only on
										// the BELOW pass with the lower border enabled.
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
									// Only the left padding is removed. The top, right and bottom
									// values from the widget are kept so an unframed, unfilled
									// label lines up with plain text.
									labelWidget.setPadding(0, labelWidget.getPaddingTop(),	labelWidget.getPaddingRight(), labelWidget.getPaddingBottom());
								}
								left.add(FillStyle.FILL);
							} else {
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
										// The same rule as the NONE branch applies here. Stepping
										// back i is temporary and must be undone at line 417.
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
							// The heading row loses its borders and right and bottom padding when
							// heading borders are off. The shading below can still add FILL.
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
								// An unshaded cell may take the child's own answer colour. A
								// shaded cell uses it only when the parent defines no row or
								// column shading colour.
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

							// Plain TextView cells take their heading shading from the question in
							// the same column of row 1. This assumes row 1 exists and has a child
							// at j.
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
			            // Only the first two rows are logged, to keep the log short on large
			            // grids.
			            if (i <= 1) {
			                Log.i("FixedTableQuesionView", "setTableBackgroundDrawable " + log);
			            }

					}

					if(child != null){
						int color_border = getResources().getColor(borderColor); 
						ShadingShape shape = new ShadingShape(getContext(), backgroundColor, color_border, lineWidth, left);
						child.setBackgroundDrawable(new ShapeDrawable(shape));
						// The top padding matches a drawn top line so content does not overlap it.
						if (left.contains(FillStyle.BORDER_ALL) || left.contains(FillStyle.BORDER_TOP)) {
							top_padding = padding;
						}

						if(child instanceof TextView){
							// text view uses the table padding
							TextView tv = (TextView) child;
							
							// setTablePadding sets the base padding first, and the border widths
							// are then added on top of it. Calling it after setPadding would
							// discard those widths.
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
		                        // The selected outline is drawn at 1.5 times the normal line
		                        // width. For example, a 2 px line gives a 3 px outline.
		                        float lineWidthTemp = lineWidth * 1.5f;
		                        FormEntryPrompt prompt = mFormEntryModel
		                                .getQuestionPrompt(qv.getFormIndex());
		                        // The selected state is added only when the outline is on. The
		                        // empty state set added after it matches every state, so it must
		                        // stay last in the StateListDrawable.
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
		                        // Padding is saved before the background is replaced and restored
		                        // after it, because setting a background drawable can reset the
		                        // view's padding from the drawable.
		                        int left_padding_temp = child.getPaddingLeft();
		                        int top_padding_temp = child.getPaddingTop();
		                        right_padding = child.getPaddingRight();
		                        bottom_padding = child.getPaddingBottom();
		                        child.setBackgroundDrawable(stateListDrawable);
		                        child.setPadding(left_padding_temp, top_padding_temp, right_padding, bottom_padding);
		                    }

							if (!bJLLGrid) {
								QuestionView view = (QuestionView) child;
								// shading text color to white
								IFormViewQuestionWidget widget = (IFormViewQuestionWidget) view
										.getWidgetClass();

								
								FormEntryCaption caption = mFormEntryModel.getCaptionPrompt(mFormIndex);
								FormEntryPrompt parent = caption.toEntryPrompt();
								mFormEntryModel.getQuestionPrompt(view.getFormIndex());
								// Shaded text colour is applied only when the parent defines its
								// own shading colour, the same condition that decides whether a
								// cell keeps the parent fill.
								if (widget instanceof IShadedTableLayout
										&& isShadedCell(rowIndex, j) && parent.hasShadedRowColumnColor(getContext())) {

									((IShadedTableLayout) widget)
											.setShadedTextColor(getCellTextColor(rowIndex, j));
									
								}
							}
							// The border set is stored on the child so code elsewhere can read
							// which edges this cell draws.
							child.setTag(left);
						}
					}
				}
				// This is reached only for visible rows that were styled, so rowIndex advances in
				// step with the shading pattern.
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
		TableLayout root = (TableLayout) findViewById(R.id.table_body);

        // Only rows after i are checked. A trailing run of hidden rows therefore makes row i the
        // visible bottom.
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
        // With no form index, the literal string "null" is returned rather than a null reference.
        String referenceName = (mFormIndex != null) ? mFormIndex
                .getReference().toString() : "null";
        return referenceName;
    }
}
