package com.calvezo.app.download.controller;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.api.util.HttpClient;
import com.calvezo.app.database.repository.DownloadsRepository;
import com.calvezo.app.download.event.DownloadDeleteRequestedEvent;
import com.calvezo.app.download.event.DownloadDeleteRequestedEventListener;
import com.calvezo.app.download.exception.DownloadException;
import com.calvezo.app.download.model.DownloadInfo;
import com.calvezo.app.download.model.DownloadTask;
import com.calvezo.util.Log;
import com.calvezo.util.NetworkUtils;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * It is responsible for downloading files in background and outputs process of downloading to
 * the status bar.
 * On creation it resumes the active downloads stored in the database.
 */
public class DownloadService extends IntentService implements DownloadDeleteRequestedEventListener {
    /**
     * Android application {@link Context}.
     */
    private Context mContext;
    /**
     * IPC interface for connecting to service.
     */
    private IBinder mBinder;
    /**
     * Represents downloading task that is currently processed by downloader service. If downloader
     * is not running then this field will be null.
     */
    private volatile DownloadTask mCurrentTask;
    /**
     * Used for holding the CPU running for some long running task. In this case we are holding it to
     * prevent Android from shutting down active download session.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * As with WakeLock, this is used for holding the Wi-Fi running for some long running task.
     */
    private WifiManager.WifiLock mWifiLock;
    /**
     * String that is shown in status bar dialog if download is in progress.
     */
    private String messageDownloadInProgress;
    /**
     * String that is shown in status bar dialog if download is completed.
     */
    private String messageDownloadCompleted;
    /**
     * String that is shown in status bar dialog if download is waiting for action from download
     * manager.
     */
    private String messageDownloadPending;
    /**
     * String that is shown in status bar dialog if it is waiting for connection (internet) to be
     * restored.
     */
    private String messageDownloadWaitingForConnection;
    /**
     * String that is shown in status bar dialog if download has been interrupted due to any reason.
     */
    private String messageDownloadFailed;
    /**
     * Id of the icon shown in status bar while download is in progress.
     */
    private int iconIdDownloadInProgress;
    /**
     * Id of the icon shown in status bar if download is complete.
     */
    private int iconIdDownloadCompleted;
    /**
     * Id of the icon shown in status bar if download is failed.
     */
    private int iconIdDownloadFailed;


    private static String LOG_TAG = DownloadService.class.getName();
    /**
     * The timeouts are in milliseconds: 60 s to connect and 30 s per read.
     */
    private static final int CONNECTION_TIMEOUT = 60000;
    private static final int READ_TIMEOUT = 30000;
    /**
     * The buffer is 8 KiB. It sets both the stream buffering and the amount of data between
     * validity checks.
     */
    private static final int BUFFER_SIZE = 8192;
    private static final long RETRY_ATTEMPTS_INTERVAL = 10 * 1000;
    /**
     * Used in {@link DownloadsRepository} for working with downloads in database.
     */
    private final DownloadsRepository mDownloadsRepository;
    /**
     * Used for communication between different application components. Allows to subscribe and send
     * events.
     */
    private final EventBus mEventBus;

    /**
     * Public constructor.
     */
    public DownloadService() {
        // The constructor runs before the service has a base context, so strings are read through
        // the application context and not through the service's own getString.
        super(LOG_TAG);
        mContext = CalveZoTV.getInstance().getApplicationContext();
        mBinder = new DownloaderBinder();
        mDownloadsRepository = new DownloadsRepository();
        mEventBus = EventBus.getDefault();
        prepareNotifications();
    }

