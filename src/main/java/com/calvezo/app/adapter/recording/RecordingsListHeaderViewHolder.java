/*
 * Binds one day header of the recordings list from a recording; the decorator and handlers passed
 * to bindData are ignored.
 */
package com.calvezo.app.adapter.recording;

import android.view.View;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.adapter.AbstractViewHolder;
import com.calvezo.app.api.model.recording.Recording;

import java.text.DateFormat;

/**
 * Sticky day header of the recordings list: the day the recording starts on.
 */
final class RecordingsListHeaderViewHolder extends AbstractViewHolder<Recording> {

    private TextView mDayView;

    RecordingsListHeaderViewHolder(View view) {
        super(view);
    }

    @Override
    protected void initViews(View view) {
        mDayView = (TextView) view.findViewById(R.id.recordings_list_header_day);
    }

    @Override
    protected void bindData(Recording recording, ViewItemDecorator decorator, UserInteractionHandler... handlers) {
        // Uses the default locale's full date style, weekday included, without the time of day.
        // Every recording starting on the same day gives the same text.
        mDayView.setText(DateFormat.getDateInstance(DateFormat.FULL).format(recording.getStartTime()));
    }
}
