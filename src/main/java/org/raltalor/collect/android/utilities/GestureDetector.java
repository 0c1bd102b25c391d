package org.raltalor.collect.android.utilities;

import android.view.MotionEvent;

/**
 * Tells a horizontal swipe from the touch events it is fed: a finger that goes down and comes up
 * again at least SWIPE_MIN_DISTANCE pixels to the side, mostly sideways and within
 * SWIPE_MAX_TIME ms.
 */
public class GestureDetector {

    public enum Gesture {
        NONE, SWIPE_LEFT, SWIPE_RIGHT
    }

    static final int SWIPE_MIN_DISTANCE = 120;
    static final long SWIPE_MAX_TIME = 1000;

    private float mDownX;
    private float mDownY;
    /**
     * -1 means no finger is down; event times are never negative.
     */
    private long mDownTime = -1;

    /** SWIPE_LEFT / SWIPE_RIGHT on the event that ends a swipe, NONE for every other event. */
    public Gesture getGesture(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mDownTime = event.getEventTime();
                return Gesture.NONE;
            case MotionEvent.ACTION_UP:
                // An up with no down before it, or after a cancel, is never a swipe.
                if (mDownTime < 0) {
                    return Gesture.NONE;
                }
                float dx = event.getX() - mDownX;
                float dy = event.getY() - mDownY;
                long dt = event.getEventTime() - mDownTime;
                // Cleared so one down yields at most one swipe.
                mDownTime = -1;
                // Sideways must be at least twice the vertical movement. Example: dx -150, dy 40,
                // 300 ms gives SWIPE_LEFT; dy 80 would need |dx| of at least 160.
                if (dt > SWIPE_MAX_TIME || Math.abs(dx) < SWIPE_MIN_DISTANCE
                        || Math.abs(dx) < 2 * Math.abs(dy)) {
                    return Gesture.NONE;
                }
                // Negative dx means the finger moved left.
                return dx < 0 ? Gesture.SWIPE_LEFT : Gesture.SWIPE_RIGHT;
            case MotionEvent.ACTION_CANCEL:
                mDownTime = -1;
                return Gesture.NONE;
            // Moves and extra pointers are ignored; getX and getY read the first pointer only.
            default:
                return Gesture.NONE;
        }
    }
}
