/*
 * Handles a tap on a recording's delete button. If the recording is still downloading, the tap
 * only offers to cancel that download. Otherwise it shows a confirmation dialog: a plain
 * yes/cancel prompt, or a single-choice list of deletion options when a server recording has a
 * finished or broken copy on the device. OnRecordingRemoveConfirmListener carries out the chosen
 * option. It deletes the local file through DownloadManager, sends a removal request through a
 * Retrofit RecordingsController, updates RecordingsRepository and reports each step to
 * RecordingsAdapter so the list and storage totals change.
 */
package com.calvezo.app.adapter.recording;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.Toast;

import com.calvezo.app.R;
import com.calvezo.app.adapter.AbstractViewHolder;
import com.calvezo.app.api.adapter.DefaultRestAdapterFactory;
import com.calvezo.app.api.contoller.recording.RecordingsController;
import com.calvezo.app.api.model.recording.DeleteInfo;
import com.calvezo.app.api.model.recording.Recording;
import com.calvezo.app.database.repository.RecordingsRepository;
import com.calvezo.app.download.controller.DownloadManager;
import com.calvezo.util.Log;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Delete button on recordings items click handler
 */

public final class RecordingsDeleteHandler implements AbstractViewHolder.UserInteractionHandler {

    private final Context mContext;
    private final Recording mRecording;
    /**
     * The adapter that is told about each removal so it can drop rows and lower the recorded
     * storage.
     */
    private final RecordingsAdapter mRecordingsAdapter;

    public RecordingsDeleteHandler(Context context, Recording recording, RecordingsAdapter recordingsAdapter) {
        mContext = context;
        mRecording = recording;
        mRecordingsAdapter = recordingsAdapter;
    }

