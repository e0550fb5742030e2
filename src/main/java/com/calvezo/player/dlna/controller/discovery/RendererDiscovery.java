/*
 * Receives renderer arrivals and departures from the UPnP control point, keeps each one as an
 * UpnpDevice keyed by its id, and forwards every change to all observers. Both collections are
 * concurrent, so control point threads and callers can use them at once. stop ends the search and
 * empties the map without telling observers.
 */
package com.calvezo.player.dlna.controller.discovery;

import android.support.v7.media.MediaRouter;

import com.calvezo.player.dlna.model.device.UpnpDevice;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import standin.MediaDevice;
import standin.upnp.UpnpControlPoint;

/**
 * Media renderers found by the UPnP search, handed to its observers. A new observer is told of the
 * renderers already known.
 */
public class RendererDiscovery implements UpnpControlPoint.Listener {

    private final Set<DeviceDiscoveryObserver> mObservers = new CopyOnWriteArraySet<>();

    private final Map<String, UpnpDevice> mDevices = new ConcurrentHashMap<>();

    public void addObserver(final DeviceDiscoveryObserver observer) {
        // Only a newly added observer is replayed the known devices; adding the same observer
        // twice replays nothing.
        if (mObservers.add(observer)) {
            for (final UpnpDevice device : mDevices.values()) {
                observer.addedDevice(device);
            }
        }
    }

    public void clearObservers() {
        mObservers.clear();
    }

    /**
     * The renderer published as the given route (its id ends with the device UID), or null.
     */
    public UpnpDevice findDevice(final MediaRouter.RouteInfo route) {
        if (route != null) {
            for (final UpnpDevice device : mDevices.values()) {
                // A route id matches on equality or on a colon-prefixed suffix, so a route id such
                // as provider:abc is found for a device whose UID is abc.
                if (route.getId().equals(device.getUID()) || route.getId().endsWith(":" + device.getUID())) {
                    return device;
                }
            }
        }
        return null;
    }

    /** Starts the search on the network. */
    public void start() {
        UpnpControlPoint.getInstance().search(this);
    }

    /** Stops the search and forgets the renderers found: the next search finds them again. */
    public void stop() {
        UpnpControlPoint.getInstance().stopSearch(this);
        mDevices.clear();
    }

    @Override
    public void deviceAdded(final MediaDevice renderer) {
        final UpnpDevice device = new UpnpDevice(renderer);
        // Keyed by the UID, which is the renderer id, so deviceRemoved can remove the entry with
        // renderer.getId().
        mDevices.put(device.getUID(), device);
        for (final DeviceDiscoveryObserver observer : mObservers) {
            observer.addedDevice(device);
        }
    }

    @Override
    public void deviceRemoved(final MediaDevice renderer) {
        final UpnpDevice device = mDevices.remove(renderer.getId());
        if (device != null) {
            for (final DeviceDiscoveryObserver observer : mObservers) {
                observer.removedDevice(device);
            }
        }
    }
}
