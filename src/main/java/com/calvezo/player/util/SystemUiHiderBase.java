/*
 * Hides and shows the status bar by setting and clearing the window's FLAG_FULLSCREEN, and tracks
 * visibility in a local flag. While the inherited sDisabled is set, hide and show change nothing
 * and do not notify the listener.
 */
package com.calvezo.player.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Hides the status bar through the window's fullscreen flag (before API 11).
 */
public class SystemUiHiderBase extends SystemUiHider {

    private boolean mVisible = true;

    protected SystemUiHiderBase(final Activity activity, final View anchorView) {
        super(activity, anchorView);
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public void hide() {
        if (!sDisabled) {
            mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // The listener is notified before mVisible changes, so a listener calling isVisible
            // still sees the old value.
            mOnVisibilityChangeListener.onVisibilityChange(false);
            mVisible = false;
        }
    }

    @Override
    public void show() {
        if (!sDisabled) {
            // A value of 0 under the FLAG_FULLSCREEN mask clears only that flag and leaves the
            // window's other flags as they are.
            mActivity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mOnVisibilityChangeListener.onVisibilityChange(true);
            mVisible = true;
        }
    }
}
