/*
 * Publishes one media route per UPnP renderer that discovery reports, and turns route volume
 * changes and control intents into requests to the renderer. Discovery callbacks add, replace or
 * remove devices in a copy-on-write list, and each change posts a full provider descriptor rebuilt
 * from that list on the UI handler. Discovery is resumed or paused as the router's discovery
 * request appears or goes away. A selected route controller polls the renderer volume and
 * republishes routes when the polled level differs from the selected route's volume. Route volume
 * runs 0..20, while the values exchanged with the renderer run 0..100.
 */
package com.calvezo.player.dlna.output;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.media.MediaRouteDescriptor;
import android.support.v7.media.MediaRouteDiscoveryRequest;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteProviderDescriptor;
import android.support.v7.media.MediaRouter;

import com.calvezo.player.dlna.controller.command.DlnaRouteControlRequestHandler;
import com.calvezo.player.dlna.controller.discovery.DeviceDiscoveryObserver;
import com.calvezo.player.dlna.controller.main.Dlna;
import com.calvezo.player.dlna.controller.renderer.RemotePlayerStateUpdater;
import com.calvezo.player.dlna.controller.service.UpnpServiceController;
import com.calvezo.player.dlna.model.device.OutputDevice;
import com.calvezo.player.dlna.model.device.UpnpDevice;
import com.calvezo.player.output.OutputDeviceManager;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DlnaMediaRouteProvider extends MediaRouteProvider implements DeviceDiscoveryObserver {

    private static final String DLNA_RENDERER_DESCRIPTION = "DLNA renderer";

    public static final String CATEGORY_DLNA_ROUTE = "com.calvezo.CATEGORY_DLNA_ROUTE";

    /**
     * Top of the route volume scale. A renderer percentage maps onto it proportionally: 55%
     * becomes round(11.0) = 11.
     */
    private static final int DLNA_ROUTE_MAX_VOLUME = 20;

    /**
     * Copy-on-write lets the posted publish task iterate a snapshot while discovery callbacks
     * modify the list on other threads.
     */
    private final CopyOnWriteArrayList<OutputDevice> mOutputDevices = Lists.newCopyOnWriteArrayList();

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the provider, so
     * posted publishes run on that thread.
     */
    private final Handler mUiHandler = new Handler();

    /**
     * Shared by every route and controller: the same level is published for all routes, and it
     * starts at the maximum.
     */
    private int mCurrentVolumeLevel = DLNA_ROUTE_MAX_VOLUME;

    public DlnaMediaRouteProvider(final Context context) {
        super(context);
    }

    /**
     * Resumes the UPnP service with the provider's context and registers for renderer callbacks,
     * which then drive route publication through addedDevice and removedDevice.
     */
    public void initialize() {
        final UpnpServiceController upnpServiceController = Dlna.getInstance().getUpnpServiceController();
        upnpServiceController.resume(getContext());
        upnpServiceController.getRendererDiscovery().addObserver(this);
    }

    /**
     * Clears every observer on renderer discovery, not only this provider, then pauses the
     * service.
     */
    public void release() {
        final UpnpServiceController upnpServiceController = Dlna.getInstance().getUpnpServiceController();
        upnpServiceController.getRendererDiscovery().clearObservers();
        upnpServiceController.pause();
    }

    @Override
    public void onDiscoveryRequestChanged(final MediaRouteDiscoveryRequest request) {
        super.onDiscoveryRequestChanged(request);
        // A non-null request means some router client wants discovery; null means none does.
        if (request != null) {
            initialize();
        } else {
            release();
        }
    }

    @Override
    public RouteController onCreateRouteController(final String routeId) {
        // The route id is not used, so each controller acts on the shared provider volume through
        // its own request handler.
        return new DlnaRouteController();
    }

    /**
     * Rebuilds the whole descriptor on each call, so removed devices drop out; an empty list
     * publishes a descriptor with no routes.
     */
    private void publishRoutes() {
        // Router is accessed from UI thread
        mUiHandler.post(new Runnable() {

            @Override
            public void run() {

                final MediaRouteProviderDescriptor.Builder mediaRouteProviderDescriptorBuilder = new MediaRouteProviderDescriptor.Builder();

                for (final OutputDevice currentDevice : mOutputDevices) {

                    final Bundle extras = new Bundle();
                    extras.putString("com.calvezo.player.output.MANUFACTURER", currentDevice.getManufacturer());
                    extras.putString("com.calvezo.player.output.MODEL_NUMBER", currentDevice.getModelNumber());

                    // The device UID becomes the route id, so a device that is replaced in place
                    // keeps the same route.
                    final MediaRouteDescriptor routeDescriptor = new MediaRouteDescriptor.Builder(currentDevice.getUID(), currentDevice.getFriendlyName())
                            .addControlFilters(getControlFilters())
                            .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                            .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                            .setVolumeMax(DLNA_ROUTE_MAX_VOLUME)
                            .setVolume(mCurrentVolumeLevel)
                            .setDescription(DLNA_RENDERER_DESCRIPTION)
                            .setExtras(extras)
                            .build();
                    mediaRouteProviderDescriptorBuilder.addRoute(routeDescriptor);
                }
                setDescriptor(mediaRouteProviderDescriptorBuilder.build());
            }
        });
    }

    /**
     * A single filter carrying the custom category, so only clients requesting this category match
     * these routes.
     */
    private List<IntentFilter> getControlFilters() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addCategory(CATEGORY_DLNA_ROUTE);
        return Lists.newArrayList(intentFilter);
    }

    @Override
    public synchronized void addedDevice(final UpnpDevice device) {
        if (device != null) {
            final int position = mOutputDevices.indexOf(device);
            if (position >= 0) {
                mOutputDevices.set(position, device);
            } else {
                mOutputDevices.add(device);
            }
            publishRoutes();
        }
    }

    @Override
    public void removedDevice(final UpnpDevice device) {
        // Publishes even when the device was not in the list.
        mOutputDevices.remove(device);
        publishRoutes();
    }

    public class DlnaRouteController extends MediaRouteProvider.RouteController {

        private DlnaRouteControlRequestHandler mControlRequestHandler = new DlnaRouteControlRequestHandler();
        private RendererVolumeUpdater mRendererVolumeUpdater;

        @Override
        public boolean onControlRequest(final Intent intent, final MediaRouter.ControlRequestCallback callback) {
            // Always returns true, claiming every intent; results arrive only through the
            // callback.
            mControlRequestHandler.handle(intent, callback);
            return true;
        }

        @Override
        public void onSelect() {
            startVolumeUpdater();
        }

        @Override
        public void onUnselect() {
            stopVolumeUpdater();
        }

        /**
         * Wraps a periodic GetVolume request in the updater; stopVolumeUpdater stops it again when
         * the route is unselected.
         */
        private void startVolumeUpdater() {

            final Runnable volumeUpdateRunnable = new Runnable() {

                @Override
                public void run() {

                    // Invoke "GetVolume" action periodically
                    final Intent intent = new Intent();
                    intent.setAction("GetVolume");

                    onControlRequest(intent, new MediaRouter.ControlRequestCallback() {

                        @Override
                        public void onResult(final Bundle data) {

                            if (data != null) {

                                // A missing level yields -1 and is ignored. Otherwise a 0..100
                                // level is scaled down: 37 becomes round(7.4) = 7.
                                final int volume = data.getInt("VolumeLevel", -1);
                                if (volume != -1) {

                                    mCurrentVolumeLevel = getAbsoluteVolumeLevel(volume);

                                    // Check current route
                                    final MediaRouter.RouteInfo routeInfo = OutputDeviceManager.getInstance().getSelectedRoute();
                                    // Republishes only when the selected route shows a different
                                    // volume, which avoids posting a new descriptor on every poll.
                                    if ((routeInfo != null) && (routeInfo.getVolume() != mCurrentVolumeLevel)) {
                                        publishRoutes();
                                    }
                                }
                            }
                        }
                    });
                }
            };

            mRendererVolumeUpdater = new RendererVolumeUpdater(volumeUpdateRunnable);
            mRendererVolumeUpdater.start();
        }

        private void stopVolumeUpdater() {
            if (mRendererVolumeUpdater != null) {
                mRendererVolumeUpdater.stop();
            }
        }

        @Override
        public void onSetVolume(final int volume) {

            // Convert absolute volume to 0..100 range for device
            mCurrentVolumeLevel = getNormalizedVolumeLevel(volume);
            // The router sees the clamped level before SetVolume is sent: onSetVolume(25) clamps
            // to 20, publishes 20, then sends 100.
            publishRoutes();
            setRemoteVolume(getRelativeVolumeLevel(mCurrentVolumeLevel));
        }

        @Override
        public void onUpdateVolume(final int delta) {
            // The delta is applied to the shared level and clamped, so 19 with a delta of +3
            // becomes 20 and is sent as 100.
            mCurrentVolumeLevel = getNormalizedVolumeLevel(mCurrentVolumeLevel + delta);
            publishRoutes();
            setRemoteVolume(getRelativeVolumeLevel(mCurrentVolumeLevel));
        }

        private void setRemoteVolume(final int volume) {
            final Intent intent = new Intent();
            intent.setAction("SetVolume");
            intent.putExtra("VolumeLevel", volume);
            // A null callback means any SetVolume result is not reported back.
            onControlRequest(intent, null);
        }

        /**
         * Clamps to 0..20, then scales to 0..100: 7 becomes 35.
         */
        private int getRelativeVolumeLevel(final int volume) {
            final double volumeDualPrecision = getNormalizedVolumeLevel(volume);
            return (int) Math.round((100.0 * volumeDualPrecision / DLNA_ROUTE_MAX_VOLUME));
        }

        private int getAbsoluteVolumeLevel(final int volume) {
            final double volumeDualPrecision = volume;
            // Rounds before clamping: 53 gives round(10.6) = 11, and 120 gives 24, which clamps to
            // 20.
            final double absoluteVolumeRaw = Math.round((DLNA_ROUTE_MAX_VOLUME * volumeDualPrecision / 100.0));
            return getNormalizedVolumeLevel((int) absoluteVolumeRaw);
        }

        private int getNormalizedVolumeLevel(final int volume) {
            // Keeps every level in 0..20, so negative values become 0.
            return Math.max(Math.min(volume, DLNA_ROUTE_MAX_VOLUME), 0);
        }

        private class RendererVolumeUpdater extends RemotePlayerStateUpdater {

            private RendererVolumeUpdater(final Runnable updateRunnable) {
                super(updateRunnable);
            }

            @Override
            protected boolean isReady() {
                // We can always get volume from renderer
                return true;
            }
        }
    }
}
