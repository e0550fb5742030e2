/*
 * Turns a record click into one of two listener calls, chosen by whether a recording was known
 * when the row was bound.
 */
package com.calvezo.app.adapter.tvguide;

import com.calvezo.app.adapter.AbstractViewHolder;
import com.calvezo.app.api.model.recording.Recording;
import com.calvezo.app.api.model.tvguide.Programme;
import com.calvezo.app.fragment.tvguide.OnTvGuideListClickListener;

/**
 * The record button: schedules a recording of the programme and marks the row as soon as the
 * backend has it, or, when the programme already has a recording, hands that on to be managed.
 */
public class TvGuideRecordHandler implements AbstractViewHolder.UserInteractionHandler {

    private final Programme mProgramme;
    private final Recording mRecording;
    private final TvGuideAdapter mAdapter;
    private final OnTvGuideListClickListener mListener;

    /**
     * @param recording the programme's recording, or null
     */
    public TvGuideRecordHandler(Programme programme, Recording recording, TvGuideAdapter adapter,
                                OnTvGuideListClickListener listener) {
        mProgramme = programme;
        mRecording = recording;
        mAdapter = adapter;
        mListener = listener;
    }

    @Override
    public void handle() {
        // Any known recording, whatever its status, goes to onManageRecording rather than being
        // scheduled again.
        if (mRecording != null) {
            mListener.onManageRecording(mRecording);
        } else {
            // The listener does the scheduling and calls back with the recording it got. The
            // handler then hands that recording to the adapter through addDummyRecordingsData.
            mListener.onRecordProgramme(mProgramme, new OnTvGuideListClickListener.OnRecordedListener() {
                @Override
                public void onRecorded(Recording recording) {
                    mAdapter.addDummyRecordingsData(recording);
                }
            });
        }
    }
}
