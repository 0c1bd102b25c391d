/*
 * Chooses the form-entry intent from a screen-size resource and adds thin vertical bar views to a
 * horizontal layout to show how deeply repeated groups are nested. The third argument of
 * addGroupView, despite its name, selects the bar style by comparison with the REPEAT_* constants,
 * and values that match no branch use the plain style. Each bar is 5 pixels wide and fills the
 * parent's height; offsetLeft becomes 10 on the first pass and stays 10, so every bar has a
 * 10-pixel left margin and, except where noted, a 10-pixel right margin.
 */
package com.renvorio.doforms.android.utilities;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.renvorio.powereqmobile.android.R;

public final class FormViewUtils {

	private static final String t = "FormViewUtils";

	/**
	 * Created eagerly when the class loads, so getInstance() never returns null.
	 */
	private static FormViewUtils inst = new FormViewUtils();

	public static final int REPEAT_ROOT = 0;
	public static final int REPEAT_SECTION = 1;
	public static final int REPEAT_QUESTION = 2;

	public static final int REPEAT_SECTION_TOP = 3;
	public static final int REPEAT_ROOT_BOTTOM = 4;

	public static final String GEOPOINT_IMAGE_PREFS_NAME = "GeopointImage";

	private FormViewUtils() {
	}

	public static FormViewUtils getInstance() {
		return inst;
	}

	public String getFormEntryIntent(Activity act) {
		if (isLargeScreen(act))
			return CommonConsts.INTENT_FORM_TABLET_ENTRY;
		else
			return CommonConsts.INTENT_FORM_ENTRY;
	}

	public boolean isLargeScreen(Activity act) {
		// Reads a boolean resource, so the answer follows whichever resource configuration the
		// system selects.
		return act.getResources().getBoolean(R.bool.large_screen);
	}

	public void addGroupView(Context context, LinearLayout parentLayout,int randomHexColor, int num) {
		
		// num bars, the last without a right margin; num of 0 or less adds nothing.
		if(randomHexColor == REPEAT_SECTION) {
			int offsetLeft = 0;
			for(int i=0; i<num; i++) {
				LinearLayout.LayoutParams offsetParams = new LinearLayout.LayoutParams(5, LinearLayout.LayoutParams.FILL_PARENT);
				if(i==0) {
					offsetLeft=10;
				}
				if(i==num-1) {
					offsetParams.setMargins(offsetLeft, 0, 0, 0);
				} else {
					offsetParams.setMargins(offsetLeft, 0, 10, 0);
				}
				View child = View.inflate(context, R.layout.horizontal_offset, null);
	    		parentLayout.addView(child, offsetParams);
			}
		} else if(randomHexColor == REPEAT_SECTION_TOP) {
			int offsetLeft = 0;
			for(int i=0; i<num; i++) {
				LinearLayout.LayoutParams offsetParams = new LinearLayout.LayoutParams(5, LinearLayout.LayoutParams.FILL_PARENT);
				if(i==0) {
					offsetLeft=10;
				}
				View child;
				if(i==num-1) {
					offsetParams.setMargins(offsetLeft, 0, 0, 0);
					child = View.inflate(context, R.layout.horizontal_offset_top, null);
				} else {
					offsetParams.setMargins(offsetLeft, 0, 10, 0);
					child = View.inflate(context, R.layout.horizontal_offset, null);
				}
	    		parentLayout.addView(child, offsetParams);
			}
		} else if(randomHexColor == REPEAT_ROOT_BOTTOM) {
			LinearLayout.LayoutParams offsetParams = new LinearLayout.LayoutParams(5, LinearLayout.LayoutParams.FILL_PARENT);
			
			int offsetLeft = 0;
			for(int i=0; i<=num; i++) {
				if(i==0) {
					offsetLeft=10;
				}
				if(i==num) {
					LinearLayout.LayoutParams offsetRootParams = new LinearLayout.LayoutParams(20, LinearLayout.LayoutParams.FILL_PARENT);
					offsetRootParams.setMargins(offsetLeft, 0, 0, 0);
					View child = View.inflate(context, R.layout.horizontal_offset_bottom, null);
		    		parentLayout.addView(child, offsetRootParams);
				} else {
					offsetParams.setMargins(offsetLeft, 0, 10, 0);
					View child = View.inflate(context, R.layout.horizontal_offset, null);
		    		parentLayout.addView(child, offsetParams);
				}
			}
		} else {
			// One LayoutParams object is shared by all bars; this holds because every bar gets
			// identical margins.
			LinearLayout.LayoutParams offsetParams = new LinearLayout.LayoutParams(5, LinearLayout.LayoutParams.FILL_PARENT);
			int offsetLeft = 0;
			for(int i=0; i<num; i++) {
				if(i==0) {
					offsetLeft=10;
				}
				offsetParams.setMargins(offsetLeft, 0, 10, 0);
				View child = View.inflate(context, R.layout.horizontal_offset, null);
	    		parentLayout.addView(child, offsetParams);
			}
		}
	}
}
