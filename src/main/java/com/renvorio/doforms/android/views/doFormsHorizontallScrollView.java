/*
 * A horizontal scroll view that passes each scroll position change to one optional
 * ScrollViewListener after the platform has handled it.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.renvorio.doforms.android.listeners.ScrollViewListener;

public class doFormsHorizontallScrollView extends HorizontalScrollView {
	private static final String TAG = "doformsHorizontallScrollView";
	
	public doFormsHorizontallScrollView(Context context) {
		super(context);
	}
	
	public doFormsHorizontallScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public doFormsHorizontallScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Null means no listener is set; each call to the setter replaces the previous listener.
	 */
	private ScrollViewListener scrollViewListener = null;

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}
	
	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			// The listener gets the same new and old offsets that this method received.
			scrollViewListener.onScrollChanged(x, y, oldx, oldy);
		}
	}
}
