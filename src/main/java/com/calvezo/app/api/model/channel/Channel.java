/*
 * Describes one channel as parsed from JSON under the Gson field names, and decides whether it may
 * be played under the parental-control level read from the app settings. isWatchable first reduces
 * the channel's content rating with getBinaryContentRating. It then compares the low rate bits and
 * the category bits 8–15 against the allowed rating. The other members are read-only accessors
 * plus two derived checks, isFake and isRecordable.
 */
package com.calvezo.app.api.model.channel;

import android.text.TextUtils;

import com.calvezo.app.Settings;
import com.google.gson.annotations.SerializedName;

public class Channel {

    /**
     * Field default; it stays UNKNOWN when the no-argument constructor is used and the JSON gives
     * no type.
     */
    @SerializedName("type") private ChannelType mType = ChannelType.UNKNOWN;
    @SerializedName("id") private int mId;
    @SerializedName("title") private String mTitle;
    @SerializedName("alias") private String mAlias;
    @SerializedName("content_rating") private int mContentRating;
    @SerializedName("adult_content") private boolean mAdultContent;
    @SerializedName("group_id") private int mGroupId;
    @SerializedName("group") private String mGroup;
    @SerializedName("is_free") private boolean mFree;
    @SerializedName("is_free_sd_mode") private boolean mFreeInSdMode;
    @SerializedName("has_tvguide") private boolean mHasTvGuide;
    @SerializedName("seekable") private boolean mSeekable;
    @SerializedName("serverside_record") private boolean mServerSideRecord;
    @SerializedName("upnp_enabled") private boolean mUpnpEnabled;
    /**
     * Boxed so that a missing JSON value can stay null; the full constructor and isRecordable both
     * treat null as true.
     */
    @SerializedName("recordable") private Boolean mRecordable;
    @SerializedName("web_url") private String mWebUrl;
    @SerializedName("vod_library_url") private String mVodLibraryUrl;
    @SerializedName("badge_url") private String mBadgeUrl;

    @SerializedName("logo") private String mLogo58by28;
    @SerializedName("big_logo") private String mLogo106by106;
    @SerializedName("extra_big_logo") private String mLogo300by300;

    public Channel() {
    }

    public Channel(int id, String title, String alias, int contentRating, boolean adultContent,
                   int groupId, String group, boolean free, boolean freeInSdMode, boolean hasTvGuide,
                   boolean seekable, boolean serverSideRecord, boolean upnpEnabled,
                   Boolean recordable, ChannelType type, String webUrl, String vodLibraryUrl, String badgeUrl,
                   String logo58by28, String logo106by106, String logo300by300) {
        mId = id;
        mTitle = title;
        mAlias = alias;
        mContentRating = contentRating;
        mAdultContent = adultContent;
        mGroupId = groupId;
        mGroup = group;
        mFree = free;
        mFreeInSdMode = freeInSdMode;
        mHasTvGuide = hasTvGuide;
        mSeekable = seekable;
        mServerSideRecord = serverSideRecord;
        mUpnpEnabled = upnpEnabled;
        // Null becomes true, so only an explicit false marks the channel as not recordable.
        mRecordable = recordable == null || recordable;
        mType = type;
        mWebUrl = webUrl;
        mVodLibraryUrl = vodLibraryUrl;
        mBadgeUrl = badgeUrl;
        mLogo58by28 = logo58by28;
        mLogo106by106 = logo106by106;
        mLogo300by300 = logo300by300;
    }
    
    public boolean isFake(){
        // True only for a WEB-type channel that also has a non-empty web URL; a WEB channel with
        // no URL is not fake.
        return ChannelType.WEB.equals(getType()) && !TextUtils.isEmpty(getWebUrl());
    }

