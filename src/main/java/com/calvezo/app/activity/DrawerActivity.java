/*
 * Base activity for screens that share a left navigation drawer: it finds the drawer layout and
 * fragment, toggles the drawer from an action-bar button, and routes drawer item ids to login,
 * logout, external links or other screens. The back-stack listener and onPostCreate keep the
 * drawer indicator in step with fragment depth. openTopActivity replaces the whole task and
 * finishes this activity, setting mIsDrawerNavigating around that call so the overridden finish()
 * can tell drawer navigation apart from the user leaving the last screen. Subclasses must supply
 * getDefaultSelectedItem, which is recorded in a static field across these switches.
 */
package com.calvezo.app.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.calvezo.app.R;
import com.calvezo.app.activity.helper.ChannelHelper;
import com.calvezo.app.activity.preferences.PreferencesActivity;
import com.calvezo.app.activity.vod.VodBrowserActivity;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.MenuConfigItem;
import com.calvezo.app.fragment.TabsMenuFragment;
import com.calvezo.app.fragment.drawer.DrawerFragment;
import com.calvezo.app.menu.CustomMenuItemActionProvider;
import com.calvezo.app.social.facebook.FacebookManager;
import com.calvezo.app.util.AsyncTaskManager.Command.LogoutCommand;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.app.util.PrefUtils;
import com.calvezo.util.AndroidUtils;
import com.calvezo.util.Log;

public abstract class DrawerActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener, DrawerFragment.OnDrawerItemSelected {
    private static final String TAG = Log.makeLogTag(DrawerActivity.class);

    /**
     * Static, so it outlives the activity that set it: openTopActivity stores the leaving
     * activity's default item here and the next activity reads it through getPreviousDrawerItem.
     */
    private static int sPreviousDrawerItem;
    /**
     * Filled lazily by getDrawer and stays null when the layout has no R.id.drawer fragment, so
     * every use checks for null.
     */
    private DrawerFragment mDrawer;
    /**
     * Null until content is set, or when the layout lacks R.id.drawer_layout; the drawer methods
     * log a warning instead of failing.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * True only while openTopActivity is starting the next activity and finishing this one.
     */
    private boolean mIsDrawerNavigating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removed again in onDestroy so the listener does not stay registered after the activity
        // is gone.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // onContentChanged runs after each setContentView, so the layout reference follows the
        // current content.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    }

    @Override
    protected void onDestroy() {
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        DrawerFragment drawer = getDrawer();
        if(drawer != null) {
            // Applied here rather than in onCreate so that the drawer fragment from the layout is
            // already attached; subclasses can turn the indicator off by overriding
            // isDrawerIndicatorEnabled.
            drawer.setDrawerIndicatorEnabled(isDrawerIndicatorEnabled());
        }
    }

    @Override
    public void onBackStackChanged() {
        DrawerFragment drawer = getDrawer();
        if(drawer != null) {
            // The indicator shows only at the root: one pushed fragment gives a count of 1 and
            // hides it, and popping back to 0 shows it again.
            boolean isRoot = getSupportFragmentManager().getBackStackEntryCount() == 0;
            drawer.setDrawerIndicatorEnabled(isRoot);
        }
    }

