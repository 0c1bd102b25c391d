/*
 * A LinearLayout that lets an owner hook its layout passes and touch interception, answers focus
 * lookups made during a fling with itself, and reacts to the Back key while the input method is
 * active. One ScrollViewListener, set by setOnLayoutListener, receives every onLayout call. When
 * that same object is a FormEntryTabletActivity, it is also asked to hide its bottom bar on Back.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;

public class doFormsLinearLayout extends LinearLayout{
	private static final String TAG = "doFormsLinearLayout";
	
	public doFormsLinearLayout(Context context) {
		super(context);
		// FOCUS_BEFORE_DESCENDANTS together with focusable-in-touch-mode lets this layout take
		// focus ahead of its children, even after a touch.
		this.setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
		this.setFocusableInTouchMode(true);
	}

	public doFormsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
		this.setFocusableInTouchMode(true);
	}

	private ScrollViewListener scrollViewListener = null;

	public void setOnLayoutListener(ScrollViewListener listener) {
		this.scrollViewListener = listener;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (scrollViewListener != null) {
			scrollViewListener.onLayout(changed, l, t, r, b);
		}
	}
	
	@Override
	public View findFocus() {
		try{
			// The current call stack is rendered as text, and if any frame contains "fling", the
			// layout reports itself as focused, so that caller never gets a child view. A
			// StackOverflowError raised along the way is caught and also answered with this.
			String stack = android.util.Log.getStackTraceString(new java.lang.Exception());
			int pos = stack.indexOf("fling");
			if(pos != -1){
				Log.i(TAG , "findFocus return this");
				return this;
			}else{
				Log.i(TAG , "findFocus return super.findFocus");
				return super.findFocus();
			}
		}catch(StackOverflowError e){
			Log.e(TAG , "findFocus return this due to StackOverflowError");
			e.printStackTrace();
			return this;
		}
	}
	
	/**
	 * Unlike findFocus, this skips the fling check and always returns the real focused view as
	 * super.findFocus finds it.
	 */
	public View getCurrentFocus() {
		Log.i(TAG , "getCurrentFocus");
		return super.findFocus();
	}

	InterceptTouchListener mInterceptTouchListener;
	public void setOnInterceptTouchListener(InterceptTouchListener listener) {
		mInterceptTouchListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Without a listener nothing is intercepted, so children receive every touch; with one,
		// its answer decides.
		if (mInterceptTouchListener != null) {
			return mInterceptTouchListener.onInterceptTouchEvent(ev);
		}
		return false;
	}

	public interface InterceptTouchListener {
		public boolean onInterceptTouchEvent(MotionEvent ev);
	}
	
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		Log.d(TAG, "dispatchKeyEventPreIme(" + event + ")");
		// Captures the back button
	    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	    Log.d(TAG, "dispatchKeyEventPreIme imm:" + imm.isActive());
	    // check if the soft keyboard is shown
        if(imm.isActive()) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // User has released the Back key while the keyboard is active
                if (event.getAction() == KeyEvent.ACTION_UP){
                	if(scrollViewListener instanceof FormEntryTabletActivity){
                		boolean isLUDDShown = ((FormEntryTabletActivity)scrollViewListener).isLUDropDownShown();
                		if(!isLUDDShown){
                			((FormEntryTabletActivity)scrollViewListener).hideTemporarilyBottomBar();
                		}
                	}
                }
            }
	    }
        return super.dispatchKeyEventPreIme(event);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only logs the measure specs; the measuring itself is unchanged.
		Log.d(TAG , "onMeasure w:" + widthMeasureSpec + " h: " + heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
