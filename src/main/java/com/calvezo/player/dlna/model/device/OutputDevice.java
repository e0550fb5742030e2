/*
 * Abstract playback target described by UID, name, manufacturer and model. Equality and hashing
 * use only the UID and are final, so no subclass can change that rule, and devices act as map or
 * set keys by UID.
 */
package com.calvezo.player.dlna.model.device;

/**
 * A device that can play media for the app. Two devices are the same when their UIDs are.
 */
public abstract class OutputDevice {

    public abstract String getUID();

    public abstract String getFriendlyName();

    public abstract String getManufacturer();

    public abstract String getModelNumber();

    @Override
    public final boolean equals(Object o) {
        return o instanceof OutputDevice && getUID().equals(((OutputDevice) o).getUID());
    }

    @Override
    public final int hashCode() {
        return getUID().hashCode();
    }

    @Override
    public String toString() {
        return getFriendlyName() + " (" + getUID() + ")";
    }
}
