/*
 * Gson fills the private fields through the JSON keys named in @SerializedName, so the keys, not
 * the field names, must match the backend. A missing key leaves its field null, and subclasses add
 * the fields of their row kind.
 */
package com.calvezo.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * One row of the tabs menu the backend configures: a title row or one of its sub rows.
 */
public abstract class TabsMenuItem {

    @SerializedName("title") private String mTitle;
    @SerializedName("icon") private String mIcon;
    @SerializedName("icon_url") private String mIconUrl;

    public String getTitle() {
        return mTitle;
    }

    /**
     * A file-like name ("icons/news.png"); a bundled drawable with its base name is shown instead
     * of the icon URL.
     */
    public String getIcon() {
        return mIcon;
    }

    public String getIconUrl() {
        return mIconUrl;
    }
}
