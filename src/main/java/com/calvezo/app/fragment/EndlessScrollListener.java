/*
 * Tracks the last loaded page and a loading flag: onScroll opens a request, and setResult closes
 * it and moves the page on success.
 */
package com.calvezo.app.fragment;

import android.widget.AbsListView;

/**
 * Asks for the next page when a list is scrolled near its end. Pages count from 1, the first
 * being loaded by the list itself. One page is asked at a time: setResult ends it, and a failed
 * page is asked again on the next scroll.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    /**
     * Items left below the visible ones when the next page is asked.
     */
    private static final int VISIBLE_THRESHOLD = 6;

    private int mPage = 1;
    private boolean mLoading;
    private boolean mEnabled = true;

    public abstract void onLoadMore(int page);

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * Ends the page asked last; on success the following scroll asks the page after it.
     */
    public void setResult(boolean success) {
        // A result with no request open is ignored, so duplicate results never skip a page.
        if (!mLoading) {
            return;
        }
        mLoading = false;
        if (success) {
            mPage++;
        } else {
            // A failure also re-enables the listener, so the next scroll asks for the same page
            // again.
            mEnabled = true;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With 24 items, first visible 10 and 8 visible, 10 + 8 + 6 = 24 >= 24 asks for page mPage
        // + 1; an empty list never asks.
        if (mEnabled && !mLoading && totalItemCount > 0
                && firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount) {
            mLoading = true;
            onLoadMore(mPage + 1);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
