/*
 * Wraps ViewPager with two switches that are read on each touch event and on restore. One gates
 * the touch overrides; the other chooses whether restore gets the saved state or the platform's
 * empty one. Both default to true, which gives plain ViewPager behaviour.
 */
package com.calvezo.view;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.AbsSavedState;
import android.view.MotionEvent;

/**
 * A ViewPager whose swipe paging can be turned off and whose saved page can be dropped on restore.
 */
public class CustomViewPager extends ViewPager {

    private boolean mUserPagingEnabled = true;
    private boolean mRetainInstanceEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param enabled false ignores swipes; pages change only through setCurrentItem
     */
    public void setUserPagingEnabled(boolean enabled) {
        mUserPagingEnabled = enabled;
    }

    /**
     * @param enabled false makes the pager start over instead of restoring its saved state
     */
    public void setRetainInstanceEnabled(boolean enabled) {
        mRetainInstanceEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With paging off the pager never takes the touch stream, so children always receive it.
        return mUserPagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false refuses the gesture, so the pager never scrolls from a swipe.
        return mUserPagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // View's own restore accepts EMPTY_STATE, so the pager keeps the item it has instead of
        // the saved one.
        super.onRestoreInstanceState(mRetainInstanceEnabled ? state : AbsSavedState.EMPTY_STATE);
    }
}
