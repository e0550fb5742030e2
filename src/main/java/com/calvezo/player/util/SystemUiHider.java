package com.calvezo.player.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

/**
 * Erlaubt das Umschalten verschiedener Benutzeroberflachenelemente.
 *
 *
 */

public abstract class SystemUiHider {
    /**
     * Padding saved when fitsSystemWindows is turned on and restored when it is turned off, since
     * window insets can replace it.
     */
    private final Rect mPadding= new Rect();

    protected Activity mActivity;
    protected View mAnchorView;
    /**
     * Never null. A no-op listener stands in, so subclasses can call it without checking.
     */
    protected OnVisibilityChangeListener mOnVisibilityChangeListener = sDummyListener;

    /**
     * Static, so one call to setDisabled affects every instance.
     */
    protected static boolean sDisabled;
    private static OnVisibilityChangeListener sDummyListener = new OnVisibilityChangeListener() {
        @Override
        public void onVisibilityChange(boolean visible) {
        }
    };

    protected SystemUiHider(Activity activity, View anchorView) {
        mActivity = activity;
        mAnchorView = anchorView;
    }

    /**
     * Liefert einen systemspezifischen SystemUiHider für das angegebene Activity
     * und den anchor View.
     */

    public static SystemUiHider getInstance(Activity activity, View anchorView)
    {
        // API 11 and above gets the Honeycomb variant, older devices the base one.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new SystemUiHiderHoneycomb(activity, anchorView);
        } else {
            return new SystemUiHiderBase(activity, anchorView);
        }
    }


    /**
     * Does nothing below API 14. Call it with true before false: a false call without a prior true
     * applies all-zero padding.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setFitsSystemWindows(View layout, boolean enable){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (enable) {
                mPadding.left = layout.getPaddingLeft();
                mPadding.right = layout.getPaddingRight();
                mPadding.top = layout.getPaddingTop();
                mPadding.bottom = layout.getPaddingBottom();
            } else {
                layout.setPadding(mPadding.left, mPadding.top, mPadding.right, mPadding.bottom);
            }
            layout.setFitsSystemWindows(enable);
        }
    }
    /**
     * Überprüft auf UI Anzeigenänderung.
     */

    public interface OnVisibilityChangeListener {
        /**
         * Wird aufgerufen, wenn sich die Sichtbarkeit der Benutzeroberfläche ändert.
         */

        public void onVisibilityChange(boolean visible);
    }

    /**
     * Setzt einen benutzerdefinierten OnVisibilityChangeListener für einen SystemUi-Änderung-Ereignis.
     */

    public void setOnVisibilityChangeListener(final OnVisibilityChangeListener listener) {
        // Passing null restores the no-op listener.
        mOnVisibilityChangeListener = (listener == null) ? sDummyListener : listener;
    }

    /**
     * Überprüft, ob das system UI im Moment sichtbar ist.
     */
    public abstract boolean isVisible() ;

    /**
     * Zeigt die Benutzeroberflachenelemente an.
     */

    public abstract void show();

    /**
     * Verbirgt die Benutzeroberflachenelemente.
     */
    public abstract void hide();

    /**
     * Set this to TRUE before calling show()/hide()
     * if any system UI changes should be ignored.
     */
    public static void setDisabled(boolean isDisabled) {
        sDisabled = isDisabled;
    }
}
