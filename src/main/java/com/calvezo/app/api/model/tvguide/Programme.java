/*
 * Carries one guide entry as Gson reads it, with start and end as Date values from which the
 * duration text is worked out on every call. The expanded flag is transient, so Gson neither reads
 * nor writes it and it starts false on every parsed entry.
 */
package com.calvezo.app.api.model.tvguide;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

/**
 * One TV guide entry of a channel. The expanded flag is the guide list's own state.
 */
public class Programme {

    @SerializedName("channel_id") private int mChannelId;
    @SerializedName("title") private String mTitle;
    @SerializedName("description") private String mDescription;
    @SerializedName("start") private Date mStartTime;
    @SerializedName("end") private Date mEndTime;
    @SerializedName("images") private List<Image> mImages;
    private transient boolean mExpanded;

    public int getChannelId() {
        return mChannelId;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * HTML text.
     */
    public String getDescription() {
        return mDescription;
    }

    public Date getStartTime() {
        return mStartTime;
    }

    public Date getEndTime() {
        return mEndTime;
    }

    /**
     * "01:30" for an hour and a half.
     */
    public String getDurationFormatted() {
        // Truncates to whole minutes: an end 185.9 minutes after the start gives 185, shown as
        // 03:05. Both times must be set, or this throws a NullPointerException.
        long minutes = (mEndTime.getTime() - mStartTime.getTime()) / 60000L;
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    public List<Image> getImages() {
        return mImages;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }
}
