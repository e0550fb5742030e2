/*
 * Holds the fixed width and height of each channel logo size; the outer class cannot be
 * instantiated.
 */
package com.calvezo.app.database.table;

/**
 * Sizes of stored images. Each size must differ, because a stored row is read back by its size.
 */
public final class ImageSize {

    private ImageSize() {
    }

    public enum ChannelLogo {
        /**
         * The only size whose width and height differ, 58 by 28.
         */
        SMALL(58, 28),
        NORMAL(106, 106),
        LARGE(300, 300);

        private final int mWidth;
        private final int mHeight;

        ChannelLogo(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }
    }
}
