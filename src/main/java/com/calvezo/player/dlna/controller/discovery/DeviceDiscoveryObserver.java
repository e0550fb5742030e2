/*
 * Callback pair that a RendererDiscovery calls as renderers appear and disappear, on the threads
 * that discovery runs on.
 */
package com.calvezo.player.dlna.controller.discovery;

import com.calvezo.player.dlna.model.device.UpnpDevice;

/**
 * Told of devices found and lost by a discovery; called on the discovery's threads.
 */
public interface DeviceDiscoveryObserver {

    void addedDevice(UpnpDevice device);

    void removedDevice(UpnpDevice device);
}