    protected boolean isDrawerIndicatorEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_drawer_button, menu);

        MenuItem item = menu.findItem(R.id.menu_drawer_menu_item);
        // The cast requires the menu resource to declare CustomMenuItemActionProvider for this
        // item, otherwise it throws ClassCastException.
        CustomMenuItemActionProvider actionProvider = (CustomMenuItemActionProvider) MenuItemCompat.getActionProvider(item);
        actionProvider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDrawerOpen()) {
                    closeDrawer();
                } else {
                    openDrawer();
                }
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer fragment gets the item first; the short-circuit calls super only when there
        // is no drawer or it did not consume the item.
        return (mDrawer != null && mDrawer.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    @Nullable
    private DrawerFragment getDrawer() {
        if(mDrawer == null) {
            mDrawer = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawer);
        }

        return mDrawer;
    }

    public void openDrawer() {
        if(mDrawerLayout != null) {
            mDrawerLayout.openDrawer(Gravity.START);
        } else {
            Log.w(TAG, "Cannot open drawer, layout not found");
        }
    }

    public void closeDrawer() {
        if(mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            Log.w(TAG, "Cannot close drawer, layout not found");
        }
    }

    protected void showDrawerIfNotLearned() {
        if(!PrefUtils.isDrawerLearned(this)) {
            // open drawer, if user didn't learn about it
            Handler handler = new Handler();
            // Because it is called from onResume, this runs again on each resume until the
            // preference records the drawer as learned; the 500 ms delay lets the screen appear
            // before the drawer slides open.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openDrawer();
                }
            }, 500);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showDrawerIfNotLearned();
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START);
    }

    public void lockDrawer(boolean lock) {
        if(mDrawerLayout != null) {
            // LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and blocks swipe opening; unlocking
            // restores normal behaviour.
            mDrawerLayout.setDrawerLockMode(lock ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            Log.w(TAG, "Cannot lock drawer, layout not found");
        }
    }

    public void selectDrawerItem(int menuItemId) {
        // Lets code outside the drawer fragment trigger the same handling as a tap on a drawer
        // item.
        onDrawerItemSelected(menuItemId);
    }

    @Override
    public void onDrawerItemSelected(int menuItemId) {
        // Ids not listed below are ignored.
        switch (menuItemId) {
            case R.id.drawer_item_switch_account:
                startActivityForResult(new Intent(this, LoginActivity.class), 2);
                break;
            case R.id.drawer_item_sign_out:
                if(API.getInstance().isLoggedIn()) {
                    logout();
                }
                break;
            case R.id.drawer_item_login:
                // The login item toggles: it opens LoginActivity when logged out and logs out when
                // already logged in.
                if(!API.getInstance().isLoggedIn()) {
                    startActivityForResult(new Intent(this, LoginActivity.class), 2);
                } else {
                    logout();
                }
                break;
            case R.id.drawer_item_new_menu:
                showTabsMenu();
                break;
            case R.id.drawer_item_live:
                openTopActivity(MainActivity.class);
                break;
            case R.id.drawer_item_demand:
                openTopActivity(VodBrowserActivity.class);
                break;
            case R.id.drawer_item_social:
                PackageManager packageManager = getPackageManager();
                Intent intent = packageManager.getLaunchIntentForPackage(getString(R.string.social_app));
                // Launches the installed app when its launch intent resolves to an activity;
                // otherwise the social web address is opened.
                if(intent == null || intent.resolveActivity(packageManager) == null) {
                    AndroidUtils.openLink(this, getString(R.string.social_url));
                } else {
                    startActivity(intent);
                }
                break;
            case R.id.drawer_item_premium:
                // A link from the server's menu configuration for this item id wins; a missing
                // entry or null link falls back to premium_url.
                MenuConfigItem menuItem = API.getInstance().getMenuConfigItemByIds().get(menuItemId);
                if(menuItem != null && menuItem.getLink() != null) {
                    String link = menuItem.getLink();
                    AndroidUtils.openLink(this, link);
                } else {
                    AndroidUtils.openLink(this, getString(R.string.premium_url));
                }
                break;
            case R.id.drawer_item_recordings:
                // Recordings open only when DVR is enabled; otherwise a long toast is shown and
                // nothing is started.
                if(API.getInstance().isDvrEnabled()) {
                    openTopActivity(RecordingsActivity.class);
                } else {
                    Toast.makeText(this, R.string.recordings_login, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.drawer_item_subscriptions:
                openTopActivity(SubscriptionsActivity.class);
                break;
            case R.id.drawer_item_preferences:
                startActivity(new Intent(this, PreferencesActivity.class));
                break;
            case R.id.drawer_item_about:
                startActivity(new Intent(getContext(), AboutActivity.class));
                break;
        }
    }

    public void showTabsMenu() {
        // Does nothing when the tabs menu is not available.
        if (TabsMenuFragment.isAvailable()) {
            startActivity(new Intent(getContext(), TabsMenuActivity.class));
        }
    }

    protected void openTopActivity(Class<?> clazz) {
        openTopActivity(new Intent(this, clazz));
    }

    protected void openTopActivity(Intent intent) {
        String className = intent.getComponent().getClassName();
        className.equals(MainActivity.class.getName());
        // Together these flags clear the existing task so the started activity becomes the only
        // one in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Set before finish() so the overridden finish skips the exit handling; the finally block
        // clears it even if startActivity throws.
        mIsDrawerNavigating = true;
        try {
            // Records this screen's item before leaving, for the next activity to read.
            sPreviousDrawerItem = getDefaultSelectedItem();
            startActivity(intent);
            finish();
        } finally {
            mIsDrawerNavigating = false;
        }
    }

    @Override
    public void finish() {
        // Runs only when this is the last activity of the task and the finish was not caused by
        // drawer navigation: the channel adapter and current user are reset.
        if(isTaskRoot() && !mIsDrawerNavigating) {
            ChannelHelper.resetAdapter();
            API.getInstance().setUser(null, true);
            // Other screens start ExitActivity in a fresh cleared task, which finishes itself at
            // once, so the task ends instead of showing an earlier screen.
            if(!(this instanceof MainActivity)) {
                Intent intent = new Intent(this, ExitActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
        super.finish();
    }

    private void logout() {
        FacebookManager facebookManager = FacebookManager.getInstance();
        // The Facebook session is closed only when Facebook is enabled and a token exists; the app
        // logout itself always runs as an async task.
        if(facebookManager.isFacebookEnabled() && AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }

        Task task = new Task(new LogoutCommand(this));
        // The progress message is the activity_logout string followed by "...".
        task.setMessage(getString(R.string.activity_logout) + "...");
        getAsyncTaskManager().setupTask(task);
    }

    public int getPreviousDrawerItem() {
        return sPreviousDrawerItem;
    }

    /**
     * Each subclass returns the drawer item id it stands for.
     */
    public abstract int getDefaultSelectedItem();
}
