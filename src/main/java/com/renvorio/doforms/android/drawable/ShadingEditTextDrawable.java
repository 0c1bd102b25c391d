/*
 * Supplies a text field background: when focused, a BorderShape outline in the selected border
 * color from resources; in every other state, the default gray BorderShape, through the empty
 * state set added last.
 */
package com.renvorio.doforms.android.drawable;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;

import com.renvorio.powereqmobile.android.R;

public class ShadingEditTextDrawable extends StateListDrawable{


	public ShadingEditTextDrawable(Context context)
	{

		addState(new int[] { android.R.attr.state_focused }, 
				
				new ShapeDrawable(new BorderShape(context,context.getResources().getColor(R.color.cell_border_selected_color)) ));
		
		addState(new int[] { }, 
				
				new ShapeDrawable(new BorderShape(context) ));
		


	}


}
