/*
 * Builds the state list for a table cell border. The default state always gets a TableBorderShape
 * in the grid line color at the given width. When bSelectedBorder is true, a selected state is
 * added first with the selected color at twice that width.
 */
package com.renvorio.doforms.android.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;

import com.renvorio.powereqmobile.android.R;

public class TableBordertDrawable extends StateListDrawable{
	
	
	/**
	 * Only the default border, without a selected state.
	 * @param context
	 */
	public TableBordertDrawable(Context context)	
	{
		// Delegates with no selected state and a border width of 1.
		this(context,false,1.0f);
	}
	
	public TableBordertDrawable(Context context,boolean bSelectedBorder, float fBorderWidth)
	{
	
		Resources r = context.getResources();
		
		// This entry is added before the empty set, which matches every state, so a selected cell
		// picks it.
		if (bSelectedBorder)
			addState(new int[] { android.R.attr.state_selected }, 
				
				new ShapeDrawable(new TableBorderShape(context,r.getColor(R.color.cell_border_selected_color),2f * fBorderWidth) ));
		
		addState(new int[] { }, 
				
				new ShapeDrawable(new TableBorderShape(context,r.getColor(R.color.table_grid_line_color),fBorderWidth) ));
	
	}
	
	

}
