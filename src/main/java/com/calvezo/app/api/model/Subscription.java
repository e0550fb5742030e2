/*
 * Gson fills the fields from the named JSON keys; a missing held key reads as false, and a missing
 * title or link stays null.
 */
package com.calvezo.app.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * A subscription the user holds, or one the backend offers (held tells which; link is where the
 * backend sells it).
 */
public class Subscription {

    @SerializedName("id") private int mId;
    @SerializedName("title") private String mTitle;
    @SerializedName("link") private String mLink;
    @SerializedName("held") private boolean mHeld;

    public String getTitle() {
        return mTitle;
    }

    public String getLink() {
        return mLink;
    }

    public boolean isHeld() {
        return mHeld;
    }
}
