/*
 * Hands out the library's process-wide ImageLoader and builds per-call display options around a
 * placeholder resource. On the first call, getInstance configures the loader with memory and disk
 * caching as the default display options. Only getInstance initialises the loader, so code that
 * calls ImageLoader.getInstance() directly depends on it having run first.
 */
package com.calvezo.util;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Universal Image Loader access: the shared loader, initialised on first use, and display options.
 */
public final class ImageLoaderUtils {

    private ImageLoaderUtils() {
    }

    /**
     * synchronized so two threads can't both see the loader uninitialised and init it twice.
     */
    public static synchronized ImageLoader getInstance(Context context) {
        final ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            // The application context is passed so the loader doesn't keep an activity alive.
            imageLoader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                            .cacheInMemory(true).cacheOnDisk(true).build())
                    .build());
        }
        return imageLoader;
    }

    /**
     * Options that show the stub while loading, for an empty address and on failure, and cache
     * the image in memory and on disk.
     */
    public static DisplayImageOptions getDisplayImageOptions(int stubRes) {
        // Builds a new options object on every call; stubRes serves for all three placeholder
        // cases.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(stubRes)
                .showImageForEmptyUri(stubRes)
                .showImageOnFail(stubRes)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }
}
