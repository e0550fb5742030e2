package com.calvezo.app.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * A subscription the user holds.
 */
public class Subscription {

    @SerializedName("id") private int mId;
    @SerializedName("title") private String mTitle;
}
