/*
 * Immutable label for a section of a VOD list. The one-argument constructor leaves the more button
 * off, and the CharSequence title can carry styled text.
 */
package com.calvezo.app.api.model.vod;

/**
 * Title of a section in a VOD list, optionally with a "more" button.
 */
public class Header {
    private final CharSequence mTitle;
    private final boolean mMoreButtonEnabled;

    public Header(CharSequence title) {
        this(title, false);
    }

    public Header(CharSequence title, boolean moreButtonEnabled) {
        mTitle = title;
        mMoreButtonEnabled = moreButtonEnabled;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public boolean isMoreButtonEnabled() {
        return mMoreButtonEnabled;
    }
}
