/*
 * Shows the downloads passed in EXTRA_DOWNLOADS_INFO as a multiple-choice list of file names. The
 * stop button cancels the checked downloads through DownloadManager and finishes; the close button
 * only finishes. mDownloads and the adapter's name list are filled in the same loop. List row i
 * therefore always names mDownloads.get(i), and cancelCheckedDownloads relies on this to turn
 * checked rows back into download ids.
 */
package com.calvezo.app.activity;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calvezo.app.R;
import com.calvezo.app.download.controller.DownloadManager;
import com.calvezo.app.download.controller.DownloadNotificationClickReceiver;
import com.calvezo.app.download.model.DownloadInfo;
import com.google.common.primitives.Longs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the active downloads handed over by DownloadNotificationClickReceiver and cancels the
 * ones the user checks.
 */
public class CancelDownloadActivity extends AppCompatActivity {

    /**
     * Kept in the same order as the displayed names, so index i here matches list row i.
     */
    private final List<DownloadInfo> mDownloads = new ArrayList<>();
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_download);

        Parcelable[] downloads = getIntent().getParcelableArrayExtra(DownloadNotificationClickReceiver.EXTRA_DOWNLOADS_INFO);
        List<String> names = new ArrayList<>();
        // A missing extra leaves both lists empty: the screen shows no rows and the stop button
        // cancels nothing.
        if (downloads != null) {
            for (Parcelable download : downloads) {
                // Each element must be a DownloadInfo; any other Parcelable type throws
                // ClassCastException here.
                DownloadInfo downloadInfo = (DownloadInfo) download;
                mDownloads.add(downloadInfo);
                // Only the last path segment is shown; for example, a path ending in /movies/a.mp4
                // shows as a.mp4.
                names.add(new File(downloadInfo.getPath()).getName());
            }
        }

        mListView = (ListView) findViewById(R.id.cancel_download_list);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));

        findViewById(R.id.cancel_download_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelCheckedDownloads();
                finish();
            }
        });
        findViewById(R.id.cancel_download_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void cancelCheckedDownloads() {
        List<Long> ids = new ArrayList<>();
        // Rows that were never checked are absent from the array, and get(i) returns false for
        // them. For example, with rows 0 and 2 checked out of three, the ids of the first and
        // third downloads are collected.
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        for (int i = 0; i < mDownloads.size(); i++) {
            if (checked.get(i)) {
                ids.add(mDownloads.get(i).getId());
            }
        }
        DownloadManager downloadManager = DownloadManager.getInstance();
        // The manager may be null; with no checked rows, no cancel call is made.
        if (downloadManager != null && !ids.isEmpty()) {
            downloadManager.cancel(Longs.toArray(ids));
        }
    }
}
