/*
 * Handles a tap on a recording's download button. Before acting, it passes one or two notices to
 * OneShotExecutor under per-user keys; the second is used only with the legacy download service.
 * Each notice's Continue button calls handle again from the top. Past the notices, it checks the
 * download manager, any running download (offering to stop it), the recording's status, external
 * storage and any existing copy. Otherwise it enqueues the download, deleting a broken earlier
 * copy first.
 */
package com.calvezo.app.adapter.recording;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.calvezo.app.R;
import com.calvezo.app.adapter.AbstractViewHolder;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.User;
import com.calvezo.app.api.model.recording.Recording;
import com.calvezo.app.download.controller.DownloadManager;
import com.calvezo.oneshot.OneShotExecutor;
import com.calvezo.util.FileUtils;

import java.util.concurrent.Callable;

/**
 * Download button on recordings item click handler
 */

public final class RecordingsDownloadHandler implements AbstractViewHolder.UserInteractionHandler {

    private final Context mContext;
    private final Recording mRecording;

    public RecordingsDownloadHandler(Context context, Recording recording) {
        mContext = context;
        mRecording = recording;
    }

    @Override
    public void handle() {
        // A new executor is created on every tap and given the file names and keys built below for
        // each notice.
        OneShotExecutor oneShotExecutor = new OneShotExecutor(mContext);

        // The key suffix is derived by API.md5 from the signed-in user's email, so each user gets
        // separate keys. Without a current user, nothing is appended.
        String userLogin = "";
        final User currentUser = API.getInstance().getUser();
        if (currentUser != null) {
            userLogin = API.md5(currentUser.getEmail());
        }

        String spContentMayNotBeSupportedFileName = "dvr_download";
        String spKeyContentMayNotBeSupported = "message_downloaded_content_support" + userLogin;
        Callable<Void> callableContentMayNotBeSupported = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                informUserLocalRecordingMightNotBeSupported();
                return null;
            }
        };

        // A false result from execute ends this tap. The notice's Continue button, when pressed,
        // calls handle again and goes through these checks once more.
        if (oneShotExecutor.execute(callableContentMayNotBeSupported, spContentMayNotBeSupportedFileName, spKeyContentMayNotBeSupported)) {

            String spDownloadResumingIsNotPossibleFileName = "download_service";
            String spKeyDownloadResumingIsNotPossible = "message_download_resuming_not_possible" + userLogin;

            // The second notice is involved only with the legacy download service, and it uses its
            // own file name and key.
            if (DownloadManager.USE_LEGACY_DOWNLOAD_SERVICE) {
                Callable<Void> callableDownloadResumingIsNotPossible = new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        informUserInformedDownloadResumingIsNotPossible();
                        return null;
                    }
                };

                if (!oneShotExecutor.execute(callableDownloadResumingIsNotPossible, spDownloadResumingIsNotPossibleFileName, spKeyDownloadResumingIsNotPossible)) {
                    return;
                }
            }

            // The checks run in order and the first one that applies wins. For example, a running
            // download leads to the stop prompt even if the recording would also fail the status
            // or storage checks.
            final DownloadManager downloadManager = DownloadManager.getInstance();
            if (downloadManager == null) {
                Toast.makeText(mContext, R.string.recordings_cannot_download, Toast.LENGTH_LONG).show();
            } else if (downloadManager.isDownloadInProgress(mRecording.getDownloadId())) {
                stopDownload();
            } else if (!mRecording.getStatus().equals(Recording.Status.RECORDED)) {
                Toast.makeText(mContext, R.string.recordings_notrecorded, Toast.LENGTH_SHORT).show();
            } else if (!FileUtils.isSdCardAvailable()) {
                Toast.makeText(mContext, R.string.recordings_cannot_download_no_external_storage, Toast.LENGTH_LONG).show();
            } else if (downloadManager.isDownloaded(mRecording.getDownloadId())) {
                Toast.makeText(mContext, R.string.recordings_download_already_exists, Toast.LENGTH_LONG).show();
            } else {
                if (downloadManager.isDownloadBroken(mRecording.getDownloadId())) {
                    // a previously broken download is deleted before restarting it
                    Toast.makeText(mContext, R.string.recordings_download_restarting_download, Toast.LENGTH_LONG).show();
                    downloadManager.deleteDownload(mRecording.getDownloadId());
                }

                // UNDETERMINED_DOWNLOAD_ID from enqueue means the download could not be queued.
                if (downloadManager.enqueue(mRecording) == DownloadManager.UNDETERMINED_DOWNLOAD_ID) {
                    Toast.makeText(mContext, R.string.recordings_cannot_download, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The notice has only a Continue button. Pressing it calls handle again, while closing the
     * dialog any other way does not.
     */
    private void informUserLocalRecordingMightNotBeSupported() {
        final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // re-handle click again
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    handle();
                }
            }
        };

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext)
                .setTitle(R.string.activity_recordings)
                .setMessage(R.string.recordings_alert_local_recording_might_not_be_supported)
                .setIcon(R.drawable.ic_info_outline_black_36dp)
                .setPositiveButton(R.string.buttons_continue, dialogListener);

        final AlertDialog localRecordingMightNotBeSupportedDialog = dialogBuilder.create();
        localRecordingMightNotBeSupportedDialog.show();
    }

    /**
     * Same pattern as the first notice: only Continue re-enters handle, with the title and message
     * of the download service.
     */
    private void informUserInformedDownloadResumingIsNotPossible() {
        final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // re-handle click again
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    handle();
                }
            }
        };

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext)
                .setTitle(R.string.file_download_service)
                .setMessage(R.string.file_download_service_alert_resuming_is_not_supported)
                .setIcon(R.drawable.ic_info_outline_black_36dp)
                .setPositiveButton(R.string.buttons_continue, dialogListener);

        final AlertDialog downloadResumingIsNotPossibleDialog = dialogBuilder.create();
        downloadResumingIsNotPossibleDialog.show();
    }

    /**
     * The same stop prompt the delete handler shows. Stop cancels the download unless its ID is
     * -1, and Close does nothing.
     */
    private void stopDownload() {
        final AlertDialog.Builder alertDialogHandler = new AlertDialog.Builder(mContext)
                .setTitle(mContext.getText(R.string.file_download_service_stop_download))
                .setMessage(mContext.getText(R.string.file_download_service_stop_download_confirm_message))
                .setIcon(R.drawable.ic_highlight_remove_black_36dp);

        final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    long downloadId = mRecording.getDownloadId();
                    if (downloadId != -1) {
                        final DownloadManager downloadManager = DownloadManager.getInstance();
                        if (downloadManager != null) {
                            downloadManager.cancel(downloadId);
                        }
                    }
                }
            }
        };

        final AlertDialog alertDialog = alertDialogHandler.create();
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getText(R.string.buttons_stop), dialogListener);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getText(R.string.buttons_close), dialogListener);
        alertDialog.show();
    }
}
