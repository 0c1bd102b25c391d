/*
 * TabHost whose tab switching can be turned off by a flag, and whose setCurrentTab catches and
 * prints any exception from the base class instead of throwing it.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

public class NavBarWidget extends TabHost{
	private boolean isSelectedWhenAddTab = true;
	public NavBarWidget(Context context) {
		super(context);
	}
	public NavBarWidget(Context context, AttributeSet attribs){
		super(context,attribs);
	}
	@Override
	public void setCurrentTab(int index) {
		try {
			// While the flag is false, every call is dropped and the current tab stays as it is.
			if (isSelectedWhenAddTab)
				super.setCurrentTab(index);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	public void setSelectedWhenAddTab(boolean isSelected){
		this.isSelectedWhenAddTab = isSelected;
	}
}
