package com.calvezo.app.api.contoller.recording;

import com.calvezo.app.api.model.recording.DeleteInfo;
import com.calvezo.app.api.model.recording.RecordingsInfo;
import com.calvezo.app.api.model.recording.RestoreInfo;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;

/**
 * The logged-in user's network recordings.
 */
public interface RecordingsController {

    /**
     * @return the recordings, deleted (restorable) ones included, with the storage they use
     */
    @GET("/recordings")
    RecordingsInfo getRecordings();

    @FormUrlEncoded
    @POST("/recordings/remove")
    void removeRecording(@Field("id") int recordingId, Callback<DeleteInfo> callback);

    @FormUrlEncoded
    @POST("/recordings/restore")
    void restoreRecording(@Field("id") int recordingId, Callback<RestoreInfo> callback);
}
