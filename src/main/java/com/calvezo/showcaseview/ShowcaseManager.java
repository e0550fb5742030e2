/*
 * Singleton that shows each showcase id at most once. The shown state is a boolean per id, under
 * the key "shown_" plus the id, in the private preferences file "showcases". The SparseArray holds
 * showcases currently on screen, so the same id cannot be shown twice at once. Entries are removed
 * when the view reports it has finished hiding. All listener calls are forwarded to the caller's
 * optional listener.
 */
package com.calvezo.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;
import android.view.View;

import com.espian.showcaseview.view.OnShowcaseEventListener;
import com.espian.showcaseview.view.ShowcaseOptions;
import com.espian.showcaseview.view.ShowcaseView;

/**
 * Shows each showcase (a hint over a view) once; the showcases already shown are remembered
 * across runs in SharedPreferences.
 */
public final class ShowcaseManager {

    private static final String PREFS_FILE = "showcases";
    private static final String KEY_PREFIX = "shown_";

    private static final ShowcaseManager INSTANCE = new ShowcaseManager();

    /**
     * Id to live view; an entry exists from show until that view's did-hide callback.
     */
    private final SparseArray<ShowcaseView> mVisible = new SparseArray<>();

    private ShowcaseManager() {
    }

    public static ShowcaseManager getInstance() {
        return INSTANCE;
    }

    public void show(int showcaseId, View target, Activity activity, int titleResId, int textResId,
                     ShowcaseOptions options) {
        show(showcaseId, target, activity, titleResId, textResId, options, null);
    }

    /**
     * Shows the showcase over the target unless it has been shown before.
     *
     * @param titleResId a string resource, or -1 ({@link View#NO_ID}) for no title
     */
    public void show(final int showcaseId, View target, Activity activity, int titleResId, int textResId,
                     ShowcaseOptions options, final OnShowcaseEventListener listener) {
        // A missing target or activity, or a finishing activity, skips the showcase without
        // marking it shown.
        if (target == null || activity == null || activity.isFinishing()) {
            return;
        }
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        final String key = KEY_PREFIX + showcaseId;
        // Either check is enough to skip: shown in an earlier run, or on screen right now.
        if (prefs.getBoolean(key, false) || mVisible.get(showcaseId) != null) {
            return;
        }
        // The flag is written with apply before the view is built, so from this call on the
        // showcase counts as shown, even if it is dismissed at once or the process ends.
        prefs.edit().putBoolean(key, true).apply();

        // A NO_ID (-1) resource id yields null, so the view is built with no title or no text.
        final CharSequence title = titleResId != View.NO_ID ? activity.getText(titleResId) : null;
        final CharSequence text = textResId != View.NO_ID ? activity.getText(textResId) : null;
        final ShowcaseView view = new ShowcaseView(activity, target, title, text, options,
                new OnShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewHide(ShowcaseView showcaseView) {
                        if (listener != null) {
                            listener.onShowcaseViewHide(showcaseView);
                        }
                    }

                    @Override
                    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                        // The identity check keeps a stale callback from removing a newer view
                        // registered under the same id.
                        if (mVisible.get(showcaseId) == showcaseView) {
                            mVisible.remove(showcaseId);
                        }
                        if (listener != null) {
                            listener.onShowcaseViewDidHide(showcaseView);
                        }
                    }

                    @Override
                    public void onShowcaseViewShow(ShowcaseView showcaseView) {
                        if (listener != null) {
                            listener.onShowcaseViewShow(showcaseView);
                        }
                    }
                });
        // Registered before show so that a hide during showing finds the entry.
        mVisible.put(showcaseId, view);
        view.show();
    }

    /**
     * Hides the showcase if it is on screen.
     */
    public void hide(int showcaseId) {
        // Removal from the map happens later, in the did-hide callback, not here; an unknown id
        // does nothing.
        final ShowcaseView view = mVisible.get(showcaseId);
        if (view != null) {
            view.hide();
        }
    }
}
