package com.calvezo.player.controller.overlay.event;

import com.calvezo.player.controller.overlay.OverlayController;
import com.calvezo.player.source.Stream;

/**
 * A user input events list for Overlay Controller.
 */
public interface OverlayControllerEvent {
    /**
     * Defines whether video is shown in fullscreen mode.
     */
    public static final class FullscreenChanged {
        private final boolean mIsFullscreen;

        public FullscreenChanged(final boolean isFullscreen) {
            mIsFullscreen = isFullscreen;
        }

        public boolean isFullscreen() {
            return mIsFullscreen;
        }
    }

    /**
     * Defines whether video preview is shown.
     */
    public static final class IsPreviewChanged {}

    /**
     * Marks the event of the overlay layer change.
     */
    public static final class LayerChanged {
        private final OverlayController.Layer mLayer;

        public LayerChanged(final OverlayController.Layer layer) {
            mLayer = layer;
        }

        public OverlayController.Layer getLayer() {
            return mLayer;
        }
    }

    /**
     * Marks the event of quality change.
     */
    public static final class QualityChanged {
        private final Stream.StreamQuality mQuality;

        public QualityChanged(final Stream.StreamQuality quality){
            mQuality = quality;
        }

        public Stream.StreamQuality getQuality(){
            return mQuality;
        }
    }

    /**
     * Posted to close the overlay. It carries no data, so receivers react to the type alone.
     */
    public static final class Close {}

    /**
     * Marks the event of the record start.
     */
    public static final class RecordStart {
        private final long mStartTime;

        public RecordStart(){
            // Wall-clock time in milliseconds, taken when the event is constructed, not when a
            // subscriber receives it.
            mStartTime = System.currentTimeMillis();
        }

        public long getStartTime() {
            return mStartTime;
        }
    }

    /**
     * Marks the event of the record stop.
     */
    public static final class RecordStop {
        private final long mStopTime;

        public RecordStop(){
            // Stamped at construction like RecordStart, so stop time minus start time gives the
            // recording length in milliseconds.
            mStopTime = System.currentTimeMillis();
        }

        public long getStopTime() {
            return mStopTime;
        }
    }
}
