/*
 * SurfaceView that forwards its holder callbacks to the bus as SurfaceCreated, SurfaceChanged and
 * SurfaceDestroyed. A caller that needs the surface stores a runnable; surfaceCreated posts its
 * event first and then runs that runnable once. VideoSizeChanged events from the bus store the
 * video size and request a layout, and onMeasure then shrinks one side to keep that ratio. destroy
 * releases the callback and the bus registration taken in the constructor.
 */
package com.calvezo.player.core.view;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;

import de.greenrobot.event.EventBus;

/**
 * Surface a local player draws the video on. It reports its surface on the bus, runs a pending
 * open once the surface exists, and keeps the video's aspect ratio.
 */
public class PlayerSurfaceView extends SurfaceView implements SurfaceHolder.Callback,
        PlayerEventListener.VideoSizeChanged {

    private final EventBus mEventBus;

    /**
     * Volatile so that threads other than the one running the holder callbacks see the current
     * value.
     */
    private volatile boolean mSurfaceCreated;

    private volatile Runnable mOnSurfaceCreated;

    private int mVideoWidth;

    private int mVideoHeight;

    public PlayerSurfaceView(final Context context, final EventBus eventBus) {
        super(context);
        mEventBus = eventBus;
        getHolder().addCallback(this);
        mEventBus.register(this);
    }

    public boolean isSurfaceCreated() {
        return mSurfaceCreated;
    }

    /**
     * @param runnable run once when the surface is created; null drops a pending one.
     */
    public void setOnSurfaceCreated(final Runnable runnable) {
        mOnSurfaceCreated = runnable;
    }

    public void destroy() {
        mOnSurfaceCreated = null;
        getHolder().removeCallback(this);
        mEventBus.unregister(this);
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        mSurfaceCreated = true;
        mEventBus.post(new PlayerEvent.SurfaceCreated(holder));

        // The runnable is read and cleared before it runs, so it fires at most once even if the
        // surface is created again.
        final Runnable runnable = mOnSurfaceCreated;
        mOnSurfaceCreated = null;
        if (runnable != null) {
            runnable.run();
        }
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        mEventBus.post(new PlayerEvent.SurfaceChanged(holder, format, width, height));
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        mSurfaceCreated = false;
        mEventBus.post(new PlayerEvent.SurfaceDestroyed(holder));
    }

    @Override
    public void onEventMainThread(final PlayerEvent.VideoSizeChanged event) {
        mVideoWidth = event.getWidth();
        mVideoHeight = event.getHeight();
        requestLayout();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // getDefaultSize returns the video size when the spec is UNSPECIFIED and the spec size
        // otherwise; a zero video size skips the ratio fit.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // Fit the video's aspect ratio into the space given.
            if (mVideoWidth * height > width * mVideoHeight) {
                height = width * mVideoHeight / mVideoWidth;
            } else {
                width = height * mVideoWidth / mVideoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }
}
