/*
 * Gson-bound title row that adds its colour and its sub rows, which Gson builds as TabsMenuSubItem
 * objects from the declared element type.
 */
package com.calvezo.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * A title row of the tabs menu: its colour and the sub rows it expands to.
 */
public class TabsMenuTitleItem extends TabsMenuItem {

    @SerializedName("color") private String mColor;
    @SerializedName("items") private List<TabsMenuSubItem> mItems;

    /**
     * "#RRGGBB".
     */
    public String getColor() {
        return mColor;
    }

    public List<TabsMenuSubItem> getItems() {
        // A missing "items" key yields an empty list, never null, so callers can loop without a
        // check.
        return mItems == null ? Collections.<TabsMenuSubItem>emptyList() : mItems;
    }
}
