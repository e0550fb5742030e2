/*
 * Asks the server to restore a deleted recording when the user picks the restore action. handle
 * sends the request through a newly built Retrofit adapter and waits for an asynchronous callback.
 * On a successful reply it clears the recording's deleted flag and refreshes the adapter so the
 * row shows its restored state. It shows a toast whatever the outcome.
 */
package com.calvezo.app.adapter.recording;

import android.content.Context;
import android.widget.Toast;

import com.calvezo.app.R;
import com.calvezo.app.adapter.AbstractViewHolder;
import com.calvezo.app.api.adapter.DefaultRestAdapterFactory;
import com.calvezo.app.api.contoller.recording.RecordingsController;
import com.calvezo.app.api.model.recording.Recording;
import com.calvezo.app.api.model.recording.RestoreInfo;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class RecordingsRestoreHandler implements AbstractViewHolder.UserInteractionHandler {

    private final Context mContext;
    private final Recording mRecording;
    private final RecordingsAdapter mRecordingsAdapter;

    public RecordingsRestoreHandler(Context context, Recording recording, RecordingsAdapter recordingsAdapter) {
        mContext = context;
        mRecording = recording;
        mRecordingsAdapter = recordingsAdapter;
    }

    @Override
    public void handle() {
        final RestAdapter restAdapter = new DefaultRestAdapterFactory().create(mContext);
        restAdapter.create(RecordingsController.class).restoreRecording(mRecording.getId(), new Callback<RestoreInfo>() {
            @Override
            public void success(RestoreInfo restoreInfo, Response response) {
                // A reply can still report failure; only then is the flag kept, while the server's
                // message is shown either way.
                if (restoreInfo.isSuccess()) {
                    mRecording.setDeleted(false);
                    // Rebinding redraws the row's status and, through the decorator, hides the
                    // restore option from later menus.
                    mRecordingsAdapter.notifyDataSetChanged();
                }

                Toast.makeText(mContext, restoreInfo.getMessage(mRecording.getId()), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(mContext, R.string.recordings_failed_to_restore, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
