/*
 * Keeps stored download records in step with Android's system download manager. When a
 * download-complete broadcast arrives and the native path is in use, it asks the system for that
 * download's current status. It then copies the mapped status onto the matching DownloadInfo
 * record and hands the record back to the repository's addDownload.
 */
package com.calvezo.app.download.controller;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import com.calvezo.app.database.repository.DownloadsRepository;
import com.calvezo.app.download.model.DownloadInfo;

public class DownloadManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only when the native download manager is used
        if (!DownloadManager.USE_LEGACY_DOWNLOAD_SERVICE) {
            // Broadcasts with any other action, or none, are ignored.
            if (intent.getAction() != null && intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                DownloadInfo downloadInfo = requestDownloadInfoWithActualStatus(context, intent);
                if (downloadInfo != null) {
                    DownloadsRepository downloadsRepository = new DownloadsRepository();
                    downloadsRepository.addDownload(downloadInfo);
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private DownloadInfo requestDownloadInfoWithActualStatus(Context context, Intent intent) {
        // The extra holds the system's id, which enqueue stored as the record's secondary id; -1
        // is used when the extra is absent.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        DownloadsRepository downloadsRepository = new DownloadsRepository();
        DownloadInfo downloadInfo = null;

        android.app.DownloadManager nativeDownloadManager =
                (android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        // To check actual download status it's necessary to
        // query android download manager for actual download status
        android.app.DownloadManager.Query query = new android.app.DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = nativeDownloadManager.query(query);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Reads the status column of the first row and maps it through
                // convertDownloadManagerStatus.
                int actualStatus = cursor.getInt(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS));
                // At this moment android download manager already "know" about this download
                downloadInfo = downloadsRepository.getDownloadBySecondaryId(downloadId);
                if (downloadInfo != null) {
                    downloadInfo.setStatus(DownloadManager.convertDownloadManagerStatus(actualStatus));
                }
            }
            // Closed whether or not a row was found. The method returns null when there is no
            // cursor, no row, or no record with this secondary id.
            cursor.close();
        }

        return downloadInfo;
    }

}
