package com.calvezo.player.mediaplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.calvezo.player.core.view.PlayerSurfaceView;
import com.calvezo.player.source.DataSource;

import de.greenrobot.event.EventBus;

/**
 * Abstract player is based on Android native MediaPlayer.
 * Abstract implementation expects some kind of an Android surface (view).
 * Surface integration method depends of surface (view) nature (e.g. SurfaceView, TextureView, etc).
 */
public abstract class AbstractFlatNativePlayer extends AbstractNativePlayer {

    private PlayerSurfaceView mPlayerSurfaceView;

    public AbstractFlatNativePlayer(final EventBus eventBus, final Context context) {
        super(eventBus, context);
    }

    @Override
    public View getView() {
        return mPlayerSurfaceView;
    }

    @Override
    protected void initSurfaceView(final EventBus eventBus, final Context context) {
        mPlayerSurfaceView = new PlayerSurfaceView(context, eventBus);
    }

    @Override
    protected boolean isSurfaceCreated() {
        return mPlayerSurfaceView.isSurfaceCreated();
    }

    @Override
    protected void invokeOpenDeferred(final DataSource dataSource) {

        // If surface is ready to play, set it to native player and play data source
        if (isSurfaceCreated()) {
            openDeferred(dataSource);
        } else {
            // Surface not ready yet: opening waits until the surface view reports it was created.
            mPlayerSurfaceView.setOnSurfaceCreated(new OpenWithSurface());
        }
    }

    @Override
    protected void updateMediaPlayer(final MediaPlayer mediaPlayer) {
        // No need for custom configuration in native player for views
    }

    @Override
    protected void prepareForPlay() {
        // No need for additional actions before native player play
    }

    @Override
    protected void resetMediaPlayerDisplay() {
        getMediaPlayer().setDisplay(mPlayerSurfaceView.getHolder());
    }

    @Override
    protected void releaseResourcesBeforePlayerRelease() {

        // Detach display from native player
        getMediaPlayer().setDisplay(null);

        // Drop pending open and destroy surface view on main thread
        mPlayerSurfaceView.setOnSurfaceCreated(null);

        invokeInMainThread(new Runnable() {
            @Override
            public void run() {
                // The view is destroyed on the main thread because release may run on another
                // thread.
                mPlayerSurfaceView.destroy();
            }
        });
    }

    private void invokeInMainThread(final Runnable runnable) {
        // A new handler on the main looper is made for each call.
        final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(runnable);
    }

    private class OpenWithSurface implements Runnable {

        @Override
        public void run() {

            // Validate surface is still created
            if (isSurfaceCreated()) {
                invokeInMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread because the surface can be destroyed
                        // between posting and running.
                        if (isSurfaceCreated()) {
                            openDeferred(getDataSource());
                        }
                    }
                });
            } else {
                // The creation callback fired but the surface reports it is not created.
                throw new IllegalStateException("Player surface is not created.");
            }
        }
    }
}
