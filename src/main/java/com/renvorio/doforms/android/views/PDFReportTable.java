/*
 * Builds two table screens from JSON files under GlobalConstants.REPORT_PATH: a report list read
 * from reportlist.xml and a notes list read from notelist.xml. Each build method first clears the
 * table and adds a header row whose column widths come from the measured header text. It then
 * reads the whole file into a string, wraps it so a top-level JSON array can be parsed, and
 * appends one TableRow per entry using createTextCell and createButtonCell. Clicks go to the
 * caller's listeners: button cells carry a record key or transaction ID as their tag, and editable
 * note cells carry a ReportObj. The remaining methods override base-class hooks for layout width,
 * cell shading and text colors.
 */
package com.renvorio.doforms.android.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.renvorio.doforms.android.activities.ReportActivity;
import com.renvorio.doforms.android.drawable.TableBordertDrawable;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.elrovex.core.model.FormIndex;
import org.elrovex.form.api.FormEntryModel;
import org.json.JSONArray;
import org.json.JSONObject;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.StringWidget;

/**
 * This subclass of com.renvorio.doforms.android.views.doFormsTableLayout adds
 * functionality for creating the GUI for the Report List and Notes List
 * screens.
 */
public class PDFReportTable extends doFormsTableLayout {

	public PDFReportTable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PDFReportTable(Context context) {
		super(context);
	}

	private static final String TAG = "PDFReportTable";
	
	/**
	 * Creates a new PDFReportTable object given a context and 
	 * provided parameters.
	 * 
	 * @param context The context used for creating the PDFReportTable.
	 * @param formEntryModel The FormEntryModel to be used with the PDFReportTable.
	 * @param index The FormEntry index passed to the table.
	 * @param listener A QuestionView.OnQuestionViewChangeListener to be used with
	 *  			   the PDFReportTable.
	 * @param answerValue The answer value passed to the table.
	 */
	public PDFReportTable(Context context, FormEntryModel formEntryModel,
			FormIndex index, QuestionView.OnQuestionViewChangeListener listener,
			String answerValue) {
		super(context, formEntryModel, index, listener, answerValue);
	}
	
