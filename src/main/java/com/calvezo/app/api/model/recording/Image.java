/*
 * Holds picture URLs as Gson reads them from the poster and logo keys, and the public no-argument
 * constructor with the setters lets code build one by hand. Any URL the JSON lacks stays null.
 */
package com.calvezo.app.api.model.recording;

import com.google.gson.annotations.SerializedName;

/**
 * Pictures of a recording: the programme poster and the channel logo in three sizes. The large
 * logo is read as getLogoUrlBig and written as setLogoUrlLarge.
 */
public class Image {

    @SerializedName("poster") private String mPosterUrl;
    @SerializedName("logo_small") private String mLogoUrlSmall;
    @SerializedName("logo") private String mLogoUrl;
    @SerializedName("logo_big") private String mLogoUrlBig;

    public Image() {
    }

    public String getPosterUrl() {
        return mPosterUrl;
    }

    public void setPosterUrl(String posterUrl) {
        mPosterUrl = posterUrl;
    }

    public String getLogoUrlSmall() {
        return mLogoUrlSmall;
    }

    public void setLogoUrlSmall(String logoUrlSmall) {
        mLogoUrlSmall = logoUrlSmall;
    }

    public String getLogoUrl() {
        return mLogoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        mLogoUrl = logoUrl;
    }

    public String getLogoUrlBig() {
        return mLogoUrlBig;
    }

    public void setLogoUrlLarge(String logoUrlBig) {
        mLogoUrlBig = logoUrlBig;
    }

    @Override
    public String toString() {
        // Prints all four URLs, with a missing one shown as null, for logging.
        return "Image{poster=" + mPosterUrl + ", logoSmall=" + mLogoUrlSmall + ", logo=" + mLogoUrl
                + ", logoBig=" + mLogoUrlBig + '}';
    }
}
