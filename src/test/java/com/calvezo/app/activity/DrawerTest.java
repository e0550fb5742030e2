/*
 * Drives the navigation drawer of real screens, and the subscriptions screen it opens, through the
 * helpers inherited from ScreenTest. The private helpers find the drawer's ListView, unwrap its
 * adapter to look items up by id, and click items the way a user does: open the drawer, tap, then
 * wait for it to close. Drawing the window during each wait advances the drawer's slide. The tests
 * cover the drawer opening by itself on first run with its showcase, the screen or link each item
 * leads to, the header switching between the account items and the menu items across login and
 * sign-out, and what the subscriptions screen shows to a guest and to a subscriber.
 */
package com.calvezo.app.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.activity.preferences.PreferencesActivity;
import com.calvezo.app.activity.vod.VodBrowserActivity;
import com.calvezo.app.api.API;
import com.calvezo.app.fragment.drawer.AuthAdapter;
import com.calvezo.app.fragment.drawer.BaseDrawerAdapter;
import com.calvezo.app.fragment.drawer.DrawerAdapter;
import com.calvezo.app.util.PrefUtils;
import com.espian.showcaseview.view.ShowcaseView;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The navigation drawer of the screens, and the subscriptions screen it opens.
 */
public class DrawerTest extends ScreenTest {

    private static ListView list(DrawerActivity activity) {
        // The cast holds only because the drawer fragment's view is a ListView that carries the
        // fragment's id.
        return (ListView) activity.findViewById(R.id.drawer); // the fragment view takes the fragment id
    }

    private static BaseDrawerAdapter items(DrawerActivity activity) {
        // The list has header views, so ListView wraps the drawer adapter in a
        // HeaderViewListAdapter; unwrapping it gives the BaseDrawerAdapter with getPositionById.
        // The wrapped adapter changes between DrawerAdapter and AuthAdapter, so callers fetch it
        // again after every step instead of keeping it.
        return (BaseDrawerAdapter) ((android.widget.HeaderViewListAdapter) list(activity).getAdapter()).getWrappedAdapter();
    }

