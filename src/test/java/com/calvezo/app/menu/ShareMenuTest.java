/*
 * Checks the share item of the options menu against a Backend that serves the share config, which
 * decides whether the item shows and what title, text and link it holds. Fake resolvers for
 * plain-text ACTION_SEND give the chooser its targets. Picking one goes through
 * ActivityChooserModel to the started intent, which shows how ShareMenu rewrote or cancelled it.
 * Direct calls to onShareTargetSelected with hand-built configs then cover each package rule. The
 * API and OutputDeviceManager singletons outlive a test, so tearDown closes the session and
 * disconnects before stopping the Backend.
 */
package com.calvezo.app.menu;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.internal.view.menu.MenuBuilder;
import android.support.v7.internal.widget.ActivityChooserModel;
import android.view.MenuItem;

import com.calvezo.app.R;
import com.calvezo.app.activity.TabsMenuActivity;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Share;
import com.calvezo.player.output.OutputDeviceManager;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The share item of the options menu (ShareMenu with CustomShareActionProvider), set up the way
 * MainActivity.initShareButton does once the backend's init answered.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareMenuTest {
    /**
     * Package names offered as share targets. The last one is a package the share menu refuses.
     */
    private static final String[] TARGETS = {"org.example.mail", "com.facebook.katana", "com.sharpcast.sugarsync"};

    private Backend mBackend;
    private TabsMenuActivity mActivity;
    private MenuBuilder mMenu;
    private ShareMenu mShareMenu;

    @Before
    public void setUp() throws Exception {
        mBackend = Backend.start();
        mActivity = Robolectric.buildActivity(TabsMenuActivity.class).setup().get();
        mMenu = new MenuBuilder(mActivity);
        // ShareMenu inflates its item into this bare MenuBuilder, so the item can be found by id
        // without a real action bar.
        mShareMenu = new ShareMenu(mActivity.getMenuInflater(), mMenu);
    }

    @After
    public void tearDown() {
        // The session and the device connection are process-wide singletons, so they are reset
        // here for the next test. The loop keeps disconnecting for as long as isConnected still
        // reports a connection.
        API.getInstance().closeSession();
        mBackend.stop();
        while (OutputDeviceManager.getInstance().isConnected()) {
            OutputDeviceManager.getInstance().disconnect();
        }
    }

    /** What MainActivity.initShareButton does with the backend's share config. */
    private MenuItem initShareButton() {
        // Init asks the Backend for its config. A missing share config leaves the item disabled
        // and its data unset.
        API.getInstance().init();
        Share share = API.getInstance().getShare();
        mShareMenu.setEnabled(share != null && share.isEnabled());
        if (share != null) {
            mShareMenu.setData(share);
        }
        return mMenu.findItem(R.id.menu_item_share);
    }

    /** Picks the package's app in the share chooser, as the item's chooser view does. */
    private Intent choose(String packageName) {
        // Passing null gives the model without a history file. chooseActivity returns no intent
        // when the provider starts the target itself, so the started activity is read from the
        // shadow. A cancelled choice leaves that null.
        ActivityChooserModel model = ActivityChooserModel.get(mActivity, null);
        for (int i = 0; i < model.getActivityCount(); i++) {
            if (model.getActivity(i).activityInfo.packageName.equals(packageName)) {
                assertNull("the provider starts the target itself", model.chooseActivity(i));
                return shadowOf(mActivity).getNextStartedActivity();
            }
        }
        throw new AssertionError(packageName + " not offered");
    }

    @Test
    public void enabledShareSendsTitleAndTextToTheChosenApp() {
        for (String target : TARGETS) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = target;
            info.activityInfo.name = target + ".Share";
            // Each package is registered as a handler of plain-text ACTION_SEND, the intent the
            // chooser lists.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
        }
        assertTrue(initShareButton().isVisible());

        Intent mail = choose("org.example.mail");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/plain", mail.getType());
        assertEquals("CalveZo TV", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Live TV on your phone", mail.getStringExtra(Intent.EXTRA_TEXT));

        // The second target gets the Backend's link, its URL plus "/", as its text instead of the
        // description.
        assertEquals(Backend.URL + "/", choose("com.facebook.katana").getStringExtra(Intent.EXTRA_TEXT));

        // The excluded app gets nothing: the choice is cancelled with a notice.
        assertNull(choose("com.sharpcast.sugarsync"));
        assertEquals(mActivity.getString(R.string.share_disabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void disabledShareHidesTheItem() {
        // Overrides the served share config, so init sees sharing disabled and hides the item.
        mBackend.set("share", new JsonParser().parse("{\"enabled\": false, \"title\": \"CalveZo TV\"}"));
        assertFalse(initShareButton().isVisible());
    }

    private Intent chosen(String packageName, String link) {
        // A null link is written as JSON null rather than the string "null".
        String json = "{\"enabled\": true, \"title\": \"T\", \"description\": \"D\", \"link\": " + (link == null ? "null" : "\"" + link + "\"") + "}";
        mShareMenu.setData(new Gson().fromJson(json, Share.class));
        Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "D");
        intent.setComponent(new ComponentName(packageName, packageName + ".Share"));
        // onShareTargetSelected edits the given intent in place, so the returned intent shows the
        // rewrite. A cancelled share has its component cleared.
        mShareMenu.onShareTargetSelected(null, intent);
        return intent;
    }

    @Test
    public void targetRewriting() {
        // Facebook and PrintHand get the link instead of the description; without a link
        // Facebook keeps the description and PrintHand is cancelled; SugarSync always is.
        assertEquals("L", chosen("com.facebook.orca", "L").getStringExtra(Intent.EXTRA_TEXT));
        // An empty string counts the same as no link here.
        assertEquals("D", chosen("com.facebook.orca", "").getStringExtra(Intent.EXTRA_TEXT));
        // Both the plain and the premium package names are matched by the same rule: one gets the
        // link, and the other is cancelled when there is none.
        assertEquals("L", chosen("com.dynamixsoftware.printhand.premium", "L").getStringExtra(Intent.EXTRA_TEXT));
        assertNull(chosen("com.dynamixsoftware.printhand", null).getComponent());
        assertNull(chosen("com.sharpcast.sugarsync", "L").getComponent());
        // A package with no rule keeps its description and its component.
        Intent other = chosen("org.example.mail", "L");
        assertEquals("D", other.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("org.example.mail", other.getComponent().getPackageName());
    }
}
