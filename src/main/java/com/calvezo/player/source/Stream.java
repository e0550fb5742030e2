/*
 * Describes a playable stream and provides its default implementation, PlayerStream, together with
 * a Builder. PlayerStream requires a non-empty URL and defaults to an empty name, UNKNOWN quality,
 * not recordable and a watch timeout of Long.MIN_VALUE. Builder wraps one PlayerStream and reaches
 * its private setters because both are nested in Stream. Equality and hash code depend only on the
 * URL.
 */
package com.calvezo.player.source;

import android.text.TextUtils;

import java.util.Locale;

public interface Stream {
    String getName();
    String getUrl();
    StreamQuality getQuality();
    boolean isRecordable();
    boolean is360();
    long getWatchTimeout();

    enum StreamProtocol {
        HLS, RTSP, RTMP, HTTP, FILE, UNKNOWN
    }

    enum StreamQuality {
        LOW, HIGH, UNKNOWN;

        /**
         * Matches case-insensitively via Locale.US upper-casing. Any failure, such as a null
         * argument or an unknown name, yields UNKNOWN; for example "high" gives HIGH and "medium"
         * gives UNKNOWN.
         */
        public static StreamQuality create(String quality) {
            StreamQuality result;
            try {
                result = StreamQuality.valueOf(quality.toUpperCase(Locale.US));
            } catch (Exception e) {
                result = UNKNOWN;
            }

            return result;
        }
    }

    class PlayerStream implements Stream {
        private String mName;
        private String mUrl;
        private StreamQuality mQuality = StreamQuality.UNKNOWN;
        private boolean mRecordable;
        /**
         * The constructor assigns the same value, so a stream built without setWatchTimeout
         * reports Long.MIN_VALUE.
         */
        private long mWatchTimeout = Long.MIN_VALUE;

        public PlayerStream(String url) {
            // TextUtils.isEmpty is true for both null and "", so either one throws
            // IllegalArgumentException.
            if (TextUtils.isEmpty(url)) {
                throw new IllegalArgumentException("Stream url null or empty!");
            }

            mName = "";
            mUrl = url;
            mRecordable = false;
            mWatchTimeout = Long.MIN_VALUE;
        }

        @Override
        public StreamQuality getQuality() {
            return mQuality;
        }

        /**
         * Private, yet the Builder can call it because both classes are nested in Stream.
         */
        private void setQuality(StreamQuality quality) {
            mQuality = quality;
        }

        @Override
        public boolean isRecordable() {
            return mRecordable;
        }

        @Override
        public boolean is360() {
            // Always false; there is no setter for this flag.
            return false;
        }

        public void setRecordable(boolean recordable) {
            mRecordable = recordable;
        }

        @Override
        public long getWatchTimeout() {
            return mWatchTimeout;
        }

        private void setWatchTimeout(long timeout) {
            mWatchTimeout = timeout;
        }

        public void setName(String name) {
            mName = name;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public String getUrl() {
            return mUrl;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            // Comparing classes makes a different Stream implementation unequal even when its URL
            // matches.
            if (o == null || getClass() != o.getClass())
                return false;
            Stream stream = (Stream) o;
            // Compares only the URL, so streams that differ in name, quality or flags are equal,
            // which matches hashCode.
            return mUrl.equals(stream.getUrl());

        }

        @Override
        public int hashCode() {
            return mUrl.hashCode();
        }

        @Override
        public String toString() {
            return mUrl;
        }
    }

    class Builder {
        private final PlayerStream mStream;

        public Builder(String url) {
            mStream = new PlayerStream(url);
        }

        public Builder setQuality(StreamQuality quality) {
            mStream.setQuality(quality);
            return this;
        }

        public Builder setRecordable(boolean recordable) {
            mStream.setRecordable(recordable);
            return this;
        }

        public Builder setWatchTimeout(long timeout) {
            mStream.setWatchTimeout(timeout);
            return this;
        }

        /**
         * Returns the same PlayerStream on every call, so later setter calls on this builder also
         * change streams it already returned.
         */
        public Stream build() {
            return mStream;
        }
    }
}
