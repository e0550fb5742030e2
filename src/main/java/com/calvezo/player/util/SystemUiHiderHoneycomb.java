/*
 * Hides and shows the system bars by setting system-UI visibility flags on the anchor view.
 * Visibility is tracked from the system's callbacks rather than from its own calls. hide and show
 * do nothing while the shared sDisabled flag is set. The callback treats the UI as hidden when
 * low-profile or hide-navigation bits are present, notifies the registered listener, and then
 * updates mVisible; below Jelly Bean it also toggles the window's fullscreen flag.
 */
package com.calvezo.player.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SystemUiHiderHoneycomb extends SystemUiHiderBase {
    private int mShowFlags;
    private int mHideFlags;
    private int mTestFlags;

    private boolean mVisible;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected SystemUiHiderHoneycomb(Activity activity, View anchorView) {
        super(activity, anchorView);

        mVisible = true;
        mShowFlags = 0;
        mTestFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Hide flags also lay content out beneath the bars; show flags of 0 clear every one of
        // them.
        mHideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        mActivity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        // Track system UI visibility changes.
        mAnchorView.setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityChangeListener());
    }

    @Override
    public void hide() {
        if (!sDisabled) {
            mAnchorView.setSystemUiVisibility(mHideFlags);
        }
    }

    @Override
    public void show() {
        if (!sDisabled) {
            mAnchorView.setSystemUiVisibility(mShowFlags);
        }
    }

    @Override
    public boolean isVisible() {
        // Reflects the last system callback, so right after hide() it can still return true until
        // the system reports the change.
        return mVisible;
    }

    private class SystemUiVisibilityChangeListener implements View.OnSystemUiVisibilityChangeListener {
        @Override
        @SuppressLint("InlinedApi")
        public void onSystemUiVisibilityChange(int vis) {
            // Below Jelly Bean, when already hidden and low-profile is the only tested bit left,
            // treats the UI as visible; for example vis equal to SYSTEM_UI_FLAG_LOW_PROFILE
            // becomes 0 and takes the else branch.
            if ((!isVisible()) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) &&  (mTestFlags & vis) == View.SYSTEM_UI_FLAG_LOW_PROFILE) {
                vis = 0;
            }
            if ((mTestFlags & vis) != 0) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                // The listener is notified before mVisible is updated, so calling isVisible inside
                // the callback still returns the old value.
                mOnVisibilityChangeListener.onVisibilityChange(false);
                mVisible = false;
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mActivity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                mOnVisibilityChangeListener.onVisibilityChange(true);
                mVisible = true;
            }
        }
    }
}
