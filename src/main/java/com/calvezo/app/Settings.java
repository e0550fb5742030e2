/*
 * Keeps one process-wide Settings, created on the first getInstance call with the CalveZoTV
 * instance as its context. Its only part is ParentalControl, which reads and writes one int in the
 * private "settings" preferences file. Every caller reaches that value through
 * getInstance().getParentalControl(), so all callers share the same SharedPreferences handle.
 */
package com.calvezo.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's app settings, kept in the app's preferences.
 */
public class Settings {
    private static final String PREFERENCES = "settings";
    private static Settings sInstance;

    private final ParentalControl mParentalControl;

    private Settings(Context context) {
        mParentalControl = new ParentalControl(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE));
    }

    /**
     * Synchronized so that two threads calling at once still create only one instance. The first
     * call needs CalveZoTV.getInstance() to be non-null, because the constructor reads preferences
     * from it.
     */
    public static synchronized Settings getInstance() {
        if (sInstance == null) {
            sInstance = new Settings(CalveZoTV.getInstance());
        }
        return sInstance;
    }

    public ParentalControl getParentalControl() {
        return mParentalControl;
    }

    /**
     * The allowed content rating: bits 0-6 the highest rate allowed, bits 8-15 the blocked
     * categories; 0 (the default) allows everything.
     */
    public static class ParentalControl {
        private static final String KEY_ALLOWED_CONTENT_RATING = "parental_allowed_content_rating";
        private final SharedPreferences mPreferences;

        ParentalControl(SharedPreferences preferences) {
            mPreferences = preferences;
        }

        public int getAllowedContentRating() {
            // Returns 0 when nothing has been stored yet, which is the allow-everything case.
            return mPreferences.getInt(KEY_ALLOWED_CONTENT_RATING, 0);
        }

        public void setAllowedContentRating(int rating) {
            // apply() updates the in-memory value at once and writes to disk in the background, so
            // a following getAllowedContentRating already sees the new rating.
            mPreferences.edit().putInt(KEY_ALLOWED_CONTENT_RATING, rating).apply();
        }
    }
}
