/*
 * Holds the backend's answer for one channel, filled by Gson from the annotated keys. Nothing here
 * checks or derives any value.
 */
package com.calvezo.app.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * What the backend tells about playing one channel: its streams and whether the user may record.
 */
public class ChannelInfo {

    @SerializedName("id") private int mId;
    /**
     * Null when the key is absent, so callers must check it before iterating.
     */
    @SerializedName("streams") private List<Stream> mStreams;
    /**
     * Gson leaves both flags false when their keys are absent, so an incomplete answer counts as
     * not allowed.
     */
    @SerializedName("recordable") private boolean mRecordable;
    @SerializedName("record_slot_exists") private boolean mRecordSlotExists;

    public int getId() {
        return mId;
    }

    public List<Stream> getStreams() {
        return mStreams;
    }

    public boolean isRecordable() {
        return mRecordable;
    }

    /**
     * True when the user's recording storage has room for another recording.
     */
    public boolean isRecordSlotExists() {
        return mRecordSlotExists;
    }
}
