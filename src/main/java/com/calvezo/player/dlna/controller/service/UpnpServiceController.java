/*
 * Guards renderer discovery with a resumed flag, so resume and pause start or stop the search only
 * on a real transition; both are synchronized, so concurrent calls cannot start it twice.
 */
package com.calvezo.player.dlna.controller.service;

import android.content.Context;

import com.calvezo.player.dlna.controller.discovery.RendererDiscovery;
import com.calvezo.util.Log;

/**
 * Runs the UPnP service: resume starts the renderer search, pause stops it. Both may be called
 * repeatedly.
 */
public class UpnpServiceController {

    private static final String TAG = Log.makeLogTag(UpnpServiceController.class);

    private final RendererDiscovery mRendererDiscovery = new RendererDiscovery();

    private boolean mResumed;

    public synchronized void resume(final Context context) {
        if (!mResumed) {
            Log.d(TAG, "UPnP service resumed");
            mResumed = true;
            mRendererDiscovery.start();
        }
    }

    public synchronized void pause() {
        if (mResumed) {
            Log.d(TAG, "UPnP service paused");
            mResumed = false;
            // Stopping also forgets the renderers found, so getSelectedRenderer returns null until
            // a later resume finds them again.
            mRendererDiscovery.stop();
        }
    }

    public RendererDiscovery getRendererDiscovery() {
        return mRendererDiscovery;
    }
}
