package com.calvezo.player.core.event;

import android.view.SurfaceHolder;

import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.PlaybackTimeline;
import com.calvezo.player.exception.PlayerException;
import com.calvezo.player.source.DataSource;

/**
 * Marker interface for player events.
 */
public interface PlayerEvent {

    /** Open event: DataSource is provided. */
    final class Open implements PlayerEvent {
        /**
         * The DataSource reference is kept as given, with no null check, so subscribers must cope
         * with a null source.
         */
        private final DataSource mDataSource;

        public Open(DataSource dataSource) {
            mDataSource = dataSource;
        }

        public DataSource getDataSource() {
            return mDataSource;
        }
    }

    /** Close event: the session is closed. */
    final class Close implements PlayerEvent {}

    /** DataSourceChanged event: DataSource is changed. */
    final class DataSourceChanged implements PlayerEvent {
        /**
         * Same shape as Open, but the bus dispatches by event class, so the two events reach
         * different subscribers although they carry the same data.
         */
        private final DataSource mDataSource;

        public DataSourceChanged(DataSource dataSource) {
            mDataSource = dataSource;
        }

        public DataSource getDataSource() {
            return mDataSource;
        }
    }

    /** Complete event: DataSource is processed to the end. */
    final class Complete implements PlayerEvent {
        /**
         * Carries the source that ran to its end, so a subscriber can compare it with the source
         * it currently holds.
         */
        private final DataSource mDataSource;

        public Complete(DataSource dataSource) {
            mDataSource = dataSource;
        }

        public DataSource getDataSource() {
            return mDataSource;
        }
    }

    /** TimelineReceived event: a playback timeline is received. */
    final class TimelineReceived implements PlayerEvent {
        /**
         * Received and Changed are separate classes, so a subscriber can treat the first timeline
         * apart from later updates.
         */
        private final PlaybackTimeline mTimeline;

        public TimelineReceived(PlaybackTimeline timeline) {
            mTimeline = timeline;
        }

        public PlaybackTimeline getTimeline() {
            return mTimeline;
        }
    }

    /** TimelineChanged event: the playback timeline is changed. */
    final class TimelineChanged implements PlayerEvent {
        private final PlaybackTimeline mTimeline;

        public TimelineChanged(PlaybackTimeline timeline) {
            mTimeline = timeline;
        }

        public PlaybackTimeline getTimeline() {
            return mTimeline;
        }
    }

    /** Error event: Any internal exceptions. */
    final class Error implements PlayerEvent {
        /**
         * The exception is stored as passed; nothing here rejects null.
         */
        private final PlayerException mException;

        public Error(PlayerException exception) {
            mException = exception;
        }

        public PlayerException getException() {
            return mException;
        }
    }

    /** VideoSizeChanged event: the video size is changed. */
    final class VideoSizeChanged implements PlayerEvent {
        /**
         * Width and height are stored exactly as passed; zero or negative values are not rejected.
         */
        private final int mWidth;
        private final int mHeight;

        public VideoSizeChanged(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }
    }

    /** StateChanged event: Fires when the playback state is changed. */
    final class StateChanged implements PlayerEvent {
        private final PlaybackState mNewState;
        private final PlaybackState mPreviousState;

        /**
         * Argument order is new state first, previous state second; swapping them inverts every
         * transition that subscribers see.
         */
        public StateChanged(PlaybackState newState, PlaybackState previousState) {
            mNewState = newState;
            mPreviousState = previousState;
        }

        public PlaybackState getPlaybackState() {
            return mNewState;
        }

        public PlaybackState getPreviousState() {
            return mPreviousState;
        }
    }

    /** SurfaceCreated event: Video view surface is created. */
    final class SurfaceCreated implements PlayerEvent {
        private final SurfaceHolder mSurfaceHolder;

        public SurfaceCreated(SurfaceHolder surfaceHolder) {
            mSurfaceHolder = surfaceHolder;
        }

        /**
         * Returns the same holder object that was passed in, not a copy.
         */
        public SurfaceHolder getSurfaceHolder() {
            return mSurfaceHolder;
        }
    }

    /**
     * SurfaceDestroyed event: Video view surface is destroyed.
     */
    final class SurfaceDestroyed implements PlayerEvent {
        private final SurfaceHolder mSurfaceHolder;

        public SurfaceDestroyed(SurfaceHolder surfaceHolder) {
            mSurfaceHolder = surfaceHolder;
        }

        public SurfaceHolder getSurfaceHolder() {
            return mSurfaceHolder;
        }
    }

    /** SurfaceChanged event: Video surface representation is changed (any change). */
    final class SurfaceChanged implements PlayerEvent {
        private final SurfaceHolder mSurfaceHolder;
        /**
         * Format, width and height are stored exactly as received, without validation.
         */
        private final int mFormat;
        private final int mWidth;
        private final int mHeight;

        public SurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            mSurfaceHolder = surfaceHolder;
            mFormat = format;
            mWidth = width;
            mHeight = height;
        }

        public SurfaceHolder getSurfaceHolder() {
            return mSurfaceHolder;
        }

        public int getFormat() {
            return mFormat;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }
    }

    /** BufferingStart event: Stream starts buffering. */
    final class BufferingStart implements PlayerEvent {}

    /** BufferingEnd event: Stream buffering is finished. */
    final class BufferingEnd implements PlayerEvent {}

    /** ConnectionChanged event: connection is suspended. */
    final class ConnectionSuspended implements PlayerEvent {}

    /** ConnectionChanged event: connection is restored. */
    final class ConnectionRestored implements PlayerEvent {}

    /** Scroll distance of a scroll gesture. */
    final class ScrollDistance implements PlayerEvent {
        /**
         * These are the per-callback deltas reported by GestureDetector.onScroll, not totals since
         * the gesture began.
         */
        private final float distanceX;
        private final float distanceY;

        public ScrollDistance(float distanceX, float distanceY) {
            this.distanceX = distanceX;
            this.distanceY = distanceY;
        }

        public float getDistanceX() {
            return distanceX;
        }

        public float getDistanceY() {
            return distanceY;
        }
    }

    /** Initializing event. */
    final class Initializing implements PlayerEvent {}
}
