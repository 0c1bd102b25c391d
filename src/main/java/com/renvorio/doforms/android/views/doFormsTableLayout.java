/*
 * Shows the instances of one form repeat group as a grid: the shown questions of the first
 * instance become header captions, and each instance becomes a row of question cells. buildView
 * walks the form model from the group's index, adding a row each time the next instance starts and
 * stopping at the prompt to add a new instance of the same group. It then restores the model's
 * position. Once rows exist, setColumnWidth sizes the columns from weights or from measured
 * caption widths, and setTableBackgroundDrawable draws borders, shading and text colours per cell.
 * The same widths are recomputed on configuration changes.
 */
package com.renvorio.doforms.android.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.renvorio.doforms.android.drawable.ShadingSelectedShape;
import com.renvorio.doforms.android.drawable.ShadingShape;
import com.renvorio.doforms.android.drawable.ShadingShape.FillStyle;
import com.renvorio.doforms.android.drawable.TableBordertDrawable;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;
import org.raltalor.collect.android.widgets.ActionWidget;
import org.raltalor.collect.android.widgets.GeoPointWidget;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.IShadedTableLayout;
import org.raltalor.collect.android.widgets.ITableLayout;
import org.raltalor.collect.android.widgets.RetrieveWidget;
import org.raltalor.collect.android.widgets.StringWidget;
import org.raltalor.collect.android.widgets.TableImageWidget;
import org.raltalor.collect.android.widgets.TableSignatureWidget;

public class doFormsTableLayout extends TableLayout {

	private final static String TAG = "doFormsTableLayout";

	/* This Control's variable section */
	int[] mColumnWidths = null;
	/**
	 * Per-column weights from the group's template, read as shares of mSumColWidth; columns past
	 * the end of the array are measured instead.
	 */
	float[] mColumnWeights = null;

	/**
	 * When true and no weights apply, every visible column is widened to the widest measured
	 * column.
	 */
	boolean bEquallySpaceColumns = true;
	/**
	 * Read through isFitToWidth; when true, columns whose total is narrower than the layout are
	 * stretched proportionally to fill it.
	 */
	boolean bUtilizingFullScreenWidth = true;
	
	/**
	 * Default until buildView copies the template's shading kind; isShadedCell and the colour
	 * helpers all branch on it.
	 */
	TreeElement.ShadedType mShadingType = TreeElement.ShadedType.EVR_OTHER_ROW;
	
	/**
	 * When true, countColWidth is taken off the layout width before weights are applied in
	 * getColumnWidthByWeight.
	 */
	boolean bRowCountDisplay = false;
	int countColWidth = 0;
	/**
	 * Divisor for weights, so weights act as percentages: weight 25 gets a quarter of the base
	 * width.
	 */
	float mSumColWidth = 100;
	/**
	 * Scale factor applied to the layout width before weighted widths are computed.
	 */
	float mAdjustWidth = 1;
	
	/**
	 * Header captions in column order, filled from the first row only; setColumnWidth indexes it
	 * by column to measure caption widths.
	 */
	ArrayList<String> mHeaderTextList = new ArrayList<String>();
	/* This Control's variable section end */

	protected FormEntryModel mFormEntryModel;
	/**
	 * Index of the repeat group; buildView and both index searches start walking from here.
	 */
	protected FormIndex mFormIndex;
	String mInstancePath;

	/**
	 * Handed to every QuestionView cell created in createRowCell.
	 */
	public OnQuestionViewChangeListener mQuestionViewChangeListener;

	/**
	 * Leaves the table empty; buildView must run before column widths or backgrounds can be
	 * applied.
	 */
	public doFormsTableLayout(Context context) {
		super(context);
	}
	
