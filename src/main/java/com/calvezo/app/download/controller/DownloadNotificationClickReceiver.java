/*
 * Opens CancelDownloadActivity when a download notification is clicked, passing it every download
 * the repository reports as active; with none active, the click does nothing.
 */
package com.calvezo.app.download.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvezo.app.activity.CancelDownloadActivity;
import com.calvezo.app.database.repository.DownloadsRepository;
import com.calvezo.app.download.model.DownloadInfo;

import java.util.List;

/**
 * Receives click on download status-bar notification.
 */
public class DownloadNotificationClickReceiver extends BroadcastReceiver {

    /**
     * Intent extra key used to transfer list of currently active downloads.
     */
    public static final String EXTRA_DOWNLOADS_INFO = "downloads_info";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action compared here depends on USE_LEGACY_DOWNLOAD_SERVICE, as chosen in
        // DownloadManager.
        if (intent.getAction() != null && intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
            DownloadsRepository downloadsRepository = new DownloadsRepository();
            List<DownloadInfo> activeDownloads = downloadsRepository.getActiveDownloads();
            if (!activeDownloads.isEmpty()) {
                Intent cancelDownloadActivityIntent = new Intent(context, CancelDownloadActivity.class);
                // Sent as a typed array sized to the list.
                cancelDownloadActivityIntent.putExtra(EXTRA_DOWNLOADS_INFO, activeDownloads.toArray(new DownloadInfo[activeDownloads.size()]));
                // Needed because a receiver's context is not an activity and so has no task to
                // start the activity in.
                cancelDownloadActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(cancelDownloadActivityIntent);
            }
        }
    }
}
