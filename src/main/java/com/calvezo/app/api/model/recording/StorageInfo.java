/*
 * Holds three independent hour figures as floats, filled by Gson from the named keys or built
 * directly through the constructor.
 */
package com.calvezo.app.api.model.recording;

import com.google.gson.annotations.SerializedName;

/**
 * Recording storage of the user, in hours: kept for good, granted by subscriptions, and used.
 */
public class StorageInfo {

    @SerializedName("permanent") private float mPermanent;
    @SerializedName("subscribed") private float mSubscribed;
    @SerializedName("recorded") private float mRecorded;

    /**
     * Arguments follow the field order: (10, 20, 2.5) means 10 hours kept, 20 from subscriptions
     * and 2.5 used.
     */
    public StorageInfo(float permanent, float subscribed, float recorded) {
        mPermanent = permanent;
        mSubscribed = subscribed;
        mRecorded = recorded;
    }

    public float getPermanent() {
        return mPermanent;
    }

    public float getSubscribed() {
        return mSubscribed;
    }

    public float getRecorded() {
        return mRecorded;
    }
}
