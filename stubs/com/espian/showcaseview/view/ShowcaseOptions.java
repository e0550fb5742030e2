/*
 * Stand-in for the ShowcaseView library's options (no served artifact has the
 * com.espian.showcaseview.view package): fade durations and the scale of the ring round the
 * target, built with ShowcaseOptions.Builder as the app calls it.
 */
package com.espian.showcaseview.view;

public final class ShowcaseOptions {

    private final int mFadeInDuration;
    private final int mFadeOutDuration;
    private final float mScale;

    private ShowcaseOptions(Builder builder) {
        mFadeInDuration = builder.mFadeInDuration;
        mFadeOutDuration = builder.mFadeOutDuration;
        mScale = builder.mScale;
    }

    public int getFadeInDuration() {
        return mFadeInDuration;
    }

    public int getFadeOutDuration() {
        return mFadeOutDuration;
    }

    public float getScale() {
        return mScale;
    }

    public static final class Builder {
        private int mFadeInDuration;
        private int mFadeOutDuration;
        private float mScale = 1f;

        /** Accepted as called; ShowcaseManager keeps the shown-once state by its own id. */
        public Builder setShowcaseId(int showcaseId) {
            return this;
        }

        /** Accepted as called; this overlay has a single kind of shot. */
        public Builder setShotType(int shotType) {
            return this;
        }

        public Builder setFadeInDuration(int millis) {
            mFadeInDuration = millis;
            return this;
        }

        public Builder setFadeOutDuration(int millis) {
            mFadeOutDuration = millis;
            return this;
        }

        public Builder setScale(float scale) {
            mScale = scale;
            return this;
        }

        public ShowcaseOptions create() {
            return new ShowcaseOptions(this);
        }
    }
}
