/*
 * Callbacks from the guide's rows to the screen that holds them; only onRecordProgramme answers
 * back, later, through OnRecordedListener.
 */
package com.calvezo.app.fragment.tvguide;

import com.calvezo.app.api.model.recording.Recording;
import com.calvezo.app.api.model.tvguide.Programme;

/**
 * What the TV guide's row buttons ask of the guide screen.
 */
public interface OnTvGuideListClickListener {

    /**
     * Told the recording the backend scheduled.
     */
    interface OnRecordedListener {
        /**
         * In AbstractTvGuideFragment only a successful schedule reaches it; failures end in a
         * toast.
         */
        void onRecorded(Recording recording);
    }

    /**
     * Schedules a recording of the programme; the listener hears of it once the backend has it.
     */
    void onRecordProgramme(Programme programme, OnRecordedListener listener);

    /**
     * The programme already has this recording.
     */
    void onManageRecording(Recording recording);

    /**
     * Plays the channel live.
     */
    void onPlayChannel(int channelId);

    /**
     * Plays a recorded programme.
     */
    void onPlayRecording(Recording recording);
}
