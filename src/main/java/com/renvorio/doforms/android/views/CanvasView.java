/*
 * Base view whose constructor calls the overridable initBackground, so a subclass builds
 * mBackgroundDrawable there and calls super to install it as the background.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;

public class CanvasView extends View {

    private static final String LOG_TAG = "CanvasView";

    protected StateListDrawable mBackgroundDrawable;

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBackground();
    }

    public void initBackground() {
        setBackgroundDrawable(mBackgroundDrawable);
    }
}
