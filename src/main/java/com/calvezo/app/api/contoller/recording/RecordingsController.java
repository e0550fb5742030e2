/*
 * Declares the Retrofit endpoints for the user's network recordings and for one channel's TV
 * guide. The list and guide calls are blocking, and the spice requests in the request package run
 * them. Remove, restore and add post form fields and return at once; their answer arrives later on
 * the given Callback.
 */
package com.calvezo.app.api.contoller.recording;

import com.calvezo.app.api.model.recording.DeleteInfo;
import com.calvezo.app.api.model.recording.Recording;
import com.calvezo.app.api.model.recording.RecordingsInfo;
import com.calvezo.app.api.model.recording.RestoreInfo;
import com.calvezo.app.api.model.tvguide.Programme;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * The logged-in user's network recordings.
 */
public interface RecordingsController {

    /**
     * @return the recordings, deleted (restorable) ones included, with the storage they use
     */
    @GET("/recordings")
    RecordingsInfo getRecordings();

    /**
     * Sends the recording id as a form field. The call returns at once and the outcome reaches the
     * callback.
     */
    @FormUrlEncoded
    @POST("/recordings/remove")
    void removeRecording(@Field("id") int recordingId, Callback<DeleteInfo> callback);

    /**
     * Uses the same form post as removeRecording. It brings back a recording that was removed.
     */
    @FormUrlEncoded
    @POST("/recordings/restore")
    void restoreRecording(@Field("id") int recordingId, Callback<RestoreInfo> callback);

    /**
     * Schedules a recording of the channel's programme that starts at timeStart (Unix seconds).
     * Needs a login and a free record slot (as ChannelInfo tells): else 403 or 402.
     */
    @FormUrlEncoded
    @POST("/recordings/add")
    void addRecording(@Field("channel_id") int channelId, @Field("time_start") long timeStart,
                      Callback<Recording> callback);

    /**
     * @return the channel's programmes by start time
     */
    @GET("/tvguide/{channel_id}")
    Programme[] getTvGuide(@Path("channel_id") int channelId);
}
