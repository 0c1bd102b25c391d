/*
 * Builds a state list of dashed rectangles. When selected, it uses the given color at twice the
 * resource border width. In any other state it uses the resource color and width of the
 * one-argument DashBorderShape.
 */
package com.renvorio.doforms.android.drawable;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;

import com.renvorio.powereqmobile.android.R;

public class DashRectDrawable extends StateListDrawable{
	
	
	public DashRectDrawable(Context context,int border_color)
	{
	
		
		float borderW = context.getResources().getDimension(R.dimen.shading_border_width);
		
		
		addState(new int[] { android.R.attr.state_selected }, 
				
				new ShapeDrawable(new DashBorderShape(context,border_color,borderW * 2f) ));
		
		addState(new int[] { }, 
				
				new ShapeDrawable(new DashBorderShape(context) ));
	
	}
	
	

}
