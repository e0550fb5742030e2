/*
 * Starts, tracks and cancels file downloads, keeping a DownloadInfo record for each one in
 * DownloadsRepository. Normally the work goes to Android's system download manager, and the
 * system's id is stored on the record as its secondary id. When USE_LEGACY_DOWNLOAD_SERVICE is
 * true, the record is saved and DownloadService is started instead. One shared instance exists
 * while the SD card is available. Status checks compare the stored status with whether the file is
 * present, and system status codes are mapped to this class's own STATUS_* values.
 */
package com.calvezo.app.download.controller;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.api.util.HttpClient;
import com.calvezo.app.database.repository.DownloadsRepository;
import com.calvezo.app.download.event.DownloadDeleteRequestedEvent;
import com.calvezo.app.download.model.DownloadInfo;
import com.calvezo.app.download.model.Downloadable;
import com.calvezo.util.AndroidUtils;
import com.calvezo.util.FileUtils;
import com.calvezo.util.Log;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.primitives.Longs;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;

public class DownloadManager {

    /**
     * Same string as the system download-complete broadcast action; DownloadManagerReceiver
     * matches incoming intents against it.
     */
    public static final String ACTION_DOWNLOAD_COMPLETE = "android.intent.action.DOWNLOAD_COMPLETE";

    /**
     * Must stay declared above the two constants below. Static fields initialize in textual order,
     * and their getters read this flag, which would still be false if it were declared later.
     */
    public static final boolean USE_LEGACY_DOWNLOAD_SERVICE = isUseLegacyDownloadService();

    public static final String ACTION_NOTIFICATION_CLICKED = getActionNotificationClicked();
    public static final String EXTRA_DOWNLOAD_ID = getExtraDownloadId();

    // value of -2^63
    public static final long UNDETERMINED_DOWNLOAD_ID = Long.MIN_VALUE;

    /**
     * This class's own status codes, independent of the system values;
     * convertDownloadManagerStatus maps onto them, and STATUS_DOESNT_EXIST covers any code it does
     * not know.
     */
    public static final int STATUS_FAILED = 0;
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_SUCCESSFUL = 3;
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_DOESNT_EXIST = -1;

    private static final String LOG_TAG = DownloadManager.class.getName();

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile DownloadManager mInstance = null;
    private final Context mContext;
    private final DownloadsRepository mDownloadsRepository;

    private DownloadManager() {
        mContext = CalveZoTV.getInstance();
        mDownloadsRepository = new DownloadsRepository();
    }

    /**
     * Returns null whenever the SD card is unavailable and also drops any cached instance, so a
     * new one with a fresh repository is built once the card returns; callers must check for null.
     */
    public static DownloadManager getInstance() {
        DownloadManager result = mInstance;
        // sd card must be available for proper download manager functionality
        if (!FileUtils.isSdCardAvailable()) {
            mInstance = null;
            result = null;
        } else if (result == null) {
            // Thread safe singleton
            synchronized (DownloadManager.class) {
                // Re-read inside the lock so two threads that both saw null build only one
                // instance.
                result = mInstance;
                if (result == null) {
                    mInstance = result = new DownloadManager();
                }
            }
        }
        return result;
    }

    private static boolean isUseLegacyDownloadService() {
        // Blackberry devices use the legacy download service
        if (AndroidUtils.isBlackberry()) {
            return true;
        }

        return false;
    }

