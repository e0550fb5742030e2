/*
 * Immutable value object for one last-watched record. The constructor sets every field once, and
 * the getters only read them. toString shows id, title, type, duration and time watched; it leaves
 * out the description and both URIs.
 */
package com.calvezo.mediainfo.model.lastwatched;

/**
 * One row of {@code last_watched_media}: what was watched last and for how long.
 */
public class LastWatchedMediaInfo {
    /**
     * The constructor checks none of its arguments, so any of the strings may be null and the
     * numbers may have any value.
     */
    private final long mId;
    private final String mTitle;
    private final String mDescription;
    private final String mType;
    private final String mImageUri;
    private final String mAppResourceUri;
    /**
     * Stored exactly as passed in; no unit or range is enforced here.
     */
    private final long mDuration;
    private final long mTimeWatched;

    public LastWatchedMediaInfo(long id, String title, String description, String type, String imageUri,
                                String appResourceUri, long duration, long timeWatched) {
        mId = id;
        mTitle = title;
        mDescription = description;
        mType = type;
        mImageUri = imageUri;
        mAppResourceUri = appResourceUri;
        mDuration = duration;
        mTimeWatched = timeWatched;
    }

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getType() {
        return mType;
    }

    public String getImageUri() {
        return mImageUri;
    }

    public String getAppResourceUri() {
        return mAppResourceUri;
    }

    public long getDuration() {
        return mDuration;
    }

    public long getTimeWatched() {
        return mTimeWatched;
    }

    @Override
    public String toString() {
        // Null fields print as "null" because string concatenation converts them.
        return "LastWatchedMediaInfo[id: " + mId + ", title: " + mTitle + ", type: " + mType
                + ", duration: " + mDuration + ", time watched: " + mTimeWatched + "]";
    }
}
