/*
 * Gson fills the list from recordings and the storage figures from storage; either stays null when
 * its key is missing.
 */
package com.calvezo.app.api.model.recording;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Server answer listing the user's recordings with the storage they use.
 */
public class RecordingsInfo {

    @SerializedName("recordings") private List<Recording> mRecordings;
    @SerializedName("storage") private StorageInfo mStorageInfo;

    /**
     * Returns the held list itself, not a copy.
     */
    public List<Recording> getRecordings() {
        return mRecordings;
    }

    public StorageInfo getStorageInfo() {
        return mStorageInfo;
    }
}
