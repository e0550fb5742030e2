/*
 * Tests the tabs menu that TabsMenuActivity builds from the configuration served by the Backend.
 * The list alternates a section's title row with a group holding that section's sub rows; tapping
 * a title shows or hides its group and animates its arrow. endCosine reads the angle the arrow
 * ends at, and registerBrowser makes Robolectric's package manager resolve a view intent for one
 * URL. tearDown calls disconnect on the output device manager until it no longer reports
 * connected.
 */
package com.calvezo.app.fragment;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.activity.TabsMenuActivity;
import com.calvezo.app.api.API;
import com.calvezo.app.view.TabsMenuCompoundButton;
import com.calvezo.player.output.OutputDeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tabs menu as the stand-in backend configures it: "Live TV" (two channel deep links) and
 * "More" ("Premium", not free, a web page; "Community", free, a store link with a web fallback).
 */
@RunWith(RobolectricTestRunner.class)
public class TabsMenuTest {
    private Backend mBackend;
    private TabsMenuActivity mActivity;
    private ViewGroup mList;

    @Before
    public void setUp() throws Exception {
        mBackend = Backend.start();
        API.getInstance().init();
        // The menu must be available, from the configuration API init loaded, before the activity
        // is built.
        assertTrue(TabsMenuFragment.isAvailable());
        mActivity = Robolectric.buildActivity(TabsMenuActivity.class).setup().get();
        mList = (ViewGroup) mActivity.findViewById(R.id.tabs_menu_list);
    }

    @After
    public void tearDown() {
        API.getInstance().closeSession();
        mBackend.stop();
        while (OutputDeviceManager.getInstance().isConnected()) {
            OutputDeviceManager.getInstance().disconnect();
        }
    }

    private static String title(View row) {
        // The title is the first child of the row's text container.
        ViewGroup text = (ViewGroup) row.findViewById(R.id.amazing_button_text_container);
        return ((TextView) text.getChildAt(0)).getText().toString();
    }

    private static ImageView rightImage(View row) {
        return (ImageView) row.findViewById(R.id.amazing_button_right_image);
    }

    /** The "More" title row is the list's third child; its sub rows follow it in one group. */
    private ViewGroup expandMore() {
        // Tapping the "More" title toggles its group, which is the next child.
        mList.getChildAt(2).performClick();
        return (ViewGroup) mList.getChildAt(3);
    }

    /** Cosine of the angle the arrow ends at once its animation is over (fillAfter): -1 turned up, 1 back down. */
    private static float endCosine(ImageView arrow) {
        Animation animation = arrow.getAnimation();
        // Initializes the animation with a 10 by 10 view and parent. It starts at time 0 and is
        // sampled at 10000 ms, past its end, so with fillAfter the matrix holds the final
        // rotation.
        animation.initialize(10, 10, 10, 10);
        animation.setStartTime(0);
        Transformation transformation = new Transformation();
        animation.getTransformation(10000, transformation);
        float[] values = new float[9];
        transformation.getMatrix().getValues(values);
        // For a pure rotation, the matrix's MSCALE_X entry is the cosine of the angle: 180 degrees
        // gives -1, 0 or 360 degrees gives 1.
        return values[Matrix.MSCALE_X];
    }

    private static void registerBrowser(String url) {
        // Only an ACTION_VIEW intent for exactly this URL resolves, to this made-up activity.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.browser";
        info.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    @Test
    public void opensWithItsTitleRowsCollapsed() {
        assertTrue(TabsMenuFragment.isShown());
        // Four children: the "Live TV" title, its group, the "More" title, its group.
        assertEquals(4, mList.getChildCount());
        assertEquals("Live TV", title(mList.getChildAt(0)));
        assertEquals("More", title(mList.getChildAt(2)));
        assertEquals(View.GONE, mList.getChildAt(1).getVisibility());
        assertEquals(View.GONE, mList.getChildAt(3).getVisibility());
        // Both groups start hidden; the "Live TV" group holds its two sub rows.
        assertEquals(2, ((ViewGroup) mList.getChildAt(1)).getChildCount());
    }

    @Test
    public void titleRowExpandsAndCollapsesWithTheArrowTurning() {
        View titleRow = mList.getChildAt(2);
        ViewGroup subRows = expandMore();
        assertEquals(View.VISIBLE, subRows.getVisibility());
        assertEquals("Premium", title(subRows.getChildAt(0)));
        // With the section open, the arrow ends turned half a circle.
        assertEquals(-1f, endCosine(rightImage(titleRow)), 1e-4f);

        titleRow.performClick();
        assertEquals(View.GONE, subRows.getVisibility());
        // A second tap hides the group and turns the arrow back.
        assertEquals(1f, endCosine(rightImage(titleRow)), 1e-4f);
    }

    @Test
    public void subRowOpensItsUrlOrTheFallbackWhenNothingOpensIt() {
        // Both web pages can be opened; the store link is left unresolvable on purpose.
        registerBrowser(Backend.URL + "/premium");
        registerBrowser(Backend.URL + "/social");
        ViewGroup subRows = expandMore();

        subRows.getChildAt(0).performClick();
        Intent opened = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Backend.URL + "/premium", opened.getDataString());
        // Opening a row's page also finishes the menu activity.
        assertTrue(mActivity.isFinishing());

        // No app here opens the store link, so the row's fallback page opens.
        subRows.getChildAt(1).performClick();
        assertEquals(Backend.URL + "/social", shadowOf(mActivity).getNextStartedActivity().getDataString());
    }

    @Test
    public void nonFreeSubRowShowsThePayIcon() {
        ViewGroup subRows = expandMore();
        TabsMenuCompoundButton premium = (TabsMenuCompoundButton) subRows.getChildAt(0);
        // Only the non-free row shows the pay icon; the free row has no right image at all.
        assertEquals(R.drawable.ic_tabs_pay, shadowOf(rightImage(premium).getDrawable()).getCreatedFromResId());
        assertNull(rightImage(subRows.getChildAt(1)).getDrawable());
    }
}
