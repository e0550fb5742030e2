/*
 * Feeds a sticky-header list with recordings, grouping rows under headers keyed by the local
 * midnight of each recording's start. setData filters the incoming list and stores storage info,
 * and invalidateDownloadsCache merges download state that getView looks up by each recording's
 * download ID. Each row binding creates a new decorator and new download, delete and restore
 * handlers. The delete and restore handlers receive this adapter so they can call notifyRemoved,
 * notifyRemovedFromServer or notifyRemovedFromDevice, which change the list or the storage totals
 * and refresh the views. A listener set with setRecordingDeletedListener is told about each
 * removal that notifyRemoved performs.
 */
package com.calvezo.app.adapter.recording;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calvezo.app.R;
import com.calvezo.app.api.model.recording.Recording;
import com.calvezo.app.api.model.recording.StorageInfo;
import com.calvezo.app.download.model.DownloadInfo;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Adapter to manage metadata of recordings.
 * This adapter acts as a controller and a facade for underlying data, data source, views
 * and data decorators.
 */
public class RecordingsAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * Holds only the recordings that filterData kept. It is null until setData is first called,
     * and getCount and getItem treat that as an empty list.
     */
    private List<Recording> mData;
    private final Context mContext;
    private StorageInfo mStorageInfo;
    /**
     * Download state keyed by download ID. It is a concurrent map because the synchronized
     * mutators write to it while getView reads it without taking the lock.
     */
    private final Map<Long, DownloadInfo> mDownloadsCache;
    /**
     * Optional, so it may be null; notifyRemoved checks for that before calling it.
     */
    private RecordingDeletedListener mRecordingDeletedListener;

    public RecordingsAdapter(Context context) {
        mContext = context;
        mDownloadsCache = Maps.newConcurrentMap();
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a missing list or an out-of-range position instead of throwing, and
        // getHeaderId relies on that.
        return (mData == null || position < 0 || position >= mData.size()) ? null : mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row IDs are plain positions, so the ID of every later row changes when a recording is
        // removed.
        return position;
    }

    @Override
    public long getHeaderId(int position) {
        // Recordings that start on the same local day share a header ID. For example, starts at
        // 08:15 and at 23:50 on one day both map to that day's midnight in milliseconds. A missing
        // item falls under header 0.
        Recording item = (Recording) getItem(position);
        return item == null ? 0 : getStartOfDay(item.getStartTime()).getTime();
    }

    private Date getStartOfDay(Date date) {
        // Calendar.getInstance uses the device's default time zone and locale, so the grouping
        // follows local midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A view is inflated only when the list has none to recycle. Its view holder is stored in
        // the tag so that later bindings reuse it.
        if (convertView == null) {
            final LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.recordings_list_item, parent, false);
            convertView.setTag(new RecordingsListItemViewHolder(convertView, mContext));
        }

        // Unlike getItem, this indexes mData directly, so it expects data to be set and the
        // position to be valid.
        final Recording data = mData.get(position);
        // A recording with no cache entry gets a null download, which is passed to the decorator
        // unchanged.
        final DownloadInfo download = mDownloadsCache.get(data.getDownloadId());

        final RecordingsListItemViewHolder viewHolder = (RecordingsListItemViewHolder) convertView.getTag();
        // New handlers are created on every bind. Each one holds this row's recording, and the
        // delete and restore handlers also hold this adapter for their callbacks.
        viewHolder.bindData(data,
                new RecordingsListItemDecorator(mContext, data, download, viewHolder),
                new RecordingsDownloadHandler(mContext, data), // download button click
                new RecordingsDeleteHandler(mContext, data, this), // delete button click
                new RecordingsRestoreHandler(mContext, data, this) // restore button click
        );

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            final LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.recordings_list_header, parent, false);
            convertView.setTag(new RecordingsListHeaderViewHolder(convertView));
        }

        // The header is bound from the recording at this position, and no handler is passed with
        // it.
        final Recording data = mData.get(position);

        final RecordingsListHeaderViewHolder viewHolder = (RecordingsListHeaderViewHolder) convertView.getTag();
        viewHolder.bindData(data, null);

        return convertView;
    }

    /**
     * Synchronized like the other mutators. The filtered copy and the storage info are both stored
     * before the views are refreshed.
     */
    public synchronized void setData(List<Recording> data, StorageInfo storageInfo) {
        mData = filterData(data);
        mStorageInfo = storageInfo;
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list object, not a copy.
     */
    public List<Recording> getData() {
        return mData;
    }

    public StorageInfo getStorageInfo() {
        return mStorageInfo;
    }

    /**
     * A null map clears all cached download state. Otherwise entries are merged one at a time: a
     * null value removes that download ID and a null key is skipped. For example, {5: info, 7:
     * null} stores 5, drops 7 and leaves every other ID as it was.
     */
    public synchronized void invalidateDownloadsCache(Map<Long, DownloadInfo> downloadsMap) {
        if (downloadsMap == null) {
            mDownloadsCache.clear();
            notifyDataSetChanged();
        } else {
            for (Map.Entry<Long, DownloadInfo> entry : downloadsMap.entrySet()) {
                final Long key = entry.getKey();
                final DownloadInfo value = entry.getValue();
                if (key != null) {
                    if (value == null) {
                        mDownloadsCache.remove(key);
                    } else {
                        mDownloadsCache.put(key, value);
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Removes the recording by equals, refreshes the views, then tells the listener. While no data
     * has been set, nothing happens, and the listener is not called either.
     */
    public synchronized void notifyRemoved(Recording recording) {
        if (mData != null) {
            mData.remove(recording);
            notifyDataSetChanged();

            if (mRecordingDeletedListener != null) {
                mRecordingDeletedListener.onRecordingDeleted(recording);
            }
        }
    }

    public void notifyRemovedFromServer(Recording recording) {
        // Duration in ms becomes hours rounded half-up to one decimal, e.g. 5,400,000 ms gives 1.5
        // and 3,000,000 ms gives 0.8333, stored as 0.8. Without storage info (after a failed
        // refresh) there is no total to lower; the total never goes below 0.
        final float recordingDurationHours = new BigDecimal(recording.getDuration() / 1000. / 3600.)
                .setScale(1, RoundingMode.HALF_UP).floatValue();
        // The StorageInfo is replaced, not changed: the permanent and subscribed values carry over
        // and only the recorded hours go down.
        if (mStorageInfo != null) {
            mStorageInfo = new StorageInfo(mStorageInfo.getPermanent(), mStorageInfo.getSubscribed(), Math.max(0f, mStorageInfo.getRecorded() - recordingDurationHours));
        }

        // The refresh runs even when no storage info is held.
        notifyDataSetChanged();
    }

    /**
     * Only refreshes the rows. The recording stays in the list, and the download cache read in
     * getView decides how it now looks.
     */
    public void notifyRemovedFromDevice(Recording recording) {
        notifyDataSetChanged();
    }

    private List<Recording> filterData(List<Recording> data) {
        final List<Recording> filteredData;

        // Always builds a new list, empty for null input, so mData never shares the caller's list
        // and notifyRemoved can remove from it.
        if (data == null) {
            filteredData = Lists.newArrayList();
        } else {
                filteredData = Lists.newArrayList();
                for (Recording recording : data) {
                    // Drops null entries and recordings whose channel ID is zero or negative.
                    if (recording != null && recording.getChannelId() > 0) {
                        filteredData.add(recording);
                    }
                }
        }

        return filteredData;
    }

    public void setRecordingDeletedListener(RecordingDeletedListener recordingDeletedListener) {
        mRecordingDeletedListener = recordingDeletedListener;
    }

    /**
     * Called after notifyRemoved has dropped a recording from the list.
     */
    public interface RecordingDeletedListener {
        void onRecordingDeleted(Recording recording);
    }
}
