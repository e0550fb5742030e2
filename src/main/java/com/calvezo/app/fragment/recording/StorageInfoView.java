/*
 * Inflates the storage layout into itself as a vertical block, then on each setUpData call fills
 * or hides the two hour lines and shows the deleted hint on its own. The three child views are
 * looked up once in the constructor, so setUpData can be called any number of times to re-bind.
 */
package com.calvezo.app.fragment.recording;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.api.model.recording.StorageInfo;

/**
 * Header of the recordings list: the recorded hours against the hours the user has, and a hint
 * when deleted recordings can still be restored.
 */
public class StorageInfoView extends LinearLayout {

    private final TextView mRecordedView;
    private final TextView mAvailableView;
    private final View mDeletedHintView;

    public StorageInfoView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Attaching to this (third argument true) makes the layout's views children of this
        // LinearLayout, so findViewById below finds them.
        LayoutInflater.from(context).inflate(R.layout.recordings_storage_info, this, true);
        mRecordedView = (TextView) findViewById(R.id.recordings_storage_info_recorded);
        mAvailableView = (TextView) findViewById(R.id.recordings_storage_info_available);
        mDeletedHintView = findViewById(R.id.recordings_storage_info_deleted_hint);
    }

    /**
     * @param storageInfo null hides the hours
     */
    public void setUpData(StorageInfo storageInfo, boolean hasDeletedRecordings) {
        if (storageInfo == null) {
            mRecordedView.setVisibility(GONE);
            mAvailableView.setVisibility(GONE);
        } else {
            mRecordedView.setText(getContext().getString(R.string.recordings_storage_info_recorded, storageInfo.getRecorded()));
            // The available line gets the total first, then its two parts: permanent 10 and
            // subscribed 20 pass 30, 10, 20 to the format string.
            mAvailableView.setText(getContext().getString(R.string.recordings_storage_info_available,
                    storageInfo.getPermanent() + storageInfo.getSubscribed(), storageInfo.getPermanent(), storageInfo.getSubscribed()));
            // Made visible again because an earlier null call may have hidden them.
            mRecordedView.setVisibility(VISIBLE);
            mAvailableView.setVisibility(VISIBLE);
        }
        // Independent of storageInfo, so the hint can show while the hours are hidden.
        mDeletedHintView.setVisibility(hasDeletedRecordings ? VISIBLE : GONE);
    }
}
