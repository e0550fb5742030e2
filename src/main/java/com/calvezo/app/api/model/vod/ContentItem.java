/*
 * Shared base of the catalogue entries, holding the id Gson reads for each.
 */
package com.calvezo.app.api.model.vod;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A VOD catalogue entry: a Movie or a Series (see ContentItemJsonTransformer).
 */
public abstract class ContentItem {

    @SerializedName("id") private int mId;

    public int getId() {
        return mId;
    }

    /**
     * A named subclass keeps ArrayList<ContentItem> as its generic superclass, which reflection
     * can read back from the class alone.
     */
    public static class List extends ArrayList<ContentItem> {}
}