    @Override
    public void handle() {
        // A null recording makes the tap do nothing.
        if (mRecording != null) {
            // DownloadManager.getInstance may return null, and every later use checks for that.
            final DownloadManager downloadManager = DownloadManager.getInstance();
            // A running download takes priority: the delete tap turns into a stop-download prompt
            // and nothing is removed.
            if (downloadManager != null && downloadManager.isDownloadInProgress(mRecording.getDownloadId())) {
                stopDownload();
            } else {
                final AlertDialog.Builder alertDialogHandler = new AlertDialog.Builder(mContext)
                        .setTitle(mContext.getText(R.string.activity_recordings))
                        .setIcon(R.drawable.ic_highlight_remove_black_36dp);

                final CharSequence title;

                // The plain prompt is used when the recording is local-only, when there is no
                // download manager, or when there is neither a finished nor a broken copy on the
                // device. In every other case the user picks from the deletion options.
                if (mRecording.isLocal() || downloadManager == null
                        || (!downloadManager.isDownloaded(mRecording.getDownloadId())
                        && !downloadManager.isDownloadBroken(mRecording.getDownloadId()))) {
                    alertDialogHandler.setMessage(mContext.getText(R.string.recordings_confirm_recording_removal));
                    title = mContext.getText(R.string.buttons_yes);
                } else {
                    // The first option starts out checked. The order matters because onClick maps
                    // position 0 to server and device, 1 to server only and 2 to device only.
                    alertDialogHandler.setSingleChoiceItems(R.array.recordings_deletion_options, 0, null);
                    title = mContext.getText(R.string.buttons_delete);
                }

                // One listener serves both buttons, and it acts only on the positive button, so
                // Cancel just closes the dialog.
                final DialogInterface.OnClickListener dialogButtonListener = new OnRecordingRemoveConfirmListener(downloadManager);
                final AlertDialog alertDialog = alertDialogHandler.create();
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, title, dialogButtonListener);
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getText(R.string.buttons_cancel), dialogButtonListener);
                alertDialog.show();
            }
        }
    }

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
                    // A download ID of -1 is treated as having no download, so nothing is
                    // cancelled.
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

    /**
     * Carries out the removal the user confirmed. It uses the download manager captured when the
     * dialog was built, which may be null.
     */
    private class OnRecordingRemoveConfirmListener implements DialogInterface.OnClickListener {

        private final DownloadManager mDownloadManager;
        private final RecordingsRepository mRecordingsRepository;

        private OnRecordingRemoveConfirmListener(DownloadManager downloadManager) {
            mDownloadManager = downloadManager;
            // Each listener gets its own repository instance.
            mRecordingsRepository = new RecordingsRepository();
        }

        /**
         * Deletes the device file first when the copy is finished or broken, or when the recording
         * is local-only. If the file delete fails, a toast is shown but the rest of the removal
         * still goes ahead.
         */
        private void removeRecordingFromServerAndDevice() {
            if (mDownloadManager != null) {
                if (mDownloadManager.isDownloaded(mRecording.getDownloadId())
                        || mDownloadManager.isDownloadBroken(mRecording.getDownloadId())
                        || mRecording.isLocal()) {
                    if (mDownloadManager.deleteDownload(mRecording.getDownloadId())) {
                        mRecordingsAdapter.notifyRemovedFromDevice(mRecording);
                    } else {
                        Toast.makeText(mContext, mContext.getText(R.string.recordings_failed_to_remove_local_copy), Toast.LENGTH_LONG).show();
                    }
                }
            }

            // A local-only recording has nothing on the server, so no request is sent.
            if (!mRecording.isLocal()) {
                sendRecordingRemoveRequest();
            }

            // The repository entry and the list row are removed without waiting for the server.
            // The request is asynchronous, and its reply only lowers the recorded storage later.
            mRecordingsRepository.removeRecording(mRecording);
            mRecordingsAdapter.notifyRemoved(mRecording);
        }

        private void removeRecordingFromServer() {
            sendRecordingRemoveRequest();

            // If a finished or broken copy remains on the device, the recording is kept, marked
            // local and saved through addRecording, so it stays listed as a device-only item. Only
            // when nothing is on the device is it removed from the repository and the list.
            if (mDownloadManager != null
                    && (mDownloadManager.isDownloaded(mRecording.getDownloadId())
                    || mDownloadManager.isDownloadBroken(mRecording.getDownloadId()))) {
                mRecording.setLocal(true);
                mRecordingsRepository.addRecording(mRecording);
            } else {
                mRecordingsRepository.removeRecording(mRecording);
                mRecordingsAdapter.notifyRemoved(mRecording);
            }
        }

        /**
         * Deletes only the device copy. A server recording stays in the list, while a local-only
         * recording has nothing left, so it is also dropped from the repository and the list.
         */
        private void removeRecordingFromDevice() {
            if (mDownloadManager != null) {
                if (mDownloadManager.isDownloaded(mRecording.getDownloadId())
                        || mDownloadManager.isDownloadBroken(mRecording.getDownloadId())
                        || mRecording.isLocal()) {
                    if (mDownloadManager.deleteDownload(mRecording.getDownloadId())) {
                        mRecordingsAdapter.notifyRemovedFromDevice(mRecording);
                        if (mRecording.isLocal()) {
                            mRecordingsRepository.removeRecording(mRecording);
                            mRecordingsAdapter.notifyRemoved(mRecording);
                        }
                    } else {
                        Toast.makeText(mContext, mContext.getText(R.string.recordings_failed_to_remove_local_copy), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        /**
         * Builds a new REST adapter for every request, and the callback runs later. Only a reply
         * that reports success lowers the adapter's recorded storage. A failure is only logged,
         * and anything already removed locally stays removed.
         */
        private void sendRecordingRemoveRequest() {
            RestAdapter restAdapter = new DefaultRestAdapterFactory().create(mContext);
            RecordingsController recordingsController = restAdapter.create(RecordingsController.class);

            recordingsController.removeRecording(mRecording.getId(), new Callback<DeleteInfo>() {
                @Override
                public void success(DeleteInfo deleteInfo, Response response) {
                    if (deleteInfo.isSuccess()) {
                        mRecordingsAdapter.notifyRemovedFromServer(mRecording);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.d("Failed to remove recording with ID: " + mRecording.getId() + ". Error: " + error);
                }
            });
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // The plain prompt has no list view, and that is how the two kinds of dialog are
                // told apart. Without a list, server and device removal runs.
                final ListView listView = ((AlertDialog) dialog).getListView();
                if (listView == null) {
                    removeRecordingFromServerAndDevice();
                } else {
                    // If the checked position is anything other than 0, 1 or 2, no case matches
                    // and nothing is removed.
                    int selectedOptionPosition = listView.getCheckedItemPosition();
                    switch (selectedOptionPosition) {
                        case 0:
                            removeRecordingFromServerAndDevice();
                            break;
                        case 1:
                            removeRecordingFromServer();
                            break;
                        case 2:
                            removeRecordingFromDevice();
                            break;
                    }
                }
            }
        }
    }
}
