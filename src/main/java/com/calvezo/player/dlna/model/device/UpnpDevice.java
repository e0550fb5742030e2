/*
 * Wraps one MediaDevice and reads every OutputDevice property straight from it, so the UID is the
 * renderer id. RendererDiscovery keys its map by that id, and DlnaRouteControlRequestHandler sends
 * its actions to getRenderer().
 */
package com.calvezo.player.dlna.model.device;

import standin.MediaDevice;

/**
 * A UPnP media renderer found on the network.
 */
public class UpnpDevice extends OutputDevice {

    private final MediaDevice mRenderer;

    public UpnpDevice(final MediaDevice renderer) {
        mRenderer = renderer;
    }

    public MediaDevice getRenderer() {
        return mRenderer;
    }

    @Override
    public String getUID() {
        return mRenderer.getId();
    }

    @Override
    public String getFriendlyName() {
        return mRenderer.getName();
    }

    @Override
    public String getManufacturer() {
        return mRenderer.getManufacturer();
    }

    @Override
    public String getModelNumber() {
        return mRenderer.getModel();
    }
}
