/*
 * Gson fills the series id through ContentItem and the first episode from first_episode; when that
 * key is absent it reads as 0.
 */
package com.calvezo.app.api.model.vod;

import com.google.gson.annotations.SerializedName;

public class Series extends ContentItem {

    /**
     * Movie id of the episode a series opens with.
     */
    @SerializedName("first_episode") private int mFirstEpisode;

    public int getFirstEpisode() {
        return mFirstEpisode;
    }
}
