/*
 * Process-wide singleton, created eagerly, that owns the one UpnpServiceController;
 * getSelectedRenderer asks that controller's discovery for the device matching the route selected
 * in OutputDeviceManager.
 */
package com.calvezo.player.dlna.controller.main;

import com.calvezo.player.dlna.controller.service.UpnpServiceController;
import com.calvezo.player.dlna.model.device.UpnpDevice;
import com.calvezo.player.output.OutputDeviceManager;

/**
 * Entry point to DLNA: the UPnP service and the renderers it finds.
 */
public final class Dlna {

    private static final Dlna INSTANCE = new Dlna();

    private final UpnpServiceController mUpnpServiceController = new UpnpServiceController();

    private Dlna() {
    }

    public static Dlna getInstance() {
        return INSTANCE;
    }

    public UpnpServiceController getUpnpServiceController() {
        return mUpnpServiceController;
    }

    /**
     * @return the renderer of the selected route, or null when that route is no known renderer.
     */
    public UpnpDevice getSelectedRenderer() {
        // Null both when no route is selected and when the selected route matches no discovered
        // renderer, for example after stop has cleared them.
        return mUpnpServiceController.getRendererDiscovery()
                .findDevice(OutputDeviceManager.getInstance().getSelectedRoute());
    }
}
