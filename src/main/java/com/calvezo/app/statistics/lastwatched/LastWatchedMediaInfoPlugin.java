/*
 * Drives one LastWatchedMediaInfoTracker from player events: Open selects the content unit,
 * StateChanged opens and closes watch spans, TimelineChanged records the duration, and Close or
 * detach ends the unit. At most one unit is tracked at a time, and finishTracking persists and
 * removes it before another takes its place.
 */
package com.calvezo.app.statistics.lastwatched;

import com.calvezo.player.PlayerPlugin;
import com.calvezo.player.PlayerPluginFactory;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.source.DataSource;

/**
 * Joins a player fragment to a {@link LastWatchedMediaInfoTracker}: each opened content source
 * gets a tracking unit, playing starts its watch time, leaving PLAYING fixates it and writes the
 * last watched item to the media-info provider.
 */
public class LastWatchedMediaInfoPlugin implements PlayerPlugin, PlayerEventListener.Open,
        PlayerEventListener.StateChanged, PlayerEventListener.TimelineChanged, PlayerEventListener.Close {
    private final LastWatchedMediaInfoTracker mTracker = new LastWatchedMediaInfoTracker();
    private LastWatchedMediaInfoTrackingUnit mTrackingUnit;

    @Override
    public void onAttach(VideoPlayerFragment fragment) {
        // Registers for all four listener interfaces at once; events stop only with onDetach.
        fragment.addListener(this);
    }

    @Override
    public void onDetach(VideoPlayerFragment fragment) {
        fragment.removeListener(this);
        // Ends tracking here as well, so watched time is written even when the fragment goes away
        // without a Close event.
        finishTracking();
    }

    @Override
    public void onEventMainThread(PlayerEvent.Open event) {
        final DataSource dataSource = event.getDataSource();
        // Ads and placeholders carry no content id. A re-open of the same content (quality
        // switch, seek after completion) keeps its unit.
        if (dataSource == null || dataSource.getIdentity() == null || dataSource.getIdentity().getContentId() < 0
                || (mTrackingUnit != null && dataSource.getIdentity().equals(mTrackingUnit.getDataSource().getIdentity()))) {
            return;
        }
        // Persists and drops the previous content's unit before the new one is added, so this
        // plugin never has two units in the tracker.
        finishTracking();
        mTrackingUnit = new LastWatchedMediaInfoTrackingUnit(dataSource);
        mTracker.add(mTrackingUnit);
    }

    @Override
    public void onEventMainThread(PlayerEvent.StateChanged event) {
        // PAUSED to PLAYING starts a span, PLAYING to PAUSED or BUFFERING persists it, and PAUSED
        // to BUFFERING does nothing.
        if (event.getPlaybackState() == PlaybackState.PLAYING) {
            mTracker.fixateStartWatchTime();
        } else if (event.getPreviousState() == PlaybackState.PLAYING) {
            persist();
        }
    }

    @Override
    public void onEventMainThread(PlayerEvent.TimelineChanged event) {
        // Only positive durations count, so a live or not-yet-known timeline (0) never erases a
        // duration already set.
        if (mTrackingUnit != null && event.getTimeline().getDuration() > 0) {
            mTrackingUnit.setDuration(event.getTimeline().getDuration());
        }
    }

    @Override
    public void onEventMainThread(PlayerEvent.Close event) {
        finishTracking();
    }

    private void persist() {
        mTracker.fixateWatchTime();
        // Writes only when isDirty is true.
        if (mTracker.isDirty()) {
            mTracker.persistLastWatchedMediaInfo();
        }
    }

    private void finishTracking() {
        // The null check means that repeated calls, such as Close followed by onDetach, write and
        // remove the unit only once.
        if (mTrackingUnit != null) {
            persist();
            mTracker.remove(mTrackingUnit);
            mTrackingUnit = null;
        }
    }

    /**
     * Gives every player fragment its own plugin.
     */
    public static class Factory implements PlayerPluginFactory {
        @Override
        public PlayerPlugin create() {
            return new LastWatchedMediaInfoPlugin();
        }
    }
}
