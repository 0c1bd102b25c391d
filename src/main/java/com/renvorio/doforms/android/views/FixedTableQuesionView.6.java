package com.renvorio.doforms.android.views;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.TreeIndexElement;
import com.renvorio.powereqmobile.android.R;
import java.util.Enumeration;
import java.util.Hashtable;
import org.elrovex.core.model.FormIndex;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.ITableLayout;
import org.raltalor.collect.android.widgets.TableCounterWidget;
import org.raltalor.collect.android.widgets.TableDecimalWidget;
import org.raltalor.collect.android.widgets.TableIntegerWidget;
import org.raltalor.collect.android.widgets.TableStringWidget;

public class FixedTableQuesionView extends QuestionView implements IRemoveSpace {

	public enum BorderStyle {
		ALL, ABOVE, BELOW
	}

	int[] mColumnWidths;
	float[] mColumnWeights;
	int mMaxOfMinWidth;
	boolean[] mSpecialWidgets;
	boolean bEquallySpaceColumns;
	boolean bUtilizingFullScreenWidth;
	boolean bRowCountDisplay;

	/**
	 * Even indices are caption columns and odd indices are answer columns. Captions keep their
	 * widths and the rest of the layout width is shared equally among the answer columns. Example:
	 * layout 1000 with captions 200 and 100 gives each of the 2 answer columns (1000 - 300) / 2 =
	 * 350.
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
					// Only answer columns are resized. Caption cells keep their current params.
					if(counter%2 != 1 ){
						continue;
					}
					int minWidth = 0;
					// Table-layout widgets may widen the column to their own minimum. Other
					// widgets get at least normal_widget_min_width. A raised width is stored in
					// mColumnWidths, so later rows inherit it.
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
	 * The widths array is cleared, then rebuilt as the maximum over all rows of the weight-based
	 * width. Special widgets may push their column up to their minimum width.
	 */
	void resetColumnWidths() {
		if (mColumnWidths != null) {
			mColumnWidths = new int[mColumnWidths.length];
			TableLayout tl = (TableLayout) findViewById(R.id.table_body);
			for (int j = 0; j < tl.getChildCount(); j++) {
				TableRow tr = (TableRow) tl.getChildAt(j);

				for (int i = 0; i < tr.getChildCount(); i++) {
					int counter = i;
					// With the row count shown, child 0 is the row number and has no entry in
					// mColumnWidths, so the column index is shifted down by one.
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
					// Taking the max against the value from earlier rows keeps a column as wide as
					// its widest cell so far.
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
		// Width is the display width minus the left and right container padding. The three
		// branches below are exclusive, and only the first match applies.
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

					// Copy of mColumnWidths taken before any layout change. It stays null, and so
					// does orgTotal stay 0, when there are no columns.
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

							// Integer math runs before the float conversion, so each width is
							// truncated. Example: shown widths 100, 200 and 100 (total 400) in a
							// 1000 px window become 250 and 500, and the last column takes 1000 -
							// 750 = 250.
							float width = showedColWidth[i] * newWidth / totalShowed;

							Log.i("FixedTableQuesionView",
									"utilizingFullScreenWidth" + " Bef showedColWidth["
											+ i + "]:" + showedColWidth[i]
											+ ", width:" + width);
							// The last column absorbs the truncation remainder so that the row
							// sums to exactly newWidth.
							if (i == showedColWidth.length - 1) {
								// last column takes the remaining width
								showedColWidth[i] = ((int) newWidth)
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
								
								// The scaled value is only logged. The column gets its original
								// width.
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
						// Shown and original widths already agree, so no row needs new layout
						// params.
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
	 * Only rows that contain a counter widget are changed. Numeric and calculated cells in that
	 * row take the counter text size and right alignment, so values line up with the counter.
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
							// Calculated strings of calculation type 1 are right-aligned and all
							// others are left-aligned.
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
					// Read-only cells get the same treatment for data types 2 and 3 and for
					// calculated prompts.
					if ( fep.getDataType() == 2 ||
							fep.getDataType() == 3 ||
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
	 * True only when a weight array exists and has an entry for column i.
	 */
	boolean isUseColumnWeight(int i) {

		return (mColumnWeights != null) && (mColumnWeights.length > i);
	}

	/**
	 * Maps a question index to its ScoreCardView, and a comment prompt index to its comment edit
	 * text.
	 */
	private Hashtable<FormIndex, View> mTableScoreCardList = new Hashtable<FormIndex, View>();

	/**
	 * Keys are compared with equals one by one. The method returns null when no key matches.
	 */
	private View getTableScoreCardByIndex(FormIndex index) {
		Enumeration<FormIndex> keys = mTableScoreCardList.keys();
		while (keys.hasMoreElements()) {
			org.elrovex.core.model.FormIndex idx = (org.elrovex.core.model.FormIndex) keys
					.nextElement();
			if (idx.equals(index)) {
				return mTableScoreCardList.get(idx);
			}
		}
		return null;
	}
	ScoreCardView.OnScoreCardChangeListener mScoreCardListener;
	FormEntryModel mFormEntryModel;
	/**
	 * Builds rows from the first child of startNode. Nothing is built when that child is a leaf.
	 * Every row gets a border refresh at the end.
	 */
	private void buildScoreCard(TreeIndexElement startNode,
			FormEntryModel formEntryModel, OnQuestionViewChangeListener listener) {
		Log.i("FixedTableQuesionView", "buildScoreCard");
		LayoutInflater inflater = ((LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		TreeIndexElement levelTree = startNode.getChildAt(0);
		TableLayout tl = (TableLayout) findViewById(R.id.table_body);
		if (!(levelTree.isLeaf())) {
			// These params objects are shared by every row. The gravity set further down stays in
			// place for all later additions.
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
				// Only control types 2 and 3 produce score card rows. A directly following sibling
				// of control type 1 is taken as that row's comment prompt.
				if (type == 2 || type == 3) {
					bEquallySpaceColumns = fep.isEquallySpaceColumns();
					
					FormEntryPrompt fep2 = null;

					if( (i+1) < levelTree.getNumChildren() ) {
						FormIndex index2 = levelTree.getChildAt(i+1).getValue();
						
						if (formEntryModel.getQuestionPrompt(index2)
								.getControlType() == 1) {

							fep2 = formEntryModel
									.getQuestionPrompt(index2);
						}
						
					}
					if (fep.getSelectChoices() != null) {

						// Before the first question a header row is added. The empty LinearLayout
						// fills the question-text column so the header lines up over the choices.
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
						// Rows alternate between the two row layouts by the parity of the child
						// index.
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
							
							// Any change to a card refreshes the borders of the whole table.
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
								// The editor action listener is attached only to the comment field
								// of the second-to-last child, which is the last question when a
								// comment prompt follows it.
								if(counter == levelTree.getNumChildren() - 2) {
								 listener.setOnEditorActionListener(null, scv.getCommentEditText());
								}
							}
							scv.setSelectedText(ttv);
							tr.addView(scv, clparm);
							tl.addView(tr, parm);
							// The question index is mapped to the card so getTableScoreCardByIndex
							// can find it later.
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
		
		// Borders are drawn once after all rows exist, so each row can take its neighbours into
		// account.
		invalidateScoreCard(BorderStyle.ALL);
	}
}
