/*
 * Types of statistics events. MediaOpen is abstract, so only concrete kinds such as RecordingOpen
 * can be created, and each kind carries its own payload.
 */
package com.calvezo.app.statistics.event;

import com.calvezo.app.api.model.recording.Recording;

/**
 * Statistics events about media, posted on the default EventBus.
 */
public interface MediaEvent {

    /** Media was opened for watching. */
    abstract class MediaOpen implements MediaEvent {

        /** A recording was opened; the recording may be null. */
        public static final class RecordingOpen extends MediaOpen {
            /**
             * Fixed at construction; the event carries no other state.
             */
            private final Recording mRecording;

            public RecordingOpen(Recording recording) {
                mRecording = recording;
            }

            public Recording getRecording() {
                return mRecording;
            }
        }
    }
}
