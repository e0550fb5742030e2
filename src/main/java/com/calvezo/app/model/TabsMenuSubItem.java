/*
 * Gson-bound sub row that adds a free flag and two addresses to the shared title and icon.
 */
package com.calvezo.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * A sub row of the tabs menu: what it opens (a web address or one of the app's own deep links),
 * the address used when nothing can open the first, and whether it is free to watch.
 */
public class TabsMenuSubItem extends TabsMenuItem {

    /**
     * Primitive, so a missing "free" key reads as false.
     */
    @SerializedName("free") private boolean mFree;
    @SerializedName("url") private String mUrl;
    @SerializedName("fallback_url") private String mFallbackUrl;

    public boolean isFree() {
        return mFree;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getFallbackUrl() {
        return mFallbackUrl;
    }
}