    /**
     * Called by the system when the service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Registering lets delete requests reach onEventMainThread on the main thread. It is
        // undone in onDestroy.
        mEventBus.register(this);

        Log.d(LOG_TAG, "Service onCreate().");
        // This runs before initLocks, so proceedToNextTask may call setLocks while both locks are
        // still null. That is why setLocks checks them for null.
        processExistingTasks();

        initLocks();
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     */
    @Override
    public void onDestroy() {
        // IntentService stops itself when its queue empties, so this also runs after normal
        // completion. By then proceedToNextTask has set mCurrentTask to null. A task that is still
        // set and valid here was interrupted, and is stored with status 0 and shown as failed.
        if (mCurrentTask != null && mCurrentTask.isValid()) {
            setTaskStatus(mCurrentTask, DownloadManager.STATUS_FAILED);
            final String fileName = mCurrentTask.getFileName();
            final int notificationId = mCurrentTask.getNotificationId();
            showNotification(notificationId, fileName, fileName, messageDownloadFailed,
                    iconIdDownloadFailed);
        }
        mEventBus.unregister(this);

        Log.d(LOG_TAG, "Service onDestroy().");
        super.onDestroy();
    }

    /**
     * Shows a pending notification for every active download existing in database and, if there
     * are any, proceeds to the next task.
     */
    private void processExistingTasks() {
        Log.d(LOG_TAG, "Service processExistingTasks().");
        List<DownloadInfo> existingDownloadsList = mDownloadsRepository.getActiveDownloads();
        for (DownloadInfo currentDownloadInfo : existingDownloadsList) {
            if (currentDownloadInfo != null) {
                DownloadTask currentDownloadTask = new DownloadTask(currentDownloadInfo);
                final String fileName = currentDownloadTask.getFileName();
                final int notificationId = currentDownloadTask.getNotificationId();
                // An indeterminate bar is shown because nothing has been transferred yet.
                showNotification(notificationId,
                        fileName, fileName, messageDownloadPending, 100, 0, true,
                        iconIdDownloadInProgress);
            }
        }

        if (existingDownloadsList.size() > 0) {
            // This queues an intent, so the resumed downloads are handled on the worker thread.
            proceedToNextTask();
        }
    }

    /**
     * Inits all locks that would be used during downloads. Locks aim to prevent Android from
     * interrupting the download process running in background.
     */
    private void initLocks() {
        mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "DownloadServiceWakeLock");
        mWakeLock.setReferenceCounted(true);

        mWifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                WifiManager.WIFI_MODE_FULL, "DownloadServiceWifiLock");
        mWifiLock.setReferenceCounted(true);
    }

    /**
     * Enables/disables all locks that were previously inited with {@link #initLocks} method.
     *
     * @param shouldEnable If flag is <code>true</code> then locks will be enabled. If flag is
     *                     <code>false</code> then locks will be disabled.
     */
    private void setLocks(boolean shouldEnable) {
        if (shouldEnable) {
            // Acquiring only when the lock is not held keeps the reference count at one or less. A
            // single release in the disable branch then frees it.
            if (mWakeLock != null && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
                Log.d(LOG_TAG, "Wake lock acquired.");
            }
            if (mWifiLock != null && !mWifiLock.isHeld()) {
                mWifiLock.acquire();
                Log.d(LOG_TAG, "Wifi lock acquired.");
            }
        } else {
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
                Log.d(LOG_TAG, "Wake lock released.");
            }
            if (mWifiLock != null && mWifiLock.isHeld()) {
                mWifiLock.release();
                Log.d(LOG_TAG, "Wifi lock realeased.");
            }
        }
    }


    /**
     * Called by the system every time a client explicitly starts the service by calling
     * {@link android.content.Context#startService(android.content.Intent)}. Acquires the locks
     * before the request is handled.
     *
     * @param intent  {@inheritDoc}
     * @param flags   {@inheritDoc}
     * @param startId {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "Service onStartCommand().");
        // The locks are taken on the main thread when a request arrives, before the worker thread
        // starts handling it.
        setLocks(true);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Shows a pending notification for the incoming download and passes the request on to the
     * default handler.
     *
     * @param intent  The Intent supplied to {@link android.content.Context#startService}.
     * @param startId A unique integer representing this specific request to start.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(LOG_TAG, "Service onStart().");
        // IntentService.onStartCommand calls onStart, so the pending notification appears when the
        // request is queued, not when it is handled.
        showNotificationForIncomingDownload(intent);
        super.onStart(intent, startId);
    }

    /**
     * Shows notification in status bar about coming downloading.
     *
     * @param intent Intent that was sent to service.
     */
    private void showNotificationForIncomingDownload(Intent intent) {
        if (intent != null) {
            // A missing extra gives -1 as the id that is passed to the repository lookup.
            final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadInfo pendingDownloadInfo = mDownloadsRepository.getDownloadById(downloadId);
            if (pendingDownloadInfo != null) {
                DownloadTask pendingDownloadTask = new DownloadTask(pendingDownloadInfo);
                showNotification(pendingDownloadTask.getNotificationId(),
                        pendingDownloadTask.getFileName(), pendingDownloadTask.getFileName(),
                        messageDownloadPending, iconIdDownloadInProgress);
            }

        }

    }

    @Override
    public void onEventMainThread(DownloadDeleteRequestedEvent event) {
        // Empty or null requests are ignored, so remove() runs only when there is at least one id.
        if (event != null && event.getDownloadIds() != null && event.getDownloadIds().length != 0) {
            remove(event.getDownloadIds());
        }
    }

    /**
     * Returns the binder through which clients can access this service.
     *
     * @param intent The Intent that was used to bind to this service.
     *
     * @return Binder giving access to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Sets download task status and stores task into database.
     *
     * @param task   Task to be updated.
     * @param status New status of the task.
     */
    private void setTaskStatus(DownloadTask task, int status) {
        if (task != null) {
            DownloadInfo downloadInfo = task.getDownloadInfo();
            if (downloadInfo != null) {
                downloadInfo.setStatus(status);
                mDownloadsRepository.addDownload(downloadInfo);
            }
        }
    }

    /**
     * Prepares notifications.
     */
    private void prepareNotifications() {
        messageDownloadInProgress = mContext.getString(R.string.file_download_service_download_in_progress);
        messageDownloadCompleted = mContext.getString(R.string.file_download_service_download_complete);
        messageDownloadPending = mContext.getString(R.string.file_download_service_download_pending);
        messageDownloadWaitingForConnection = mContext.getString(
                R.string.file_download_service_download_waiting_for_connection);
        messageDownloadFailed = mContext.getString(R.string.file_download_service_download_failed);

        iconIdDownloadInProgress = android.R.drawable.stat_sys_download;
        iconIdDownloadCompleted = android.R.drawable.stat_sys_download_done;
        iconIdDownloadFailed = android.R.drawable.stat_notify_error;
    }

    /**
     * Returns the next task from queue.
     *
     * @return Queued task  details for task to be processed now. Or <code>null</code> if queue is
     * empty.
     */
    private DownloadTask getNextTask() {
        Log.d(LOG_TAG, "Service getNextTask().");
        DownloadInfo downloadInfo = mDownloadsRepository.getNextDownload();
        return downloadInfo == null ? null : new DownloadTask(downloadInfo);
    }

    /**
     * Marks specified downloads as not valid. The current task is stopped later by the service,
     * other downloads are deleted right away.
     *
     * @param ids Downloads identifiers.
     *
     * @return Number of downloads marked as not valid.
     */
    private int remove(long... ids) {
        int removedCount = 0;
        if (ids != null) {
            for (long currentId : ids) {
                // The task being downloaded is only flagged here, not deleted, because the worker
                // thread owns it. The download loop sees the flag on its next validateTask call
                // and does the deletion there. The field is read once, as the worker may move on.
                final DownloadTask currentTask = mCurrentTask;
                if ((currentTask != null) && (currentTask.getId() == currentId)) {
                    currentTask.markAsNotValid();
                    removedCount++;
                } else {
                    DownloadInfo downloadInfo = mDownloadsRepository.getDownloadById(currentId);
                    if (downloadInfo != null) {
                        DownloadTask downloadTask = new DownloadTask(downloadInfo);
                        downloadTask.markAsNotValid();
                        // The task was just marked not valid, so this always cancels its
                        // notification and deletes the download.
                        validateTask(downloadTask);
                        removedCount++;
                    }
                }
            }
        }
        return removedCount;
    }

    /**
     * Validates task. If task is not valid then its notification is cancelled and the download is
     * deleted through {@link DownloadManager}.
     *
     * @param task Task to be checked.
     *
     * @return <code>true</code> if task is valid or <code>false</code> otherwise.
     */
    private boolean validateTask(DownloadTask task) {
        boolean validationResult = false;
        if (task != null) {
            if (task.isValid()) {
                validationResult = true;
            } else {
                final int notificationId = task.getNotificationId();
                NotificationManager notificationManager = (NotificationManager) mContext
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);
                DownloadInfo downloadInfo = task.getDownloadInfo();
                DownloadManager downloadManager = DownloadManager.getInstance();
                // DownloadManager.getInstance() may return null. In that case only the
                // notification is cancelled.
                if (downloadManager != null && downloadInfo != null) {
                    downloadManager.deleteDownload(downloadInfo.getId());
                }
            }
        }
        return validationResult;
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is
     * processed at a time, but the processing happens on a worker thread that runs independently
     * from other application logic. So, if this code takes a long time, it will hold up other
     * requests to the same IntentService, but it will not hold up anything else. When all requests
     * have been handled, the IntentService stops itself, so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(LOG_TAG, "Service onHandleIntent().");

        try {
            handleDownload();
        } catch (DownloadException ex) {
            // setTaskStatus checks for null itself, so this is safe if the exception came before a
            // task was picked.
            setTaskStatus(mCurrentTask, DownloadManager.STATUS_FAILED);
            if (mCurrentTask != null) {
                if (mCurrentTask.isValid()) {
                    final String fileName = mCurrentTask.getFileName();
                    final int notificationId = mCurrentTask.getNotificationId();
                    final String detailedMessage = ex.getMessage();
                    showNotification(notificationId, fileName, fileName,
                            messageDownloadFailed + " " + detailedMessage, iconIdDownloadFailed);
                } else {
                    validateTask(mCurrentTask);
                }
            }
            // A failure ends only the current task, and the queue continues with the next one.
            proceedToNextTask();
        }
    }

    /**
     * Downloads the file of the next queued task and then proceeds to the following task.
     *
     * @throws DownloadException If the download cannot be started or fails.
     */
    private void handleDownload() throws DownloadException {
        // The intent's contents are not used. Each handled intent takes the next download from the
        // repository, so the queue is drained one intent per task.
        mCurrentTask = getNextTask();

        if (mCurrentTask == null) {
            proceedToNextTask();
            return;
        } else if (mCurrentTask.getUrl() == null || mCurrentTask.getPath() == null
                || mCurrentTask.getFileName() == null) {
            Log.e(LOG_TAG, "Failed to start download - file URL, "
                    + "directory and name should be specified.");
            final String errorMessage = getString(R.string.file_download_service_error_resource_not_found);
            throw new DownloadException(errorMessage);
        } else if (!validateTask(mCurrentTask)) {
            proceedToNextTask();
            return;
        }

        final String url = mCurrentTask.getUrl();
        final String path = mCurrentTask.getPath();
        final String fileName = mCurrentTask.getFileName();
        final String fileFullPath = new File(path, fileName).getPath();
        final int notificationId = mCurrentTask.getNotificationId();

        // This blocks until a network is available or the task is removed.
        waitForConnection();

        File rootDirectory = new File(path);
        // The directory and file checks are skipped for a task removed while waiting. The
        // validateTask call inside the try block then cleans it up.
        if (mCurrentTask.isValid()) {
            // mkdir creates only the last directory level, so the parent must already exist and be
            // writable.
            if ((!rootDirectory.exists() || !rootDirectory.isDirectory())
                    && (rootDirectory.getParentFile().canWrite())) {
                if (!rootDirectory.mkdir()) {
                    Log.e(LOG_TAG, "Failed to start dowload - cannot create directory: " + path);
                    final String errorMessage = getString(R.string.file_download_service_error_cannot_write_file);
                    throw new DownloadException(errorMessage);
                } else {
                    Log.d(LOG_TAG, "New directory has been created successfully. Path: " + path);
                }
            } else if (!rootDirectory.canWrite()) {
                Log.e(LOG_TAG, "Failed to start dowload -"
                        + " cannot write to specified path: " + path);
                final String errorMessage = getString(R.string.file_download_service_error_cannot_write_file);
                throw new DownloadException(errorMessage);
            }
        }

        File outputFile = new File(fileFullPath);
        // An existing file is never overwritten, and the download fails instead.
        if (mCurrentTask.isValid() && outputFile.exists()) {
            Log.e(LOG_TAG, "File: " + fileFullPath + " already exists.");
            final String errorMessage = getString(R.string.file_download_service_error_file_already_exists);
            throw new DownloadException(errorMessage);
        }

        if (mCurrentTask.isValid()) {
            Log.i(LOG_TAG, "Download started. File: " + fileName + " URL: " + url);
            setTaskStatus(mCurrentTask, DownloadManager.STATUS_RUNNING);
        }

        InputStream input = null;
        OutputStream output = null;

        try {
            // This is checked again here because the task may have been removed while its status
            // was being stored.
            if (!validateTask(mCurrentTask)) {
                proceedToNextTask();
                return;
            }

            URLConnection connection = null;
            long fileSize = 0;

            /**
             * Trying to get URL connection. In case of failure a DownloadException is thrown.
             */
            try {
                connection = getUrlConnection(url);
                // The connection is already open at this point, and its content length drives the
                // disk-space check below.
                fileSize = connection.getContentLength();
            } catch (Exception ex) {
                throw new DownloadException(getString(R.string.file_download_service_error_connection_error));
            }

            StatFs statFs = new StatFs(path);
            // Casting to long before multiplying avoids int overflow on large volumes. For
            // example, 4,096-byte blocks times 1,000,000 free blocks gives 4,096,000,000 bytes,
            // which is beyond the int range.
            long availableSpace = (long) statFs.getBlockSize() * statFs.getAvailableBlocks();

            if (availableSpace < fileSize) {
                ((HttpURLConnection) connection).disconnect();
                if (mCurrentTask.isValid()) {
                    Log.e(LOG_TAG, "File: " + fileFullPath + ". Not enough space on disk for "
                            + "downloading the file. File size: " + fileSize
                            + " bytes, Available space: " + availableSpace + " bytes");
                    final String errorMessage = getString(R.string.file_download_service_error_insufficient_disk_space);
                    throw new DownloadException(errorMessage);
                } else {
                    proceedToNextTask();
                    return;
                }
            }

            if (!validateTask(mCurrentTask)) {
                ((HttpURLConnection) connection).disconnect();
                proceedToNextTask();
                return;
            }

            /**
             * Trying to get input stream. In case of failure a DownloadException is thrown.
             */
            try {
                input = connection.getInputStream();
            } catch (Exception ex) {
                throw new DownloadException(getString(R.string.file_download_service_error_connection_error));
            }

            try {
                input = new BufferedInputStream(input, BUFFER_SIZE);
                // FileOutputStream creates the file. Its absence was checked above.
                output = new FileOutputStream(fileFullPath);
            } catch (Exception ex) {
                throw new DownloadException(getString(R.string.file_download_service_error_cannot_write_file));
            }

            byte data[] = new byte[BUFFER_SIZE];
            int countRead = 0;
            int currentProgress = 0;
            long total = 0;
            int lastProgress = 0;
            // URLConnection.getContentLength() returns -1 when the server sends no length or the
            // length exceeds Integer.MAX_VALUE. With -1 the space check above always passes, and
            // the progress stays at 0.
            boolean fileSizeIsUnknown = (fileSize == -1);
            boolean endOfStreamReached = false;

            // The task is validated before every read, so a removal from the main thread is seen
            // within one buffer of data. An invalidated task's notification is cancelled and its
            // download deleted inside validateTask.
            while (validateTask(mCurrentTask)) {
                try {
                    countRead = input.read(data);
                } catch (Exception ex) {
                    Log.d(LOG_TAG, "Failed to read input stream. Task: " + mCurrentTask
                            + " Out of retry attempts - proceeding to next task...");
                    throw new DownloadException(getString(R.string.file_download_service_error_connection_error));
                }

                // read() returns -1 at end of stream. It can return 0 only for an empty buffer,
                // which BUFFER_SIZE rules out, so any value of 0 or less means the end.
                if (countRead <= 0) {
                    endOfStreamReached = true;
                    break;
                }

                try {
                    output.write(data, 0, countRead);
                } catch (Exception ex) {
                    throw new DownloadException(getString(R.string.file_download_service_error_cannot_write_file));
                }

                total += countRead;
                if (fileSizeIsUnknown || fileSize == 0) {
                    currentProgress = 0;
                } else {
                    // Progress is a whole percent. For example, 4,096 bytes read of 16,384 gives
                    // 25.
                    currentProgress = (int) (((double) total / fileSize) * 100);
                }

                // A notification is posted only when the percentage changes, which is at most
                // about 100 updates per file, not one per 8 KiB buffer.
                if (currentProgress != lastProgress) {
                    String msgCurrentProgress = "";
                    if (!fileSizeIsUnknown) {
                        msgCurrentProgress = " (" + currentProgress + "%)";
                    }
                    showNotification(notificationId, fileName, fileName,
                            messageDownloadInProgress + msgCurrentProgress, 100,
                            currentProgress, fileSizeIsUnknown, iconIdDownloadInProgress);
                    lastProgress = currentProgress;
                }
            }

            // Task was invalidated either during the download or right after the stream ended.
            if (!endOfStreamReached || !validateTask(mCurrentTask)) {
                proceedToNextTask();
                return;
            }

            try {
                // The output is flushed before the task is marked complete, so a write failure
                // still counts as a failed download.
                output.flush();
            } catch (Exception ex) {
                throw new DownloadException(getString(R.string.file_download_service_error_cannot_write_file));
            }

            setTaskStatus(mCurrentTask, DownloadManager.STATUS_SUCCESSFUL);
            showNotification(notificationId, fileName, fileName,
                    messageDownloadCompleted, iconIdDownloadCompleted);
            Log.i(LOG_TAG, "Download completed. File: " + fileName + " URL: " + url);
            proceedToNextTask();
        } catch (DownloadException ex) {
            Log.i(LOG_TAG, "Download failed. File: " + fileName + " URL: " + url
                    + " Exception: " + ex.getMessage());
            // The exception is rethrown so that onHandleIntent records the failure. The finally
            // block closes the streams first.
            throw new DownloadException(ex.getMessage());
        } catch (Exception ex) {
            setTaskStatus(mCurrentTask, DownloadManager.STATUS_FAILED);
            showNotification(notificationId, fileName, fileName,
                    messageDownloadFailed, iconIdDownloadFailed);
            Log.i(LOG_TAG, "Download failed. Task: " + mCurrentTask.toString()
                    + " Exception: " + ex.getMessage());
            proceedToNextTask();
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Waits for availability of internet connection while the current task stays valid.
     */
    private void waitForConnection() {
        while (mCurrentTask != null && mCurrentTask.isValid()) {
            final int notificationId = mCurrentTask.getNotificationId();
            final String fileName = mCurrentTask.getFileName();
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                showNotification(notificationId, fileName, fileName, messageDownloadPending,
                        iconIdDownloadInProgress);
                break;
            } else {
                try {
                    Log.d(LOG_TAG, "Task: " + mCurrentTask + " Waiting for connection...");
                    showNotification(notificationId, fileName, fileName,
                            messageDownloadWaitingForConnection, iconIdDownloadInProgress);
                    synchronized (this) {
                        // This re-checks the network every RETRY_ATTEMPTS_INTERVAL, which is 10
                        // seconds. If interrupted, it stops waiting and the download continues.
                        wait(RETRY_ATTEMPTS_INTERVAL);
                    }
                } catch (InterruptedException ex) {
                    Log.d(LOG_TAG, "Waiting for connection. Failed to put service on sleep!");
                    break;
                }
            }
        }
    }


    /**
     * Creates and opens URL connection for provided URL.
     *
     * @param url URL of remote file.
     *
     * @return Opened URL connection.
     *
     * @throws IOException
     */
    private URLConnection getUrlConnection(String url) throws IOException {
        final String httpConnectionString = HttpClient.getHttpConnectionString(url);
        final URL currentUrl = new URL(httpConnectionString);
        // The cast requires an http or https URL. Any other URL fails here and is reported as a
        // connection error by the caller.
        HttpURLConnection connection = (HttpURLConnection) currentUrl.openConnection();
        connection.setConnectTimeout(CONNECTION_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        // HttpURLConnection follows redirects only within the same protocol, so an http-to-https
        // redirect is not followed.
        connection.setInstanceFollowRedirects(true);
        connection.connect();
        return connection;
    }

    /**
     * Gets next download task and proceeds to it. If there are no more tasks in downloading queue
     * then the current task is cleared and all locks are disabled.
     */
    private void proceedToNextTask() {
        Log.d(LOG_TAG, "Service proceedToNextTask().");
        DownloadTask nextTask = getNextTask();
        if (nextTask == null) {
            // The locks are released only when the queue is empty, so they stay held across
            // consecutive downloads.
            mCurrentTask = null;
            setLocks(false);
        } else {
            Intent intent = new Intent(mContext, DownloadService.class);
            // IntentService queues this intent and handles it only after the current
            // onHandleIntent returns. This is how the next download starts.
            mContext.startService(intent);
        }
    }

    /**
     * Shows downloading progress in status bar. Id of notification is the notification id of the
     * download task.
     *
     * @param title             Title of the dialog that will be created in status bar. Usually it's
     *                          a
     *                          name of downloading file.
     * @param text              Text of status bar dialog.
     * @param iconResourceId    Icon of status bar dialog.
     */
    private void showNotification(int notificationId, String ticker, String title, String text,
            int iconResourceId) {
        // A maximum of 0 with indeterminate false removes the progress bar from the notification.
        showNotification(notificationId, ticker, title, text, 0, 0, false, iconResourceId);
    }

    /**
     * Shows downloading progress in status bar. Id of notification is the notification id of the
     * download task.
     *
     * @param title             Title of the dialog that will be created in status bar. Usually it's
     *                          a
     *                          name of downloading file.
     * @param text              Text of status bar dialog.
     * @param progressTotal     Total value of progress bar.
     * @param progressValue     Current value of progress.
     * @param indeterminate     Mode of progress bar. If progress is indeterminate if has animated
     *                          view and it shows that something is in progress though its actual
     *                          state is unknown for current moment.
     * @param iconResourceId    Icon of status bar dialog.
     */
    private void showNotification(final int notificationId, final String ticker, final String title,
            final String text, final int progressTotal, final int progressValue,
            final boolean indeterminate, final int iconResourceId) {

        final NotificationManager nm = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        final NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(mContext)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(iconResourceId)
                .setAutoCancel(false);

        notifyBuilder.setProgress(progressTotal, progressValue, indeterminate);

        final Notification notification = notifyBuilder.build();

        Intent broadcastIntent = new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        // Using the notification id as the request code keeps a separate PendingIntent for each
        // download, even though all of them share one action.
        notification.contentIntent = PendingIntent
                .getBroadcast(this, notificationId, broadcastIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        nm.notify(notificationId, notification);
    }


    /**
     * Implements {@link android.os.Binder} permitting clients access to the {@link DownloadService}
     * instance.
     */
    public class DownloaderBinder extends Binder {
        /**
         * Returns the instance of this service for communcation with client.
         *
         * @return Instance of {@link DownloadService}.
         */
        public DownloadService getService() {
            return DownloadService.this;
        }
    }
}
