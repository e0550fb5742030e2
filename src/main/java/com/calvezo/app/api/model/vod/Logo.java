/*
 * Holds one image entry as Gson maps it, for example from a genre's "images" array: width, height,
 * URL and kind. Its list type picks the first image of a given kind.
 */
package com.calvezo.app.api.model.vod;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;

public class Logo {

    /**
     * The serialized names map the JSON values "logo" and "logo-retina" onto these constants.
     */
    public static enum Type {
        @SerializedName("logo")
        LOGO,

        @SerializedName("logo-retina")
        LOGO_RETINA,

        UNKNOWN;
    }

    @SerializedName("width")
    private final int mWidth;

    @SerializedName("height")
    private final int mHeight;

    @SerializedName("url")
    private final String mUrl;

    @SerializedName("type")
    private final Type mType;

    public Logo(int width, int height, String url, Type type) {
        mWidth = width;
        mHeight = height;
        mUrl = url;
        mType = type;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getUrl() {
        return mUrl;
    }

    public Type getType() {
        return mType;
    }

    public static class List extends ArrayList<Logo> {

        /**
         * Scans in list order and returns the first logo whose type is the same constant, or null
         * when none matches or the list is empty. For a list holding LOGO then LOGO_RETINA, asking
         * for LOGO_RETINA returns the second entry.
         */
        public Logo findByType(Type type) {
            Iterator<Logo> iterator = iterator();
            while (iterator.hasNext()) {
                Logo logo = iterator.next();
                if(logo.getType() == type) {
                    return logo;
                }
            }
            return null;
        }
    }

    @Override
    public String toString() {
        return mUrl;
    }
}
