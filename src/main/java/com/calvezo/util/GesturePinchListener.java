/*
 * Turns raw touch events into at most one open or close callback per two-finger gesture.
 * onTouchEvent records the finger distance when the second finger lands, then compares the current
 * distance with it on each move. Crossing the threshold either way fires the listener once and
 * stops tracking until a new second finger lands. Any finger lifting, or a cancel, also stops
 * tracking.
 */
package com.calvezo.util;

import android.view.MotionEvent;

/**
 * Detects a two-finger pinch: spreading the fingers is an open, pinching them a close. Each
 * gesture reports at most once.
 */
public class GesturePinchListener {

    public interface OnGesturePinchListener {
        void onOpen();

        void onClose();
    }

    /** How far the finger distance must grow (or shrink by its inverse) to count. */
    private static final float SCALE_THRESHOLD = 1.5f;

    private final OnGesturePinchListener mListener;
    private float mStartDistance;
    private boolean mTracking;

    public GesturePinchListener(OnGesturePinchListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    mStartDistance = distance(event);
                    // A zero distance, with both fingers on one point, leaves tracking off, which
                    // keeps the later division from dividing by zero.
                    mTracking = mStartDistance > 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTracking && event.getPointerCount() >= 2) {
                    // Example: with a start of 100 px, a distance of 150 px gives scale 1.5 and
                    // onOpen fires. At 66 px the scale is 0.66, under 1/1.5, and onClose fires.
                    final float scale = distance(event) / mStartDistance;
                    if (scale >= SCALE_THRESHOLD) {
                        mTracking = false;
                        mListener.onOpen();
                    } else if (scale <= 1f / SCALE_THRESHOLD) {
                        mTracking = false;
                        mListener.onClose();
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTracking = false;
                break;
            default:
                break;
        }
        // True only while a pinch is being watched, so the caller can tell whether to consume the
        // event.
        return mTracking;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
