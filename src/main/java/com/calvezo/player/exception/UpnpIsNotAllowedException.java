/*
 * Exception whose message is the media_error_upnp_not_allowed string resource, handed to
 * PlayerException.
 */
package com.calvezo.player.exception;

import com.calvezo.player.R;

/**
 * The source may not be played on a remote (UPnP/cast) device.
 */
public class UpnpIsNotAllowedException extends PlayerException {

    public UpnpIsNotAllowedException() {
        super(R.string.media_error_upnp_not_allowed);
    }
}
