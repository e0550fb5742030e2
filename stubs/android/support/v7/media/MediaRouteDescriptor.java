/*
 * Stand-in for android.support.v7.media.MediaRouteDescriptor of the support library's
 * mediarouter-v7, which is not served here: what a provider publishes about one route.
 */
package android.support.v7.media;

import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class MediaRouteDescriptor {
    /**
     * The library exposes these values through public getters such as getId, getName and
     * getControlFilters. This stub has no getters, and its router reads the fields directly.
     */
    final String mId;
    final String mName;
    final String mDescription;
    final List<IntentFilter> mControlFilters;
    final int mPlaybackType;
    final int mVolumeHandling;
    final int mVolume;
    final int mVolumeMax;
    final Bundle mExtras;

    private MediaRouteDescriptor(Builder b) {
        mId = b.mId;
        mName = b.mName;
        mDescription = b.mDescription;
        mControlFilters = new ArrayList<>(b.mControlFilters);
        mPlaybackType = b.mPlaybackType;
        mVolumeHandling = b.mVolumeHandling;
        mVolume = b.mVolume;
        mVolumeMax = b.mVolumeMax;
        mExtras = b.mExtras;
    }

    public static final class Builder {
        private final String mId;
        private final String mName;
        private String mDescription;
        private final List<IntentFilter> mControlFilters = new ArrayList<>();
        private int mPlaybackType = MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE;
        private int mVolumeHandling;
        private int mVolume;
        private int mVolumeMax;
        private Bundle mExtras;

        public Builder(String id, String name) {
            mId = id;
            mName = name;
        }

        public Builder addControlFilters(Collection<IntentFilter> filters) {
            // A null collection throws NullPointerException here; the library's builder throws
            // IllegalArgumentException.
            mControlFilters.addAll(filters);
            return this;
        }

        public Builder setPlaybackType(int playbackType) {
            mPlaybackType = playbackType;
            return this;
        }

        public Builder setVolumeHandling(int volumeHandling) {
            mVolumeHandling = volumeHandling;
            return this;
        }

        public Builder setVolumeMax(int volumeMax) {
            mVolumeMax = volumeMax;
            return this;
        }

        public Builder setVolume(int volume) {
            mVolume = volume;
            return this;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            mExtras = extras;
            return this;
        }

        public MediaRouteDescriptor build() {
            return new MediaRouteDescriptor(this);
        }
    }
}
