/*
 * One Gson-filled pair: an item key and an optional link that replaces the item's target.
 */
package com.calvezo.app.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Backend settings of one drawer item, named as the item's id without "drawer_item_" (e.g.
 * "premium").
 */
public class MenuConfigItem {

    /**
     * Null when the key is absent; nothing here checks it against the known drawer items.
     */
    @SerializedName("item") private String mItem;
    @SerializedName("link") private String mLink;

    public String getItem() {
        return mItem;
    }

    /**
     * Null when the item keeps its default target.
     */
    public String getLink() {
        return mLink;
    }
}
