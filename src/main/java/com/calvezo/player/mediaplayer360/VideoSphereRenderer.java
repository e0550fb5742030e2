/*
 * Draws 360 video as a texture on the inside of a sphere, with the camera at its centre, and turns
 * the camera with the head tracker's orientation. The player hands its MediaPlayer in through
 * updateMediaPlayer, and onRender then pulls each new frame into the streaming texture while the
 * player is playing. stop() ends both rendering and tracking, and it also runs when a frame update
 * throws.
 */
package com.calvezo.player.mediaplayer360;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;

import com.calvezo.player.mediaplayer360.headTracker.OrientationProvider;

import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.StreamingTexture;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.primitives.Sphere;
import org.rajawali3d.renderer.RajawaliRenderer;

public class VideoSphereRenderer extends RajawaliRenderer {
    
    // constants:
    public static final int SPHERE_RADIUS = 50;
    
    /**
     * The field of view in degrees that initScene applies to the camera.
     */
    public static final int FIELD_OF_VIEW = 90;
    
    // fields:
    private final StreamingTexture mTexture;
    
    private OrientationProvider mOrientationProvider;
    
    /**
     * A single quaternion that is reused and passed to the orientation provider on every frame, so
     * no new object is made per frame.
     */
    private final Quaternion mQuaternion = Quaternion.getIdentity();
    
    private MediaPlayer mMediaPlayer;
    
    // constructors:
    VideoSphereRenderer(Context context, OrientationProvider orientationProvider,
            StreamingTexture.ISurfaceListener surfaceListener) {
        super(context);
        mOrientationProvider = orientationProvider;
        mTexture = new StreamingTexture("video", surfaceListener);
        // Marks the texture to be recycled, and scene caching is turned on as well.
        mTexture.shouldRecycle(true);
        setSceneCachingEnabled(true);
    }
    
    /**
     * These hooks are empty, so scroll offsets and touch do nothing. Only the head tracker moves
     * the view.
     */
    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
            int xPixelOffset, int yPixelOffset) {
    }
    
    public void onTouchEvent(MotionEvent event) {
    }
    
    @Override
    protected void initScene() {
        Sphere sphere = createSphere();
        sphere.setMaterial(createMaterial());
        getCurrentScene().addChild(sphere);
        // With the camera at the origin and the sphere of radius 50 around it, the camera always
        // looks at the inner surface.
        getCurrentCamera().setPosition(Vector3.ZERO);
        getCurrentCamera().setFieldOfView(FIELD_OF_VIEW);
    }
    
    private Sphere createSphere() {
        // 64 segments around and 32 from top to bottom give a smooth sphere.
        Sphere sphere = new Sphere(SPHERE_RADIUS, 64, 32);
        // Mirror the sphere so the texture is seen from the inside
        sphere.setScaleX(-1);
        return sphere;
    }
    
    private Material createMaterial() {
        Material material = new Material();
        // A colour of 0, so what shows is the video texture and not a base colour.
        material.setColor(0);
        try {
            material.addTexture(mTexture);
        } catch (ATexture.TextureException e) {
            // If the texture cannot be added, the error is only printed and the sphere is drawn
            // without video.
            e.printStackTrace();
        }
        return material;
    }
    
    @Override
    protected void onRender(long ellapsedRealtime, double deltaTime) {
        if (mMediaPlayer != null) {
            try {
                // Pulls in new frames only while playing, so a paused video keeps its last frame.
                if (mMediaPlayer.isPlaying()) {
                    mTexture.update();
                }
            } catch (Throwable thr) {
                thr.printStackTrace();
                // Any error from the player or the texture stops rendering and tracking instead of
                // failing on every later frame.
                stop();
            }
        }
        
        Quaternion q = mOrientationProvider.getOrientation(mQuaternion);
        // A null orientation leaves the camera where it was on the last frame.
        if (q != null) {
            setRotation(q);
        }
        
        // The scene is drawn only after the texture and the camera have been updated for this
        // frame.
        super.onRender(ellapsedRealtime, deltaTime);
    }
    
    private void setRotation(Quaternion q) {
        getCurrentCamera().setCameraOrientation(q);
    }
    
    public void stop() {
        stopRendering();
        mOrientationProvider.stopTracking();
    }
    
    public void updateMediaPlayer(MediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
        mTexture.updateMediaPlayer(mMediaPlayer);
    }
}
