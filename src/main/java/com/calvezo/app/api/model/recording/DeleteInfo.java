/*
 * Gson reads the success key; an answer without that key reads as false.
 */
package com.calvezo.app.api.model.recording;

import com.google.gson.annotations.SerializedName;

/**
 * Server answer to a recording removal.
 */
public class DeleteInfo {

    @SerializedName("success") private boolean mSuccess;

    public boolean isSuccess() {
        return mSuccess;
    }
}
