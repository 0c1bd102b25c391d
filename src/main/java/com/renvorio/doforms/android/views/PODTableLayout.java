/*
 * Renders a form's repeat group as a proof-of-delivery table, with one TableRow per repeat
 * instance, in manifest, delivered or OSD-report mode. buildView walks the form from the group's
 * index through each repeat. It takes header cells from the first instance's questions and reads
 * each instance's hidden __Status field to decide whether its row is added, hidden or made
 * read-only. Row edits (addRow, the copyRow overloads, deleteRow) create or delete repeat
 * instances through a FormEntryController, then call buildRow or refreshFormIndex so the views
 * follow the model. rowsHashtable maps __AutoID values to rows, and the shared maxAutoID counter
 * is reset and raised by buildView, then incremented each time a new row needs an id. Builders
 * jump the model to other indexes and restore the previous index when they finish.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.renvorio.doforms.android.drawable.TableBordertDrawable;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.ActionWidget;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.PODWidget;
import org.raltalor.collect.android.widgets.StringWidget;

public class PODTableLayout extends doFormsTableLayout{
	
	private static final String LOG_TAG = PODTableLayout.class.getSimpleName();
	
	/**
	 * Modes held in tableType; MANIFEST_TABLE is the default, and DELIVERED_TABLE adds the
	 * status/over/edit columns, disables row elements and recolours those extra cells.
	 */
	public static final int MANIFEST_TABLE = 0;
	public static final int DELIVERED_TABLE = 1;
	public static final int OSD_REPORT_TABLE = 2;
	/**
	 * Tags put on the extra status and over cells so setTableBackgroundDrawable can pick them out
	 * among a row's cells and recolour them.
	 */
	private static final String DELIVERED_STATUS_CELL = "__DeliveredStatusCell";
	private static final String DELIVERED_OVER_CELL = "__DeliveredOverCell";
	private int tableType = MANIFEST_TABLE;
	
	private boolean isShowEditColumn = false;
	private boolean isShowOverColumn =true;
	private boolean isShowRejectedColumn=true;
	private String kind="delivery";
	/**
	 * Filled lazily by getColPos from the repeat template: maps a column key such as "__Qty" to
	 * its child position, and stays cached once built.
	 */
	private Hashtable<String, Integer> hashColPos;
	/**
	 * Maps each row's __AutoID value to its TableRow; only the first row put for a given id is
	 * kept, and rows with no __AutoID value are filed under key 0.
	 */
	private Hashtable<Integer, TableRow> rowsHashtable = new Hashtable();
	/**
	 * Read by createButtonCell when each edit button is made, so it must be set before rows are
	 * built to reach those buttons.
	 */
	private View.OnClickListener changeButtonClickListener=null;
	private PODWidget podWidget = null;
	/**
	 * Counter object held by reference, so resets and increments made here are seen by whoever
	 * passed it to setMaxAutoID.
	 */
	private PODWidget.AutoID maxAutoID;
	
	public PODTableLayout(Context context) {
		super(context);
	}

	public PODTableLayout(Context context, AttributeSet attrs ) {
		super(context, attrs);
	}
	
	public PODTableLayout(Context context, FormEntryModel formEntryModel, FormIndex formIndex,
			QuestionView.OnQuestionViewChangeListener onChangeListener, String instancePath, int type)
	{
		super( context, formEntryModel, formIndex, onChangeListener, instancePath);
		this.tableType = type;
	}
	
	public int getTableType() {
		return tableType;
	}
	
	public void setTableType(int type)
	{
		this.tableType = type;
	}
	
	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}
	
	public boolean isShowEditColumn() {
		return isShowEditColumn;
	}

	public void setShowEditColumn(boolean isShowEditColumn) {
		this.isShowEditColumn = isShowEditColumn;
	}
	
	public boolean isShowOverColumn() {
		return isShowOverColumn;
	}

	public void setShowOverColumn(boolean isShowOverColumn) {
		this.isShowOverColumn = isShowOverColumn;
	}
	
	

	public boolean isShowRejectedColumn() {
		return isShowRejectedColumn;
	}

	public void setShowRejectedColumn(boolean isShowRejectedColumn) {
		this.isShowRejectedColumn = isShowRejectedColumn;
	}

	public PODWidget getPodWidget() {
		return podWidget;
	}

	public void setPodWidget(PODWidget podWidget) {
		this.podWidget = podWidget;
	}

	/**
	 * Not a plain getter: each call increments the shared counter before returning it, handing out
	 * the next unused id; e.g. after buildView saw ids 3 and 7, the first call returns 8 and the
	 * next returns 9. setMaxAutoID must have been called first.
	 */
	public int getMaxAutoID(){
		maxAutoID.value++;
		Log.i(LOG_TAG, "getMaxAutoID: " + maxAutoID.value );
		return maxAutoID.value;
	}
	
	public void setMaxAutoID(PODWidget.AutoID autoID){
		maxAutoID = autoID;
	}
	
	/**
	 * Builds a fixed two-row table: a header with the given texts and one row of empty text cells,
	 * with every column given the same weight. It forces OSD_REPORT_TABLE mode and takes the model
	 * and index without walking the form.
	 */
	public void buildOSDReportView( FormEntryModel formEntryModel,
			FormIndex formIndex, ArrayList<String> headerTextList) {
		
		this.tableType = OSD_REPORT_TABLE;
		
		mFormEntryModel = formEntryModel;
		mFormIndex = formIndex;
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TableRow head = (TableRow) inflater.inflate( R.layout.tablet_fixed_table_row_header, null, true);
		TableRow row = (TableRow) inflater.inflate( R.layout.tablet_fixed_table_row_0, null, true);
		setRowMinHeight(head);
		setRowMinHeight(row);
		
		mHeaderTextList = headerTextList;
		
		bEquallySpaceColumns = false;
		// Equal spacing is turned off because explicit weights are supplied below, one per header
		// text.
		mColumnWeights = new float[headerTextList.size()];
		for (int i = 0; i < headerTextList.size(); ++i) {
			String text = headerTextList.get(i);
			View v = createHeaderCell(text, 0, i);
			head.addView(v, new TableRow.LayoutParams(
					TableRow.LayoutParams.MATCH_PARENT,
					TableRow.LayoutParams.MATCH_PARENT));
			
			v = createTextCell("", 0, i);
			row.addView(v, new TableRow.LayoutParams(
					TableRow.LayoutParams.MATCH_PARENT,
					TableRow.LayoutParams.MATCH_PARENT));
			
			// Each column gets an equal share of 100; e.g. four headers give 25.0 each, three give
			// about 33.33 each.
			mColumnWeights[i] = 100.0f / headerTextList.size();
		}
		// Widths array is sized to the column count so setColumnWidth has one slot per column.
		mColumnWidths = new int[headerTextList.size()];
		
		addView(head, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		
		if ( getChildCount() != 0){
			setColumnWidth();
			// add border after setColumnWidth()
			setTableBackgroundDrawable(FixedTableQuesionView.BorderStyle.ALL);
		}
				
	}
	
	/**
	 * Appends a single data row for the repeat instance at index. It jumps the model there and
	 * steps forward, making a cell for each question not hidden in mobile, until it reaches the
	 * next repeat instance or the add-new prompt. At that point it adds the extra columns and the
	 * row, and it records the row in rowsHashtable.
	 */
	public void buildRow(FormIndex index, int rowStatus)
	{
		// Saved so the jump below can be undone at the end, even when building the row throws.
		FormIndex prevIndex = mFormEntryModel.getFormIndex();
		
		// set once a row has been added, so the borders get redrawn
		boolean refresh = false;
		FormEntryController fec = new FormEntryController(mFormEntryModel);
		
		try {
			
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			fec.jumpToIndex(index);
			FormIndex idx = mFormEntryModel.getFormIndex();
			
			TableRow row = (TableRow) inflater.inflate( R.layout.tablet_fixed_table_row_0, null, true);
			setRowMinHeight(row);
			// The status tag marks this as a data row; getVisibleDataRowCount counts rows with a
			// non-empty tag.
			row.setTag(rowStatus);
			
			int j = 0;
			// Stays 0 if no __AutoID field with a value is met, so such rows are filed under key 0
			// in rowsHashtable.
			int autoID = 0;
			do {
				// The first step moves off the group's own index onto its first child; later steps
				// walk its questions in order.
				idx = mFormEntryModel.getForm().incrementIndex(idx);
				
				int event = mFormEntryModel.getEvent(idx);
				if (FormEntryController.EVENT_QUESTION == event) {
					
					FormEntryPrompt prompt = mFormEntryModel.getQuestionPrompt(idx);
					
					Log.i( LOG_TAG, "buildRow: " + idx.getReference() );
					if ( !prompt.isHideInMobile() )
					{
						View v = createRowCell( prompt, idx );
						
						// In delivered mode the __Deliver cell is hidden, and __Rejected is hidden
						// unless isShowRejectedColumn; names are matched by substring, so any name
						// containing the marker counts.
						if ( tableType == DELIVERED_TABLE )
						{
							if ( prompt.getTreeElement().getName().contains( "__Deliver") )
							{
								v.setVisibility(View.GONE);
							}
							else if ( prompt.getTreeElement().getName().contains( "__Rejected") )
							{
								if ( !isShowRejectedColumn )
									v.setVisibility(View.GONE);
							}
							else if ( prompt.getTreeElement().getName().contains( "__Damaged") )
							{
							}	
						}
						row.addView(v, new TableRow.LayoutParams(
								TableRow.LayoutParams.MATCH_PARENT,
								TableRow.LayoutParams.MATCH_PARENT));
						// Counts only the cells actually added, so the extra columns get the next
						// column index.
						j++;
					}
					else
					{
						Log.i( LOG_TAG, "buildRow hide in mobile: " + idx.getReference() );
					}
					
					// Read whether or not the field is hidden in mobile, so a hidden __AutoID
					// still keys the row.
					if ( prompt.getTreeElement().getName().contains( "__AutoID") && prompt.getTreeElement().getValue() != null )
					{
						autoID = Integer.parseInt( prompt.getTreeElement().getValue().getValue().toString() );
					}
				} else if (FormEntryController.EVENT_REPEAT == event) {
					createExtraColumns( row,rowStatus,0, j);
					
					addView(row, new TableLayout.LayoutParams( 
							LayoutParams.WRAP_CONTENT, 
							LayoutParams.WRAP_CONTENT));
					
					if ( !rowsHashtable.containsKey( autoID) )
						rowsHashtable.put( autoID, row);
					
					Log.i( LOG_TAG, "buildRow: EVENT_REPEAT: " + idx.getReference() + ", autoID:" + autoID);
					refresh = true;
					break;
				} else if (FormEntryController.EVENT_PROMPT_NEW_REPEAT == event) {
					createExtraColumns( row,rowStatus,0, j);
					
					addView(row, new TableLayout.LayoutParams( 
							LayoutParams.WRAP_CONTENT, 
							LayoutParams.WRAP_CONTENT));
					
					if ( !rowsHashtable.containsKey( autoID) )
						rowsHashtable.put( autoID, row);
					
					Log.i( LOG_TAG, "buildRow: EVENT_PROMPT_NEW_REPEAT: " + idx.getReference() + ", autoID:" + autoID);
					refresh = true;
					break;
				}
				
			} while( idx.isInForm() );
		}
		catch( OutOfMemoryError e)
		{
			Log.i( LOG_TAG, "buildRow OutOfMemoryError");
		}
		catch( StackOverflowError soe)
		{
			soe.printStackTrace();
			Log.i( LOG_TAG, "buildRow StackOverflowError");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		fec.jumpToIndex(prevIndex);
		// Borders are redrawn only when a row was actually added.
		if ( refresh )
			setTableBackgroundDrawable(FixedTableQuesionView.BorderStyle.ALL);
	}
	
	/**
	 * Resolves the element's current form index and delegates to the index overload; any exception
	 * is printed and swallowed, leaving the table unchanged.
	 */
	public void buildRow(TreeElement parentElm, int rowStatus)
	{
		try {
			FormIndex parentFormIdx = this.findFormIndexByTreeElement(parentElm);
			Log.d(LOG_TAG, "addRow new parent index: " + parentFormIdx.getReference());
			buildRow( parentFormIdx, rowStatus);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds the delivered-mode extra headers and returns the next column index; e.g. with j = 5,
	 * the over column shown and the edit column hidden, it adds Status at 5 and Over at 6 and
	 * returns 7. In other modes j comes back unchanged. Each text is also appended to
	 * mHeaderTextList so that list stays aligned with the header cells.
	 */
	public int createExtraHeader( TableRow row,int i, int j)
	{
		if ( tableType == DELIVERED_TABLE )
		{
			View v = createHeaderCell( getResources().getString(R.string.delivered_status_column), i, j);
			mHeaderTextList.add(getResources().getString(R.string.delivered_status_column));
			row.addView(v, new TableRow.LayoutParams(
					TableRow.LayoutParams.MATCH_PARENT,
					TableRow.LayoutParams.MATCH_PARENT));
			j++;
			if ( isShowOverColumn)
			{
				v = createHeaderCell( getResources().getString(R.string.delivered_over_column), i, j);
				mHeaderTextList.add(getResources().getString(R.string.delivered_over_column));
				row.addView(v, new TableRow.LayoutParams(
						TableRow.LayoutParams.MATCH_PARENT,
						TableRow.LayoutParams.MATCH_PARENT));
				j++;
			}
			if ( isShowEditColumn )
			{
				v = createHeaderCell( getResources().getString(R.string.delivered_edit_column), i, j);
				mHeaderTextList.add(getResources().getString(R.string.delivered_edit_column));
				row.addView(v, new TableRow.LayoutParams(
						TableRow.LayoutParams.MATCH_PARENT,
						TableRow.LayoutParams.MATCH_PARENT));
				j++;
			}
		}	
			
		return j;
	}
	
	/**
	 * Data-row counterpart of createExtraHeader: it must add the same columns in the same order
	 * under the same flags, or rows and header would differ in column count. The status text comes
	 * from podWidget, so in delivered mode podWidget must be set before rows are built.
	 */
	public int createExtraColumns( TableRow row,int status,int i, int j)
	{
		if ( tableType == DELIVERED_TABLE )
		{
			View v = createTextCell( podWidget.getStatusText(getContext(), status, getKind()), i, j);
			 v.setTag( DELIVERED_STATUS_CELL);
			row.addView(v, new TableRow.LayoutParams(
					TableRow.LayoutParams.MATCH_PARENT,
					TableRow.LayoutParams.MATCH_PARENT));
			j++;
			
			if ( isShowOverColumn)
			{
				v = createCheckboxCell(i, j);
				v.setTag( DELIVERED_OVER_CELL);
				row.addView(v, new TableRow.LayoutParams(
						TableRow.LayoutParams.MATCH_PARENT,
						TableRow.LayoutParams.MATCH_PARENT));
				// Id 1 is the one createCheckboxCell gives the inner CheckBox; the cell itself is
				// the outer wrapper.
				CheckBox cb = (CheckBox)v.findViewById( 1 );
				cb.setChecked( PODWidget.isOver( status ));
				
				j++;
			}
			
			if ( isShowEditColumn )
			{
				v = createButtonCell( getResources().getString(R.string.change), i, j);
				row.addView(v, new TableRow.LayoutParams(
						TableRow.LayoutParams.MATCH_PARENT,
						TableRow.LayoutParams.MATCH_PARENT));
				j++;
			}
		}
		
		return j;
	}
	
	/**
	 * After a repeat is deleted, later instances shift to new form indexes. This method rebuilds a
	 * FormEntryPrompt for every question cell tagged with a TreeElement, looking up that element's
	 * current index, so each widget reads and writes the right instance.
	 */
	public void refreshFormIndex(int startRow)
	{
		Log.i( LOG_TAG, "refreshFormIndex count:" + getChildCount());
		for ( int i  = 0; i < getChildCount() ; i++)
		{
			TableRow row = (TableRow) getChildAt(i);
			
			for ( int j = 0; j < row.getChildCount() ; j++)
			{
				if ( row.getChildAt(j) instanceof QuestionView && 
						row.getChildAt(j).getTag() != null && 
						row.getChildAt(j).getTag() instanceof TreeElement )
				{
					TreeElement elm = (TreeElement)row.getChildAt(j).getTag();
					FormIndex formIdx = findFormIndexByTreeElement( elm );
					QuestionView qv = (QuestionView)row.getChildAt(j);
					IFormViewQuestionWidget fq = (IFormViewQuestionWidget) qv.getWidgetClass();
					Log.i( LOG_TAG, "refreshFormIndex " + formIdx.getReference() + ", old: " 
							+ qv.getFormIndex().getReference() +", " +elm.getName() );
					FormEntryPrompt prompt = new FormEntryPrompt( mFormEntryModel.getForm(), formIdx );
					// Action widgets keep their own prompt besides the QuestionView's, so both are
					// replaced.
					if ( fq instanceof ActionWidget  )
					{
						((ActionWidget) fq).setFormEntryPrompt( prompt);
					}
					
					fq.getQuesionView().setFormEntryPrompt( prompt );
					
				}
			}
		}
	}
	
	/**
	 * Returns the element tagged on the first cell of child 1, i.e. the first row after the
	 * header; null when the table has only a header or nothing at all.
	 */
	public TreeElement getFirstRowElm()
	{
		TreeElement elm = null;
		if( 1 < getChildCount() )
		{
			TableRow row = (TableRow) getChildAt(1);
			elm = (TreeElement)row.getChildAt(0).getTag();
			
			
		}
		return elm;
	}
	
	/**
	 * Main builder. It reads layout settings from the repeat's template, then walks the form from
	 * mFormIndex. The first instance's questions provide both header cells and the first data row.
	 * Each later repeat boundary closes the current row, decides from its status whether to add
	 * it, and starts a new one. The walk ends at this group's own add-new prompt or when the index
	 * leaves the form.
	 */
	@Override
	public void buildView(FormEntryModel formEntryModel, FormIndex formIndex,
			QuestionView.OnQuestionViewChangeListener onChangeListener, String instancePath) {
		mFormEntryModel = formEntryModel;
		mFormIndex = formIndex;
		mQuestionViewChangeListener = onChangeListener;
		mInstancePath = instancePath;
		Log.i( LOG_TAG, "buildView: formIndex.ref: " + mFormIndex.getReference() );
		
		// The template element of the repeat carries the table settings: shading, spacing, column
		// weights, width use and width adjustment.
		TreeReference ref = mFormEntryModel.getForm().getChildInstanceRef(mFormIndex);
		TreeElement templateEl = mFormEntryModel.getForm().getInstance().getTemplatePath(ref);

		mShadingType = templateEl.getShadeKind();
		bEquallySpaceColumns = templateEl.bEquallySpaceColumns;
		mColumnWeights = templateEl.getColumnWeight();
		// Delivered tables always take the full screen width, whatever the template says.
		if ( tableType == DELIVERED_TABLE )
			bUtilizingFullScreenWidth = true;
		else
			bUtilizingFullScreenWidth = templateEl.isUtilizingFullScrWidth();
		mAdjustWidth = templateEl.getAdjustWidth();

		FormIndex prevIndex = mFormEntryModel.getFormIndex();
		FormEntryController fec = new FormEntryController(mFormEntryModel);


		try {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// i counts repeat boundaries passed; header cells are made only while i is 0, so the
			// header mirrors the first instance's visible questions.
			int i = 0; // row type: 0 = header, 1 = first row, etc.
			fec.jumpToIndex(mFormIndex);
			FormIndex idx = mFormEntryModel.getFormIndex();

			TableRow head = (TableRow) inflater.inflate( R.layout.tablet_fixed_table_row_header, null, true);
			TableRow row = (TableRow) inflater.inflate( R.layout.tablet_fixed_table_row_0, null, true);
			
			setRowMinHeight(head);
			setRowMinHeight(row);
			
			// Taken from the hidden __Status field of the current instance and used when its row
			// is placed; the non-delivered branches reset it to 0 after adding a row.
			int status = 0;
			int j = 0;
			int autoID=0;
			// Reset on every rebuild, then raised to the largest __AutoID seen; e.g. ids 2, 5 and
			// 3 leave it at 5, so the next getMaxAutoID returns 6.
			if ( maxAutoID != null ) 
				maxAutoID.value = 0;
			do {
				idx = mFormEntryModel.getForm().incrementIndex(idx);
				
				int event = mFormEntryModel.getEvent(idx);
				if (FormEntryController.EVENT_QUESTION == event) {
					
					FormEntryPrompt prompt = mFormEntryModel.getQuestionPrompt(idx);
					
					Log.i( LOG_TAG, "buildView: " + idx.getReference() );
					
					if ( maxAutoID != null && prompt.getTreeElement().getName().contains( "__AutoID") && prompt.getTreeElement().getValue() != null )
					{
						autoID = Integer.parseInt( prompt.getTreeElement().getValue().getValue().toString() );
						maxAutoID.value = Math.max( maxAutoID.value, autoID);
					}
					if ( !prompt.isHideInMobile() )
					{
						View headerCell = null;
						if ( i == 0 )
						{
							headerCell = createHeaderCell(prompt.getLongText(), i, j);
							mHeaderTextList.add(prompt.getLongText());
							head.addView(headerCell, new TableRow.LayoutParams(
								TableRow.LayoutParams.MATCH_PARENT,
								TableRow.LayoutParams.MATCH_PARENT));
						}
						
						// Disabling the element before its cell is created makes delivered-table
						// cells read-only.
						if ( tableType == DELIVERED_TABLE )
							prompt.getTreeElement().setEnabled( false );
						
						View v = createRowCell( prompt, idx );
						
						if ( tableType == DELIVERED_TABLE )
						{
							if ( prompt.getTreeElement().getName().contains( "__Deliver") )
							{
								v.setVisibility(View.GONE);
								if ( headerCell != null )
									headerCell.setVisibility(View.GONE);
							}
							else if ( prompt.getTreeElement().getName().contains( "__Rejected") )
							{
								if ( !isShowRejectedColumn )
								{
									v.setVisibility(View.GONE);
									if ( headerCell != null )
										headerCell.setVisibility(View.GONE);
								}
							}
								
						}
						row.addView(v, new TableRow.LayoutParams(
							TableRow.LayoutParams.MATCH_PARENT,
							TableRow.LayoutParams.MATCH_PARENT));
						j++;
						
					}
					else
					{
						Log.i( LOG_TAG, "buildView hide in mobile: " + idx.getReference() );
						// Status is read only from a hidden __Status field; a visible one gets a
						// normal cell and is not read here.
						if ( prompt.getTreeElement().getName().contains( "__Status") && prompt.getTreeElement().getValue() != null )
						{
							status = Integer.parseInt( prompt.getTreeElement().getValue().getValue().toString() );
							Log.i( "", "buildView rowStatus: " +status + ", ref: " + prompt.getTreeElement().getRef());
							row.setTag(status);
						}
						
					}
					
				} else if (FormEntryController.EVENT_REPEAT == event) {
					// The first boundary completes the header: delivered mode appends its extra
					// headers, the header is added as child 0, and mColumnWidths is sized to the
					// final count; e.g. 5 visible questions plus Status and Over give 7.
					if ( i == 0 )
					{
						
						if ( tableType == DELIVERED_TABLE )
							j = createExtraHeader( head,i,j);
						
						addView(head, new TableLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT));
						
						mColumnWidths = new int[j];
					}
					
					// Delivered mode adds the row only when its status is none of the five listed
					// kinds; those rows are not put into rowsHashtable here.
					if ( tableType == DELIVERED_TABLE )
					{
						j = createExtraColumns( row,status,i,j);
						
						if ( PODWidget.isNotDelivered(status) || PODWidget.isDeliveredCompleted(status) || PODWidget.isNotDeliveredInterForm(status)|| PODWidget.isDummyRow(status)|| PODWidget.isNewRow(status))
						{
								
						}
						else
						{
							row.setTag(status);
							addView(row, new TableLayout.LayoutParams( 
									LayoutParams.WRAP_CONTENT, 
									LayoutParams.WRAP_CONTENT));
						}
						
					}
					else
					{
						// Manifest and OSD modes do the reverse: only rows with one of the five
						// kinds are added. Completed, inter-form and dummy rows are added but
						// hidden, and not-delivered and new rows are shown.
						Log.i( LOG_TAG, "buildView rowStatus =  " + status + ", 2 ref: " + idx.getReference());
						
						if ( PODWidget.isNotDelivered(status) || PODWidget.isDeliveredCompleted(status) || PODWidget.isNotDeliveredInterForm(status) || PODWidget.isDummyRow(status) || PODWidget.isNewRow(status) )
						{
							if ( PODWidget.isDeliveredCompleted(status) || PODWidget.isNotDeliveredInterForm(status) || PODWidget.isDummyRow(status) )
								row.setVisibility(View.GONE );
							else
								row.setVisibility(View.VISIBLE );
							
							row.setTag(status);
							// A row both not delivered and rejected keeps its quantity-related
							// cells read-only.
							if ( PODWidget.isNotDelivered(status) && PODWidget.isRejected(status) )
							{
								setRowReadOnly(row, true);
							}
							addView(row, new TableLayout.LayoutParams( 
									LayoutParams.WRAP_CONTENT, 
									LayoutParams.WRAP_CONTENT));
							if ( !rowsHashtable.containsKey( autoID) )
								rowsHashtable.put( autoID, row);
							
							status = 0;
						}
						
					}
					
					
					// A fresh row for the next instance; i moves on, so no further header cells
					// are made, and j restarts at column 0.
					row = (TableRow) inflater.inflate( R.layout.tablet_fixed_table_row_0, null, true);
					i++;
					j = 0;
					
				} else if (FormEntryController.EVENT_PROMPT_NEW_REPEAT == event) {
					if ( i == 0 )
					{
						
						if ( tableType == DELIVERED_TABLE )
							j = createExtraHeader( head, i,j);
						
						addView(head, new TableLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT));
						
						mColumnWidths = new int[j];
					}
					
					if ( tableType == DELIVERED_TABLE )
					{
						
						
						j = createExtraColumns( row,status,i,j);
							
						if ( PODWidget.isNotDelivered(status) || PODWidget.isDeliveredCompleted(status) || PODWidget.isNotDeliveredInterForm(status) || PODWidget.isDummyRow(status) || PODWidget.isNewRow(status) )
						{
							
						}
						else
						{
							row.setTag(status);
							addView(row, new TableLayout.LayoutParams( 
									LayoutParams.WRAP_CONTENT, 
									LayoutParams.WRAP_CONTENT));
						}
						
					}
					else {
						Log.i( LOG_TAG, "buildView rowStatus =  " + status );
						if ( PODWidget.isNotDelivered(status) || PODWidget.isDeliveredCompleted(status) || PODWidget.isNotDeliveredInterForm(status) || PODWidget.isDummyRow(status) || PODWidget.isNewRow(status) )
						{
							if ( PODWidget.isDeliveredCompleted(status) || PODWidget.isNotDeliveredInterForm(status)  || PODWidget.isDummyRow(status) )
								row.setVisibility(View.GONE );
							else
								row.setVisibility(View.VISIBLE );
							
							row.setTag(status);
							if ( PODWidget.isNotDelivered(status) && PODWidget.isRejected(status) )
							{
								setRowReadOnly(row, true);
							}
							addView(row, new TableLayout.LayoutParams( 
									LayoutParams.WRAP_CONTENT, 
									LayoutParams.WRAP_CONTENT));
							if ( !rowsHashtable.containsKey( autoID) )
								rowsHashtable.put( autoID, row);
							status = 0;
						}
					}
					
					Log.i( LOG_TAG, "buildView: EVENT_PROMPT_NEW_REPEAT: " + idx.getReference() );
					// genericize drops instance positions, so the walk stops only at the prompt
					// whose last name matches this table's own group; prompts of other repeats are
					// passed over.
					if ( idx.getReference().genericize().getNameLast().equals( mFormIndex.getReference().genericize().getNameLast() ) )
					{
						Log.i( LOG_TAG, "buildView end of group:" + idx.getReference() );
						break;
					}
				}
				
				
			} while( idx.isInForm() );
		}
		catch( OutOfMemoryError e)
		{
			Log.i( LOG_TAG, "buildView OutOfMemoryError");
		}
		catch( StackOverflowError soe)
		{
			soe.printStackTrace();
			Log.i( LOG_TAG, "buildView StackOverflowError");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// Puts the model back where it was before the walk, including after a caught failure.
		fec.jumpToIndex(prevIndex);
		
		if ( getChildCount() != 0){
			setColumnWidth();
			// add border after setColumnWidth()
			setTableBackgroundDrawable(FixedTableQuesionView.BorderStyle.ALL);
		}
				
	}
	
	/**
	 * Plain text cell with a border drawable; val is rendered as HTML through CommonUtils, so
	 * markup in it is interpreted.
	 */
	protected View createTextCell( String val, int row, int col)
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView tv = (TextView) inflater.inflate(R.layout.tablet_fixed_table_cell, this, false);

		tv.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
		tv.setText( CommonUtils.getInstance().fromHtml(val));
		tv.setBackgroundDrawable(new TableBordertDrawable(getContext(), false, 1.0f));

		StringWidget.setTablePadding(getContext(), tv);

		return tv;
	}

	/**
	 * Builds the edit-column button, wired to whatever changeButtonClickListener holds at this
	 * moment. Its text colour comes from the shading of the group caption at mFormIndex.
	 */
	protected View createButtonCell( String val, int row, int col)
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.pod_button, this, false);
				
		FormEntryPrompt fp = mFormEntryModel.getCaptionPrompt(mFormIndex).toEntryPrompt();
		
		Button btn = (Button)v.findViewById( R.id.delivered );
		btn.setOnClickListener( changeButtonClickListener );
		btn.setTextColor( fp.getShadedButtonTextColor(getContext()));
		
		// Margins on all four sides are twice the table image button margin dimension.
		float padding = getContext().getResources().getDimension(
				R.dimen.table_image_button_margin) * 2;

		LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) btn
				.getLayoutParams();
		params.topMargin = (int) padding;
		params.leftMargin = (int) padding;
		params.rightMargin = (int) padding;
		params.bottomMargin = (int) padding;
		params.gravity = 17;
		
		return v;
	}
	
	
	/**
	 * Builds a display-only checkbox (not focusable or clickable) with id 1, wrapped in a padded
	 * LinearLayout inside another LinearLayout. The outer wrapper is returned and later tagged, so
	 * callers find the CheckBox with findViewById(1).
	 */
	protected View createCheckboxCell(int row, int col)
	{
		CheckBox cb = new CheckBox( getContext() );

		float padding = getContext().getResources().getDimension(
				R.dimen.shading_padding);
		

		cb.setFocusable(false);
		cb.setClickable(false);
		
		cb.setText( getContext().getString(R.string.yes));
		cb.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
		
		cb.setIncludeFontPadding( false );
		cb.setBackgroundDrawable( null);
		
		// measure a sample text to size the checkbox drawable
		TextView tmp = new TextView( getContext() );
		tmp.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
		tmp.setBackgroundDrawable( null );
		tmp.setText( "dp" );
		// measure(0, 0) passes UNSPECIFIED specs, giving the text's natural height.
		tmp.measure( 0, 0 );
		int newHeight = tmp.getMeasuredHeight();
		
		Log.i( LOG_TAG,  "createCheckboxCell newHeight :" + newHeight );
		
		cb.setButtonDrawable( new SelectButtonDrawable(getContext(), cb, newHeight));
		
		cb.setId(1);
		
		LinearLayout ll = new LinearLayout(getContext());
		ll.setPadding((int) padding, (int) padding, (int) padding, (int) padding);
		ll.addView( cb);
		
		LinearLayout parent = new LinearLayout(getContext());
		parent.addView( ll );
		
		return parent;
	}
	
	/**
	 * Manifest-only: for rows with a null or empty tag, it enables the __Deliver action button
	 * unless the row's __Rejected field holds a value. Other table types are left untouched.
	 */
	public void refreshDeliverButton()
	{
		TableRow row;
		Log.d( LOG_TAG,  "refreshView cound: " + getChildCount() );
		if ( tableType == MANIFEST_TABLE)
		{
			for (int i = 0; i < getChildCount(); i++) {
				row = (TableRow) getChildAt(i);
				
				if ( row.getTag() != null && !row.getTag().toString().equals("") )
					continue;
				
				boolean isReject = false;
				QuestionView v = null;
				// The row's group element is the parent of its first cell's element; a row with no
				// parent is skipped.
				TreeElement rowElement = (TreeElement)row.getChildAt(0).getTag();
				rowElement = rowElement.getParent();
				
				if ( rowElement == null )
					continue;
				
				
				for ( int j = 0; j < row.getChildCount() ; j++)
				{
					if ( row.getChildAt(j).getTag() == null || !( row.getChildAt(j).getTag() instanceof TreeElement ) )
						continue;
					
					TreeElement elm = (TreeElement)row.getChildAt(j).getTag();
					
					IAnswerData val = elm.getValue();
					
					if ( elm.getName().contains("__Rejected") )
					{
						// Any non-null answer counts as rejected, whatever the selected value.
						if ( val != null && val.getValue() != null)
							isReject = true;
					}
					else if ( elm.getName().contains("__Deliver") )
					{
						v = (QuestionView)row.getChildAt(j);
					}
				}
				
				if ( v != null )
				{
					IFormViewQuestionWidget fq = (IFormViewQuestionWidget) v.getWidgetClass();
					if ( fq instanceof ActionWidget  )
					{
						((Button)v.findViewById( R.id.action_button )).setEnabled( !isReject );
					}
				}
				
			}
		}
	}
	
	/**
	 * Creates a repeat instance at the add-new index and fills __Status with status, __ID with id
	 * and __AutoID with the next counter value. It then appends the row through buildRow. The new
	 * group element is returned, or null when creation failed or threw.
	 */
	public TreeElement addRow( String id, int status)
	{
		TreeElement groupElm = null;

		try {
			FormEntryController fec = new FormEntryController(mFormEntryModel);
			groupElm = fec.newRepeatN(getAddNewFormIndex());
			if ( groupElm != null )
			{
				for (int idx = 0; idx < groupElm.getNumChildren(); idx++) {
					TreeElement child = groupElm.getChildAt(idx);
					Log.d(LOG_TAG, "addRow child: " + child.getName());

					if ( child.getName().contains("__Status") )
						child.setValue( new LongData(status));
					else if ( child.getName().contains("__ID") )
						child.setValue( new StringData(id));
					else if ( child.getName().contains("__AutoID") )
						child.setValue( new LongData(getMaxAutoID()));

				}
				
				FormIndex parentFormIdx = this.findFormIndexByTreeElement(groupElm);
				Log.d(LOG_TAG, "addRow new parent index: " + parentFormIdx.getReference());
				buildRow( parentFormIdx, status);
				
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		return groupElm;
	}
	
		/**
		 * Creates a repeat instance only: no fields are filled and no row is built, so the caller
		 * must do both.
		 */
		public TreeElement getNewRowTreeElement()
	{
		TreeElement groupElm = null;
		try {
			FormEntryController fec = new FormEntryController(mFormEntryModel);
			groupElm = fec.newRepeatN(getAddNewFormIndex());
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		return groupElm;
	}
	
	/**
	 * Duplicates oldElm into a new instance, copying children by position when their names match,
	 * so oldElm must have at least as many children as the template. It gives the copy a fresh
	 * __AutoID and recomputes its status before building the row.
	 */
	public void copyRow(TreeElement oldElm ){
		try {
			
			FormEntryController fec = new FormEntryController(mFormEntryModel);
			TreeElement groupElm = fec.newRepeatN(getAddNewFormIndex());
			if ( groupElm != null && oldElm != null )
			{
				
				int qty = 0;
				int actual = 0;
				boolean isDamaged = false;
				int status = 0;
				TreeElement actualElm = null;
				TreeElement statusElm = null;
				
				for (int idx = 0; idx < groupElm.getNumChildren(); idx++) {
					TreeElement oldChild = oldElm.getChildAt(idx);
					TreeElement newChild = groupElm.getChildAt(idx);
					Log.d(LOG_TAG, "copyRow from child: " + oldChild.getName() 
								+ ", to " + newChild.getName());
					
					if ( newChild.getName().equals( oldChild.getName() ) )
						newChild.setValue( oldChild.getValue() );
					
					IAnswerData val = newChild.getValue();
					
					if ( newChild.getName().contains("__Status") )
					{
						if ( val != null && val.getValue() != null)
							status = Integer.parseInt( val.getValue().toString() );
						
						statusElm = newChild;
					}
					else if ( newChild.getName().contains("__Qty") )
					{
						// PODWidget.parseInt takes the answer itself, so an empty quantity is
						// passed in as is.
						qty = PODWidget.parseInt( val );
					}
					else if ( newChild.getName().contains("__Actual") )
					{
						if ( val != null && val.getValue() != null)
							actual = Integer.parseInt( val.getValue().toString() );
						else
							actual = 0;
						
						actualElm = newChild;
					}
					else if ( newChild.getName().contains("__Damaged") )
					{
						// Any value in __Damaged counts as damaged.
						if ( val != null && val.getValue() != null)
							isDamaged = true;
					}
					else if ( newChild.getName().contains("__AutoID") )
					{
						newChild.setValue( new LongData(getMaxAutoID()));
					}
					
					// Delivered-table copies get disabled elements, matching rows made by
					// buildView.
					if ( tableType == DELIVERED_TABLE )
						newChild.setEnabled( false );
					
				}
				
				// In a manifest, the copy's actual quantity is cleared and its status set to 1. In
				// a delivered table the status is recomputed from damage, quantity and actual, and
				// written back. Other modes keep the copied status.
				if ( tableType == MANIFEST_TABLE )
				{
					if ( actualElm != null )
						actualElm.setValue( null );
					status = 1;
				}
				else if ( tableType == DELIVERED_TABLE )
				{
					status = PODWidget.calcStatus( isDamaged, qty, actual );
					if ( statusElm != null )
						statusElm.setValue( new LongData( status ) );
				}
				
				FormIndex parentFormIdx = this.findFormIndexByTreeElement(groupElm);
				Log.d(LOG_TAG, "copyRow new parent index: " + parentFormIdx.getReference());
				buildRow( parentFormIdx, status);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies oldElm by position like the overload above, but writes the given actual quantity and
	 * status into __Actual and __Status.
	 */
	public void copyRow(TreeElement oldElm , int actual, int status){
		try {
			
			FormEntryController fec = new FormEntryController(mFormEntryModel);
			TreeElement groupElm = fec.newRepeatN(getAddNewFormIndex());
			if ( groupElm != null && oldElm != null )
			{
				
				
				for (int idx = 0; idx < groupElm.getNumChildren(); idx++) {
					TreeElement oldChild = oldElm.getChildAt(idx);
					TreeElement newChild = groupElm.getChildAt(idx);
					Log.d(LOG_TAG, "copyRow from child: " + oldChild.getName() 
								+ ", to " + newChild.getName());
					
					if ( newChild.getName().equals( oldChild.getName() ) )
						newChild.setValue( oldChild.getValue() );
					
					if ( newChild.getName().contains("__Status") )
					{
						newChild.setValue( new LongData( status ) );
					}
					else if ( newChild.getName().contains("__Actual") )
					{
						newChild.setValue( new LongData( actual ) );
					}
					
					if ( tableType == DELIVERED_TABLE )
						newChild.setEnabled( false );
					
				}
				
				// Re-runs the form's calculations rooted at the new instance so values that depend
				// on the changed actual and status are up to date before the row is built.
				fec.getModel().getForm().triggerTriggerables(groupElm.getRef());
				
				FormIndex parentFormIdx = this.findFormIndexByTreeElement(groupElm);
				Log.d(LOG_TAG, "copyRow new parent index: " + parentFormIdx.getReference());
				buildRow( parentFormIdx, status);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
		
	/**
	 * Copies oldElm by position and writes the given status into __Status; rows made this way get
	 * no new __AutoID here.
	 */
	public void copyRow(TreeElement oldElm, int status){
		try {
			
			FormEntryController fec = new FormEntryController(mFormEntryModel);
			TreeElement groupElm = fec.newRepeatN(getAddNewFormIndex());
			if ( groupElm != null && oldElm != null )
			{
				for (int idx = 0; idx < groupElm.getNumChildren(); idx++) {
					TreeElement oldChild = oldElm.getChildAt(idx);
					TreeElement newChild = groupElm.getChildAt(idx);
					Log.d(LOG_TAG, "copyRow from child: " + oldChild.getName() 
								+ ", to " + newChild.getName());
					
					if ( newChild.getName().equals( oldChild.getName() ) )
						newChild.setValue( oldChild.getValue() );
					
					if ( newChild.getName().contains("__Status") )
					{
						newChild.setValue( new LongData(status));
					}
					else if ( newChild.getName().contains("__Damaged") )
					{
						//for single item reduce Damaged, set default Damaged
						if ( podWidget != null && podWidget.isSingleItem() && !"button".equals( podWidget.getMethod() ) ) {
							if ( PODWidget.isDamaged( status ))
							{
								Vector<Selection> sel = new Vector<Selection>();
								sel.add( new Selection( "yes" ) );
								newChild.setValue( new SelectMultiData(sel) );
							}
						}
					}
					if ( tableType == DELIVERED_TABLE )
						newChild.setEnabled( false );
					
				}
				
					
				FormIndex parentFormIdx = this.findFormIndexByTreeElement(groupElm);
				Log.d(LOG_TAG, "copyRow new parent index: " + parentFormIdx.getReference());
				buildRow( parentFormIdx, status);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Finds the row whose first cell's parent is deleteElm itself (identity, not equality). It
	 * removes that view and its rowsHashtable entry, keyed by __AutoID with "0" as default, then
	 * deletes the repeat through the controller. It returns the index the controller gives back,
	 * or null when no row matched.
	 */
	public FormIndex deleteRow( TreeElement deleteElm ){

		Log.i( LOG_TAG, "deleteRow deleteElm:" + deleteElm.getRef() );
		FormIndex newIdx = null;
		int i = 0;
		for ( ; i < getChildCount() ; i++){
			
			TableRow row = (TableRow) getChildAt(i);
			View v = row.getChildAt(0);
			
			if ( v.getTag() instanceof TreeElement )
			{
				TreeElement condElement = (TreeElement)v.getTag();
				condElement = condElement.getParent();
				Log.i( LOG_TAG, "deleteRow parent:" + condElement.getRef() + ", delete Pr:" + deleteElm.getRef());
				if ( condElement == deleteElm ){
					FormEntryController fec = new FormEntryController( mFormEntryModel );
					// The index is looked up before the repeat is deleted, while the element is
					// still in the instance.
					FormIndex formIdx = findFormIndexByTreeElement( deleteElm );
					Log.i( LOG_TAG, "deleteRow " + formIdx.getReference() );
					removeView( row );
					int at = Integer.parseInt( PODWidget.getPODColumnValue(deleteElm, "__AutoID", "0") );
					rowsHashtable.remove( at);
					
					newIdx = fec.deleteRepeat( formIdx);
					Log.i( LOG_TAG, "deleteRow newIdx:" + newIdx.getReference() );
					// When the deleted instance was the table's own start index, the table moves
					// to the returned index so later rebuilds start from an existing position.
					if ( mFormIndex == formIdx ){
						 Log.i( LOG_TAG, "deleteRow change top index to:" + newIdx.getReference() );
						 mFormIndex = newIdx;
					 }
					
					break;
				}
			}
			
		}
		
		if ( newIdx != null )
		{
			// Remaining instances may have shifted, so every question cell gets a fresh prompt and
			// the borders are redrawn.
			refreshFormIndex( i );
			setTableBackgroundDrawable(FixedTableQuesionView.BorderStyle.ALL);
		}
		
		return newIdx;
	}
	
	/**
	 * Deletes the instance behind a given row, found as the parent of its first cell's element;
	 * returns null for a null row or a first cell not tagged with an element.
	 */
	public FormIndex deleteRow( TableRow deleteRow )
	{
		FormIndex newIdx = null;
		if ( deleteRow != null )
		{
			View view = deleteRow.getChildAt(0);
			if ( view.getTag() instanceof TreeElement )
			{
				TreeElement condElement = (TreeElement)view.getTag();
				newIdx = deleteRow( condElement.getParent());
			}
		}
		return newIdx;
	}
	
	/**
	 * After the parent draws borders, delivered tables recolour each visible row's status text and
	 * over checkbox. Shaded cells take the shading text colour, and others are black when enabled
	 * and the disabled shading colour when disabled.
	 */
	@Override
	public void setTableBackgroundDrawable(FixedTableQuesionView.BorderStyle bandcolor) {
		
		super.setTableBackgroundDrawable( bandcolor );
		
		if ( tableType == DELIVERED_TABLE)
		{
			TableRow row;
			// Counts only visible rows, so shading follows what is on screen; e.g. if child 2 is
			// hidden, child 3 is coloured as visible row 2.
			int vRow = -1;
			
			
			for (int i = 0; i < getChildCount(); i++) {
				row = (TableRow) getChildAt(i);
				if ( row.getVisibility() == View.VISIBLE )
				{
					vRow++;
					for (int j = 0; j < row.getChildCount(); j++) {
						View view = row.getChildAt(j);
						
						ColorStateList csl = null; 
						if ( isShadedCell( vRow, j ) )
							csl = getCellTextColor( vRow, j); 
						else
						{
							int[][] states = new int[][] {
								    new int[] { -android.R.attr.state_enabled }, // disabled
								    new int[] {  android.R.attr.state_enabled }  // enabled
								};
							
							int[] colors = new int[] {
									getContext().getResources().getColor(R.color.shading_disable_text_color), // disabled
									Color.BLACK // enabled
								};

							csl = new ColorStateList(
								    states, colors
								);
						}
						
						if ( csl != null ){
							if (view.getTag() != null && view.getTag().toString().equals( DELIVERED_STATUS_CELL )  )
						    {
								TextView tv = (TextView)view;
								tv.setTextColor( csl );
						    }
							else if (view.getTag() != null && view.getTag().toString().equals( DELIVERED_OVER_CELL )  )
						    {
								
								CheckBox cb = (CheckBox)view.findViewById(1);
								cb.setTextColor( csl );
						    }
						}
					}
				}
			}
		}
	}
	
	/**
	 * Looks up a row by its __AutoID value; returns null when no row was filed under that id.
	 */
	public TableRow getRow( int idx)
	{
		TableRow row = null;
		if ( rowsHashtable.containsKey( idx) ){
			row = rowsHashtable.get( idx);}
		
		return row;
	}
	
	public void setChangeButonOnClickListener(View.OnClickListener listener)
	{
		changeButtonClickListener = listener;
	}
	
	/**
	 * Applies setRowReadOnly to every child row, the header included.
	 */
	public void setReadOnly( boolean isReadOnly)
	{
		for (int i = 0; i < getChildCount(); i++) {
			TableRow row = (TableRow) getChildAt(i);
			setRowReadOnly( row, isReadOnly );
		}
		
	}
	
	public boolean isColExisted( String colName)
	{
		return ( -1 != getColPos(colName) );
	}
	
	/**
	 * On first call it builds the key-to-position map from the template of the repeat at
	 * mFormIndex and caches it. Later calls reuse the cache even if mFormIndex changes. Names are
	 * matched by substring in the order shown, the first match wins for each child, and a later
	 * child matching the same key overwrites the earlier position. Unknown keys give -1.
	 */
	public int getColPos( String colName)
	{
		
		if ( hashColPos == null )
		{
			hashColPos =  new Hashtable();
			TreeReference ref = mFormEntryModel.getForm().getChildInstanceRef(mFormIndex);
			TreeElement templateEl = mFormEntryModel.getForm().getInstance().getTemplatePath(ref);
			TreeElement rowElement;
			
			for ( int idx = 0; idx < templateEl.getNumChildren(); idx++) {
				rowElement = templateEl.getChildAt(idx);
				if ( rowElement.getName().contains("__AutoID") )
					hashColPos.put( "__AutoID", idx);
				else if ( rowElement.getName().contains("__Status") )
					hashColPos.put( "__Status", idx);
				else if ( rowElement.getName().contains("__ID") )
					hashColPos.put( "__ID", idx);
				else if ( rowElement.getName().contains("__Damaged") )
					hashColPos.put( "__Damaged", idx);
				else if ( rowElement.getName().contains("__Rejected") )
					hashColPos.put( "__Rejected", idx);
				else if ( rowElement.getName().contains("__Deliver") )
					hashColPos.put( "__Deliver", idx);
				else if ( rowElement.getName().contains("__StopNo") )
					hashColPos.put( "__StopNo", idx);
				else if ( rowElement.getName().contains("__Actual") )
					hashColPos.put( "__Actual", idx);
				else if ( rowElement.getName().contains("__Qty") )
					hashColPos.put( "__Qty", idx);
			}
		}
			
		return hashColPos.containsKey( colName ) ? hashColPos.get( colName ) : -1;
	}
	
	/**
	 * Only question cells for __Actual, __Damaged, __Rejected or __Deliver change their read-only
	 * state; any other cell that holds the edit button is enabled or disabled instead. Question
	 * cells must be tagged with their TreeElement.
	 */
	public void setRowReadOnly( TableRow row, boolean isReadOnly )
	{
		for (int j = 0; j < row.getChildCount(); j++) {
			View view = row.getChildAt(j);
			
			if ( view instanceof QuestionView  )
			{
				//only handle widgets that affect the quantity
				TreeElement elm = (TreeElement)view.getTag();
				
				if( elm.getName().contains("__Actual") || 
			   		elm.getName().contains("__Damaged") ||
					elm.getName().contains("__Rejected") ||
					elm.getName().contains("__Deliver") )
				{
					Log.d( LOG_TAG, "setRowReadOnly: Column " + elm.getName() + " readOnly = " + isReadOnly  );
					IFormViewQuestionWidget fq = (IFormViewQuestionWidget) ((QuestionView)view).getWidgetClass();
					fq.setReadOnly( isReadOnly );
				}
			}
			else
			{
				Button b = (Button)view.findViewById(R.id.delivered );
							
				if ( b != null )
				{
					b.setEnabled( !isReadOnly );
					
				}
			}
		}
	}
	
	/**
	 * Counts rows that are visible and have a non-empty tag, such as added data rows carrying
	 * their status; rows hidden by status are left out.
	 */
	public int getVisibleDataRowCount()
	{
		int count = 0;
		for ( int i  = 0; i < getChildCount() ; i++)
		{
			TableRow row = (TableRow) getChildAt(i);
			
			if ( row.getVisibility() == View.VISIBLE && row.getTag() != null && !row.getTag().toString().equals(""))
				count++;
		}
		
		return count;
	}
	
}
