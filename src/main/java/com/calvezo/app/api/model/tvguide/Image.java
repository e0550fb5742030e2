/*
 * Gson fills url and width, and the kind through the nested Type enum.
 */
package com.calvezo.app.api.model.tvguide;

import com.calvezo.app.api.converters.enums.SerializedDefaultValue;
import com.google.gson.annotations.SerializedName;

/**
 * A programme picture in one size.
 */
public class Image {

    public enum Type {
        @SerializedDefaultValue UNKNOWN,
        @SerializedName("poster") POSTER
    }

    @SerializedName("url") private String mUrl;
    @SerializedName("width") private int mWidth;
    /**
     * Starts as UNKNOWN, so a picture whose JSON has no type key still has a type.
     */
    @SerializedName("type") private Type mType = Type.UNKNOWN;

    public String getUrl() {
        return mUrl;
    }

    public int getWidth() {
        return mWidth;
    }
}
