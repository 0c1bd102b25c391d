/*
 * Provides helpers for tablet layouts: it picks the form entry intent from a large-screen boolean
 * resource, converts between pixels and density-independent units, and fills a horizontal
 * LinearLayout with inflated group bar views. How many bars addGroupView adds, and which end piece
 * it uses, depends on the repeat-type constants. One shared instance is reached through
 * getInstance. Apart from that instance, the class has no fields that its methods change, so the
 * methods can be called in any order.
 */
package com.renvorio.doforms.android.tablet.utilities;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.powereqmobile.android.R;

public final class TabletCommonUtils {
	private static final String TAG = "TabletCommonUtils";

	private static TabletCommonUtils inst = new TabletCommonUtils();
	
	private TabletCommonUtils(){
	}
	
	public static TabletCommonUtils getInstance(){
		return inst;
	}
	
	public static final String GEOPOINT_IMAGE_PREFS_NAME = "GeopointImage";
	public static final int MAX_DEEP_FOR_FULL_WIDTH = 0;
	public static final int TABLET_REPEAT_ROOT = 0;
	public static final int TABLET_REPEAT_SECTION = 1;
	public static final int TABLET_REPEAT_QUESTION = 2;
	public static final int TABLET_REPEAT_SECTION_TOP = 3;
	public static final int TABLET_REPEAT_ROOT_BOTTOM = 4;

	public String getFormEntryIntent(Activity activity) {
		if (isLargeScreen(activity)) {
			return CommonConsts.INTENT_FORM_TABLET_ENTRY;
		} else {
			return CommonConsts.INTENT_FORM_ENTRY;
		}
	}
	
	/**
	 * The answer comes from the R.bool.large_screen resource, so Android's resource qualifiers
	 * decide it for the current device configuration, not any code here.
	 */
	public boolean isLargeScreen(Activity activity) {
		return activity.getResources().getBoolean(R.bool.large_screen);
	}
	
	/**
	 * Divides by the display density and adds 0.5 before the int cast, which rounds non-negative
	 * values to the nearest unit; e.g. 31 px at density 1.5 gives 20.67 + 0.5 = 21.17, returned as
	 * 21.
	 */
	public int toDpUnits(Context context, int pixelUnits) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int)(pixelUnits / scale + 0.5f);
	}

	/**
	 * Multiplies by density with the same half-up rounding; e.g. 20 dp at density 2.0 gives 40.5,
	 * which the cast turns into 40.
	 */
	public int toPixelUnits(Context context, int dpUnits) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int)(dpUnits * scale + 0.5f);
	}

	// Adds one group bar per nesting level and returns the total width they take up
	public int addGroupView(Context context, LinearLayout container, int repeatType, int itemCount){
		int actualsize = 0;
		int barGap = 0;
		// This starting value is replaced by the tablet_group_bar_width dimension below, so the
		// literal only matters until that line runs.
		int fullWidth = 20;
		View temp;
		// barGap is a pixel size, used as the right margin between bars.
		barGap = (int)context.getResources().getDimension(R.dimen.inside_widget_container_padding_left);
		fullWidth = (int)context.getResources().getDimension(R.dimen.tablet_group_bar_width);
		LinearLayout.LayoutParams horizontal_params_no_margin = null;
		LinearLayout.LayoutParams horizontal_params_margin = null;
		// Adds itemCount bars, each with a right margin of barGap except the last. The returned
		// width still adds barGap for every bar; e.g. 2 bars with fullWidth 10 and barGap 4 return
		// 28.
		if(repeatType == TABLET_REPEAT_SECTION){
			for(int i=0;i<itemCount;i++){
				horizontal_params_margin = new LinearLayout.LayoutParams(fullWidth, LinearLayout.LayoutParams.FILL_PARENT);
				if(i==itemCount-1){
						horizontal_params_margin.setMargins(0,0,0,0);
				}else{
						horizontal_params_margin.setMargins(0,0,barGap,0);
				}
				temp = View.inflate(context, R.layout.tablet_horizontal_offset, null);
				actualsize += fullWidth+ 0 +barGap;
				container.addView(temp,horizontal_params_margin);
			}
		}
		else if(repeatType == TABLET_REPEAT_SECTION_TOP){
			for(int i=0;i<itemCount;i++){
				horizontal_params_margin = new LinearLayout.LayoutParams(fullWidth, LinearLayout.LayoutParams.FILL_PARENT);
				if(i==itemCount-1){
					horizontal_params_margin.setMargins(0,0,0,0);
					temp = View.inflate(context, R.layout.tablet_horizontal_offset_top, null);
					actualsize += fullWidth+0+0;
					container.addView(temp,horizontal_params_margin);
				}else{
					horizontal_params_margin.setMargins(0,0,barGap,0);
					temp = View.inflate(context, R.layout.tablet_horizontal_offset, null);
					actualsize += fullWidth+0+barGap;
					container.addView(temp,horizontal_params_margin);
				}
			}
		}else if(repeatType == TABLET_REPEAT_ROOT_BOTTOM){
			// A single LayoutParams object is shared by all the non-final bars in this branch;
			// only the final bar gets its own params.
			horizontal_params_margin = new LinearLayout.LayoutParams(fullWidth, LinearLayout.LayoutParams.FILL_PARENT);
			// The loop runs itemCount + 1 times, so this branch adds one bar even when itemCount
			// is 0. The extra final bar uses the bottom end layout and is 20 px wide, but
			// actualsize adds fullWidth for it.
			for(int i=0;i<=itemCount;i++){
				if(i==itemCount){
					horizontal_params_margin = new LinearLayout.LayoutParams(20, LinearLayout.LayoutParams.FILL_PARENT);
					horizontal_params_margin.setMargins(0,0,0,0);
					temp = View.inflate(context, R.layout.tablet_horizontal_offset_bottom, null);					
					actualsize += fullWidth+0+0;
					container.addView(temp,horizontal_params_margin);
				}else{
					horizontal_params_margin.setMargins(0,0,barGap,0);
					temp = View.inflate(context, R.layout.tablet_horizontal_offset, null);
					actualsize += fullWidth+0+barGap;
					container.addView(temp,horizontal_params_margin);
				}
			}
		}else{
			horizontal_params_no_margin = new LinearLayout.LayoutParams(fullWidth, LinearLayout.LayoutParams.FILL_PARENT);
			for(int i=0;i<itemCount;i++){
				if(i==itemCount-1){
					barGap = (int)(context.getResources().getDimension(R.dimen.question_container_padding_top)*2);
				}
				else{
					barGap = (int)context.getResources().getDimension(R.dimen.inside_widget_container_padding_left);
				}
				horizontal_params_margin = new LinearLayout.LayoutParams(fullWidth, LinearLayout.LayoutParams.FILL_PARENT);
				horizontal_params_margin.setMargins(0,0,barGap,0);
				temp = View.inflate(context, R.layout.tablet_horizontal_offset, null);
				actualsize += fullWidth+0+barGap;
				container.addView(temp,horizontal_params_margin);
			}
		}
		return actualsize;
	}
}
