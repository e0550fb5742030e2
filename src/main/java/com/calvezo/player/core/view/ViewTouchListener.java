/*
 * Turns raw touches on the player view into bus events. Each MotionEvent goes first to a pinch
 * detector, whose open and close callbacks become zoom actions. It then goes to a GestureDetector,
 * whose callbacks become tap, mouse-click, double-tap, scroll-distance and long-press events.
 * Events are dropped when no bus was supplied.
 */
package com.calvezo.player.core.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.calvezo.player.controller.event.ControllerEvent;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.util.GesturePinchListener;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

/**
 * Touch event listener for player view.
 */
class ViewTouchListener implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
                                            View.OnTouchListener, GesturePinchListener.OnGesturePinchListener {

    private static final String TAG = Log.makeLogTag(ViewTouchListener.class);

    private final GestureDetector mGestureDetector;
    private final GesturePinchListener mPinchDetector;
    private final EventBus mEventBus;

    ViewTouchListener(Context context, EventBus eventBus) {
        mEventBus = eventBus;
        mGestureDetector = new GestureDetector(context, this);
        mPinchDetector = new GesturePinchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            // Any pinch failure is logged and swallowed, so the gesture detector below still sees
            // the event.
            mPinchDetector.onTouchEvent(event);
        } catch (Exception e) {
            Log.e(TAG, "PinchDetector", e);
        }

        // We have to push touch event to gesture detector to handle it
        mGestureDetector.onTouchEvent(event);

        // Returning true consumes every touch, so the view keeps receiving the rest of each
        // gesture sequence, such as move and up events.
        return true;
    }

    // Post an event
    private void fireEvent(Object event) {
        if (mEventBus != null) {
            mEventBus.post(event);
        }
    }

    @Override
    public void onOpen() {
        // A pinch open requests fullscreen; PlayerView applies it through setFullscreen(true).
        fireEvent(new ControllerEvent.ZoomAction(true));
    }

    @Override
    public void onClose() {
        fireEvent(new ControllerEvent.ZoomAction(false));
    }

    // --- GestureDetector.OnDoubleTapListener

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
        // Only a source exactly equal to SOURCE_MOUSE counts as a mouse click; a touchscreen tap
        // posts Tap instead.
        if (e.getSource() == InputDevice.SOURCE_MOUSE) {
            fireEvent(new ControllerEvent.MouseClick());
        } else {
            fireEvent(new ControllerEvent.Tap());
        }
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
        fireEvent(new ControllerEvent.DoubleTap());
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	// --- GestureDetector.OnGestureListener

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The distances are the movement since the previous scroll callback, computed as previous
        // position minus current, so dragging a finger right gives a negative distanceX.
        fireEvent(new PlayerEvent.ScrollDistance(distanceX, distanceY));
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
        // A long press is forwarded as a controller event with no position data.
        fireEvent(new ControllerEvent.LongPress());
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

}