    /**
     * Returns the new record's id, or UNDETERMINED_DOWNLOAD_ID when the context or downloadable is
     * missing, its URL or path is empty, the SD card is gone, or the parent directory can't be
     * created.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public long enqueue(final Downloadable downloadable) {
        long generatedId = UNDETERMINED_DOWNLOAD_ID;

        if (mContext == null || downloadable == null) {
            Log.e(LOG_TAG, "Downloadable and context may not be null.");
            return generatedId;
        }

        String downloadUrl = downloadable.getDownloadUrl();
        String downloadPath = downloadable.getDownloadPath();
        if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(downloadPath)) {
            Log.e(LOG_TAG, "Downloadable is not valid.");
            return generatedId;
        }

        if (!FileUtils.isSdCardAvailable()) {
            Log.d(LOG_TAG, "SD card is not available.");
            return generatedId;
        }

        // check if download directory exists
        File destinationFile = new File(downloadPath);
        File directory = destinationFile.getParentFile();

        // Continues only if the parent already exists as a directory or mkdirs creates it;
        // otherwise nothing is recorded and the undetermined id is returned.
        if ((directory.exists() &&  directory.isDirectory()) || directory.mkdirs()) {

            // The converted URL is used both for the stored record and for the request, so the
            // record matches what is actually fetched.
            downloadUrl = HttpClient.getHttpConnectionString(downloadUrl);

            String destinationPath = destinationFile.getPath();
            // Every record starts as STATUS_PENDING; its id comes from DownloadInfo and is what
            // this method returns.
            DownloadInfo downloadInfo = new DownloadInfo(downloadUrl, destinationPath, STATUS_PENDING);
            generatedId = downloadInfo.getId();

            if (!USE_LEGACY_DOWNLOAD_SERVICE) {
                final Uri destinationUri = Uri.fromFile(destinationFile);

                android.app.DownloadManager nativeDownloadManager =
                        (android.app.DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);

                android.app.DownloadManager.Request nativeRequest = new android.app.DownloadManager.Request(Uri.parse(downloadUrl));
                nativeRequest.setDestinationUri(destinationUri).setTitle(destinationFile.getName());

                // Keep the notification visible while running and after completion
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    nativeRequest.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                } else {
                    nativeRequest.setShowRunningNotification(true);
                }

                // The system's id is set as the secondary id before the record is saved, because
                // DownloadManagerReceiver finds records by that id when the completion broadcast
                // arrives.
                long nativeDownloadManagerId = nativeDownloadManager.enqueue(nativeRequest);
                downloadInfo.setSecondaryId(nativeDownloadManagerId);
                mDownloadsRepository.addDownload(downloadInfo);
            } else {
                // Saved before the service starts, since the intent carries only the record id
                // under EXTRA_DOWNLOAD_ID.
                mDownloadsRepository.addDownload(downloadInfo);

                // start the download service
                Intent downloadServiceIntent = new Intent(mContext, DownloadService.class);
                downloadServiceIntent.putExtra(EXTRA_DOWNLOAD_ID, generatedId);
                mContext.startService(downloadServiceIntent);
            }
        } else {
            Log.d(LOG_TAG, "Failed to create download directory.");
        }

        return generatedId;
    }

    /**
     * Extract media extensions from media url string
     *
     * @param urlString media file url string
     * @return extension string
     */
    public static String getFileExtensionByUrl(String urlString) {
        // Takes everything after the last dot: "a/b.mp4" gives "mp4". A string without a dot comes
        // back whole because lastIndexOf returns -1, and null gives an empty string.
        return urlString == null ? "" : urlString.substring(urlString.lastIndexOf(".") + 1);
    }

    /**
     * Synchronized on the instance, so concurrent cancels don't interleave. Both paths post
     * DownloadDeleteRequestedEvent with all the ids; whether records are deleted here depends on
     * the path.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public synchronized void cancel(long... cancelIds) {
        if (cancelIds == null || cancelIds.length == 0) {
            // nothing to cancel
            return;
        }

        if (!USE_LEGACY_DOWNLOAD_SERVICE) {
            // Notify that downloads being stopped.
            EventBus.getDefault().post(new DownloadDeleteRequestedEvent(cancelIds));

            // Delete each download and collect its secondary id
            List<DownloadInfo> downloads = mDownloadsRepository.getDownloadsByIds(cancelIds);
            // Null entries are dropped. Deletion happens inside the transform, which Guava runs
            // lazily, so toList is what actually deletes each record and its file while collecting
            // the secondary ids.
            List<Long> secondaryDownloadIds = FluentIterable.from(downloads).filter(Predicates.notNull())
                    .transform(new Function<DownloadInfo, Long>() {
                        @Override
                        public Long apply(DownloadInfo downloadInfo) {
                            deleteDownload(downloadInfo.getId());
                            return downloadInfo.getSecondaryId();
                        }
                    })
                    .toList();

            if (secondaryDownloadIds.size() > 0) {
                // Delete downloads through android download manager.
                android.app.DownloadManager nativeDownloadManager =
                        (android.app.DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);

                nativeDownloadManager.remove(Longs.toArray(secondaryDownloadIds));
            }
        } else {
            // While the legacy service runs, deletion is left to whoever handles the event.
            // Otherwise each id is deleted here, and unknown ids just return false.
            if (!isServiceRunning(DownloadService.class)) {
                // Notify that downloads being stopped.
                EventBus.getDefault().post(new DownloadDeleteRequestedEvent(cancelIds));

                for (long id : cancelIds) {
                    deleteDownload(id);
                }
            } else {
                // Signal download service about deletion
                EventBus.getDefault().post(new DownloadDeleteRequestedEvent(cancelIds));
            }
        }
    }

    /**
     * Removes download file from sd Card and entry from downloads db
     *
     * @param downloadId download entry unique id
     * @return true if it was successfully deleted
     */
    public boolean deleteDownload(long downloadId) {
        DownloadInfo downloadInfo = mDownloadsRepository.getDownloadById(downloadId);
        // Short-circuits: without a record nothing happens, and if deleting the file fails the
        // database row is kept. True therefore means both file and row are gone.
        boolean result = (downloadInfo != null && downloadInfo.delete())
                         && mDownloadsRepository.removeDownload(downloadId) > 0;
        // Re-reads the repository after the removal so the log shows whether the row really
        // disappeared.
        Log.i(DownloadService.class.getSimpleName(),
                "deleteDownload(). file exists: " + (downloadInfo == null ? "null" : downloadInfo.exists())
                        + " DB record exists: " + (mDownloadsRepository.getDownloadById(downloadId) != null));
        return result;
    }