    /** Runs the main looper and draws the window (the drawer slides as it is drawn) until the condition holds. */
    private static void awaitDrawn(DrawerActivity activity, java.util.concurrent.Callable<Boolean> condition) {
        // The 1x1 bitmap only gives draw() somewhere to paint; the pixels are thrown away.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        await(() -> {
            // Drawing on every poll lets the drawer's animation move forward between checks;
            // without it the condition would never change.
            activity.getWindow().getDecorView().draw(canvas);
            return condition.call();
        });
    }

    private static void openDrawer(final DrawerActivity activity) {
        activity.openDrawer();
        // openDrawer only starts the slide, so the helper waits until the drawer reports itself
        // open.
        awaitDrawn(activity, activity::isDrawerOpen);
    }

    /** Opens the drawer, taps the item and lets the drawer close, as a user does. */
    private static void choose(final DrawerActivity activity, int itemId) {
        openDrawer(activity);
        ListView list = list(activity);
        // getPositionById counts inside the unwrapped adapter, while clicks use list positions
        // that include the headers. With one header, an item at adapter position 2 is list
        // position 3, which is also its child index as long as the list is scrolled to the top.
        int position = items(activity).getPositionById(itemId) + list.getHeaderViewsCount();
        // The item id is passed as the click's id argument.
        list.performItemClick(list.getChildAt(position), position, itemId);
        // The next step waits for the drawer to close, so every later call starts from a closed
        // drawer and the started screen has already been recorded.
        awaitDrawn(activity, () -> !activity.isDrawerOpen());
        idle(100);
    }

    private static void tapHeader(DrawerActivity activity) {
        openDrawer(activity);
        // Position 0 is the header, since the headers come before every item.
        list(activity).performItemClick(list(activity).getChildAt(0), 0, 0);
        idle(100);
    }

    @Test
    public void itOpensByItselfUntilLearnedWithTheOnDemandShowcaseOnce() {
        // Clearing the default preferences brings back a first run, in which the drawer has not
        // been learned yet.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        MainActivity activity = main(new Intent());
        awaitDrawn(activity, activity::isDrawerOpen);
        // The learned flag is already set once the drawer has opened by itself, so the next launch
        // no longer opens it.
        assertTrue(PrefUtils.isDrawerLearned(activity));
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The showcase is added as the last child of the decor view, on top of everything else.
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof ShowcaseView);
        // The showcase records itself in its own preferences file under "shown_" followed by the
        // id of the item it points at.
        assertTrue(activity.getSharedPreferences("showcases", 0).getBoolean("shown_" + R.id.drawer_item_demand, false));

        MainActivity again = main(new Intent());
        // A second screen waits two seconds and must stay closed, because the drawer is learned by
        // now.
        idle(2000);
        assertFalse(again.isDrawerOpen());
    }

    @Test
    public void itsItemsOpenTheScreens() {
        // With one tabs-menu entry, the main screen moves on to TabsMenuActivity by itself once it
        // has loaded.
        mBackend.set("tabs_menu", new JsonParser().parse("[{\"title\": \"Live TV\", \"items\": []}]"));
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        // The package manager learns a browser activity that handles http view intents, so the
        // link items below find an activity to start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
        MainActivity activity = main(new Intent());
        started(activity, TabsMenuActivity.class); // opened by itself after loading

        // Each row pairs an item id with the screen it must start; the mixed types are why the
        // loop casts both fields.
        Object[][] screens = {{R.id.drawer_item_demand, VodBrowserActivity.class},
                {R.id.drawer_item_subscriptions, SubscriptionsActivity.class},
                {R.id.drawer_item_preferences, PreferencesActivity.class},
                {R.id.drawer_item_about, AboutActivity.class},
                {R.id.drawer_item_new_menu, TabsMenuActivity.class}};
        for (Object[] screen : screens) {
            choose(activity, (Integer) screen[0]);
            started(activity, (Class<? extends android.app.Activity>) screen[1]);
        }
        // The social and premium items start view intents, and only their data URIs are compared.
        choose(activity, R.id.drawer_item_social);
        assertEquals(Uri.parse(activity.getString(R.string.social_url)), shadowOf(activity).getNextStartedActivity().getData());
        choose(activity, R.id.drawer_item_premium);
        assertEquals(Uri.parse(standin.backend.Backend.URL + "/premium"), shadowOf(activity).getNextStartedActivity().getData());
        choose(activity, R.id.drawer_item_recordings);
        // A guest who picks recordings gets a toast instead of the screen.
        assertEquals(activity.getString(R.string.recordings_login), ShadowToast.getTextOfLatestToast());

        logIn("anna@example.org", "anna-pass");
        choose(activity, R.id.drawer_item_recordings);
        started(activity, RecordingsActivity.class);
        // The live item works from a screen other than the main one and returns to MainActivity.
        SubscriptionsActivity other = open(SubscriptionsActivity.class, new Intent());
        choose(other, R.id.drawer_item_live);
        started(other, MainActivity.class);
    }

    @Test
    public void liveTvFromOnDemandShowsTheLoadedChannelListAtOnce() {
        // The main screen is created and loaded first, so the channel list already exists when the
        // live item brings it back.
        main(new Intent());
        RecordingsScreenTest.bindSpiceService(com.calvezo.app.api.service.VodApiService.class);
        VodBrowserActivity vod = open(VodBrowserActivity.class, new Intent());
        choose(vod, R.id.drawer_item_live);
        // The main screen is built from the intent the VOD screen sent, as the system would do.
        MainActivity live = main(started(vod, MainActivity.class));
        idle(100);
        assertFalse(live.findViewById(R.id.main_loading_layout).isShown());
        assertTrue(live.findViewById(R.id.channels_list).isShown());
    }

    @Test
    public void theHeaderSwitchesToTheAccountItemsAndTheDrawerFollowsLoginAndSignOut() {
        MainActivity activity = main(new Intent());
        View account = activity.findViewById(R.id.drawer_header_content_holder);
        // A guest sees no account details in the header.
        assertFalse(account.isShown());
        tapHeader(activity);
        // Tapping the header swaps the drawer's adapter for the account items, where login is
        // enabled for a guest.
        assertTrue(items(activity) instanceof AuthAdapter);
        assertTrue(items(activity).isEnabled(items(activity).getPositionById(R.id.drawer_item_login)));
        choose(activity, R.id.drawer_item_login);
        // Login is started for a result, so the drawer can follow the outcome.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        logIn("anna@example.org", "anna-pass");
        idle(100);
        // After login the drawer falls back to the menu items, and the header shows the user's
        // e-mail.
        assertTrue(items(activity) instanceof DrawerAdapter);
        assertEquals("anna@example.org", ((TextView) activity.findViewById(R.id.user)).getText().toString());
        tapHeader(activity);
        // Once logged in, the login item is present but disabled.
        assertFalse(items(activity).isEnabled(items(activity).getPositionById(R.id.drawer_item_login)));
        choose(activity, R.id.drawer_item_switch_account);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Switching account starts login again and leaves the account items on show.
        assertTrue(items(activity) instanceof AuthAdapter);
        choose(activity, R.id.drawer_item_sign_out);
        // Sign-out finishes in the background, so the test waits for the logged-out state before
        // checking the header and the adapter.
        await(() -> !API.getInstance().isLoggedIn());
        idle(100);
        assertFalse(activity.findViewById(R.id.drawer_header_content_holder).isShown());
        assertTrue(items(activity) instanceof DrawerAdapter);
    }

    @Test
    public void subscriptionsShowTheOffersAndTheUsersOwnAndSendAGuestToLogin() {
        SubscriptionsActivity guest = open(SubscriptionsActivity.class, new Intent());
        // A guest is sent straight to login, with an extra that marks the request as coming before
        // a subscription.
        assertTrue(shadowOf(guest).getNextStartedActivityForResult().intent.getBooleanExtra("beforeSubscription", false));
        assertEquals(guest.getString(R.string.subscriptions_login), ((TextView) guest.findViewById(R.id.placeholder_message)).getText().toString());

        logIn("anna@example.org", "anna-pass");
        // The backend grants this user a subscription, so its row must show up as held.
        mBackend.grantSubscription("anna@example.org", 10);
        final SubscriptionsActivity activity = open(SubscriptionsActivity.class, new Intent());
        final ListView list = (ListView) activity.findViewById(R.id.subscriptions_list);
        // The adapter is only set once the offers have loaded; idling afterwards lets the rows be
        // laid out before getChildAt reads them.
        await(() -> list.getAdapter() != null);
        idle(100);
        View row = list.getChildAt(0);
        assertEquals("Premium, one month", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(activity.getString(R.string.subscriptions_held), ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        // The loaded subscriptions are also kept app-wide.
        assertNotNull(com.calvezo.app.CalveZoTV.getInstance().getSubscriptions());
    }
}
