/*
 * Plays 360 video by sending native media player frames into an OpenGL sphere instead of a flat
 * view. initSurfaceView inflates a container that holds a Rajawali surface, and it creates the
 * head tracker and the VideoSphereRenderer that draws with it. The renderer's streaming texture
 * reports its Surface through the inner listener, which stores it in mSurface.
 * resetMediaPlayerDisplay then attaches that Surface to the player. Before the player is released,
 * the renderer is stopped and a fresh surface view is built, so the next playback starts with a
 * new renderer.
 */
package com.calvezo.player.mediaplayer360;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

import com.calvezo.player.mediaplayer.AbstractNativePlayer;
import com.calvezo.player.mediaplayer360.headTracker.OrientationProvider;
import com.calvezo.player.mediaplayer360.headTracker.OrientationProviderFactory;
import com.calvezo.player.source.DataSource;

import de.greenrobot.event.EventBus;

import org.rajawali3d.materials.textures.StreamingTexture;
import org.rajawali3d.surface.RajawaliSurfaceView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
abstract class AbstractSphericNativePlayer extends AbstractNativePlayer {
    
    /**
     * This container is what getView() hands out, and it is replaced each time initSurfaceView
     * runs.
     */
    private FrameLayout mRajawaliSurfaceViewContainer;
    private OrientationProvider mOrientationProvider;
    private VideoSphereRenderer mRenderer;
    /**
     * Stays null until the streaming texture reports a Surface, and until then
     * resetMediaPlayerDisplay does nothing.
     */
    private Surface mSurface;
    /**
     * Kept from the last initSurfaceView call so that releaseResourcesBeforePlayerRelease can
     * rebuild the view with the same bus and context.
     */
    private EventBus eventBus;
    private Context context;
    
    AbstractSphericNativePlayer(EventBus eventBus, Context context) {
        super(eventBus, context);
    }
    
    @Override
    public View getView() {
        return mRajawaliSurfaceViewContainer;
    }
    
    @Override
    protected void initSurfaceView(EventBus eventBus, Context context) {
        this.eventBus = eventBus;
        this.context = context;
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the caller must add the view returned by getView() to its
        // own layout.
        mRajawaliSurfaceViewContainer = (FrameLayout) inflater.inflate(R.layout.rajawali_surface_view_container, null);
        RajawaliSurfaceView surf = (RajawaliSurfaceView) mRajawaliSurfaceViewContainer.findViewById(R.id.surface);
        
        // The tracker is tied to this particular surface view, so a new one is made on each
        // rebuild.
        mOrientationProvider = new OrientationProviderFactory(context, eventBus).create(surf);
        
        // Uses the superclass getContext() here, not the context parameter.
        mRenderer = new VideoSphereRenderer(getContext(), mOrientationProvider, new StreamingTextureISurfaceListener());
        surf.setSurfaceRenderer(mRenderer);
        // Keeps the GL context while paused, so the video texture is not lost when the surface is
        // paused.
        surf.setPreserveEGLContextOnPause(true);
    }
    
    @Override
    protected boolean isSurfaceCreated() {
        // Always reports the surface as ready, so the base class never waits for it before
        // opening.
        return true;
    }
    
    @Override
    protected void invokeOpenDeferred(DataSource dataSource) {
        openDeferred(dataSource);
    }
    
    @Override
    protected void updateMediaPlayer(MediaPlayer mediaPlayer) {
        mRenderer.updateMediaPlayer(mediaPlayer);
    }
    
    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void resetMediaPlayerDisplay() {
        MediaPlayer mediaPlayer = getMediaPlayer();
        // Both checks are needed: the texture may not have reported its Surface yet, and there may
        // be no player yet.
        if (mSurface != null && mediaPlayer != null) {
            mediaPlayer.setSurface(mSurface);
        }
    }
    
    @Override
    protected void prepareForPlay() {
        // Guards against starting tracking twice when play is prepared more than once.
        if (!mOrientationProvider.isTracking()) {
            mOrientationProvider.startTracking();
        }
    }
    
    @Override
    protected void releaseResourcesBeforePlayerRelease() {
        // Stops rendering and head tracking before the old view is thrown away.
        mRenderer.stop();
        
        // Remove the old surface view later on the UI thread, then build a fresh one
        final FrameLayout oldContainer = mRajawaliSurfaceViewContainer;
        // The old container is captured in a final local variable because the next line replaces
        // the field. The posted removal therefore acts on the old view even though it runs later
        // on the UI thread.
        oldContainer.post(new Runnable() {
            @Override
            public void run() {
                oldContainer.removeView(oldContainer.findViewById(R.id.surface));
            }
        });
        
        initSurfaceView(eventBus, context);
    }
    
    private class StreamingTextureISurfaceListener implements StreamingTexture.ISurfaceListener {
        
        @Override
        public void setSurface(Surface surface) {
            mSurface = surface;
        }
    }
}
