/*
 * Describes a channel group as parsed from JSON under the Gson field names: title, original title,
 * description, weight, two logo URIs and the integers listed under the channels key. Everything
 * apart from the constructor is a getter, except the expanded flag. That flag is local state with
 * no serialized name.
 */
package com.calvezo.app.api.model.channel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChannelGroup {

    @SerializedName("id") private int mId;
    @SerializedName("name") private String mTitle;
    @SerializedName("original_name") private String mTitleOriginal;
    @SerializedName("description") private String mDescription;

    @SerializedName("weight") private int mWeight;
    @SerializedName("logo_uri") private String mLogo56by28;
    @SerializedName("logo_148x148_uri") private String mLogo148by148;

    @SerializedName("channels") private List<Integer> mChannels;

    /**
     * Not set by the constructor, so it starts false and only changes through setExpanded.
     */
    private boolean mExpanded;

    public ChannelGroup(int id, String title, String titleOriginal, String description,
                        int weight, String logo56by28, String logo148by148,
                        List<Integer> channels) {
        mId = id;
        mTitle = title;
        mTitleOriginal = titleOriginal;
        mDescription = description;
        mWeight = weight;
        mLogo56by28 = logo56by28;
        mLogo148by148 = logo148by148;
        // The list reference is stored as given, so later changes made by the caller show through
        // getChannels.
        mChannels = channels;
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getTitleOriginal() {
        return mTitleOriginal;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getWeight() {
        return mWeight;
    }

    public String getLogo56by28() {
        return mLogo56by28;
    }

    public String getLogo148by148() {
        return mLogo148by148;
    }

    public List<Integer> getChannels() {
        return mChannels;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

}
