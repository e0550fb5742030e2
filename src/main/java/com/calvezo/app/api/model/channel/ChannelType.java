/*
 * Maps the backend's channel kind strings onto constants through their Gson names, so a new
 * backend kind needs its own annotated constant here.
 */
package com.calvezo.app.api.model.channel;

import com.calvezo.app.api.converters.enums.SerializedDefaultValue;
import com.google.gson.annotations.SerializedName;

/**
 * Kind of a channel as the backend names it; anything else reads as UNKNOWN.
 */
public enum ChannelType {
    @SerializedDefaultValue UNKNOWN,
    @SerializedName("live") LIVE,
    @SerializedName("standard") STANDARD,
    @SerializedName("vod") VOD,
    @SerializedName("vox") VOX,
    @SerializedName("web") WEB
}
