/*
 * Gson-mapped settings read from the "uri" and "paths" keys. getPath gives null both when the map
 * itself is missing and when the namespace has no entry.
 */
package com.calvezo.app.eventlog;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Where analytics events go: the event-log service URI and a path per event namespace.
 */
public class EventLogConfig {

    @SerializedName("uri") private String mUri;
    @SerializedName("paths") private Map<String, String> mPaths;

    public String getUri() {
        return mUri;
    }

    /**
     * Null when the namespace is not logged.
     */
    public String getPath(String namespace) {
        return mPaths == null ? null : mPaths.get(namespace);
    }
}
