package com.calvezo.player.source;

/**
 * Immutable class which holds content metadata. Represents by {@link Builder} class.
 *
 * @see com.calvezo.player.source.DataSource
 */
public final class Metadata {
    /**
     * Default for every text field except the art url, which defaults to an empty string.
     */
    public static final String UNKNOWN = "Unknown";

    private String mTitle = UNKNOWN;
    private String mDescription = UNKNOWN;
    private String mCreator = UNKNOWN;
    private String mGenre = UNKNOWN;
    private String mArtUrl = "";

    /**
     * Creates new {@link Metadata} instance.<br/>
     * Shouldn't be called from outside of class, otherwise you won't be able to change field values
     * once this instance was created. Please, use {@link Builder} to get immutable object.
     */
    private Metadata() {
    }

    /**
     * @return title of content
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Set content title.
     *
     * @param title cannot be null value
     */
    private void setTitle(String title) {
        // No null check is made, so any field can end up null; equals and hashCode allow for that.
        this.mTitle = title;
    }

    /**
     * @return content description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Set content description
     *
     * @param description cannot be null value
     */
    private void setDescription(String description) {
        this.mDescription = description;
    }

    /**
     * @return content creator name
     */
    public String getCreator() {
        return mCreator;
    }

    /**
     * Set content creator name.
     *
     * @param creator cannot be null value
     */
    private void setCreator(String creator) {
        this.mCreator = creator;
    }

    /**
     * @return content genre
     */
    public String getGenre() {
        return mGenre;
    }

    /**
     * Set content genre.
     *
     * @param genre cannot be null value
     */
    private void setGenre(String genre) {
        this.mGenre = genre;
    }

    /**
     * @return art url link
     */
    public String getArtUrl() {
        return mArtUrl;
    }

    /**
     * Set art url to metadata.
     *
     * @param artUrl cannot be null value, by default "" (empty string)
     */
    private void setArtUrl(String artUrl) {
        this.mArtUrl = artUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The class is final, so instanceof here matches exactly Metadata.
        if (!(o instanceof Metadata)) return false;

        Metadata metadata = (Metadata) o;

        // Each field is compared null-safely: two nulls are equal, null and non-null are not.
        if (mTitle != null ? !mTitle.equals(metadata.mTitle) : metadata.mTitle != null) return false;
        if (mDescription != null ? !mDescription.equals(metadata.mDescription) : metadata.mDescription != null)
            return false;
        if (mCreator != null ? !mCreator.equals(metadata.mCreator) : metadata.mCreator != null)
            return false;
        if (mGenre != null ? !mGenre.equals(metadata.mGenre) : metadata.mGenre != null)
            return false;
        return !(mArtUrl != null ? !mArtUrl.equals(metadata.mArtUrl) : metadata.mArtUrl != null);

    }

    @Override
    public int hashCode() {
        // Combines the same five fields that equals compares, multiplying by 31 at each step, so
        // equal objects hash alike; a null field counts as 0.
        int result = mTitle != null ? mTitle.hashCode() : 0;
        result = 31 * result + (mDescription != null ? mDescription.hashCode() : 0);
        result = 31 * result + (mCreator != null ? mCreator.hashCode() : 0);
        result = 31 * result + (mGenre != null ? mGenre.hashCode() : 0);
        result = 31 * result + (mArtUrl != null ? mArtUrl.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // A default instance prints as "Metadata: [title: Unknown, description: Unknown, creator:
        // Unknown, genre: Unknown, art: ]".
        return "Metadata: [" +
                "title: " + getTitle() + ", " +
                "description: " + getDescription() + ", " +
                "creator: " + getCreator() + ", " +
                "genre: " + getGenre() + ", " +
                "art: " + getArtUrl() + ']';
    }

    /**
     * This class is responsible for creating {@link Metadata} objects, it is example of usage:
     * <pre class="prettyprint">
     * final Metadata metadata = new Metadata.Builder().setTitle(title).build();
     * </pre>
     * In the example above you will get Metadata object which does have title but doesn't have
     * description (by default it will be {@link Metadata#UNKNOWN}).
     *
     * @see Metadata
     */
    public static class Builder {
        /**
         * All setters write into this one instance and build returns it, so every build from one
         * builder yields the same object and later setter calls change it.
         */
        private final Metadata mMetadata;

        /**
         * Creates new {@link Builder} instance, which will be used to generate {@link Metadata}.
         */
        public Builder() {
            mMetadata = new Metadata();
        }

        /**
         * @param title for content
         * @return this instance to chain calls
         * @see Metadata#setTitle(String)
         */
        public Builder setTitle(String title) {
            mMetadata.setTitle(title);
            return this;
        }

        /**
         * @param description for content
         * @return this instance to chain calls
         * @see Metadata#setDescription(String)
         */
        public Builder setDescription(String description) {
            mMetadata.setDescription(description);
            return this;
        }

        /**
         * @param creator of content
         * @return this instance to chain calls
         * @see Metadata#setCreator(String)
         */
        public Builder setCreator(String creator) {
            mMetadata.setCreator(creator);
            return this;
        }

        /**
         * @param genre of content
         * @return this instance to chain calls
         * @see Metadata#setGenre(String)
         */
        public Builder setGenre(String genre) {
            mMetadata.setGenre(genre);
            return this;
        }

        /**
         * @param artUrl address to image of content
         * @return this instance to chain calls
         * @see Metadata#setArtUrl(String)
         */
        public Builder setArtUrl(String artUrl) {
            mMetadata.setArtUrl(artUrl);
            return this;
        }

        /**
         * Returns the {@link Metadata} object with setup which was done from all
         * setter methods ({@link #setTitle(String)}, {@link #setDescription(String)},
         * {@link #setCreator(String)}, {@link #setGenre(String)}, {@link #setArtUrl(String)}).
         *
         * @return {@link Metadata} object
         */
        public Metadata build() {
            return mMetadata;
        }
    }
}
