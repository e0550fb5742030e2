/*
 * Holds the backend settings that Gson fills from the session answer, plus one switch the app sets
 * itself. The three ad blocks share one nested shape, and its field defaults matter. An absent
 * enabled key keeps the ad on, and an absent skip time stays -1. The quality switch is transient,
 * so it is never read from or written to JSON.
 */
package com.calvezo.app.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Settings the backend gives with the session. The stream quality asked for is the app's own
 * choice: high unless setCurrentQuality(false) (small screens).
 */
public class Setting {

    @SerializedName("channel_play") private int mChannelPlay;
    @SerializedName("ga_api_key") private String mGoogleTrackerKey;
    @SerializedName("vod_disabled") private boolean mVodDisabled;
    /**
     * Each ad block is null when its key is absent; check it before calling its getters.
     */
    @SerializedName("google_ima_vod") private AdsSetting mGoogleImaVod;
    @SerializedName("dfp_interstitial") private AdsSetting mDfpInterstitial;
    @SerializedName("mopub_interstitial") private AdsSetting mMopubInterstitial;
    /**
     * Transient, so Gson skips it. The initialiser still runs because Gson builds the class
     * through its no-arg constructor.
     */
    private transient boolean mHighQuality = true;

    /**
     * An ad configuration as the backend sends it.
     */
    public static class AdsSetting {
        @SerializedName("vast_url") private String mVastUrl;
        /**
         * Initialised here so that a block without the key stays enabled; Gson builds it through
         * the implicit no-arg constructor.
         */
        @SerializedName("enabled") private boolean mEnabled = true;
        /**
         * Stays -1 when the key is absent; code that reads it must treat -1 as no value.
         */
        @SerializedName("skip_time") private int mSkipTime = -1;
        /**
         * Null when the key is absent, not an empty map.
         */
        @SerializedName("custom_vars") private Map<String, String> mCustomVars;
        @SerializedName("ad_unit_id") private String mAdUnitId;
        @SerializedName("portrait_ad_unit_id") private String mPortraitAdUnitId;
        @SerializedName("landscape_ad_unit_id") private String mLandscapeAdUnitId;

        public String getVastUrl() {
            return mVastUrl;
        }

        public boolean isEnabled() {
            return mEnabled;
        }

        public int getSkipTime() {
            return mSkipTime;
        }

        public Map<String, String> getCustomVars() {
            return mCustomVars;
        }

        public String getAdUnitId() {
            return mAdUnitId;
        }

        public String getPortraitAdUnitId() {
            return mPortraitAdUnitId;
        }

        public String getLandscapeAdUnitId() {
            return mLandscapeAdUnitId;
        }
    }

    /**
     * Id of the channel to play on start; 0 for none.
     */
    public int getChannelPlay() {
        return mChannelPlay;
    }

    public String getGoogleTrackerKey() {
        return mGoogleTrackerKey;
    }

    public boolean isVodDisabled() {
        return mVodDisabled;
    }

    public AdsSetting getGoogleImaVod() {
        return mGoogleImaVod;
    }

    /** The live channels' interstitials (MainActivity.initAds). */
    public AdsSetting getDfpInterstitial() {
        return mDfpInterstitial;
    }

    public AdsSetting getMopubInterstitial() {
        return mMopubInterstitial;
    }

    public void setCurrentQuality(boolean high) {
        mHighQuality = high;
    }

    /**
     * "high" or "low", as API.getChannel takes it.
     */
    public String getCurrentQuality() {
        return mHighQuality ? "high" : "low";
    }
}