	/**
	 * Clears the PDFReportTable, sets a header, and fills in the contents of
	 * the report list.
	 * 
	 * @param onClickListener1 The onClick listener to be used with the
	 * 						   report buttons.
	 * @param onClickListener2 The onClick listener to be used with the
	 * 						   note buttons.
	 * @param numItems Maximum number of items to be displayed.
	 * @return A JSONArray containing the report list items.
	 */
	public JSONArray buildReportList(OnClickListener onClickListener1, OnClickListener onClickListener2, int numItems){
		// Only the report list sets this inherited flag; buildNoteList leaves it as it was.
		bUtilizingFullScreenWidth = true;

        // Clearing first means a repeat call rebuilds the table instead of appending a second
        // header and duplicate rows.
        this.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TableRow headerRow = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_header, null, true);
        TableRow row0 = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_0, null, true);
        Resources resources = getContext().getResources();
        float shadingMargin = resources.getDimension(R.dimen.shading_padding);

    	// Header widths are capped at this value, which is derived from the display width in
    	// getLayoutWidth.
    	int maxWidth = getLayoutWidth();
        setRowMinHeight(headerRow);
        setRowMinHeight(row0);
        ArrayList<String> headerTextList = new ArrayList<String>();
        headerTextList.add(getResources().getString(R.string.report_client_caregiver));
        headerTextList.add(getResources().getString(R.string.report_client_date));
        headerTextList.add(getResources().getString(R.string.report_report));
        headerTextList.add(getResources().getString(R.string.report_notes));

    	// The size of mHeaderTextList (four here) fixes the length of the width array and the
    	// number of header cells.
    	mHeaderTextList = headerTextList; 

        bEquallySpaceColumns = false;
        // The weights follow the header order (caregiver, date, report, notes) and add up to 100.
        float columnWeights[] = { 30, 40, 15, 15 };
        mColumnWeights = columnWeights;

        mColumnWidths = new int[mHeaderTextList.size()];

        for (int i = 0; i < mHeaderTextList.size(); i++) {
            View cell = createHeaderCell(mHeaderTextList.get(i), 0, i);
            headerRow.addView(cell, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
            
        	TextView child = (TextView)cell;
            int size = getBoundWidthNew(child);
        	// Adds the shading padding on both sides of the measured text. For example, text
        	// measuring 180 px with a 6 px margin gives 192, which is kept unless it reaches
        	// maxWidth.
        	size =  size + (int)(2*shadingMargin);
        	if (size < maxWidth) {
        		mColumnWidths[i] = size;
        	} else {
        		mColumnWidths[i] = maxWidth;
        	}
        }
        
        this.addView(headerRow, new android.widget.TableLayout.LayoutParams(android.widget.TableLayout.LayoutParams.WRAP_CONTENT, android.widget.TableLayout.LayoutParams.WRAP_CONTENT)); 

        
        // The file's content is expected to be a JSON array, despite the file extension.
        String path = GlobalConstants.REPORT_PATH+"reportlist.xml";
    	JSONArray jsReportList =null;
    	try{
		    // read the report list
		    File file1 = new File(path);
		    FileInputStream   din = new FileInputStream(file1);
	 	    StringBuffer s = new StringBuffer("");
	 	    byte[] b = new byte[1024];
	 	            while(true){
	 	                int len = din.read(b);
	 	                if(len==-1){
	 	                	break;
	 	                }else{
	 	                	// Each chunk of up to 1024 bytes is decoded with the platform default
	 	                	// charset and appended in read order.
	 	                	String strTemp = new String(b,0,len);
	 	                	s.append(strTemp);
	 	                }
	 	             }
	 	     Log.i(TAG, "buildReportList textJson:"+s.toString());
	 	     // Wrapping the text as {"aaa": ...} lets a top-level array be read through
	 	     // JSONObject. For example, [{"transactionID":"7"}] becomes
	 	     // {"aaa":[{"transactionID":"7"}]}.
	 	     String str = "{ \"aaa\" :"+s.toString()+"}";
	 	     JSONObject json = new JSONObject(str);
	 	     JSONArray jsArray = json.getJSONArray("aaa");
			 // Assigned before any rows are built, so a failure inside the loop still returns the
			 // parsed array.
			 jsReportList= jsArray;
			
			Log.i(TAG, "buildReportList limit:"+numItems+", lenght:"+jsArray.length());
			// Reduces numItems to the array length when there are fewer entries. With numItems 20
			// and 35 entries, 20 rows are built; with 5 entries, 5 rows are built.
			if(jsArray.length()>numItems){
			}else{
				numItems=jsArray.length();
			}
			
            for (int i = 0; i< numItems; i++) {
            	JSONObject jsData = jsArray.getJSONObject(i);
            	// getString throws when transactionID, caregiverName, date or recordKey is absent,
            	// which ends the loop through the catch below. Rows already added stay in the
            	// table.
            	String transactionID=jsData.getString("transactionID");
            	String caregiverName=jsData.getString("caregiverName");
            	String dateReport=jsData.getString("date");
            	String fileName=jsData.getString("recordKey");
            	// When the key is absent this defaults to "1", which is then matched against the
            	// ReportActivity note constants below.
            	String editeAble="1";
            	if(jsData.has("editable"))
            		editeAble=jsData.getString("editable");           	
            	
               
            	 TableRow row = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_0, null, true);
                setRowMinHeight(row);
                
                // With org.json, a JSON null read through getString comes back as the text "null",
                // so it is shown as an empty cell.
                if(caregiverName.equals("null")){
                	caregiverName="";
                }
                View cell0 = createTextCell(caregiverName, 0, i);
                row.addView(cell0, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                
                View cell1 = createTextCell(dateReport, 0, i);
                row.addView(cell1, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

                View cell2;
                // An empty recordKey gives a plain blank cell. Otherwise a PDF button is tagged
                // with the key, so onClickListener1 can read it from the clicked view's tag.
                if(fileName==null || fileName.equals("")){
                	cell2 = createTextCell("", 0, i);
                }else{
                	cell2 = createButtonCell(fileName, R.drawable.pdf_32, onClickListener1);
                }
                row.addView(cell2, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

                // The locked icon is the fallback for any editable value that matches none of the
                // three constants checked below.
                int noteDrawable=R.drawable.note_locked;
                if(editeAble.equals(ReportActivity.NOTE_BLANK)){
            		noteDrawable=R.drawable.note_blank;
            	}else if(editeAble.equals(ReportActivity.NOTE_FILLED)){
            		noteDrawable=R.drawable.note_filled;
            	}else if(editeAble.equals(ReportActivity.NOTE_LOCKED_NONOTE)){
            		noteDrawable=R.drawable.note_locked_nonote;
            	}
                View cell4 = null;
                // The no-note state gets a null listener, so tapping does nothing. The transaction
                // ID is still set as the tag.
                if(editeAble.equals(ReportActivity.NOTE_LOCKED_NONOTE))
                	cell4 = createButtonCell(transactionID, noteDrawable, null);//not active button
                else
                	cell4 = createButtonCell(transactionID, noteDrawable, onClickListener2);
                // The exclamation view belongs to the pod_button layout inflated in
                // createButtonCell. It is shown only when the flag is the exact text "true".
                if(jsData.has("lastUpdatedDateFlag")){
                	String updateFlag=jsData.getString("lastUpdatedDateFlag");
                	if(updateFlag.equals("true")){
                		TextView exclamation=(TextView)cell4.findViewById(R.id.exclamation);
                		exclamation.setVisibility(View.VISIBLE);
                	}
                }
                row.addView(cell4, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

                this.addView(row, new android.widget.TableLayout.LayoutParams(android.widget.TableLayout.LayoutParams.WRAP_CONTENT, android.widget.TableLayout.LayoutParams.WRAP_CONTENT));

            }	
            
            // This compares against the full entry count, not numItems, so the toast can appear
            // even when the display limit was lower.
            if(jsArray.length()>20){
            	CommonUtils.getInstance().showCustomToast(getContext(), getContext().getString(R.string.report_more_than_20));
            }
            
		} catch (Exception e) {
			// Any failure, such as a missing file, malformed JSON or a missing required key, is
			// only logged. jsReportList stays null if the failure happens before the array is
			// parsed.
			e.printStackTrace();
		}

        // The header row was added unconditionally above, so this always runs. If the file could
        // not be read, columns are sized from the header cells alone.
        if (this.getChildCount() != 0) {
            this.setColumnWidth();
            this.setTableBackgroundDrawable(FixedTableQuesionView.BorderStyle.ALL);
        }
        
        return jsReportList;
	}
	
	/**
	 * Populates the PDFReportTable with the notes list.
	 * 
	 * @param onClickListener The onClick listener to be used with the
	 *        editable note cells.
	 */
	public void buildNoteList(OnClickListener onClickListener){
		// Clearing
        this.removeAllViews();

        // Same setup as buildReportList, but with three columns and equal weights instead of fixed
        // ones.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TableRow headerRow = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_header, null, true);
        TableRow row0 = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_0, null, true);
        Resources resources = getContext().getResources();
        float shadingMargin = resources.getDimension(R.dimen.shading_padding);

    	int maxWidth = getLayoutWidth();
        setRowMinHeight(headerRow);
        setRowMinHeight(row0);
        ArrayList<String> headerTextList = new ArrayList<String>();
        headerTextList.add(getResources().getString(R.string.report_client_name));
        headerTextList.add(getResources().getString(R.string.report_client_date));
        headerTextList.add(getResources().getString(R.string.report_notes));

    	mHeaderTextList = headerTextList; 

        bEquallySpaceColumns = false;
        
        // Filled in the loop below with 100 divided by the column count, about 33.33 each for
        // three columns.
        mColumnWeights = new float[mHeaderTextList.size()];
        mColumnWidths = new int[mHeaderTextList.size()];	        

        for (int i = 0; i < mHeaderTextList.size(); i++) {
            View cell = createHeaderCell(mHeaderTextList.get(i), 0, i);
            headerRow.addView(cell, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

        	TextView child = (TextView)cell;
            int size = getBoundWidthNew(child);
        	size =  size + (int)(2*shadingMargin);
        	if (size < maxWidth) {
        		mColumnWidths[i] = size;
        	} else {
        		mColumnWidths[i] = maxWidth;
        	}
        	
        	mColumnWeights[i] = ((float)100)/mHeaderTextList.size();
        }
        
        this.addView(headerRow, new android.widget.TableLayout.LayoutParams(android.widget.TableLayout.LayoutParams.WRAP_CONTENT, android.widget.TableLayout.LayoutParams.WRAP_CONTENT)); 
        
        
        // Unlike the report list, this method has no item limit and returns nothing.
        String path = GlobalConstants.REPORT_PATH+"notelist.xml";
        try {
	//show note list
       
	    File file1 = new File(path);
	    FileInputStream   din = new FileInputStream(file1);
	    StringBuffer s = new StringBuffer("");
	    byte[] b = new byte[1024];
	            while(true){
	                int len = din.read(b);
	                if(len==-1){
	                	break;
	                }else{
	                	String strTemp = new String(b,0,len);
	                	s.append(strTemp);
	                }
	             }
	     Log.i(TAG, "showNoteList textJson:"+s.toString());
	     String str = "{ \"aaa\" :"+s.toString()+"}";
	     JSONObject json = new JSONObject(str);
	     JSONArray jsArray = json.getJSONArray("aaa");

        // Every entry in the array becomes a row.
        for (int i = 0; i< jsArray.length(); i++) {
        	JSONObject jsData = jsArray.getJSONObject(i);
           	String noteID=jsData.getString("noteID");
        	String transactionID=jsData.getString("transactionID");
        	String deviceID=jsData.getString("deviceID");
        	String fullNameClient=jsData.getString("fullNameClient");
        	String caregiverID=jsData.getString("caregiverID");
        	String noteTimestamp=jsData.getString("noteTimestamp");
        	String noteEntry=jsData.getString("noteEntry");
        	// editable is required here, unlike in the report list. A missing key throws and ends
        	// the loop through the catch.
        	String editeAble=jsData.getString("editable");
        	
            TableRow row = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_0, null, true);
            setRowMinHeight(row);
            
            if(fullNameClient.equals("null")){
            	fullNameClient="";
            }
            View cell0 = createTextCell(fullNameClient, 0, i);
            row.addView(cell0, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
            
            if(noteTimestamp.equals("null")){
            	noteTimestamp="";
            }
            View cell1 = createTextCell(noteTimestamp, 0, i);
            row.addView(cell1, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

            if(noteEntry.equals("null")){
            	noteEntry="";
            }
            View cell2 = createTextCell(noteEntry, 0, i);
            // Only the exact text "true" makes the note clickable. Its cell is tagged with a
            // ReportObj holding the note's IDs, so the listener can find which note was tapped.
            if(editeAble!=null && editeAble.equals("true")){
            	ReportObj reportObj = new ReportObj();
            	// The note ID goes into nodeId and the note text into nodeEntry. These are the
            	// fields a listener reading the tag must use.
            	reportObj.nodeId=noteID;
            	reportObj.transactionID=transactionID;
            	reportObj.caregiverID=caregiverID;
            	reportObj.deviceID=deviceID;
            	reportObj.nodeEntry=noteEntry;
                cell2.setTag(reportObj);
                cell2.setOnClickListener(onClickListener);
            }else{
            	TextView tx = (TextView)cell2;
            	// Non-editable notes are shown in gray and get no listener or tag.
            	tx.setTextColor(Color.GRAY);
            }
            row.addView(cell2, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

            this.addView(row, new android.widget.TableLayout.LayoutParams(android.widget.TableLayout.LayoutParams.WRAP_CONTENT, android.widget.TableLayout.LayoutParams.WRAP_CONTENT));

        }	
	} catch (Exception e) {
		e.printStackTrace();
	}

        // As in buildReportList, the header row keeps the child count nonzero, so this always
        // runs.
        if (this.getChildCount() != 0) {
            this.setColumnWidth();
            this.setTableBackgroundDrawable(FixedTableQuesionView.BorderStyle.ALL);
        }
}
	
	/**
	 * Fills in a single cell to be displayed by the PDFReportTable.
	 * 
	 * @param value The object to be used as the value of the Button cell.
	 * @param cellBackground The background drawable of the new Button cell.
	 * @param onClickListener The onClick listener to be used with the new
	 *  					  Button cell.
	 * @return A View object representing the newly created Button cell
	 *         with the provided parameters.
	 */
	View createButtonCell(Object value, int cellBackground, View.OnClickListener onClickListener) {


        LayoutInflater inflater =
            (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The cell is inflated against this table for layout params but not attached; the caller
        // adds it to a row.
        View cell = inflater.inflate(R.layout.pod_button, this, false);
        Button button = (Button)cell.findViewById(R.id.delivered);

        button.setBackgroundDrawable(getResources()
                .getDrawable(cellBackground));

        // The inner button and its container get the same listener and tag, so a tap on either
        // reaches the listener with the same value through getTag.
        button.setOnClickListener(onClickListener);

        // Callers pass a record key or transaction ID here.
        button.setTag(value);

        cell.setOnClickListener(onClickListener);
        cell.setTag(value);

        Resources resources = getContext().getResources();
        float buttonMargin = resources.getDimension(R.dimen.table_image_button_margin);
        float totalMargin = 2*buttonMargin;
        float buttonHeight = resources.getDimension(R.dimen.table_row_min_height);

        // totalMargin is already twice the margin, so four margins are subtracted. For example, a
        // 48 px row with a 4 px margin gives a 32 px button.
        buttonHeight = buttonHeight - 2*totalMargin;

        StringWidget.makeHeightByPadding((int)buttonHeight, button);

        return cell;
    }
	
	
	
	
	@Override
	protected void setColumnWidth() {
		// Calls the base sizing only once a build method has allocated mColumnWidths. Before that
		// it is skipped.
		if(mColumnWidths!=null)
		super.setColumnWidth();
	}

	
	@Override
	/**
	 * Calculates the layout width for the PDFReportTable.
	 * 
	 * @return The calculated layout width in pixels.
	 */
	public int getLayoutWidth() {
    	// The cast requires the view's context to be an Activity; any other context throws
    	// ClassCastException.
    	Activity activity = (Activity)this.getContext();
    	int rightMargin = (int)this.getResources().getDimension(R.dimen.inside_widget_container_padding_left);
    	// The left-padding dimension is doubled and used for both sides. For example, a 1280 px
    	// display with 16 px padding and no own padding gives 1280 - 32 = 1248.
    	rightMargin = rightMargin*2;
    	int maxWidth = activity.getWindowManager().getDefaultDisplay().getWidth() - rightMargin - getPaddingLeft() - getPaddingRight();
    	Log.i(TAG, "getLayoutWidth "+maxWidth);
		return maxWidth;
	}

	@Override
	protected boolean isShadedCell(int i, int i1) {
        // Returning true for every cell means getShadingCellColor always takes its shaded branch.
        return true;
    }

	

	@Override
	/**
	 * Calculates the background color of the cell given a row and column 
	 * number.
	 * 
	 * @param iRow The row number to find the shading color.
	 * @param iCol The column number.
	 * @return The color of the background for the cell. 
	 */
	protected int getShadingCellColor(int iRow, int iCol) {
		// Cells that are neither row cells nor heading cells keep this first color.
		int color = Color.parseColor("#d2deef");
		
		int color2 = Color.parseColor("#eaeff7");

        if (this.isShadedCell(iRow, iCol)) {
            if (this.isRowCell(iRow)) {
                // Row cells alternate by row parity: even iRow takes color2 and odd iRow keeps the
                // first color.
                if (iRow % 2 == 0) {
                    color = color2;
                }
            } else if (this.isHeadingCell(iRow, iCol)) {
                // Heading cells take a third color, which pairs with the white heading text
                // returned below.
                color = Color.parseColor("#5b9bd5");
            }
        }

        return color;
    }

	@Override
	protected int getHeadingTextColor() {
        return Color.WHITE;
    }

	@Override
	/**
	 * @param enabled Not used.
	 * @return A ColorStateList choosing colors for 
	 * 		   enabled and disabled views.
	 */
    protected ColorStateList getCellTextColor(int row, int col, boolean enabled) {
        // ColorStateList uses the first spec that matches, so the disabled entry comes first. The
        // negative attribute matches a view whose state_enabled is not set.
        int [][] states =
        {
         new int[]{-android.R.attr.state_enabled},
         new int[]{android.R.attr.state_enabled},
        };
        // Colors follow the order of the states: disabled uses the resource color, enabled uses
        // black. The result depends on the view's own state, not on the enabled argument.
        int [] colors =
        {
         getContext().getResources().getColor(R.color.shading_disable_text_color),
         Color.BLACK
        };
        ColorStateList colorList = new ColorStateList(states, colors);
        return colorList;
    }
    
    /**
     * Fills in a single cell to be displayed by the PDFReportTable.
     * 
     * @param text The value of the TextView to be created.
     * @param order Not used.
     * @param position Not used.
     * @return  A View object representing the newly created TextView with
     * 			the provided parameters.
     */
    protected View createTextCell(String text, int order, int position) {
        LayoutInflater inflater =
            (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with this table as parent for layout params but not attached, so the caller can
        // add it to a row.
        TextView cell = (TextView)
            inflater.inflate(R.layout.tablet_fixed_table_cell, this, false);

        cell.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
        // The text goes through CommonUtils.fromHtml before display, so what is shown is the
        // converted text, not the raw string.
        cell.setText(CommonUtils.getInstance().fromHtml(text));
        // Each text cell gets its own border drawable instance.
        TableBordertDrawable bkgDraw = new TableBordertDrawable(getContext(), false, 1.0f);
        cell.setBackgroundDrawable(bkgDraw);

        StringWidget.setTablePadding(getContext(), cell);
        return cell;
    }
	/**
	 * An inner, non-static class, so each instance keeps a reference to the enclosing table.
	 * buildNoteList fills it with the no-argument constructor and sets nodeId, transactionID,
	 * caregiverID, deviceID and nodeEntry.
	 */
	public class ReportObj{
		public String nodeId, transactionID, clientID, deviceID, caregiverID, noteEntry, nodeEntry, noteTimestamp;
		public String clientName ;
		
		/**
		 * Sets only transactionID and clientName; every other field stays null.
		 */
		public ReportObj(String transactionID, String clientName){
			this.transactionID = transactionID;
			this.clientName = clientName;
		}
		public ReportObj(){};
	}
}
