/*
 * Executes one UPnP action per request against a renderer's MediaDevice and returns any answer in
 * a Bundle keyed by the EXTRA constants. The target is the device given to the constructor or,
 * when none was given, whichever renderer Dlna reports for the selected route at the moment of
 * each call. execute throws when the renderer is missing, the action is unknown or the renderer
 * fails. handle wraps execute for MediaRouter and turns the result or the exception message into
 * onResult or onError.
 */
package com.calvezo.player.dlna.controller.command;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;

import com.calvezo.player.dlna.controller.main.Dlna;
import com.calvezo.player.dlna.model.device.UpnpDevice;
import com.calvezo.util.Log;

import standin.MediaDevice;

/**
 * Turns route control requests into UPnP actions on a renderer: RenderingControl's volume (0..100)
 * and the AVTransport actions the remote player sends. The action is the intent's action; the
 * answer comes at once, on the calling thread.
 */
public class DlnaRouteControlRequestHandler {

    private static final String TAG = Log.makeLogTag(DlnaRouteControlRequestHandler.class);

    public static final String ACTION_GET_VOLUME = "GetVolume";
    public static final String ACTION_SET_VOLUME = "SetVolume";
    public static final String EXTRA_VOLUME_LEVEL = "VolumeLevel";
    public static final String ACTION_SET_URI = "SetAVTransportURI";
    public static final String EXTRA_URI = "CurrentURI";
    public static final String ACTION_PLAY = "Play";
    public static final String ACTION_PAUSE = "Pause";
    public static final String ACTION_STOP = "Stop";
    public static final String ACTION_SEEK = "Seek";
    public static final String EXTRA_TARGET = "Target";
    /** Answers the position and duration in ms, and the transport state (MediaDevice.State). */
    public static final String ACTION_GET_POSITION_INFO = "GetPositionInfo";
    public static final String EXTRA_POSITION = "RelTime";
    public static final String EXTRA_DURATION = "TrackDuration";
    public static final String EXTRA_TRANSPORT_STATE = "CurrentTransportState";

    /**
     * Null means the selected renderer is looked up afresh in every execute.
     */
    private final UpnpDevice mDevice;

    /** Addresses the renderer of the selected route. */
    public DlnaRouteControlRequestHandler() {
        this(null);
    }

    public DlnaRouteControlRequestHandler(final UpnpDevice device) {
        mDevice = device;
    }

    /**
     * Both outcomes go to the callback when it is non-null; a thrown RuntimeException is logged
     * and reported with a null data bundle instead of propagating.
     */
    public void handle(final Intent request, final MediaRouter.ControlRequestCallback callback) {
        try {
            final Bundle result = execute(request);
            if (callback != null) {
                callback.onResult(result);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "UPnP action " + request.getAction() + " failed: " + e.getMessage());
            if (callback != null) {
                callback.onError(e.getMessage(), null);
            }
        }
    }

    /**
     * Runs the request's action and returns its answer.
     * @throws RuntimeException when there is no renderer or it refuses the action.
     */
    public Bundle execute(final Intent request) {
        // A device fixed at construction always wins over the current route selection.
        final UpnpDevice device = mDevice != null ? mDevice : Dlna.getInstance().getSelectedRenderer();
        if (device == null) {
            throw new IllegalStateException("No renderer selected");
        }
        final MediaDevice renderer = device.getRenderer();
        final Bundle result = new Bundle();
        // String.valueOf keeps a null action out of the switch, which would throw on null; such an
        // action arrives as the text null and falls to the default branch.
        final String action = String.valueOf(request.getAction());
        switch (action) {
            case ACTION_GET_VOLUME:
                result.putInt(EXTRA_VOLUME_LEVEL, renderer.getVolume());
                break;
            case ACTION_SET_VOLUME:
                // Without the extra, the current volume is written back, so the level stays the
                // same.
                renderer.setVolume(request.getIntExtra(EXTRA_VOLUME_LEVEL, renderer.getVolume()));
                break;
            case ACTION_SET_URI:
                renderer.load(request.getStringExtra(EXTRA_URI));
                break;
            case ACTION_PLAY:
                renderer.play();
                break;
            case ACTION_PAUSE:
                renderer.pause();
                break;
            case ACTION_STOP:
                renderer.stop();
                break;
            case ACTION_SEEK:
                // A missing target seeks to 0.
                renderer.seek(request.getIntExtra(EXTRA_TARGET, 0));
                break;
            case ACTION_GET_POSITION_INFO:
                result.putInt(EXTRA_POSITION, renderer.getPosition());
                result.putInt(EXTRA_DURATION, renderer.getDuration());
                // The state is sent as its enum name, which DlnaPlayer compares with
                // MediaDevice.State.STOPPED.name().
                result.putString(EXTRA_TRANSPORT_STATE, renderer.getState().name());
                break;
            default:
                throw new IllegalStateException("Unknown action " + action);
        }
        return result;
    }
}
