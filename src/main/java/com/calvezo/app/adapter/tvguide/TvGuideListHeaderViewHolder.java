/*
 * Binds one day header of the TV guide from a programme; the decorator and handlers passed to
 * bindData are ignored.
 */
package com.calvezo.app.adapter.tvguide;

import android.view.View;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.adapter.AbstractViewHolder;
import com.calvezo.app.api.model.tvguide.Programme;

import java.text.DateFormat;

/**
 * Sticky day header of the TV guide: the day the programme starts on.
 */
final class TvGuideListHeaderViewHolder extends AbstractViewHolder<Programme> {

    private TextView mDayView;

    TvGuideListHeaderViewHolder(View view) {
        super(view);
    }

    @Override
    protected void initViews(View view) {
        mDayView = (TextView) view.findViewById(R.id.tv_guide_list_header_day);
    }

    @Override
    protected void bindData(Programme programme, ViewItemDecorator decorator, UserInteractionHandler... handlers) {
        // Uses the default locale's full date style, without the time of day. Every programme
        // starting on the same day gives the same header text.
        mDayView.setText(DateFormat.getDateInstance(DateFormat.FULL).format(programme.getStartTime()));
    }
}
