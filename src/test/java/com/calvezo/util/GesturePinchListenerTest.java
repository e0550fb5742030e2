/*
 * Robolectric test of GesturePinchListener. A two-finger spread reports one open, a pinch reports
 * one close, and a small change reports nothing, each callback at most once per gesture. Each
 * gesture is a full synthetic sequence: first finger down at x 0, second finger down, moves,
 * second finger up, first finger up. The callbacks append to one string, so order and count are
 * checked together.
 */
package com.calvezo.util;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GesturePinchListenerTest {

    private final StringBuilder mCalls = new StringBuilder();
    private final GesturePinchListener mListener = new GesturePinchListener(
            new GesturePinchListener.OnGesturePinchListener() {
                @Override
                public void onOpen() {
                    mCalls.append("open ");
                }

                @Override
                public void onClose() {
                    mCalls.append("close ");
                }
            });

    @Test
    public void spreadOpensAndPinchClosesOncePerGesture() {
        // Both moves widen the gap, yet only one open is expected for the whole gesture.
        gesture(100, 300, 400);  // fingers spread 4x
        gesture(400, 300, 100);  // pinched to a quarter
        // The gap goes from 100 to at most 120, a ratio of 1.2, and is expected to fire neither
        // callback.
        gesture(100, 120, 110);  // too small a change
        assertEquals("open close ", mCalls.toString());
    }

    /** Two fingers on a line, first at x=0, second moving through the given x positions. */
    private void gesture(float... secondX) {
        mListener.onTouchEvent(event(MotionEvent.ACTION_DOWN, 1, 0));
        // Pointer index 1 is packed above ACTION_POINTER_INDEX_SHIFT, so the event marks the
        // second pointer as the one going down.
        mListener.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, secondX[0]));
        for (int i = 1; i < secondX.length; i++) {
            mListener.onTouchEvent(event(MotionEvent.ACTION_MOVE, 2, secondX[i]));
        }
        // Uses the same packing, so the second pointer lifts first while both are still in the
        // event.
        mListener.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, secondX[secondX.length - 1]));
        mListener.onTouchEvent(event(MotionEvent.ACTION_UP, 1, 0));
    }

    /**
     * Pointer ids run from 0 to pointers-1. Pointer 0 always sits at x 0 and every other pointer
     * at secondX, with y left at 0, so the finger distance equals secondX.
     */
    private static MotionEvent event(int action, int pointers, float secondX) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? 0 : secondX;
        }
        // Down and event times are 0 and x/y precision is 1. Meta state, button state, device id,
        // edge flags, source and flags are all 0.
        return MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
