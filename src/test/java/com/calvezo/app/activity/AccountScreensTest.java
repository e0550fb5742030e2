/*
 * Drives the About, Exit and preferences screens through Robolectric against a backend started for
 * each test. Before every test, setUp starts the backend and calls setUser(null, true).
 * Afterwards, tearDown closes the API session, stops the backend and resets the allowed content
 * rating to 0, so state one test changes doesn't leak into the next.
 */
package com.calvezo.app.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.Settings;
import com.calvezo.app.activity.preferences.PreferencesActivity;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.channel.Channel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.Hashtable;

import standin.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * About, Exit and Preferences, against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    private Backend mBackend;

    @Before
    public void setUp() throws Exception {
        mBackend = Backend.start();
        API.getInstance().setUser(null, true);
    }

    @After
    public void tearDown() {
        API.getInstance().closeSession();
        mBackend.stop();
        // Without this reset, the rating chosen in the parental control test would keep blocking
        // channels in later tests.
        Settings.getInstance().getParentalControl().setAllowedContentRating(0);
        LoginActivityTest.disconnectOutputs();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsVersionHomepageAndCopyrightAndOpensTheHomepage() {
        // Registers an activity for a VIEW of the backend URL, so the shadow package manager can
        // resolve the About screen's link intent.
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(Backend.URL));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.browser";
        info.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(browser, info);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals("CalveZo TV 2.3", text(about, R.id.about_version_text));
        assertEquals("127.0.0.1:18457", text(about, R.id.about_homepage_link));
        // The year is read at run time, so the assertion follows the clock.
        assertEquals("© " + Calendar.getInstance().get(Calendar.YEAR) + " CalveZo TV", text(about, R.id.copyright_text));

        about.findViewById(R.id.about_homepage_link).performClick();
        // The click is verified through the intent it started, not through a running browser.
        Intent opened = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Backend.URL, opened.getDataString());
    }

    @Test
    public void exitActivityFinishesAtOnce() {
        // create alone is enough: the activity must already be finishing after onCreate.
        assertTrue(Robolectric.buildActivity(ExitActivity.class).create().get().isFinishing());
    }

    @Test
    public void parentalControlSetHereBlocksChannelsAboveTheRating() {
        // init loads the channel list from the backend; the ratings noted below are the ones it
        // serves.
        API.getInstance().init();
        Hashtable<Integer, Channel> channels = API.getInstance().getChannels();
        Channel news = channels.get(1);   // content rating 0
        Channel sport = channels.get(2);  // content rating 4
        assertTrue(sport.isWatchable());

        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // the list keeps the number the first commit gives its layout
        assertEquals(com.calvezo.R.layout.preference_list_fragment, R.layout.preference_list_fragment);
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(R.id.preferences_container);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // The first preference row opens the rating choice, and idling the main looper lets the
        // dialog appear.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Item 2 is labelled "6+" and stores rating 2.
        assertEquals("6+", dialog.getItems()[2].toString());
        dialog.clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, Settings.getInstance().getParentalControl().getAllowedContentRating());
        // Example: sport's rating of 4 exceeds 2, so it becomes unwatchable, while news at 0 stays
        // watchable. These are the same Channel objects as before, so the setting is read on each
        // call rather than fixed when the channels load.
        assertFalse(sport.isWatchable());
        assertTrue(news.isWatchable());
    }
}