    /**
     * Convert native android download manager download status to our own
     *
     * @param downloadManagerStatus one of next android.app.DownloadManager.STATUS_* status values
     * @return one of our own STATUS_* values
     */
    static int convertDownloadManagerStatus(int downloadManagerStatus) {
        // Any code outside the five native statuses becomes STATUS_DOESNT_EXIST; for example, the
        // native running status maps to this class's 2.
        int status;
        switch (downloadManagerStatus) {
            case android.app.DownloadManager.STATUS_PAUSED:
                status = STATUS_PAUSED;
                break;
            case android.app.DownloadManager.STATUS_FAILED:
                status = STATUS_FAILED;
                break;
            case android.app.DownloadManager.STATUS_SUCCESSFUL:
                status = STATUS_SUCCESSFUL;
                break;
            case android.app.DownloadManager.STATUS_PENDING:
                status = STATUS_PENDING;
                break;
            case android.app.DownloadManager.STATUS_RUNNING:
                status = STATUS_RUNNING;
                break;
            default:
                status = STATUS_DOESNT_EXIST;
                break;
        }
        return status;
    }

    /**
     * Null parts are skipped. Only the destination's parent directory counts, so files in the same
     * directory from the same URL share an id. Example: "u" and "/d/f.mp4" hash "u/d". The URL is
     * hashed in the form enqueue downloads it (https as http), so a link gives one id either way.
     */
    public static long generateId(String downloadUrl, String destinationPath) {
        StringBuilder sb = new StringBuilder();
        if (downloadUrl != null) {
            sb.append(HttpClient.getHttpConnectionString(downloadUrl));
        }
        if (destinationPath != null) {
            // A path with no parent directory, such as "f.mp4", makes getParent return null, and
            // StringBuilder then appends the text "null".
            String parent = new File(destinationPath).getParent();
            sb.append(parent);
        }
        return getLongFromString(sb.toString());
    }

    /**
     * A 31-based polynomial string hash seeded with 3 that wraps on overflow. "" gives 3, and "ab"
     * gives 31*3+97 = 190, then 31*190+98 = 5988.
     */
    private static long getLongFromString(String s) {
        long h = 3;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            h = 31 * h + s.charAt(i);
        }
        return h;
    }

    /**
     * @param downloadId download ID to check if it's downloaded
     * @return true if downloaded completely, false otherwise
     */
    public boolean isDownloaded(long downloadId) {
        // Complete means the stored status is STATUS_SUCCESSFUL and the file is still on disk; a
        // successful record whose file was removed counts as not downloaded.
        DownloadInfo downloadInfo = mDownloadsRepository.getDownloadById(downloadId);
        return downloadInfo != null && downloadInfo.getStatus() == DownloadManager.STATUS_SUCCESSFUL
                && downloadInfo.exists();
    }

    /**
     * @param downloadId download ID to check if it's being downloaded
     * @return true if download in progress or paused, false otherwise
     */
    public boolean isDownloadInProgress(long downloadId) {
        // Checked first so a complete download never counts as in progress; paused, pending and
        // running all count.
        if (!isDownloaded(downloadId)) {
            DownloadInfo downloadInfo = mDownloadsRepository.getDownloadById(downloadId);
            return downloadInfo != null
                    && (downloadInfo.getStatus() == DownloadManager.STATUS_PAUSED
                    || downloadInfo.getStatus() == DownloadManager.STATUS_PENDING || downloadInfo.getStatus() == DownloadManager.STATUS_RUNNING);
        }
        return false;
    }

    public boolean isDownloadBroken(long downloadId) {
        // Broken means the file exists but the record is neither complete nor in progress, for
        // example a STATUS_FAILED record that left a file behind. Each helper call queries the
        // repository again.
        DownloadInfo downloadInfo = mDownloadsRepository.getDownloadById(downloadId);

        return downloadInfo != null && downloadInfo.exists() && !isDownloaded(downloadId)
                        && !isDownloadInProgress(downloadId);
    }


    /**
     * Picks the notification-click action: a custom string for the legacy service, the system
     * constant otherwise.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static String getActionNotificationClicked() {
        return USE_LEGACY_DOWNLOAD_SERVICE ? "android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED"
                : android.app.DownloadManager.ACTION_NOTIFICATION_CLICKED;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static String getExtraDownloadId() {
        // Picks the extra key for download ids the same way, so on the native path it matches the
        // extra the system puts in its broadcasts.
        return USE_LEGACY_DOWNLOAD_SERVICE ? "extra_download_id"
                : android.app.DownloadManager.EXTRA_DOWNLOAD_ID;
    }

    // Check to see if a background service is already running
    private boolean isServiceRunning(final Class<?> service) {
        // Asks for all running services without a limit and compares class names, so any running
        // instance of the given class gives true.
        final ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.getName().equals(serviceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
