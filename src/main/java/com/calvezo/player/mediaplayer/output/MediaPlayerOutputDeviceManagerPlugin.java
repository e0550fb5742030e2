/*
 * Decides whether ordinary, non-360 streams can be played by the local media player and supplies
 * the objects that play them. The owner asks supports() with a data source and a media route, and
 * on a match uses getPlayerFactory() to build players and getOutputDeviceController() for the
 * single controller made in the constructor. No route provider is supplied.
 */
package com.calvezo.player.mediaplayer.output;

import android.content.Context;
import android.os.Build;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouter;

import com.calvezo.player.core.factory.PlayerFactory;
import com.calvezo.player.mediaplayer.factory.MediaPlayerFactory;
import com.calvezo.player.output.OutputDeviceController;
import com.calvezo.player.output.OutputDeviceManagerPlugin;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.Stream;
import com.calvezo.player.util.StreamUtils;
import com.google.common.base.Preconditions;

import de.greenrobot.event.EventBus;

public class MediaPlayerOutputDeviceManagerPlugin implements OutputDeviceManagerPlugin {
    // fields:
    private final OutputDeviceController mOutputDeviceController;
    
    // constructors:
    public MediaPlayerOutputDeviceManagerPlugin() {
        // Created once per plugin, so every caller of getOutputDeviceController() shares this same
        // controller instance.
        mOutputDeviceController = new MediaPlayerOutputDeviceController();
    }
    
    @Override
    public String getControlCategory() {
        // The 360 plugin returns the same category string, so both plugins serve the same local
        // route category.
        return "com.calvezo.CATEGORY_LOCAL_ROUTE";
    }
    
    @Override
    public PlayerFactory getPlayerFactory(Context context, EventBus eventBus, DataSource dataSource) {
        return new MediaPlayerFactory(context, eventBus, dataSource);
    }
    
    @Override
    public OutputDeviceController getOutputDeviceController() {
        return mOutputDeviceController;
    }
    
    @Override
    public MediaRouteProvider getMediaRouteProvider() {
        // Returning null means this plugin adds no route provider of its own and relies on routes
        // that exist already.
        return null;
    }
    
    @Override
    public boolean supports(DataSource dataSource, MediaRouter.RouteInfo outputDevice) {
        Preconditions.checkNotNull(dataSource, "Specified data source may not be null!");
        Preconditions.checkNotNull(outputDevice, "Specified route source may not be null!");
        // The protocol comes only from the stream URL, so the URL decides it, not the stream's
        // other fields.
        Stream.StreamProtocol streamProtocol = StreamUtils.getStreamProtocolFromUrl(dataSource.getStream().getUrl());
        // All four checks must pass: a local route, not RTMP, not HLS before Honeycomb, and not a
        // 360 stream. For example, an HLS URL on a local route gives false below Honeycomb and
        // true from Honeycomb on, as long as the stream is not 360.
        return outputDevice.getPlaybackType() == MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL
                && !streamProtocol.equals(Stream.StreamProtocol.RTMP)
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB || !streamProtocol.equals(Stream.StreamProtocol.HLS))
                && !dataSource.getStream().is360();
    }
}
