/*
 * Turns a play click into a listener call, using the programme and recording captured when the row
 * was bound.
 */
package com.calvezo.app.adapter.tvguide;

import com.calvezo.app.adapter.AbstractViewHolder;
import com.calvezo.app.api.model.recording.Recording;
import com.calvezo.app.api.model.tvguide.Programme;
import com.calvezo.app.fragment.tvguide.OnTvGuideListClickListener;

import java.util.Date;

/**
 * The play button: plays the finished recording of the programme, or else the channel live while
 * the programme is on.
 */
public class TvGuidePlayHandler implements AbstractViewHolder.UserInteractionHandler {

    private final Programme mProgramme;
    private final Recording mRecording;
    private final OnTvGuideListClickListener mListener;

    /**
     * @param recording the programme's recording, or null
     */
    public TvGuidePlayHandler(Programme programme, Recording recording, OnTvGuideListClickListener listener) {
        mProgramme = programme;
        mRecording = recording;
        mListener = listener;
    }

    @Override
    public void handle() {
        // A finished recording wins over live play. When neither applies, such as a future
        // programme with no recording, the click does nothing. The time is read at click time, so
        // a row bound while its programme was on plays nothing once the programme has ended.
        if (mRecording != null && mRecording.getStatus() == Recording.Status.RECORDED) {
            mListener.onPlayRecording(mRecording);
        } else if (TvGuideListItemDecorator.isOnNow(mProgramme, new Date())) {
            mListener.onPlayChannel(mProgramme.getChannelId());
        }
    }
}
