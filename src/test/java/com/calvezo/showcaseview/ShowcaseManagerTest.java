/*
 * Robolectric test of the showcase manager singleton. It shows the showcase with id 7 over a
 * button and records the listener's events in order. It then checks that hiding removes the view
 * once the fade-out has run. Last, it checks that the same id is never shown again, even in a
 * different activity, so "shown once" is remembered by id and not per activity.
 */
package com.calvezo.showcaseview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.espian.showcaseview.view.OnShowcaseEventListener;
import com.espian.showcaseview.view.ShowcaseOptions;
import com.espian.showcaseview.view.ShowcaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShowcaseManagerTest {

    /**
     * Each callback appends one word, so one string comparison checks both which events came and
     * in what order.
     */
    private final StringBuilder mEvents = new StringBuilder();

    private final OnShowcaseEventListener mListener = new OnShowcaseEventListener() {
        @Override
        public void onShowcaseViewHide(ShowcaseView showcaseView) {
            mEvents.append("hide ");
        }

        @Override
        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
            mEvents.append("didHide ");
        }

        @Override
        public void onShowcaseViewShow(ShowcaseView showcaseView) {
            mEvents.append("show ");
        }
    };

    @Test
    public void showsAShowcaseOnceAndHidesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button target = new Button(activity);
        activity.setContentView(target);
        // The 2000 ms fade-out is why the test idles the main looper for two seconds after hide
        // before it expects the view to be gone.
        ShowcaseOptions options = new ShowcaseOptions.Builder().setShowcaseId(7).setFadeInDuration(2000)
                .setFadeOutDuration(2000).setScale(0.5f).create();
        ShowcaseManager manager = ShowcaseManager.getInstance();

        manager.show(7, target, activity, View.NO_ID, android.R.string.ok, options, mListener);
        // The show event arrives synchronously inside show, although the fade-in lasts two
        // seconds.
        assertEquals("show ", mEvents.toString());
        assertNotNull(findShowcase(activity));

        manager.hide(7);
        // Advances the main looper clock by exactly the fade-out time. hide and didHide must both
        // have fired by then, and the view must have been detached.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("show hide didHide ", mEvents.toString());
        assertNull(findShowcase(activity));

        // shown once: a later show, from any activity, does nothing
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        manager.show(7, target, next, View.NO_ID, android.R.string.ok, options, mListener);
        assertEquals("show hide didHide ", mEvents.toString());
        assertNull(findShowcase(next));
    }

    /**
     * Looks only at the decor view's direct children, so it finds a showcase attached at the top
     * of the window but not one nested deeper. Returns the first match, or null.
     */
    private static ShowcaseView findShowcase(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof ShowcaseView) {
                return (ShowcaseView) decor.getChildAt(i);
            }
        }
        return null;
    }
}