    public boolean isWatchable() {
        boolean watchable = true;
        int channelContentRating = getBinaryContentRating(getContentRating());
        int allowedContentRating = Settings.getInstance().getParentalControl().getAllowedContentRating();
        
        // A value of 0 or -1 on either side means no restriction and leaves the channel watchable;
        // getBinaryContentRating returns 0 for any rating of zero or below.
        if (!(channelContentRating == 0 || allowedContentRating == 0 || channelContentRating == -1 || allowedContentRating == -1)) {
            // The low seven bits are the rate level and bits 8–15 are categories; e.g. channel
            // 0x0210 against allowed 0x0120 gives rate 0x10 ≤ 0x20 and no shared category, so it
            // stays watchable.
            int allowedRate = allowedContentRating & 0x7f;
            int rate = channelContentRating & 0x7f;
            int allowedCategory = allowedContentRating & 0xff00;
            int category = channelContentRating & 0xff00;
            
            // A higher rate or any category bit shared with the allowed value blocks the channel;
            // against allowed 0x0208 the same channel fails on rate, and against 0x0220 it fails
            // on category 0x0200.
            if (rate > allowedRate || (category & allowedCategory) != 0)
                watchable = false;
        }
        
        return watchable;
    }
    
    // Keeps only the highest rate bit and the category bits
    private int getBinaryContentRating(int intContentRating){
        // Zero and negative ratings return 0. For positive ones, bits 0–5 are reduced to their
        // highest set bit, bits 8–15 pass unchanged, and bits 6–7 and everything above bit 15 are
        // dropped.
        int result = 0;
        
        if (intContentRating > 0){
            result = intContentRating;
            int MAX_RATE = 0x20;
            int maxRate = result & 0x3f;

            int mask = MAX_RATE;
            int found = 0;
            // Walks from bit 5 down to bit 0, and once the first set bit is found every lower bit
            // is cleared; e.g. maxRate 0x13 becomes 0x10, so input 0x0213 yields 0x0210.
            while (mask != 0) {
                if (found == 0)
                    found = mask & maxRate;
                else
                    maxRate &= ~mask;

                mask >>= 1;
            }
            
            result = result & (0xff00 | maxRate);
        }
        
        return result;
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getAlias() {
        return mAlias;
    }

    public int getContentRating() {
        return mContentRating;
    }

    public boolean isAdultContent() {
        return mAdultContent;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public String getGroup() {
        return mGroup;
    }

    public boolean isFree() {
        return mFree;
    }

    public boolean isFreeInSdMode() {
        return mFreeInSdMode;
    }

    /**
     * Indicates channel's TV guide availability
     *
     * @return true - TV guide data is available for the particular channel, false - otherwise
     */
    public boolean hasTvGuide() {
        return mHasTvGuide;
    }

    /**
     * Indicates channel will respond to fast forward / rewind actions
     *
     * @return true - requests to change current playback position are supported, false - otherwise
     */
    public boolean isSeekable() {
        return mSeekable;
    }

    /**
     * Indicates channel can be recorded server side.
     *
     * @return true - channel can be recorded, false - otherwise
     */
    public boolean isServerSideRecord() {
        return mServerSideRecord;
    }

    /**
     * Indicates channel can be requested by one of local network services.
     *
     * @return true - local service can register channel for watching, false - otherwise
     */
    public boolean isUpnpEnabled() {
        return mUpnpEnabled;
    }

    public boolean isRecordable() {
        // A null value, possible when the JSON omits the field, counts as recordable.
        return mRecordable == null || mRecordable;
    }

    public ChannelType getType() {
        return mType;
    }

    public String getWebUrl() {
        return mWebUrl;
    }

    public String getVodLibraryUrl() {
        return mVodLibraryUrl;
    }
    
    public String getBadgeUrl() {
        return mBadgeUrl;
    }

    public String getLogo58by28() {
        return mLogo58by28;
    }

    public String getLogo106by106() {
        return mLogo106by106;
    }

    public String getLogo300by300() {
        return mLogo300by300;
    }

    public String getTags() {
        // Concatenates title and group with one space; a null part appears as the text "null".
        return mTitle + " " + mGroup;
    }

}
