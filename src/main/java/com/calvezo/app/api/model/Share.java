/*
 * A plain Gson-filled record of the share menu's text, link and switch. Absent strings stay null
 * and an absent enabled stays false.
 */
package com.calvezo.app.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * What the share menu sends, as the backend configures it.
 */
public class Share {

    @SerializedName("enabled") private boolean mEnabled;
    @SerializedName("title") private String mTitle;
    @SerializedName("description") private String mDescription;
    @SerializedName("link") private String mLink;

    public boolean isEnabled() {
        return mEnabled;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getLink() {
        return mLink;
    }
}
