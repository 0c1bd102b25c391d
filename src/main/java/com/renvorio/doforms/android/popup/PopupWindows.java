/*
 * Wraps one PopupWindow whose touch interceptor closes it on outside touches. setContentView must
 * come before preShow, which throws IllegalStateException otherwise. preShow then gives the window
 * a transparent background, wrap-content size and focus, and installs the stored root view again
 * before the subclass shows it.
 */
package com.renvorio.doforms.android.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.renvorio.doforms.android.listeners.IPopupDispatchListener;

/**
 * Base of the app's popups: a PopupWindow around a content view that closes when touched
 * outside. Subclasses set the content, call preShow and then show the window where they want it.
 */
public class PopupWindows {

    /**
     * Protected so subclasses can size, place and show the window themselves.
     */
    protected Context mContext;
    protected PopupWindow mWindow;
    protected WindowManager mWindowManager;
    /**
     * Null until setContentView is called; preShow checks it.
     */
    private View mRootView;

    public PopupWindows(Context context, IPopupDispatchListener listener) {
        mContext = context;
        mWindow = new PopupWindow(context);
        mWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch is consumed after dismissing, while every other touch returns false so
                // it still reaches the content view; outside touches arrive once preShow has set
                // the window outside-touchable.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    mWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /** Readies the window before it is shown. */
    protected void preShow() {
        if (mRootView == null) {
            throw new IllegalStateException("setContentView was not called before show");
        }
        // Colour 0 is fully transparent, so only the content view's own look shows.
        mWindow.setBackgroundDrawable(new ColorDrawable(0));
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setTouchable(true);
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);
        mWindow.setContentView(mRootView);
    }

    public void setContentView(View root) {
        mRootView = root;
        mWindow.setContentView(root);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mWindow.setOnDismissListener(listener);
    }

    public void dismiss() {
        mWindow.dismiss();
    }
}
