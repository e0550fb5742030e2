/*
 * Sends player analytics for one VideoPlayerFragment. It registers itself as a listener on attach,
 * turns open, first-play, error and close events into named events, and hands them to EventLog
 * with details about the content, stream, player class and output route. It keeps the last opened
 * DataSource and a started flag that resets with every open, so each opened source reports at most
 * one start. The application context it keeps outlives the fragment, so sending still works after
 * detach, when only the remembered source is reported.
 */
package com.calvezo.app.eventlog;

import android.content.Context;
import android.support.v7.media.MediaRouter;

import com.calvezo.player.PlayerPlugin;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.output.OutputDeviceManager;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.DataSourceIdentity;
import com.calvezo.player.source.Stream;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the playback of one player fragment to the event log: "open" when a source opens,
 * "start" when it first plays, "error" and "close".
 */
public class PlayerMonitoringPlugin implements PlayerPlugin, PlayerEventListener.Open,
        PlayerEventListener.StateChanged, PlayerEventListener.Error, PlayerEventListener.Close {
    public static final String NAMESPACE = "player";
    public static final String EVENT_OPEN = "open";
    public static final String EVENT_START = "start";
    public static final String EVENT_ERROR = "error";
    public static final String EVENT_CLOSE = "close";

    private Context mContext;
    private VideoPlayerFragment mFragment;
    private DataSource mDataSource;
    private boolean mStarted;

    @Override
    public void onAttach(VideoPlayerFragment fragment) {
        mContext = fragment.getActivity().getApplicationContext();
        mFragment = fragment;
        fragment.addListener(this);
    }

    @Override
    public void onDetach(VideoPlayerFragment fragment) {
        fragment.removeListener(this);
        mFragment = null;
    }

    @Override
    public void onEventMainThread(PlayerEvent.Open event) {
        mDataSource = event.getDataSource();
        // A new source may start again, so the first PLAYING after this open sends one start.
        mStarted = false;
        send(EVENT_OPEN);
    }

    @Override
    public void onEventMainThread(PlayerEvent.StateChanged event) {
        // Later PLAYING states, such as after a pause, send nothing until the next open.
        if (event.getPlaybackState() == PlaybackState.PLAYING && !mStarted) {
            mStarted = true;
            send(EVENT_START);
        }
    }

    @Override
    public void onEventMainThread(PlayerEvent.Error event) {
        send(EVENT_ERROR);
    }

    @Override
    public void onEventMainThread(PlayerEvent.Close event) {
        send(EVENT_CLOSE);
        // Cleared only after sending, so the close event still carries the source.
        mDataSource = null;
    }

    /**
     * Builds the form fields for one event. Every field but the name is added only when its value
     * exists, so events from a detached plugin, or for a source without identity or stream, carry
     * fewer fields.
     */
    private void send(String name) {
        final Map<EventLogModel.EventParam, String> params = new HashMap<>();
        params.put(EventLogModel.EventParam.NAME, name);
        // The fragment's source is the newest (an open that failed still set it); after a close
        // it is gone, so the last opened one is reported.
        DataSource dataSource = mFragment == null ? null : mFragment.getDataSource();
        if (dataSource == null) {
            dataSource = mDataSource;
        }
        if (dataSource != null) {
            final DataSourceIdentity identity = dataSource.getIdentity();
            if (identity != null) {
                params.put(EventLogModel.EventParam.CONTENT_ID, String.valueOf(identity.getContentId()));
                params.put(EventLogModel.EventParam.CONTENT_TYPE, identity.getContentType());
            }
            final Stream stream = dataSource.getStream();
            if (stream != null) {
                params.put(EventLogModel.EventParam.QUALITY, String.valueOf(stream.getQuality()));
                params.put(EventLogModel.EventParam.STREAM_URL, stream.getUrl());
            }
        }
        final Class<?> playerClass = mFragment == null ? null : mFragment.getPlayerClass();
        if (playerClass != null) {
            params.put(EventLogModel.EventParam.PLAYER_IMPL, playerClass.getSimpleName());
        }
        // The route comes from the app-wide output device manager, not from the fragment, so it is
        // reported even after detach.
        final MediaRouter.RouteInfo route = OutputDeviceManager.getInstance().getSelectedRoute();
        if (route != null) {
            params.put(EventLogModel.EventParam.RENDERER_MODEL, route.getName());
        }
        EventLog.sendEvent(mContext, NAMESPACE, params);
    }
}