	public doFormsTableLayout(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
	/**
	 * Builds the whole table at construction, so the model and index must already be valid.
	 */
	public doFormsTableLayout(Context context, FormEntryModel formEntryModel, FormIndex formIndex, OnQuestionViewChangeListener questionViewChangeListener, String instancePath) {
		super(context);
		
		buildView(formEntryModel, formIndex, questionViewChangeListener, instancePath);
	}

	/**
	 * setColumnWidth tests column 0 with this to decide whether the whole table uses weights.
	 */
	protected boolean isUseColumnWeight(int column) {
		return (mColumnWeights != null && mColumnWeights.length > column);
	}

	public void buildView(FormEntryModel formEntryModel, FormIndex formIndex, OnQuestionViewChangeListener questionViewChangeListener, String instancePath) {
		mFormEntryModel = formEntryModel;
		mFormIndex = formIndex;
		mQuestionViewChangeListener = questionViewChangeListener;
		mInstancePath = instancePath;
		
		Log.i(TAG, "buildView: formIndex.ref: " + mFormIndex.getReference());
		
		// The template node of the repeat holds the table's display settings: shading, equal
		// spacing, weights, full-width and width scaling.
		TreeReference childRef = mFormEntryModel.getForm().getChildInstanceRef(mFormIndex);
		TreeElement treeElement = mFormEntryModel.getForm().getInstance()
						.getTemplatePath(childRef);
		
		mShadingType = treeElement.getShadeKind();
		bEquallySpaceColumns = treeElement.bEquallySpaceColumns;
		mColumnWeights = treeElement.getColumnWeight();
		bUtilizingFullScreenWidth = treeElement.isUtilizingFullScrWidth();
		mAdjustWidth = treeElement.getAdjustWidth();
		
		// The walk below moves the model's shared current index; the original is kept so the
		// finally block can put it back.
		FormIndex orginIndex=mFormEntryModel.getFormIndex();
		FormEntryController formEntryController = new FormEntryController(
				mFormEntryModel);
		try {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			formEntryController.jumpToIndex(mFormIndex);
			
			FormIndex listFormIndex = mFormEntryModel.getFormIndex();


		
			// The header row and the first data row are inflated before the walk; later data rows
			// are inflated when a repeat event closes the current one.
			TableRow headerTableRow = (TableRow) inflater.inflate(
					R.layout.tablet_fixed_table_row_header, null, true);
			TableRow tableRow = (TableRow) inflater.inflate(
					R.layout.tablet_fixed_table_row_0, null, true);
			
			// Only these two rows get the minimum height here; rows inflated inside the loop do
			// not pass through setRowMinHeight.
			setRowMinHeight(headerTableRow);
			setRowMinHeight(tableRow);
			
			int rowCnt = 0;
			int colCnt = 0;
			while (true) {
				listFormIndex = mFormEntryModel.getForm().incrementIndex(
						listFormIndex);
					
				if (mFormEntryModel.getEvent(listFormIndex) == FormEntryController.EVENT_QUESTION) {
					FormEntryPrompt listPrompt = mFormEntryModel.getQuestionPrompt(listFormIndex);
					
					Log.i(TAG, "buildView: " + listFormIndex.getReference() );
					// A hidden question adds neither a header cell nor a data cell, so the column
					// count includes only shown questions.
					if(listPrompt.isHideInMobile()){
						Log.i(TAG, "buildView hide in mobile: " + listFormIndex.getReference() );
						continue;
					}
					View questionView = null;
					// Only the first instance contributes captions; column k of later rows lines
					// up with header k only when each instance yields the same shown questions in
					// the same order.
					if (rowCnt == 0) {
						questionView = createHeaderCell(listPrompt.getLongText(),rowCnt, colCnt);
						mHeaderTextList.add(listPrompt.getLongText());
						headerTableRow.addView(questionView, new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));
					}
					
					questionView = createRowCell(listPrompt, listFormIndex);
					tableRow.addView(questionView, new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));
					++colCnt;
				} else if (mFormEntryModel.getEvent(listFormIndex) == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
					
					Log.i(TAG, "buildView: EVENT_PROMPT_NEW_REPEAT: " + listFormIndex.getReference() );
					
					// A new-repeat prompt ends the table only when the last step of its generic
					// reference matches the group's own; prompts for nested repeats with other
					// names are passed over.
					FormIndex nextListRepeatFormIndex = listFormIndex;
					
					if(nextListRepeatFormIndex.getReference().genericize().getNameLast().equals(mFormIndex.getReference().genericize().getNameLast())){						
						// If the table ends while still on the first row, the header is attached
						// here and the width array is sized from that row's column count.
						if (rowCnt == 0) {
							this.addView(headerTableRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
							mColumnWidths = new int[colCnt];
						}
						this.addView(tableRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
						Log.i(TAG, "buildView end of group:" + listFormIndex.getReference() );
						break;		
					}
					
				} else if (mFormEntryModel.getEvent(listFormIndex) == FormEntryController.EVENT_REPEAT) {
					// Each repeat event starts another instance: the row being filled is attached,
					// a fresh row is inflated and the column count restarts at zero.
					if (rowCnt == 0) {
						this.addView(headerTableRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
						mColumnWidths = new int[colCnt];
					}
					this.addView(tableRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

					tableRow = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_0, null, true);

					colCnt = 0;
					++rowCnt;

				}

				// Running off the end of the form also stops the walk; rows already attached stay.
				if (!listFormIndex.isInForm()) {
					break;
				}
			}
		} catch (java.lang.OutOfMemoryError oomEx) {
			Log.i(TAG, "buildView OutOfMemoryError");
		} catch (StackOverflowError overflowEx) {
			overflowEx.printStackTrace();
			Log.i(TAG, "buildView StackOverflowError");
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
				// Restores the model's position so code sharing this model sees the index it had
				// before the build.
				formEntryController.jumpToIndex(orginIndex);
		}
			// Any attached child implies the width array was allocated alongside the header, which
			// setColumnWidth indexes.
			if(getChildCount() != 0){			
			setColumnWidth();
			setTableBackgroundDrawable(FixedTableQuesionView.BorderStyle.ALL);	
		}
	}
	
	
	public FormIndex getFormIndex() {
		return mFormIndex;
	}
	
	public void setFormIndex(FormIndex formIndex) {
		this.mFormIndex = formIndex;
	}


	/**
	 * Walks forward from the group's index and returns the first new-repeat prompt, or null when
	 * the form ends first or an error is caught.
	 */
	public FormIndex getAddNewFormIndex() {

		FormIndex formIndex = null;
		try {
			// Passes only at a repeat group on top of the stack whose instance node does not
			// resolve, meaning the spot where a new instance would be created.
			FormDef.IncrementCondition incrementNewRepeatCondition = new FormDef.IncrementCondition() {
				public boolean passed(Vector stack, Vector multis,
						Vector quests, FormDef f) {
					int index = stack.size() - 1;
					if ((index == -1 || quests.elementAt(index) instanceof GroupDef)
							&& index >= 0) {
						GroupDef multiplicities = (GroupDef) quests
								.elementAt(index);
						if (multiplicities.getRepeat()) {
							TreeReference indexRef = f.getChildInstanceRef(
									quests, multis);
							TreeElement currentElement = f.getInstance()
									.resolveReference(indexRef);
							if (currentElement == null) {
								return true;
							}
						}
					}
					return false;
				}
			};

			FormIndex nextFormIndex = mFormIndex;
			while (true) {
				nextFormIndex = mFormEntryModel
						.getForm()
						.incrementIndexByCondition(nextFormIndex,
								incrementNewRepeatCondition);

				if (mFormEntryModel.getEvent(nextFormIndex) == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
					formIndex = nextFormIndex;
					break;
				}
				if (!nextFormIndex.isInForm()) {
					break;
				}
			}
		} catch (java.lang.OutOfMemoryError oomEx) {
			Log.i(TAG, "getAddNewFormIndex OutOfMemoryError");
		} catch (StackOverflowError overflowEx) {
			overflowEx.printStackTrace();
			Log.i(TAG, "getAddNewFormIndex StackOverflowError");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		Log.i(TAG, "getAddNewFormIndex ret: " + formIndex);
		
		return formIndex;

	}

	/**
	 * Finds the index of the repeat or question whose resolved instance node is the very object
	 * given, compared by identity, not by value.
	 */
	public FormIndex findFormIndexByTreeElement(final TreeElement elm) {

		FormIndex formIndex = null;
		try {
			FormDef.IncrementCondition incrementCondition = new FormDef.IncrementCondition() {

				@Override
				public boolean passed(Vector stack, Vector multis,
						Vector quests, FormDef f) {
					int i = stack.size() - 1;

					// For a group, the match counts only when the group is a repeat; a question
					// matches directly.
					if (i == -1 || quests.elementAt(i) instanceof GroupDef) {
						// stop only at a repeat that holds the element
						if (i >= 0 && ((GroupDef) quests.elementAt(i)).getRepeat()) {
							TreeReference indexRef = f.getChildInstanceRef(quests, multis);
							TreeElement currentElement = f.getInstance().resolveReference(indexRef);
							if (currentElement == elm) {
								return true;
							}
						}
					} else if (quests.elementAt(i) instanceof QuestionDef) {
						TreeReference indexRef = f.getChildInstanceRef(quests, multis);
						TreeElement currentElement = f.getInstance().resolveReference(indexRef);
						if (currentElement == elm) {
							return true;
						}
					}

				return false;
			}};

			// The group's own node is checked first so it can be returned without walking.
			if(getTreeElement(mFormIndex) == elm){
				Log.i(TAG, "findFormIndexByTreeElement ret: " + null);
				return mFormIndex;
			}
			
			FormIndex nextFormIndex = mFormIndex;
			while (true) {
				nextFormIndex = mFormEntryModel.getForm().incrementIndexByCondition(nextFormIndex,incrementCondition);

				// Each step advances by the condition; the first repeat or question event reached
				// is taken, and null stays when the index leaves the form.
				if (mFormEntryModel.getEvent(nextFormIndex) == FormEntryController.EVENT_REPEAT || mFormEntryModel.getEvent(nextFormIndex) == FormEntryController.EVENT_QUESTION) {
					formIndex = nextFormIndex;
					break;
				}

				if (!nextFormIndex.isInForm()) {
					break;
				}

			}
		} catch (java.lang.OutOfMemoryError oomEx) {
			Log.i(TAG, "findFormIndexByTreeElement OutOfMemoryError");
		} catch (StackOverflowError overflowEx) {
			overflowEx.printStackTrace();
			Log.i(TAG, "findFormIndexByTreeElement StackOverflowError");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		Log.i(TAG, "findFormIndexByTreeElement ret: " + formIndex);
		return formIndex;

	}

	/**
	 * Resolves the instance node behind an index; the result can be null when the reference does
	 * not resolve.
	 */
	public TreeElement getTreeElement(FormIndex formIndex){
	    TreeReference indexRef = mFormEntryModel.getForm().getChildInstanceRef(formIndex);
		return mFormEntryModel.getForm().getInstance().resolveReference(indexRef);
	}

	/**
	 * Visibility is read from the header row (child 0); a column with no header cell, or a table
	 * with no rows, counts as visible.
	 */
	private boolean isVisibleCol(int col) {
		if(this.getChildAt(0) != null) {
			TableRow row = (TableRow) this.getChildAt(0);
			if(row != null && row.getChildCount() > col) {
				return (row.getChildAt(col).getVisibility() == View.VISIBLE);
			}
		}
		return true;
	}
	
	/**
	 * Fills mColumnWidths from weights or from measured caption widths, widens columns for
	 * table-aware widgets, optionally equalises them, then writes the widths into every row's cell
	 * layout params so header and data cells align.
	 */
	protected void setColumnWidth() {
		
		int windowwidth = getLayoutWidth();
		
		Log.i(TAG, "setColumnWidth " + ((mFormIndex != null)?mFormIndex.getReference():"null") + 
				", bEquallySpaceColumns: " + bEquallySpaceColumns +
				", newWidth: " + windowwidth + 
				", isUseColumnWeight:" + isUseColumnWeight(0)+
				", mAdjustWidth:" + mAdjustWidth+
				", isFitToWidth:" + isFitToWidth() );
		
		int boundWidth = 0;
		int totalColWidth = 0;
		int maxWidth = 0;
		// Added twice to each measured caption width, one padding per side.
		float paddingVal = getContext().getResources().getDimension(R.dimen.shading_padding);

		
		for (int j = 0; j < mColumnWidths.length; j++) {
			
			if (isUseColumnWeight(j)) {

				if (isVisibleCol(j)) {
					// Hidden columns get width 0 so they add nothing to the total and later drop
					// out of right-border placement.
					mColumnWidths[j] = getColumnWidthByWeight(getColumWeight(j));
					totalColWidth += mColumnWidths[j];			
				}
				else {
					Log.i(TAG, "setColumnWidth invisible [" + j + "]" );
					mColumnWidths[j] = 0;
				}

			}
			else {

				if (isVisibleCol(j)) {
					String captionText =mHeaderTextList.get(j);		
					
					// A throwaway header cell built with row and column 0 is measured, so it gets
					// the same style and padding as the real header.
					boundWidth =getBoundWidthNew((TextView) createHeaderCell(captionText, 0, 0)) + (int)(2 * paddingVal);
					
					Log.i(TAG, "setColumnWidth captionText: " + captionText + ", boundWidth: " + boundWidth);
					
					// A caption wider than the layout is capped at the layout width.
					if (boundWidth < windowwidth) 
						mColumnWidths[j] = boundWidth;
					
					else 
						mColumnWidths[j] = windowwidth;
						
					totalColWidth += mColumnWidths[j];
					maxWidth = Math.max(mColumnWidths[j], maxWidth);
				}			
				else {
					Log.i(TAG, "setColumnWidth invisible [" + j + "]" );
					mColumnWidths[j] = 0;
				}
			}
		}
		
		// Only the first data row (child 1) is consulted, and only without weights; a widget's
		// minimum width can widen its column but never narrow it.
		if (!isUseColumnWeight(0) && this.getChildAt(1) != null) {
			TableRow tableRow = (TableRow) this.getChildAt(1);

			for (int j = 0;  j < tableRow.getChildCount(); j++) {
				View v = tableRow.getChildAt(j);
				
				if(v.getVisibility() == View.VISIBLE){
				
		    	if (v instanceof QuestionView) {
	    			QuestionView qView = (QuestionView) v;
	    	  
					if (qView.getWidgetClass() instanceof ITableLayout) {

						ITableLayout widget = (ITableLayout) qView.getWidgetClass();
						int widgetWidth = widget.getMinimumWidth();
						// The old width is taken out of the total before the new one is added, so
						// the total stays the sum of current widths.
						totalColWidth -= mColumnWidths[j];
							mColumnWidths[j]  = Math.max(mColumnWidths[j], widgetWidth);
							totalColWidth += mColumnWidths[j];
							maxWidth = Math.max(mColumnWidths[j], maxWidth);
							Log.i(TAG, "setColumnWidth special[" + j + "]: " + mColumnWidths[j]);							
						}
					}
		    	}
		    }
		}
		
		// With equal spacing, every visible column gets the widest measured width. When weights
		// are used, the weighted widths are kept.
		if (bEquallySpaceColumns && !isUseColumnWeight(0)) {
			totalColWidth = 0;
			
			for (int j = 0; j < mColumnWidths.length; j++) {				
				if (isVisibleCol(j)) {
					  mColumnWidths[j]  = maxWidth;
					  totalColWidth += mColumnWidths[j];
				}
			}
		}
		
		String mColumnsWidth = "";
		for (int j = 0; j < mColumnWidths.length; j++) {		
			mColumnsWidth += mColumnWidths[j] + ",";
		}
		
		Log.i(TAG, "setColumnWidth totalColWidth: " + totalColWidth + ", maxWidth: " + maxWidth+", mColumnWidths: " + mColumnsWidth);
		
		// Example: widths 100,100,100 (total 300) in a 500 layout with fit-to-width give 166, 166
		// and 168; without fit-to-width, or when the total is already at least the layout width,
		// each cell just gets its column width.
		for (int j = 0; j < this.getChildCount(); j++) {
			TableRow tableRow = (TableRow) this.getChildAt(j);
			int tartgetTotalW = 0;
			
			for (int k = 0; k < tableRow.getChildCount(); k++) {
				View v = tableRow.getChildAt(k);
					
				if (v != null) {
					android.widget.TableRow.LayoutParams p = (TableRow.LayoutParams) v.getLayoutParams();
					
					if (isFitToWidth() &&
							totalColWidth > 0 && totalColWidth < windowwidth) {
						
						// Both operands are ints, so the division truncates before the float is
						// made: 100*500/300 yields 166.
						float cc = (mColumnWidths[k] * windowwidth)
								/ totalColWidth;
						
						// The last column takes whatever is left of the layout width, so rounding
						// losses land there and the row sums to the layout width exactly.
						if (k == mColumnWidths.length - 1) {
							p.width = windowwidth - tartgetTotalW;
							
						} else {
							p.width = Float.valueOf(cc).intValue();
							tartgetTotalW = tartgetTotalW + p.width;
						}
						
					} else
						p.width = mColumnWidths[k];
					
					v.setLayoutParams(p);
				}
			}

	    }
	}

	/**
	 * Wraps one question in a QuestionView; the tag carries the prompt's instance node so the cell
	 * can be matched back to its data.
	 */
	protected View createRowCell(FormEntryPrompt formPrompt, FormIndex index) {
		QuestionView contentView = new QuestionView(getContext(), formPrompt, mInstancePath, mQuestionViewChangeListener);
		
		// Action and retrieve widgets hide their second question container and centre their button
		// with a margin of twice table_image_button_margin on every side.
		if (((IFormViewQuestionWidget)contentView.getWidgetClass()) instanceof ActionWidget
				|| ((IFormViewQuestionWidget)contentView.getWidgetClass()) instanceof RetrieveWidget) {
			
			contentView.findViewById(R.id.question_container2).setVisibility(View.GONE);

			float inPadding = getContext().getResources().getDimension(R.dimen.table_image_button_margin) * 2;
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) ((Button) (contentView.findViewById(R.id.action_button))).getLayoutParams();
			
			p.topMargin =(int) inPadding;		
			p.leftMargin =(int) inPadding;
			p.rightMargin =(int) inPadding;
			p.bottomMargin =(int) inPadding;
			p.gravity = Gravity.CENTER;
		
		}
		
		contentView.setTag(formPrompt.getTreeElement());
		
		return contentView;
	}
	
	@SuppressWarnings("unused")
	View createButtonCell(FormEntryPrompt formPrompt, FormIndex index) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View buttonView = inflater.inflate(R.layout.pod_button, this, false);
		
		Button deliverButton = (Button) buttonView.findViewById(R.id.delivered);
		deliverButton.setBackgroundDrawable(formPrompt.getShadedButtonDrawable(getContext()));
		deliverButton.setTextColor(formPrompt.getShadedButtonTextColor(getContext()));
		
		Resources r = getContext().getResources();
		float inPadding = r.getDimension(R.dimen.table_image_button_margin) * 2;
		
		float buttonHeight = r.getDimension(R.dimen.table_row_min_height) - (inPadding * 2);
		StringWidget.makeHeightByPadding((int) buttonHeight, deliverButton);

		return buttonView;
	}
	
	protected boolean isFitToWidth(){			
		return bUtilizingFullScreenWidth;
	}

	/**
	 * Makes one header caption cell; setColumnWidth also calls it only to measure caption width.
	 * The row and column decide whether the heading text colour applies.
	 */
	protected View createHeaderCell(String captionText, int row, int col) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView headerTextView = (TextView) inflater.inflate(R.layout.tablet_fixed_table_cell_header, this, false);
		headerTextView.setTextAppearance(getContext(), R.style.TabletQuestionText);
		
		
		if(isShadedCell(row, col))
			headerTextView.setTextColor(getHeadingTextColor());

		headerTextView.setText(CommonUtils.getInstance().fromHtml(captionText));
		
		Drawable d = new TableBordertDrawable(getContext(), false, 1);
		headerTextView.setBackgroundDrawable(d);
		StringWidget.setTablePadding(getContext(), headerTextView);

		return headerTextView;
	}

	/**
	 * Paints borders, fills and text colours for each visible row; ALL styles every visible row,
	 * ABOVE only the first visible one, BELOW only the last.
	 */
	public void setTableBackgroundDrawable(FixedTableQuesionView.BorderStyle borderStyle) {
		Log.i(TAG, "setTableBackgroundDrawable " + borderStyle);
		int outsideBorderColor = getResources().getColor(R.color.table_grid_line_color);
		Resources r = getResources();
		float borderWidth = r.getDimension(R.dimen.shading_border_width);
		int visibleRow = 0;
		for (int j = 0; j < this.getChildCount(); j++) {
			
			TableRow tableRow = (TableRow) this.getChildAt(j);
			if(tableRow.getVisibility() == View.VISIBLE)
				visibleRow ++;
		}
		// Starts at -1 so the first visible row is 0; shading and border choices use this
		// visible-row position, not the child index.
		int tempVisibleRow = -1;
		for (int j = 0; j < this.getChildCount(); j++) {
			TableRow tableRow = (TableRow) this.getChildAt(j);
			
			if(tableRow.getVisibility() == View.VISIBLE)
				tempVisibleRow ++;
			else
				continue;

			if (borderStyle.equals(FixedTableQuesionView.BorderStyle.ABOVE) && tempVisibleRow > 0) {
				continue;
			}
			if (borderStyle.equals(FixedTableQuesionView.BorderStyle.BELOW) && tempVisibleRow < visibleRow - 1) {
				continue;
			}
			tableRow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			for (int k = 0; k < tableRow.getChildCount(); k++) {
				int leftMargin = 0;
				int topMargin = 0;
				int bottomMargin = 0;
				// The chained assignment sets both leftMargin and rightMargin to the border width;
				// rightMargin is then overwritten below.
				int rightMargin = 
				leftMargin = (int)borderWidth;
				// Every cell draws its left border; neighbouring cells rely on this so inner lines
				// are not drawn twice.
				Set<FillStyle> fs = EnumSet.of(FillStyle.BORDER_LEFT);
				if (borderStyle.equals(FixedTableQuesionView.BorderStyle.ALL))
					fs.add(FillStyle.BORDER_TOP);
				if (borderStyle.equals(FixedTableQuesionView.BorderStyle.BELOW) && tempVisibleRow == visibleRow - 1)
					fs.add(FillStyle.BORDER_TOP);
				
				// A right border goes only on the last cell that is visible and has a positive
				// column width, which closes the row's outer edge.
				boolean addRightBorder = true;
				for (int x = k + 1; x < tableRow.getChildCount(); x++) {
					if (x < mColumnWidths.length && mColumnWidths[x] > 0) {
						View v = tableRow.getChildAt(x);
						if(v.getVisibility() == View.VISIBLE){
							addRightBorder = false;
							break;
						}
					}
				}
				if (addRightBorder) {
					rightMargin =  (int)borderWidth;
					fs.add(FillStyle.BORDER_RIGHT);
				} else
					rightMargin = 0;

				// Only the last visible row under ALL draws a bottom border.
				if (tempVisibleRow == visibleRow - 1 &&
					borderStyle.equals(FixedTableQuesionView.BorderStyle.ALL)) {
					bottomMargin =  (int)borderWidth;
					fs.add(FillStyle.BORDER_BOTTOM);
				} else
					bottomMargin = 0;
				
				View view = tableRow.getChildAt(k);

				int backgroundColorVal = getShadingCellColor(tempVisibleRow, k);
				
				if (isShadedCell(tempVisibleRow, k)) {
					fs.add(FillStyle.FILL);
				} else
					fs.remove(FillStyle.FILL);

				if (view != null) {

					ShadingShape tableCellDrawable = new ShadingShape(
							getContext(), backgroundColorVal,
							outsideBorderColor, borderWidth, fs);

					view.setBackgroundDrawable(new ShapeDrawable(tableCellDrawable));
					
					// Border widths become extra padding so content is not drawn over the lines.
					if (fs.contains(FillStyle.BORDER_ALL)
							|| fs.contains(FillStyle.BORDER_TOP))
						topMargin = (int)borderWidth;
					else
						topMargin = 0;

					// TextViews get their table padding reset first, so repeated calls do not keep
					// adding border widths to the padding.
					if (view instanceof TextView) {
						StringWidget.setTablePadding(getContext(), (TextView) view);

						view.setPadding(
								view.getPaddingLeft() + leftMargin,
								view.getPaddingTop() + topMargin,
								view.getPaddingRight() + rightMargin,
								view.getPaddingBottom() + bottomMargin);
					} else {
						view.setPadding(leftMargin, topMargin,
								rightMargin, bottomMargin);
					}

					if (view instanceof QuestionView) {
						QuestionView v = (QuestionView) view;
						IFormViewQuestionWidget vWidget = ((IFormViewQuestionWidget)v.getWidgetClass());
						// Editable-looking cells get a state list: selected shows the prompt's
						// answer border colour at 1.5 times the border width; other states show
						// the plain shape.
						if(!v.isCaption() && !(vWidget instanceof TableImageWidget) && !(vWidget instanceof TableSignatureWidget) && !(vWidget instanceof GeoPointWidget)){
							StateListDrawable selectDrawable = new StateListDrawable();
							FormEntryPrompt formPrompt = mFormEntryModel.getQuestionPrompt(v.getFormIndex());
							int[] state_selected = {android.R.attr.state_selected};
							ShadingSelectedShape selectTableCellDrawable = new ShadingSelectedShape(
								getContext(), backgroundColorVal,
								getResources().getColor(R.color.table_grid_line_color), formPrompt.getBorderAnswerColor(getContext()), borderWidth, fs, borderWidth * 1.5f);
							selectDrawable.addState(state_selected, new ShapeDrawable(selectTableCellDrawable));
							
							int[] state_default = {};
							ShadingShape tableCellDrawable2 = new ShadingShape(
								getContext(), backgroundColorVal,
								getResources().getColor(R.color.table_grid_line_color), borderWidth, fs);
							selectDrawable.addState(state_default, new ShapeDrawable(tableCellDrawable2));
							
							
							// Padding is read before and written back after the background change,
							// so the border insets set above survive it.
							int nLeftPadding = view.getPaddingLeft();
							int nTopPadding = view.getPaddingTop();
							int nRightPadding = view.getPaddingRight();
							int nBottomPadding = view.getPaddingBottom();
							view.setBackgroundDrawable(selectDrawable);
							view.setPadding(nLeftPadding, nTopPadding, nRightPadding, nBottomPadding); //no good way to set padding based questionview;
						}
						if (((IFormViewQuestionWidget)((QuestionView) view).getWidgetClass()) instanceof IShadedTableLayout) {
							IShadedTableLayout widget = (IShadedTableLayout) ((QuestionView) view).getWidgetClass();

							// Unshaded cells use grey when disabled and black when enabled; shaded
							// cells take colours from getCellTextColor.
							if (!isShadedCell(tempVisibleRow, k)) {
								int[][] states = new int[][] {
										new int[] { -android.R.attr.state_enabled },// disabled
										new int[] { android.R.attr.state_enabled }, // enabled
								};
					
								int[] colors = new int[] {
										getContext().getResources().getColor(R.color.shading_disable_text_color),// disable
										Color.BLACK // enabled
								};
					
								ColorStateList states_text = new ColorStateList(states, colors);
								widget.setShadedTextColor(states_text);
							}
							else
								widget.setShadedTextColor(getCellTextColor(tempVisibleRow, k));

						}
						
					}
					
				}
			}
		}
	}
	
	/**
	 * Example: with EVR_OTHER_ROW, visible rows 0, 2 and 4 are shaded, so the header and every
	 * other data row get the fill.
	 */
	protected boolean isShadedCell(int row, int col) {
		if (mShadingType == TreeElement.ShadedType.TOP_ROW) {
			return (row == 0);
		} else if (mShadingType == TreeElement.ShadedType.EVR_OTHER_ROW) {
			return (row % 2 == 0);
		} else if (mShadingType == TreeElement.ShadedType.FIRST_COL) {
			return (col == 0);
		} else if (mShadingType == TreeElement.ShadedType.EVR_OTHER_COL) {
			return (col % 2 == 0);
		}

		return false;
	}

	/**
	 * True only for rows after the header, and only under the two row-based shading kinds.
	 */
	protected boolean isRowCell(int row) {
		return  row > 0 && (mShadingType == TreeElement.ShadedType.TOP_ROW ||
			   mShadingType == TreeElement.ShadedType.EVR_OTHER_ROW);
		
	}
	
	/**
	 * Under EVR_OTHER_COL every cell counts as a heading cell, including ones isShadedCell leaves
	 * unshaded.
	 */
	protected boolean isHeadingCell(int row, int col) {
		return  (row == 0 && (mShadingType == TreeElement.ShadedType.TOP_ROW ||
				   mShadingType == TreeElement.ShadedType.EVR_OTHER_ROW)) ||
				(col == 0 && mShadingType == TreeElement.ShadedType.FIRST_COL) ||
				mShadingType == TreeElement.ShadedType.EVR_OTHER_COL;
	}
	
	
	/**
	 * Uses the group prompt's text colour only when the group asks for a shaded heading; otherwise
	 * black.
	 */
	protected int getHeadingTextColor() {
		FormEntryCaption coption = mFormEntryModel.getCaptionPrompt(mFormIndex);
		FormEntryPrompt currentPrompt = coption.toEntryPrompt();
		
		if( currentPrompt.isShadedHeading(getContext()))
			return currentPrompt.getTextColor(getContext());
		else
			return Color.BLACK;

	}

	protected ColorStateList getCellTextColor(int row, int col) {		
		return getCellTextColor(row, col, false);
	}
	
	/**
	 * Row colours from the prompt win over heading colours; without either, a built-in list is
	 * made. A ColorStateList takes the first matching state, so selected is listed before enabled.
	 */
	protected ColorStateList getCellTextColor(int row, int col, boolean bSelect) {		
		FormEntryCaption coption = mFormEntryModel.getCaptionPrompt(mFormIndex);
		FormEntryPrompt currentPrompt = coption.toEntryPrompt();
		
		ColorStateList colorStateList;
		int[][] states = null;
		int[] colors = null;
		
		if (isRowCell(row) && currentPrompt.isShadedRow(getContext())){
			return currentPrompt.getRowTextColor(getContext(),bSelect);
		}
		
		else if (isHeadingCell(row, col) && currentPrompt.isShadedHeading(getContext())){
			return currentPrompt.getHeadingTextColor(getContext(),bSelect);
		}
		else if(bSelect) {
			states = new int[][] {
					new int[] { android.R.attr.state_selected},//selected
					new int[] { -android.R.attr.state_enabled },// disabled
					new int[] { android.R.attr.state_enabled }, // enabled

			};
			colors = new int[] {
				getContext().getResources().getColor(R.color.shading_selected_text_color),//selected
				getContext().getResources().getColor(R.color.shading_disable_text_color),// disable				
				Color.BLACK 
			};
			
			colorStateList = new ColorStateList(states, colors);
		}
		else{
			states = new int[][] {
					new int[] { -android.R.attr.state_enabled },// disabled
					new int[] { android.R.attr.state_enabled }, // enabled
			};
	
			colors = new int[] {
					getContext().getResources().getColor(R.color.shading_disable_text_color),// disable
					Color.BLACK // enabled
			};

			colorStateList = new ColorStateList(states, colors);
		}
		return colorStateList;

	}

	
	/**
	 * Unshaded cells are white. Shaded cells start white, or the built-in fill for older forms,
	 * and are overridden by the prompt's row or heading colour when that shading is turned on.
	 */
	protected int getShadingCellColor(int row, int col) {		
		
		int backgroundColorVal = Color.WHITE;
		
		if (isShadedCell(row, col)) {

			if(isBefore4Version())
				backgroundColorVal =  getContext().getResources().getColor(R.color.shading_fill_color);
				
			FormEntryCaption coption = mFormEntryModel.getCaptionPrompt(mFormIndex);
			FormEntryPrompt currentPrompt = coption.toEntryPrompt();

			if (isRowCell(row) && currentPrompt.isShadedRow(getContext()))
				backgroundColorVal = currentPrompt.getRowColor(getContext());

			else if (isHeadingCell(row, col) && currentPrompt.isShadedHeading(getContext()))
				backgroundColorVal =  currentPrompt.getHeadingColor(getContext());
			
		}	
		
		return backgroundColorVal;
	}	
	
	/**
	 * A missing, empty or exactly "3.0" form version counts as older than version 4.
	 */
	protected boolean isBefore4Version(){
		String formVersion = mFormEntryModel.getForm().getInstance().formVersion; 
		
		if( formVersion ==null || formVersion.equals("") || formVersion.equals("3.0") )
			return true;
		else
			return false;
	}
	
	/**
	 * A column without a weight falls back to 100, the whole of mSumColWidth.
	 */
	protected float getColumWeight(int j){
		
		float f = 100;
		
		if(mColumnWeights != null && mColumnWeights.length > j)
			f = mColumnWeights[j];
		
		if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
			Log.i(TAG, "getColumWeight " + f);			
		return f;
	}
	
	/**
	 * Example: layout width 1000, mAdjustWidth 1 and weight 25 give 25*1000/100 = 250; a result
	 * below 1 becomes 0.
	 */
	protected int getColumnWidthByWeight(float colWeight) {

		float baseLayoutWitdh = getLayoutWidth();
		baseLayoutWitdh = baseLayoutWitdh * mAdjustWidth;
		int colWidth =(int) ((colWeight * (  (bRowCountDisplay) ? (baseLayoutWitdh -  countColWidth):baseLayoutWitdh ) ) / mSumColWidth);
		if(colWidth<1) {
			Log.i(TAG, "getColumnWidthByWeight REPLACE : " +colWidth+" with 0 " );
			colWidth=0;
		}
		
		Log.i(TAG, "getColumnWidthByWeight  " +colWidth );
		return colWidth;
	}


	/**
	 * The context must be an Activity for the display lookup; the width is the display width minus
	 * the container's side padding and this table's own padding.
	 */
	public int getLayoutWidth() {

		final Activity activity = (Activity)getContext();	
		
		Resources r = getResources();
		int offsetPad = (int) r.getDimension(R.dimen.inside_widget_container_padding_left) + (int)r.getDimension(R.dimen.inside_widget_container_padding_right);
		
		int newWidth = activity.getWindowManager().getDefaultDisplay()
				.getWidth() - offsetPad
				- getPaddingLeft() - getPaddingRight();

		Log.i(TAG, "getLayoutWidth " + newWidth);
		
		return newWidth;
		
	}

	protected void setRowMinHeight(TableRow tableRow){
		tableRow.setMinimumHeight((int) getResources().getDimension(R.dimen.table_row_min_height));
	}

	/**
	 * Measures with both specs 0, which is the unspecified mode, so the text lays out at its
	 * natural width; padding is removed and a border width added on each side.
	 */
	protected int getBoundWidthNew(TextView tv) {
		int width = 0;
		float borderWidth = getResources().getDimension(R.dimen.shading_border_width);
		String caption = tv.getText().toString();

		tv.measure(0, 0);
		if(caption.contains("\n")) {

			width = tv.getMeasuredWidth();
			tv.measure(0, 0);
			Log.i(TAG, "getBoundWidthNew " + width +">>"+tv.getMeasuredWidth());
		
		}		
		width = tv.getMeasuredWidth() - tv.getPaddingLeft() - tv.getPaddingRight();
		Log.i(TAG, "getBoundWidthNew " + caption + ", " + width
				+ ", L:" + tv.getPaddingLeft()
				+ ", R:" + tv.getPaddingRight());
		
		
				
		return Math.round((width + borderWidth * 2));
	}
	/**
	 * Display width can change on rotation, so widths are recomputed, but only for a visible table
	 * whose widths were already built.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		Log.i(TAG, "onConfigurationChanged newConfig:" + newConfig);

		if(this.getVisibility() == View.VISIBLE && mColumnWidths != null)
			setColumnWidth();
		
	}
}
