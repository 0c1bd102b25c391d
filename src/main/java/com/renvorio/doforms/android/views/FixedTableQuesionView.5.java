package com.renvorio.doforms.android.views;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.ActionWidget;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.RetrieveWidget;
import org.raltalor.collect.android.widgets.SelectMultiWidget;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.TableLabelWidget;

public class FixedTableQuesionView extends QuestionView implements IRemoveSpace{
	boolean bEquallySpaceColumns;
	float mAdjustWidth;
	int mMaxOfMinWidth;
	int[] mColumnWidths;
	int mScreenWidth;
	boolean bUtilizingFullScreenWidth;
	boolean bScoreCard;
	boolean bButtonGrid;
	boolean bRowCountDisplay;
	int countColWidth;
	private QuestionView.OnQuestionViewChangeListener qvChangeListener;
	
	CaptionBasedGridType mCaptionBasedType;
	void resetColumnHasImageSize() {
		int newWidth = getLayoutWidth();
		Log.i("FixedTableQuesionView","resetColumnHasImageSize mScreenWidth:"+mScreenWidth+", newWidth:"+newWidth);
		
		mColumnWidths = null;
		TableLayout tl = (TableLayout) findViewById(R.id.table_body);
		for(int i=0;i<tl.getChildCount();i++){
			TableRow row = (TableRow) tl.getChildAt(i);
			for(int j=0;j<row.getChildCount();j++){
				// The width array is sized from the first row that has children, so every row is
				// expected to have the same number of cells.
				if(mColumnWidths==null)
					mColumnWidths = new int[row.getChildCount()];
				View child = row.getChildAt(j);
				if(child instanceof QuestionView){
					QuestionView iqw = (QuestionView)child;
					if(iqw.getWidgetClass() instanceof ActionWidget || iqw.getWidgetClass() instanceof RetrieveWidget){
						int buttonWidth = ((ActionWidget)iqw.getWidgetClass()).getBitmapWidth();
						if(buttonWidth<=0)
							buttonWidth = newWidth/row.getChildCount();
						// Each column keeps the widest button seen in any row.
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
					// Only action cells get the computed width. Other cells keep their current
					// layout params.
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
		Log.i("FixedTableQuesionView","setDummyForZeroColumnWidth");
		TableLayout tl = (TableLayout) findViewById(R.id.table_body);
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		
		for(int i=0;i<tl.getChildCount();i++){
			TableRow row = (TableRow) tl.getChildAt(i);
			for(int j=0;j<row.getChildCount();j++){
				View child = row.getChildAt(j);
					// colIdx is the width-array index for child j. It is shifted down by one when
					// the first child is the row count cell, and that cell is never replaced.
					int colIdx = j;
					if(bRowCountDisplay){
						if(j==0)
							continue;
						colIdx--;
					}
					if(mColumnWidths!=null && colIdx < mColumnWidths.length && mColumnWidths[colIdx]==0){
						// The old cell's layout params are reused, so the header placeholder keeps
						// the same column slot and width.
						TableRow.LayoutParams rowLayout = (TableRow.LayoutParams) child.getLayoutParams();
						// Removing at j and then adding at j keeps the positions of the other
						// cells in the row.
						row.removeViewAt(j);
						TextView caption = (TextView) inflater.inflate(R.layout.tablet_fixed_table_cell_header, null, true);
						row.addView(caption,j, rowLayout);	
						Log.i("FixedTableQuesionView","setDummyForZeroColumnWidth col:"+j);
					
					}
			}
		}
    }
	
	public void invalidate2(){ 
		super.invalidate(); 
		setTablePadding();
		TextView caption = (TextView)findViewById(R.id.question_text);
		// Nothing is laid out until the caption view exists.
		if(caption!=null){
			caption.setWidth(getLayoutWidth());
			if(bScoreCard){
				invalidateScoreCard(BorderStyle.ALL);
			}else{
				// The order matters: the column widths are rebuilt first, and only then are they
				// applied, either by button size or by max width followed by fitToWidth.
				if(isUseColumnWeight(0))
					resetColumnWidths();
				else if(mCaptionBasedType==CaptionBasedGridType.COLUMN && !bEquallySpaceColumns){
					resetColumnHasScreenWidth();
					resetAnswerColumnWidths();
				}else if( mCaptionBasedType==CaptionBasedGridType.NONE && !bEquallySpaceColumns){
					resetColumnHasScreenWidth();
				}
				
				// If no width array was built, each row's first cell is just invalidated and no
				// widths are applied.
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
					TableLayout tl = (TableLayout) findViewById(R.id.table_body);
					for(int i=0;i<tl.getChildCount();i++){
						TableRow row = (TableRow) tl.getChildAt(i);
						// This call expects every row to have at least one child.
						row.getChildAt(0).invalidate();
					}	
				}
			}
			// The width used for this layout pass is recorded so later passes can compare against
			// it.
			mScreenWidth = getLayoutWidth();
		}
	}
	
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
	
	public void replaceColWidthByMaxWidth() {
		if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
			Log.i("FixedTableQuesionView","replaceColWidthByMaxWidth bEquallySpaceColumns:"+bEquallySpaceColumns+", containsSpecialWidget:"+containsSpecialWidget());
		if(bEquallySpaceColumns){
			TableLayout tl = (TableLayout) findViewById(R.id.table_body);
			int maxWidth = 0;
			boolean bChange = false;
			if(containsSpecialWidget())
			{
				// When the table holds a special widget, mMaxOfMinWidth is used instead of the
				// widest column.
				maxWidth = mMaxOfMinWidth;
				bChange = true;
			}
			else
			{
				// The widest column wins. bChange becomes true as soon as any column has a
				// positive width, so an array that is all zeros or empty changes nothing.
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
							// With a row count column, child j maps to mColumnWidths[j-1], because
							// index 0 of the row is the count cell and has no width entry.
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
        int newWidth = getLayoutWidth();
        
        Log.i("FixedTableQuesionView", "utilizingFullScreenWidthForScoreCard "
                        + " bEquallySpaceColumns:" + bEquallySpaceColumns
                        + ", bUtilizingFullScreenWidth:"
                        + bUtilizingFullScreenWidth + ", newWidth: "
                        + newWidth);
        int totalShowed = 0;
        int firstColumnLength = 0;
        // Column 0 is kept out of the total and out of the rescaling, so the first column keeps
        // its shown width.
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

        
        // Widths are only ever widened. When the columns already fill or overflow the space, the
        // array is left unchanged. The caller's array is changed in place.
        if (bNeedToChange) {
                int totalWidth = 0;
                for (int i = 0; i < showedColWidth.length; i++) {
                        if (i > 0) {
                                // The product and division run in int arithmetic before the float
                                // conversion, so each share is truncated. Example: shown widths
                                // {80, 100, 150} give totalShowed 250, and a layout width of 680
                                // leaves newWidth 600. Column 1 becomes 100*600/250 = 240, and the
                                // last column takes 600-240 = 360.
                                float width = showedColWidth[i] * newWidth / totalShowed;
                                Log.i("FixedTableQuesionView",
                                                "utilizingFullScreenWidthForScoreCard Bef showedColWidth["
                                                                + i + "]:" + showedColWidth[i] + ", width:"
                                                                + width);
                                // The last column takes whatever is left after truncation, so the
                                // columns after the first add up exactly to newWidth.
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
	public int getLayoutWidth() {
		Activity activity = (Activity)getContext();
		int padding = ((int) getResources().getDimension(R.dimen.inside_widget_container_padding_left)+(int) getResources().getDimension(R.dimen.inside_widget_container_padding_right));
		TableLayout tl = (TableLayout) findViewById(R.id.table_body);	
		
		// The table's own horizontal padding is taken out along with the container padding.
		int newWidth = activity.getWindowManager().getDefaultDisplay().getWidth()-padding - tl.getPaddingLeft()-tl.getPaddingRight();
		if(bScoreCard){
			getResources().getDimension(R.dimen.shading_border_width);
			// A score card uses the display width minus only the container padding. The table
			// padding is not subtracted.
			newWidth = activity.getWindowManager().getDefaultDisplay().getWidth() - padding;
		}
		if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
			Log.i("FixedTableQuesionView", "getLayoutWidth "+newWidth);
		//for print
		if(CommonUtils.getInstance().isPrinting(getContext())&&((FormEntryTabletActivity)getContext()).mFepForPrinting!=null)
		{
			// When printing, the print width replaces the display width unless the printing
			// prompt's action is 31.
			if(((FormEntryTabletActivity)getContext()).mFepForPrinting.getAction()!=31)
			{
				newWidth = CommonUtils.getInstance().getPrintWidth(getContext());
				Log.i("FixedTableQuesionView", "getLayoutWidth change newWidth for PRINTING:"+newWidth);
			}
		}
		return newWidth;
	}
	
	public void fitToWidth() {
		TextView caption = (TextView)findViewById(R.id.question_text);
        // mAdjustWidth scales the layout width. For example, 0.5 on a 1000 px layout leaves 500 px
        // for the columns.
        int newWidth = (int) (getLayoutWidth() * mAdjustWidth);
        if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
        	Log.i("FixedTableQuesionView","fitToWidth START name:"+caption.getText().toString()+", bEquallySpaceColumns:"+bEquallySpaceColumns+", containsSpecialWidget: "+containsSpecialWidget()+", isFitToWidth: "+isFitToWidth()+", mColumnWidths.length: "+mColumnWidths.length+", newWidth: "+newWidth);
        if(bRowCountDisplay)
        {
        	// The row count column is not part of mColumnWidths, so its width is taken out of the
        	// space shared by the data columns.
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
            
			// Scaling only happens when the columns are narrower than the available width (case
			// 1). Otherwise every cell is reset to the widths stored in mColumnWidths.
			if (bDoCalcule && orgTotal!=newWidth) {
				int totalWidth = 0;
				for (int i = 0; i < mColumnWidths.length; i++) {
					// This is int arithmetic again, so the share is truncated before the float
					// conversion. Example: widths {100, 200, 300} give orgTotal 600. With newWidth
					// 900 the first two become 150 and 300, and the last gets 900-450 = 450.
					float width = mColumnWidths[i] * newWidth / orgTotal;
					int oldWidth = mColumnWidths[i];
					// The last column absorbs the rounding remainder, so the adjusted widths add
					// up exactly to newWidth.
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
							// Radio and checkbox bitmaps are resized to the new cell width before
							// the layout params are applied.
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
					// Only the first cell that matches the index becomes the anchor. Later cells
					// are examined only for the jump.
					if(!isMatch && index.equals(cell.getFormIndex())){
						isMatch = true;
						jumpRow = i;
						jumpCol = j;
					}
					if(isMatch){
						if(jump == TreeElement.ACTION_JUMP.RIGHT){
							//stays on the current cell when there is no next one
							View nextCell = child;
							// RIGHT moves to the next cell in the row. At the end of a row it
							// wraps to the first data cell of the next row, skipping the count
							// column. On the last cell of the table it stays put.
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
			// The search stops at the first index found. The method returns null when there is no
			// match or no target.
			if(retIndex!=null)
				break;
		}
		Log.i("FixedTableQuesionView","getRelatedCellByIndex "+jump+", ret:"+((retIndex!=null)?retIndex.getReference():"null"));
		return retIndex;
	}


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
					// Label cells are never recreated, even when their index matches.
					if(formIndex.equals(cell.getFormIndex()) && !(cell.getWidgetClass() instanceof TableLabelWidget)){
						row.removeView(child);
						// The new cell takes the stored width of its column and fills the row's
						// height.
						TableRow.LayoutParams rowLayout = new TableRow.LayoutParams(mColumnWidths[bRowCountDisplay ? j-1 : j], TableRow.LayoutParams.FILL_PARENT);
						child = createTableCellNew(mFEP,formIndex,qvChangeListener);
						Log.i("FixedTableQuesionView","reCreateCellByIndex re-create cell due to read only condition change ref:"+formIndex.getReference());
						// The old cell's background is carried over to the new cell.
						child.setBackgroundDrawable(cell.getBackground());
						// The new cell is inserted at the same position, so column order is kept.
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
	 * This tells whether captions run along rows or columns. It also selects which width reset
	 * runs in invalidate2.
	 */
	public enum CaptionBasedGridType {ROW,COLUMN,NONE};//row caption or column caption
	public enum BorderStyle {
		ALL,ABOVE,BELOW
	}
}
