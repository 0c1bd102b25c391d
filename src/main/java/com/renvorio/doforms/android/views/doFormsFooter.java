package com.renvorio.doforms.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** The bar at the bottom of a screen that the screen fills with its own buttons. */
public class doFormsFooter extends LinearLayout {

    public doFormsFooter(Context context) {
        super(context);
    }

    /**
     * This constructor is needed so the footer can be inflated from layout XML.
     */
    public doFormsFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
