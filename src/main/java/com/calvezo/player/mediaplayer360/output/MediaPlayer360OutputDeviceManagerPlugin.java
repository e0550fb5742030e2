/*
 * Chooses the 360 sphere player for local routes and supplies its factory and controller.
 * supports() accepts only 360 HLS streams on a local route, and only when the device reports
 * OpenGL ES 2.0 or later. The non-360 plugin rejects every 360 stream, so the two plugins split
 * local playback between them.
 */
package com.calvezo.player.mediaplayer360.output;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouter;

import com.calvezo.player.core.factory.PlayerFactory;
import com.calvezo.player.mediaplayer360.factory.MediaPlayer360Factory;
import com.calvezo.player.output.OutputDeviceController;
import com.calvezo.player.output.OutputDeviceManagerPlugin;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.Stream;
import com.calvezo.player.util.StreamUtils;
import com.google.common.base.Preconditions;

import de.greenrobot.event.EventBus;

public class MediaPlayer360OutputDeviceManagerPlugin
        implements OutputDeviceManagerPlugin {
    // fields:
    private final OutputDeviceController mOutputDeviceController;
    
    private final Context mContext;
    
    // constructors:
    public MediaPlayer360OutputDeviceManagerPlugin(Context context) {
        // The context is kept only for the OpenGL version check that supports() makes.
        mContext = context;
        mOutputDeviceController = new MediaPlayer360OutputDeviceController();
    }
    
    @Override
    public String getControlCategory() {
        return "com.calvezo.CATEGORY_LOCAL_ROUTE";
    }
    
    @Override
    public PlayerFactory getPlayerFactory(Context context, EventBus eventBus, DataSource dataSource) {
        return new MediaPlayer360Factory(context, eventBus, dataSource);
    }
    
    @Override
    public OutputDeviceController getOutputDeviceController() {
        return mOutputDeviceController;
    }
    
    @Override
    public MediaRouteProvider getMediaRouteProvider() {
        // Gives no route provider of its own, just like the plain plugin.
        return null;
    }
    
    @Override
    public boolean supports(DataSource dataSource, MediaRouter.RouteInfo outputDevice) {
        Preconditions.checkNotNull(dataSource, "Specified data source may not be null!");
        Preconditions.checkNotNull(outputDevice, "Specified route source may not be null!");
        Stream.StreamProtocol streamProtocol = StreamUtils.getStreamProtocolFromUrl(dataSource.getStream().getUrl());
        // For example, an HLS 360 URL on a local route on a GLES 3.0 device gives true. The same
        // stream flagged as not 360 gives false here but may be accepted by the plain plugin.
        return hasOpenGLES20(mContext)
                && outputDevice.getPlaybackType() == MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL
                && !streamProtocol.equals(Stream.StreamProtocol.RTMP)
                && streamProtocol.equals(Stream.StreamProtocol.HLS)
                && dataSource.getStream().is360();
    }
    
    private boolean hasOpenGLES20(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 is version 2.0
        // and any later version passes.
        return info.reqGlEsVersion >= 0x20000;
    }
}
