/*
 * Retrofit interface that sends one analytics event as a form POST, with the result delivered
 * through the callback. Encoding is off for the path, so a configured "a/b" requests /a/b rather
 * than an escaped slash.
 */
package com.calvezo.app.eventlog;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * Posts one event to the event-log server. The path comes from EventLogConfig.getPath(namespace)
 * and may hold slashes; each parameter is sent as a form field named by EventParam.toString().
 */
public interface EventLogApi {
    @FormUrlEncoded
    @POST("/{path}")
    void postEventLog(@Path(value = "path", encode = false) String path,
                      @FieldMap Map<EventLogModel.EventParam, String> params,
                      Callback<EventLogPostResponse> callback);
}
