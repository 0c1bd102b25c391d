/*
 * Adds spacer views to a given parent, not to itself: numEntities copies of the
 * tablet_horizontal_offset layout, each 5px wide and as tall as the parent. Each spacer has a 20px
 * right margin. For the question repeat type the last spacer has no margin, so three entities take
 * 3*5+20+20 = 55px. Other types keep every margin (75px) and share one LayoutParams object. A
 * numEntities of zero or less adds nothing, and the view gets no children of its own.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renvorio.powereqmobile.android.R;

public class TabletGroupView extends LinearLayout {
    public static final int TABLET_REPEAT_ROOT = 0;
    public static final int TABLET_REPEAT_SECTION = 1;
    public static final int TABLET_REPEAT_QUESTION = 2;

    public TabletGroupView(Context context) {
        super(context);
    }

    public TabletGroupView(Context context, ViewGroup parent, int repeatType, int numEntities){
        super(context);
        if(repeatType == TABLET_REPEAT_QUESTION) {
            for (int i = 0; i < numEntities; i++) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(5, LinearLayout.LayoutParams.MATCH_PARENT);
                if(i == (numEntities - 1)){
                    params.setMargins(0, 0, 0, 0);
                }
                else{
                    params.setMargins(0, 0, 20, 0);
                }
                parent.addView(View.inflate(context, R.layout.tablet_horizontal_offset, null), params);
            }
        }
        else{
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(5, LinearLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, 20, 0);
            for (int i = 0; i < numEntities; i++) {
                parent.addView(View.inflate(context, R.layout.tablet_horizontal_offset, null), params);
            }
        }
    }
}
