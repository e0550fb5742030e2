/*
 * Gson fills the catalogue fields, with the id coming from ContentItem. The fields spell
 * java.util.List in full because ContentItem.List, inherited here, hides the simple name.
 */
package com.calvezo.app.api.model.vod;

import com.calvezo.app.api.model.Stream;
import com.google.common.base.Joiner;
import com.google.gson.annotations.SerializedName;

import java.util.Collection;

/**
 * A movie, or an episode when parent_id names its series. Duration is in seconds.
 */
public class Movie extends ContentItem {

    @SerializedName("title") private String mTitle;
    @SerializedName("description") private String mDescription;
    @SerializedName("genres") private java.util.List<String> mGenres;
    @SerializedName("preview_logo") private String mPreviewLogo;
    @SerializedName("duration") private long mDuration;
    /**
     * Reads as 0 when the key is absent.
     */
    @SerializedName("parent_id") private int mParentId;
    @SerializedName("streams") private java.util.List<Stream> mStreams;

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * "Drama, Comedy"; empty without genres.
     */
    public String getGenresAsCommaString() {
        // Null genre entries are skipped: ["Drama", null, "Comedy"] gives "Drama, Comedy".
        return mGenres == null ? "" : Joiner.on(", ").skipNulls().join(mGenres);
    }

    public String getPreviewLogoAsString() {
        return mPreviewLogo;
    }

    public long getDuration() {
        return mDuration;
    }

    public int getParentId() {
        return mParentId;
    }

    public Collection<Stream> getStreams() {
        // Returns the held list itself, which is null when the JSON had no streams.
        return mStreams;
    }
}
