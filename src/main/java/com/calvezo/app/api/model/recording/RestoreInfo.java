/*
 * Holds the JSON result of restoring recordings: an overall success flag and a holder that groups
 * per-recording responses under the keys 200, 404 and 402. getMessage looks up a recording id in
 * those groups through findResponseMessage and scanListForResponse. When nothing usable is found,
 * it falls back to a localized generic failure string.
 */
package com.calvezo.app.api.model.recording;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RestoreInfo {

    public static class RestoreResponseHolder {

        /**
         * Each list may be absent from the JSON and stay null; scanListForResponse accepts null
         * and empty lists.
         */
        @SerializedName("200") private List<RestoreResponse> mSuccessful;
        @SerializedName("404") private List<RestoreResponse> mNonExisting;
        @SerializedName("402") private List<RestoreResponse> mInsufficientSpace;

        public RestoreResponseHolder(List<RestoreResponse> successful, List<RestoreResponse> nonExisting,
                                     List<RestoreResponse> insufficientSpace) {
            mSuccessful = successful;
            mNonExisting = nonExisting;
            mInsufficientSpace = insufficientSpace;
        }

        public List<RestoreResponse> getSuccessful() {
            return mSuccessful;
        }

        public List<RestoreResponse> getNonExisting() {
            return mNonExisting;
        }

        public List<RestoreResponse> getInsufficientSpace() {
            return mInsufficientSpace;
        }

    }

    public static class RestoreResponse {

        @SerializedName("id") private int mRecordingId;
        @SerializedName("code") private int mResponseCode;
        @SerializedName("reason") private String mMessage;

        public RestoreResponse(int recordingId, int responseCode, String message) {
            mRecordingId = recordingId;
            mResponseCode = responseCode;
            mMessage = message;
        }

        public int getRecordingId() {
            return mRecordingId;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public String getMessage() {
            return mMessage;
        }

    }

    @SerializedName("success") private boolean mSuccess;
    @SerializedName("recordings") private RestoreResponseHolder mRestoreResponseHolder;

    public RestoreInfo(boolean success, RestoreResponseHolder restoreResponseHolder) {
        mSuccess = success;
        mRestoreResponseHolder = restoreResponseHolder;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public String getMessage(final int recordingId) {
        String responseMessage = findResponseMessage(recordingId);
        if (responseMessage == null) {
            // Reached when the holder is missing, no list contains the id, or the matching entry
            // has a null reason.
            responseMessage = CalveZoTV.getInstance().getString(R.string.recordings_failed_to_restore);
        }
        return responseMessage;
    }

    private String findResponseMessage(final int recordingId) {
        String responseMessage = null;
        // The search order is successful, then insufficient space, then non-existing, and the
        // first hit wins; if id 7 appears under both 200 and 402, the 200 reason is returned.
        if (mRestoreResponseHolder != null) {
            RestoreResponse response = scanListForResponse(recordingId, mRestoreResponseHolder.getSuccessful());
            if (response == null) {
                response = scanListForResponse(recordingId, mRestoreResponseHolder.getInsufficientSpace());
            }
            if (response == null) {
                response = scanListForResponse(recordingId, mRestoreResponseHolder.getNonExisting());
            }
            if (response != null) {
                responseMessage = response.getMessage();
            }
        }
        return responseMessage;
    }

    private RestoreResponse scanListForResponse(final int recordingId, final List<RestoreResponse> list) {
        RestoreResponse response = null;
        // Null entries are filtered out before matching, so a null element in the JSON array does
        // not stop the search; the first entry whose id matches is returned, or null when none
        // does.
        if(list != null && !list.isEmpty()) {
            response = FluentIterable.from(list)
                            .filter(Predicates.notNull())
                            .firstMatch(new Predicate<RestoreResponse>() {
                                @Override public boolean apply(RestoreResponse input) {
                                    return input.getRecordingId() == recordingId;
                                }
                            }).orNull();
        }
        return response;
    }

}
