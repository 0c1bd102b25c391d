/*
 * Keeps two horizontal scroll views from an inflated layout in step. Scrolling happens in the
 * conductor view, and each reported x is mirrored onto the scrollbar container, which cannot be
 * scrolled by touch. The width of each content is set by the width of a dummy text view inside it.
 * setScrollWidth sizes both dummies and hides the whole view when the window is already wide
 * enough, and onLayout starts the conductor at its far end. Several methods cast the context to
 * Activity, so the view must be created with an Activity context.
 */
package com.renvorio.doforms.android.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.powereqmobile.android.R;

public class SynchronizerScrollView extends FrameLayout implements ScrollViewListener{
    private static final String TAG = "SynchronizerScrollView";
    private ScrollViewListener scrollViewListener = null;
    private HorizontalScrollView mScrollbarContainer = null;
    private doFormsHorizontallScrollView mScrollerConductor = null;

    public SynchronizerScrollView(Context context) {
        super(context);
        buildView();
    }

    public SynchronizerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildView();
    }

    public SynchronizerScrollView(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
        buildView();
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    public void buildView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.horizontal_scroll_view, this, true);

        mScrollbarContainer = (HorizontalScrollView)findViewById(R.id.scrollbar_container);
        mScrollerConductor = (doFormsHorizontallScrollView)findViewById(R.id.scroller_conductor);
        mScrollbarContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch keeps the user from scrolling the mirror directly; it
                // moves only through scrollTo from onScrollChanged.
                return true;
            }
        });
        // This view is the conductor's listener, so conductor scrolls arrive in onScrollChanged
        // below.
        mScrollerConductor.setScrollViewListener(this);
    }

    @Override
    public void onScrollChanged(int x, int y, int oldX, int oldY) {
        // Nothing is forwarded or mirrored until an outside listener has been set.
        if (scrollViewListener != null) {
            TextView dummyText = (TextView) findViewById(R.id.dummy_text_conductor);
            int windowWidth = ((Activity)  getContext()).getWindowManager().getDefaultDisplay().getWidth();
            // Mirrors the position: with a 1500-wide dummy and a 1000-wide window, x 500 gives 0
            // and x 0 gives 500. Only the transformed x is passed on; y, oldX and oldY pass
            // through unchanged.
            int changedX = dummyText.getWidth() - windowWidth - x;
            scrollViewListener.onScrollChanged(changedX, y, oldX, oldY);
            mScrollbarContainer.scrollTo(changedX, y);
        }
    }

    public void setScrollWidth(int itemHeight, int heightToRemove) {
        TextView dummyText = (TextView) findViewById(R.id.dummy_text_scrollbar);

        if (dummyText != null) {
            // The scrollbar content is narrower than the conductor's by heightToRemove, while the
            // conductor content is the full itemHeight.
            dummyText.setWidth(itemHeight - heightToRemove);
        }

        dummyText = (TextView) findViewById(R.id.dummy_text_conductor);

        if (dummyText != null) {
            dummyText.setWidth(itemHeight);
        }

        int windowWidth = ((Activity)  getContext()).getWindowManager().getDefaultDisplay().getWidth();
        // When the window is at least as wide as the content there is nothing to scroll, so the
        // whole view is removed from layout.
        if(windowWidth >= itemHeight) {
            setVisibility(GONE);
        }
        else {
            setVisibility(VISIBLE);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int windowWidth = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth();
        TextView dummyText = (TextView) findViewById(R.id.dummy_text_conductor);

        // Starts the conductor at dummy width minus window width, which onScrollChanged maps to x
        // 0 on the mirror.
        mScrollerConductor.scrollTo(dummyText.getWidth() - windowWidth, 0);
    }

}
