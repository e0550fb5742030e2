/*
 * Implements the player's stream type over a Gson-filled record, so backend answers go straight to
 * the player. Gson builds instances through the private constructor, which keeps the field
 * defaults for absent keys. The preferred quality is a static value shared by the whole process.
 * The recordable flag is not in the JSON, and the app sets it after parsing.
 */
package com.calvezo.app.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * A stream of a channel or movie as the backend sends it. The quality the player opens first is
 * kept process-wide (getCurrentStreamQuality). Two streams are equal when their URLs are.
 */
public class Stream implements com.calvezo.player.source.Stream {

    /**
     * Starts at HIGH and changes only through setCurrentStreamQuality.
     */
    private static StreamQuality sCurrentStreamQuality = StreamQuality.HIGH;

    @SerializedName("name") private String mName;
    @SerializedName("url") private String mUrl;
    /**
     * The default applies when the key is absent. A present value goes through whatever adapter
     * Gson has for StreamQuality.
     */
    @SerializedName("quality") private StreamQuality mQuality = StreamQuality.UNKNOWN;
    @SerializedName("is_360") private boolean m360;
    @SerializedName("is_free") private boolean mFree;
    /**
     * Seconds a guest may watch; negative (the default) means no limit.
     */
    @SerializedName("watch_timeout") private long mWatchTimeout = Long.MIN_VALUE;
    /**
     * Transient; false until a caller sets it with setRecordable.
     */
    private transient boolean mRecordable;

    private Stream() {
    }

    public static StreamQuality getCurrentStreamQuality() {
        return sCurrentStreamQuality;
    }

    public static void setCurrentStreamQuality(StreamQuality quality) {
        sCurrentStreamQuality = quality;
    }

    @Override
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public StreamQuality getQuality() {
        return mQuality;
    }

    @Override
    public boolean isRecordable() {
        return mRecordable;
    }

    public void setRecordable(boolean recordable) {
        mRecordable = recordable;
    }

    @Override
    public boolean is360() {
        return m360;
    }

    @Override
    public long getWatchTimeout() {
        return mWatchTimeout;
    }

    public boolean isFree() {
        return mFree;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the URL; name, quality and flags are ignored, so two entries with the same
        // URL count as one.
        return o instanceof Stream && mUrl != null && mUrl.equals(((Stream) o).mUrl);
    }

    @Override
    public int hashCode() {
        // Uses only the URL, which keeps it consistent with equals.
        return mUrl == null ? 0 : mUrl.hashCode();
    }

    @Override
    public String toString() {
        return mUrl;
    }
}
