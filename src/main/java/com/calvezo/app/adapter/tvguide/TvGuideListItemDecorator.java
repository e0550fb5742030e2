/*
 * Sets a guide row's look at bind time from three inputs: a programme, its recording status and
 * the current clock. decorate reads the time once, so the on-now mark, the ended test and the play
 * button all agree on the same instant. isOnNow is shared with TvGuidePlayHandler, so the visible
 * play button and what a click on it does follow one rule.
 */
package com.calvezo.app.adapter.tvguide;

import android.view.View;

import com.calvezo.app.R;
import com.calvezo.app.adapter.AbstractViewHolder;
import com.calvezo.app.api.model.recording.Recording;
import com.calvezo.app.api.model.tvguide.Programme;

import java.util.Date;

/**
 * Styles a guide row from its state: the programme on now is marked, the record button shows the
 * recording's status (or that the programme can still be recorded), and the play button shows
 * when there is something to play: the channel live, or the finished recording.
 */
public class TvGuideListItemDecorator implements AbstractViewHolder.ViewItemDecorator {

    private final Programme mProgramme;
    private final Recording.Status mRecordingStatus;
    private final View mRowView;
    private final TvGuideListItemViewHolder mViewHolder;

    /**
     * @param recordingStatus null when the programme has no recording
     */
    public TvGuideListItemDecorator(Programme programme, Recording.Status recordingStatus, View rowView,
                                    TvGuideListItemViewHolder viewHolder) {
        mProgramme = programme;
        mRecordingStatus = recordingStatus;
        mRowView = rowView;
        mViewHolder = viewHolder;
    }

    @Override
    public void decorate() {
        final Date now = new Date();
        final boolean onNow = isOnNow(mProgramme, now);
        // Ended means the end is at or before now. A programme ending at 21:00 has ended at
        // exactly 21:00, the same instant isOnNow stops being true.
        final boolean ended = !mProgramme.getEndTime().after(now);

        mRowView.setActivated(onNow);
        mViewHolder.getOnNowTextView().setVisibility(onNow ? View.VISIBLE : View.GONE);

        // A programme that is over can no longer be recorded.
        if (mRecordingStatus == null && ended) {
            mViewHolder.getRecordButton().setVisibility(View.GONE);
        } else {
            mViewHolder.getRecordButton().setVisibility(View.VISIBLE);
            mViewHolder.getRecordButton().setImageResource(getRecordButtonImage(mRecordingStatus));
        }

        // Play shows for the programme on now or for a finished recording, the same two cases
        // TvGuidePlayHandler acts on.
        mViewHolder.getPlayButton().setVisibility(
                onNow || mRecordingStatus == Recording.Status.RECORDED ? View.VISIBLE : View.GONE);
    }

    /**
     * True from the programme's start up to (not including) its end.
     */
    static boolean isOnNow(Programme programme, Date now) {
        // The start is inclusive and the end exclusive. For a programme from 20:00 to 21:00, a
        // time of 20:00 gives true and 21:00 gives false, so back-to-back programmes are never
        // both on now.
        return !programme.getStartTime().after(now) && programme.getEndTime().after(now);
    }

    private static int getRecordButtonImage(Recording.Status status) {
        if (status == null) {
            return R.drawable.ic_tvguide_record;
        }
        switch (status) {
            case QUEUED:
            case ACCEPTED:
                return R.drawable.ic_tvguide_record_scheduled;
            case RECORDING:
                return R.drawable.ic_tvguide_recording;
            case RECORDED:
                return R.drawable.ic_tvguide_recorded;
            // Every status not listed above gets the failed icon.
            default:
                return R.drawable.ic_tvguide_record_failed;
        }
    }
}
