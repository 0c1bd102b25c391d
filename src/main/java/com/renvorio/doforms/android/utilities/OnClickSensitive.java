package com.renvorio.doforms.android.utilities;

import android.os.SystemClock;
import android.view.View;

/**
 * Becomes the view's click listener and passes a click on only when the last one passed is at
 * least the given time ago, so a double tap does not run an action twice.
 */
public class OnClickSensitive implements View.OnClickListener {

    private final View.OnClickListener mListener;
    private final long mSensitiveMillis;
    /**
     * -1 means no click has passed yet. elapsedRealtime is never negative and keeps counting
     * through sleep.
     */
    private long mLastClick = -1;

    public OnClickSensitive(View view, View.OnClickListener listener, int sensitiveMillis) {
        mListener = listener;
        mSensitiveMillis = sensitiveMillis;
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // A blocked click does not move mLastClick. With 500 ms, taps at 0, 300 and 600 ms pass
        // the first and the last.
        if (mLastClick >= 0 && now - mLastClick < mSensitiveMillis) {
            return;
        }
        mLastClick = now;
        if (mListener != null) {
            mListener.onClick(v);
        }
    }

    /** Lets the next click through at once. */
    public void reset() {
        mLastClick = -1;
    }
}
