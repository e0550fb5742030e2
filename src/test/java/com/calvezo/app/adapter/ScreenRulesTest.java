/*
 * Plain Robolectric checks of four rules: ChannelsAdapter filtering, ChannelSelector stepping with
 * wrap-around, how OpenAction parses deep links, and which DrawerAdapter and AuthAdapter items are
 * enabled. Fixtures are built directly, using channels parsed from JSON with the app's Gson
 * factory inside a three-group adapter. The class doesn't extend ScreenTest, so only the drawer
 * test starts and stops a Backend, and it resets the user and session itself.
 */
package com.calvezo.app.adapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.calvezo.app.R;
import com.calvezo.app.activity.OpenAction;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.User;
import com.calvezo.app.api.model.channel.Channel;
import com.calvezo.app.api.model.channel.ChannelGroup;
import com.calvezo.app.api.util.GsonFactoryImpl;
import com.calvezo.app.fragment.drawer.AuthAdapter;
import com.calvezo.app.fragment.drawer.DrawerAdapter;
import com.calvezo.app.fragment.drawer.DrawerItem;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules under the main screen and the drawer: channel search, channel stepping, deep links and
 * which drawer items are enabled.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {

    private static Channel channel(int id, String title, String group) {
        // Parsed through the app's Gson factory rather than a constructor. Title and group are
        // pasted into the JSON unescaped, so fixture strings must not contain quotes.
        return new GsonFactoryImpl().create().fromJson(
                "{\"id\": " + id + ", \"title\": \"" + title + "\", \"group\": \"" + group + "\", \"type\": \"live\"}", Channel.class);
    }

    /** News: 1 BBC News; Sport: 2 Sport One, 3 Match TV; Kids: 4 Kids Club. */
    private static ChannelsAdapter adapter() {
        List<ChannelGroup> groups = new ArrayList<>();
        List<List<Channel>> channels = new ArrayList<>();
        String[][] data = {{"News", "BBC News"}, {"Sport", "Sport One", "Match TV"}, {"Kids", "Kids Club"}};
        // Ids run on across groups: News 1; Sport 2 and 3; Kids 4. Group ids come from
        // groups.size() + 1, giving 1 to 3.
        int id = 0;
        for (String[] group : data) {
            groups.add(new ChannelGroup(groups.size() + 1, group[0], null, null, 0, null, null, null));
            List<Channel> children = new ArrayList<>();
            for (int i = 1; i < group.length; i++) {
                children.add(channel(++id, group[i], group[0]));
            }
            channels.add(children);
        }
        return new ChannelsAdapter(RuntimeEnvironment.getApplication(), groups, channels);
    }

    private static void filter(ChannelsAdapter adapter, String term) {
        // Filtering runs in the background, and its result is posted to the main looper.
        adapter.getFilter().filter(term);
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end && (term.isEmpty() == adapter.isFiltered()));
    }

    @Test
    public void searchMatchesTitleOrGroupIgnoringCaseKeepsOnlyMatchingGroupsAndAnEmptyTermRestoresAll() {
        ChannelsAdapter adapter = adapter();
        // "SPORT" matches the group name Sport regardless of case, so one group remains with both
        // of its channels.
        filter(adapter, "SPORT");
        assertEquals(1, adapter.getGroupCount());
        assertEquals(2, adapter.getChildrenCount(0));
        // "news" matches the BBC News title and its group, in lower case.
        filter(adapter, "news");
        assertEquals("BBC News", adapter.getChild(0, 0).getTitle());
        filter(adapter, "");
        assertEquals(3, adapter.getGroupCount());
        assertFalse(adapter.isFiltered());
    }

    @Test
    public void channelStepsCrossGroupsAndWrapAround() {
        ChannelsAdapter adapter = adapter();
        ChannelSelector selector = new ChannelSelector(adapter);
        // From the start at (0, 0), previous wraps to the last group's first child, (2, 0), which
        // is Kids Club.
        selector.selectPrevious();
        assertEquals(Arrays.asList(2, 0), Arrays.asList(selector.getGroupIndex(), selector.getChildIndex()));
        // Next from the last channel wraps back to (0, 0); the next step crosses into Sport at (1,
        // 0).
        selector.selectNext();
        assertEquals(Arrays.asList(0, 0), Arrays.asList(selector.getGroupIndex(), selector.getChildIndex()));
        selector.selectNext();
        assertEquals(Arrays.asList(1, 0), Arrays.asList(selector.getGroupIndex(), selector.getChildIndex()));
        // Two steps back: (1, 0) to (0, 0), then wrap to (2, 0).
        selector.selectPrevious();
        selector.selectPrevious();
        assertEquals(Arrays.asList(2, 0), Arrays.asList(selector.getGroupIndex(), selector.getChildIndex()));
        // Selects by channel id, not position: id 3 is Match TV at (1, 1). Unknown id 99 leaves
        // the selection where it was.
        selector.setSelected(3);
        assertEquals(Arrays.asList(1, 1), Arrays.asList(selector.getGroupIndex(), selector.getChildIndex()));
        selector.setSelected(99);
        assertEquals(Arrays.asList(1, 1), Arrays.asList(selector.getGroupIndex(), selector.getChildIndex()));

    }

    private static OpenAction link(String uri) {
        return OpenAction.from(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    @Test
    public void deepLinksNameTheActionByHostAndTheValueByPath() {
        // The host names the action and the path carries the value; a numeric path also gives the
        // id, here 42.
        OpenAction channel = link("calvezo://channel/42");
        assertEquals(OpenAction.Action.CHANNEL, channel.getAction());
        assertEquals(42, channel.getId());
        // The mixed-case host TVGuide still maps to TVGUIDE.
        assertEquals(OpenAction.Action.TVGUIDE, link("calvezo://TVGuide/7").getAction());
        OpenAction group = link("calvezo://group/News");
        assertEquals(OpenAction.Action.GROUP, group.getAction());
        assertEquals("News", group.getValue());
        // A non-numeric value gives an id of -1, and so does a negative number.
        assertEquals(-1, group.getId());
        assertEquals(-1, link("calvezo://channel/-3").getId());
        OpenAction channels = link("calvezo://channels");
        assertEquals(OpenAction.Action.CHANNELS, channels.getAction());
        // With no path segment the value is null.
        assertNull(channels.getValue());
        OpenAction unknown = link("calvezo://films/1");
        assertEquals(OpenAction.Action.UNKNOWN, unknown.getAction());
        // An unrecognized host becomes UNKNOWN, with the host's text kept.
        assertEquals("films", unknown.getUnknownAction());
        // Only ACTION_VIEW intents that carry data yield an action; anything else gives null.
        assertNull(OpenAction.from(new Intent(Intent.ACTION_MAIN, Uri.parse("calvezo://channel/1"))));
        assertNull(OpenAction.from(new Intent(Intent.ACTION_VIEW)));
    }

    private static boolean enabled(int itemId) {
        // A new adapter on each call, so it reflects the API state at that moment.
        DrawerAdapter items = new DrawerAdapter(RuntimeEnvironment.getApplication());
        DrawerItem item = items.getItem(items.getPositionById(itemId));
        // True only when the item's own flag and the adapter's answer for its position agree and
        // both are enabled.
        return item.isEnabled() == items.isEnabled(items.getPositionById(itemId)) && item.isEnabled();
    }

    @Test
    public void drawerItemsFollowTheTabsMenuTheLoginAndTheVodSetting() throws Exception {
        // Not a ScreenTest, so this test starts and stops its own backend.
        Backend backend = Backend.start();
        try {
            API.getInstance().setUser(null, true);
            backend.set("tabs_menu", JsonNull.INSTANCE);
            // init is called again after each backend change so the drawer reads the new answer.
            API.getInstance().init();
            // With no tabs menu the new-menu item is off, while on-demand and recordings are on.
            assertFalse(enabled(R.id.drawer_item_new_menu));
            assertTrue(enabled(R.id.drawer_item_demand));
            assertTrue(enabled(R.id.drawer_item_recordings));
            backend.set("tabs_menu", new JsonParser().parse("[{\"title\": \"Live TV\", \"items\": []}]"));
            // A tabs menu turns the new-menu item on; vod_disabled turns on-demand off.
            backend.set("settings", new JsonParser().parse("{\"vod_disabled\": true}"));
            API.getInstance().init();
            assertTrue(enabled(R.id.drawer_item_new_menu));
            assertFalse(enabled(R.id.drawer_item_demand));

            AuthAdapter account = new AuthAdapter(RuntimeEnvironment.getApplication());
            int login = account.getPositionById(R.id.drawer_item_login);
            assertTrue(account.isEnabled(login));
            User user = new User(1, "anna@example.org", "Anna", null, null, null, null, true);
            user.setLoggedIn(true);
            // The same AuthAdapter reflects a logged-in user without being rebuilt: login off,
            // sign out on.
            API.getInstance().setUser(user);
            assertFalse(account.isEnabled(login));
            assertTrue(account.isEnabled(account.getPositionById(R.id.drawer_item_sign_out)));
        } finally {
            // Restores a guest and closes the session so this state doesn't reach other tests.
            API.getInstance().setUser(null, true);
            API.getInstance().closeSession();
            backend.stop();
        }
    }
}
