/*
 * Describes a video-on-demand genre that Gson reads from JSON through the serialized field names
 * and that is passed between Android components as a Parcelable. The id and title are fixed at
 * construction. Gson fills description, slug and logos; the parcel creator fills only description
 * and slug.
 */
package com.calvezo.app.api.model.vod;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Genre implements Parcelable {
    /**
     * Sentinel id given only to the synthetic entry built by createSelectAll, so that entry can be
     * told apart by its id.
     */
    public static final int SELECT_ALL_ID = -100;

    @SerializedName("id")
    private final int mId;

    @SerializedName("name")
    private final String mTitle;

    @SerializedName("description")
    private String mDescription;

    @SerializedName("slug")
    private String mSlug;

    @SerializedName("images")
    private Logo.List mLogos;

    public Genre(int id, String title) {
        mId = id;
        mTitle = title;
    }

    public static Genre createSelectAll(String selectAllTitle) {
        return new Genre(SELECT_ALL_ID, selectAllTitle);
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getSlug() {
        return mSlug;
    }

    public Logo.List getLogos() {
        return mLogos;
    }

    /**
     * The title doubles as display text, so a genre built without one prints as null.
     */
    @Override
    public String toString() {
        return mTitle;
    }

    public static final Parcelable.Creator<Genre> CREATOR = new Parcelable.Creator<Genre>() {
        @Override
        public Genre createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel writes them: id, title, description,
            // slug. Changing one order without the other shifts every later value.
            int id = in.readInt();
            String title = in.readString();
            String description = in.readString();
            String slug = in.readString();

            Genre genre = new Genre(id, title);

            genre.mDescription = description;
            genre.mSlug = slug;

            return genre;
        }

        @Override
        public Genre[] newArray(int size) {
            return new Genre[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Logos are not written, so a genre rebuilt from a parcel has null logos.
        parcel.writeInt(mId);
        parcel.writeString(mTitle);
        parcel.writeString(mDescription);
        parcel.writeString(mSlug);
    }

    public static class List extends ArrayList<Genre> {}
}
