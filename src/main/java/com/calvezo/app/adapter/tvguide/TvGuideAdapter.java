/*
 * Feeds a sticky-header list with one channel's programmes, grouping rows under one header per
 * calendar day and matching each row to a recording. setData supplies the programmes, while
 * setRecordingsData and addDummyRecordingsData keep a map of recordings keyed by start time, and
 * each of these setters refreshes the list. toggle keeps at most one programme expanded, and
 * getItemViewType turns that flag into one of two row layouts. getView gives each row's view
 * holder a decorator and a record handler and a play handler, all built from the programme and its
 * matched recording.
 */
package com.calvezo.app.adapter.tvguide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calvezo.app.R;
import com.calvezo.app.api.model.recording.Recording;
import com.calvezo.app.api.model.tvguide.Programme;
import com.calvezo.app.fragment.tvguide.OnTvGuideListClickListener;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class TvGuideAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * Row view types. getItemViewType must return a value from 0 to VIEW_TYPE_COUNT - 1 so the
     * ListView recycles expanded and collapsed rows separately.
     */
    private static final int VIEW_COLLAPSED = 0;
    private static final int VIEW_EXPANDED = 1;

    private static final int VIEW_TYPE_COUNT = 2;

    private final Context mContext;
    private final OnTvGuideListClickListener mOnTvGuideListClickListener;

    private List<Programme> mProgrammes;
    /**
     * Recordings keyed by programme start time. Null means there are no recordings, and
     * getRecording then returns null for every programme.
     */
    private Map<Date, Recording> mRecordings;

    /**
     * Only recordings with this channel id are kept by setRecordingsData.
     */
    private final int mChannelId;

    public TvGuideAdapter(Context context, int channelId, OnTvGuideListClickListener onTvGuideListClickListener) {
        mContext = Preconditions.checkNotNull(context);
        mChannelId = channelId;
        mOnTvGuideListClickListener = onTvGuideListClickListener;
    }

    public void setData(List<Programme> data) {
        mProgrammes = data;
        notifyDataSetChanged();
    }

    public void setRecordingsData(List<Recording> recordingsData) {
        // A null or empty list clears the map instead of building an empty one.
        if (recordingsData != null && !recordingsData.isEmpty()) {
            // Drops null entries and recordings that belong to other channels before indexing.
            List<Recording> filteredRecordings = FluentIterable
                    .from(recordingsData)
                    .filter(Predicates.notNull())
                    .filter(new Predicate<Recording>() {
                          @Override
                          public boolean apply(Recording input) {
                              return input.getChannelId() == mChannelId;
                          }
                      })
                    .toList();
            // uniqueIndex builds an immutable map keyed by start time. Two recordings with the
            // same start time make it throw IllegalArgumentException.
            mRecordings = Maps.uniqueIndex(
                    filteredRecordings,
                    new Function<Recording, Date>() {
                        @Override
                        public Date apply(Recording input) {
                            return input.getStartTime();
                        }
                    });
        } else { // no recordings
            mRecordings = null;
        }

        notifyDataSetChanged();
    }

    /**
     * Adds one recording without filtering by channel. ImmutableMap cannot be changed, so a new
     * map is built by copying the old one. If the start time is already present, build() throws
     * IllegalArgumentException.
     */
    public void addDummyRecordingsData(Recording recording) {
        Preconditions.checkNotNull(recording);

        if (mRecordings == null) {
            mRecordings = ImmutableMap.of(recording.getStartTime(), recording);
            notifyDataSetChanged();
        } else {
            mRecordings = ImmutableMap.<Date, Recording>builder()
                    .putAll(mRecordings)
                    .put(recording.getStartTime(), recording)
                    .build();
            notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public void toggle(int position) {
        // With no programmes there is nothing to toggle, but the list is still refreshed.
        if (mProgrammes == null) {
            notifyDataSetChanged();
            return;
        }

        final Programme item = mProgrammes.get(position);
        // The new state is read before the loop below clears every flag. For example, if row 3 is
        // expanded, toggle(3) leaves every row collapsed, while toggle(5) collapses row 3 and
        // expands row 5.
        final boolean state = !item.isExpanded();

        // make sure that only one item is expanded at one moment
        for (Programme currentItem : mProgrammes) {
            currentItem.setExpanded(false);
        }

        item.setExpanded(state);
        notifyDataSetChanged();
    }


    /**
     * Returns local midnight in the default time zone, so programmes on the same calendar day
     * share a header id.
     */
    private Date getStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    @Override
    public int getCount() {
        return mProgrammes == null ? 0 : mProgrammes.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return null instead of throwing. getHeaderId and getItemViewType
        // rely on this.
        return (mProgrammes != null && position >= 0 && position < mProgrammes.size())
                ? mProgrammes.get(position) : null;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.tv_guide_list_header, parent, false);
            // The holder is stored as the view's tag so that a recycled header view skips the view
            // lookups.
            convertView.setTag(new TvGuideListHeaderViewHolder(convertView));
        }

        final Programme programme = mProgrammes.get(position);

        TvGuideListHeaderViewHolder viewHolder = (TvGuideListHeaderViewHolder)convertView.getTag();
        viewHolder.bindData(programme, null);

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        Programme programme = (Programme)getItem(position);
        // The header id is the start-of-day time in milliseconds. For example, programmes starting
        // at 21:30 and 23:00 on the same day share one header, and a programme at 00:15 the next
        // day starts a new header.
        return programme == null ? 0 : getStartOfDay(programme.getStartTime()).getTime();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Programme programme = mProgrammes.get(position);

        // The layout is chosen only when inflating. A recycled convertView already has the right
        // layout because the ListView passes back views of the type that getItemViewType reports.
        if (convertView == null) {
            int layout = (getItemViewType(position) == VIEW_EXPANDED ) ?
                    R.layout.tv_guide_list_item_expanded : R.layout.tv_guide_list_item_collapsed;

            convertView = LayoutInflater.from(mContext).inflate(
                    layout, parent, false);
            convertView.setTag(new TvGuideListItemViewHolder(
                    convertView, mContext, programme.getChannelId()));
        }

        final Recording recording = getRecording(programme);
        // A programme without a recording gets a null status, and the decorator receives that
        // null.
        final Recording.Status recordingStatus = (recording == null) ? null : recording.getStatus();

        TvGuideListItemViewHolder viewHolder = (TvGuideListItemViewHolder)convertView.getTag();
        // The order of the handlers matters: the holder runs the first one for the record button
        // and the second one for the play button.
        viewHolder.bindData(programme,
                new TvGuideListItemDecorator(programme, recordingStatus, convertView, viewHolder),
                new TvGuideRecordHandler(programme, recording, this, mOnTvGuideListClickListener),
                new TvGuidePlayHandler(programme, recording, mOnTvGuideListClickListener));

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so the same id can refer to a different programme after
        // setData.
        return position;
    }

    @Override
    public int getViewTypeCount()
    {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        Programme item = (Programme)getItem(position);
        return (item != null && item.isExpanded()) ? VIEW_EXPANDED : VIEW_COLLAPSED;
    }

    public Recording getRecording(Programme programme) {
        // Date.equals compares milliseconds, so a recording matches only a programme with exactly
        // the same start time.
        return (mRecordings == null || programme == null) ? null : mRecordings.get(programme.getStartTime());
    }
}
