/*
 * Builds the state list for a button drawn with CounterButtonShape, with the triangle always
 * filled. A selected and not pressed button gets the selected fill color. A pressed one gets the
 * pressed border color from resources with the normal fill, and any other state gets the default.
 * StateListDrawable takes the first entry whose states match, so the empty set added last only
 * catches what the earlier entries miss.
 */
package com.renvorio.doforms.android.drawable;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;

import com.renvorio.powereqmobile.android.R;

public class ShadingCounterButtonDrawable extends StateListDrawable{


	public ShadingCounterButtonDrawable(Context context,int border_color,CounterButtonShape.Style stroke_style,int fill_color,int fill_color_selected)
	{


		addState(new int[] { android.R.attr.state_selected,-android.R.attr.state_pressed }, 
				//selected button with the selected fill color
				new ShapeDrawable(new CounterButtonShape(context,border_color,stroke_style,CounterButtonShape.Style.FILL,fill_color_selected) ));

		addState(new int[] { android.R.attr.state_pressed}, 

				new ShapeDrawable(new CounterButtonShape(context,context.getResources().getColor(R.color.new_style_button_pressed_color),stroke_style,CounterButtonShape.Style.FILL,fill_color) ));
		
		
		addState(new int[] { }, 
				//default button
				new ShapeDrawable(new CounterButtonShape(context,border_color,stroke_style,CounterButtonShape.Style.FILL,fill_color) ));
		
		
	}


}
