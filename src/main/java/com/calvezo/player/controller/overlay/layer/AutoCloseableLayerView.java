package com.calvezo.player.controller.overlay.layer;

import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.calvezo.player.Config;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.event.ControllerEvent;
import com.calvezo.player.controller.event.ControllerEventListener;
import com.calvezo.player.controller.overlay.event.OverlayControllerEvent;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

/**
 * Overlay layer view that closes automatically.
 * This is a base class for all views that needs to be automatically hidden after some delay.
 */
public abstract class AutoCloseableLayerView extends TopPanelAwareLayerView
        implements ControllerEventListener.HoverMove {

    private final AutoCloseHandler mAutoCloseHandler;

    public AutoCloseableLayerView(final VideoPlayerFragment fragment, final EventBus eventBus,
                                  final int layoutId) {
        super(fragment, eventBus, layoutId);
        // The handler is built with no Looper argument, so it binds to the constructing thread's
        // Looper. The view must be constructed on a thread that has one.
        mAutoCloseHandler = new AutoCloseHandler(fragment, eventBus);
    }

    /**
     * Intercepts the touches on the view to update the closing time.
     *
     * @param event the intercepted touch event.
     *
     * @return true if the event should be suppressed.
     */
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        // Any touch restarts the countdown. The superclass result is returned unchanged, so
        // interception itself is not altered.
        updateCloseTimeout();
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Intercepts the keys pressed to update the closing time.
     *
     * @param event a key intercepted.
     * @return true if a key event is suppressed
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        updateCloseTimeout();
        return super.dispatchKeyEvent(event);
    }

    /**
     * Defines the time it takes to automatically close the layer.
     *
     * @return number of milliseconds to wait before closing the layer.
     */
    protected int getCloseTimeout() {
        return Config.OverlayController.SHOW_TIMEOUT;
    }

    /**
     * Updates the time of close.
     */
    private void updateCloseTimeout() {
        final int timeout = getCloseTimeout();

        if (timeout >= 0) { // if value isn't negative, auto hide is enabled
            mAutoCloseHandler.requestClose(timeout);
        }
    }

    @Override
    public void onShow() {
        super.onShow();

        updateCloseTimeout();
    }

    @Override
    public void onHide() {
        super.onHide();

        // Cancel the pending close so a hidden layer never posts Close.
        mAutoCloseHandler.resetClose();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mAutoCloseHandler.resetClose();
    }

    @Override
    public void onEventMainThread(final ControllerEvent.HoverMove event) {
        updateCloseTimeout();
    }

    /**
     * Checks whether this view or one of its subviews has focus.
     *
     * @return true if the view or a child is focused.
     */
    private boolean containsFocusedChild() {
        return hasFocus() || getFocusedChild() != null;
    }

    /**
     * Handles delayed auto close messages.
     */
    class AutoCloseHandler extends Handler {
        private final WeakReference<VideoPlayerFragment> mPlayerFragment;
        private final WeakReference<EventBus> mEventBus;

        public AutoCloseHandler(final VideoPlayerFragment fragment, final EventBus eventBus) {
            mPlayerFragment = new WeakReference<VideoPlayerFragment>(fragment);
            mEventBus = new WeakReference<EventBus>(eventBus);
        }

        /**
         * Requests to close layer view after specified amount of milliseconds.
         *
         * @param delayMillis number of milliseconds to delay close operation.
         */
        public void requestClose(int delayMillis) {
            // Only one close is ever pending. Each request drops the earlier one, so the delay
            // counts from the latest interaction. With a 3000 ms timeout and touches at 0 and 2000
            // ms, the close fires at 5000 ms.
            removeCallbacksAndMessages(null);
            sendEmptyMessageDelayed(0, delayMillis);
        }

        /**
         * Resets close request.
         */
        public void resetClose() {
            removeCallbacksAndMessages(null);
        }

        @Override
        public void handleMessage(Message msg) {
            final VideoPlayerFragment fragment = mPlayerFragment.get();
            final EventBus eventBus = mEventBus.get();

            // Focus keeps the layer open only outside fullscreen. If the fragment is gone, nothing
            // is posted and no new timer is set.
            if (!containsFocusedChild() || fragment == null || fragment.isFullscreen()) {
                // nothing focused or fullscreen mode: the layer may be closed
                if (fragment != null && eventBus != null) {
                    // When not playing, no Close is posted and no timer is rescheduled. The layer
                    // stays until the next interaction restarts the countdown.
                    if (fragment.getPlaybackState().isPlaying()) { // close only while playing
                        resetClose();
                        eventBus.post(new OverlayControllerEvent.Close());
                    }
                }
            } else {
                // user is interacting with the view, so keep it visible for a little more
                updateCloseTimeout();
            }
        }
    }
}
