/*
 * Hosts the live-TV screen: a VideoPlayerFragment found or added under TAG_PLAYER, a ChannelHelper
 * that loads and shows the channel list, a TV guide fragment on the back stack, and a deep link
 * (OpenAction) applied once the list has loaded. Channel loading runs as async tasks whose results
 * arrive in onTaskComplete, which dispatches by command name: Init goes to ChannelHelper and
 * ChannelInfo feeds the player. ChannelHelper and the adapter call back through the static
 * sInstance and the public methods, so sInstance is set in onCreate and cleared only when that
 * same instance is destroyed. The player reports fullscreen, quality and watch-timeout events to
 * the listener methods at the end.
 */
package com.calvezo.app.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.activity.helper.ChannelHelper;
import com.calvezo.app.activity.vod.VodBrowserActivity;
import com.calvezo.app.adapter.ChannelsAdapter;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.ChannelInfo;
import com.calvezo.app.api.model.Setting;
import com.calvezo.app.api.model.Share;
import com.calvezo.app.api.model.Stream;
import com.calvezo.app.api.model.channel.Channel;
import com.calvezo.app.api.model.channel.ChannelGroup;
import com.calvezo.app.fragment.tvguide.TvGuideFragment;
import com.calvezo.app.menu.ShareMenu;
import com.calvezo.app.source.factory.ChannelDataSourceFactory;
import com.calvezo.app.source.factory.ChannelResolvableDataSourceFactory;
import com.calvezo.app.util.AsyncTaskManager.Command.ChannelInfoCommand;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.app.util.easytracking.EasyTracker;
import com.calvezo.app.util.easytracking.TrackerParameterLoader;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.ads.AdsManager;
import com.calvezo.player.ads.AdsProvider;
import com.calvezo.player.ads.config.AbstractAdsConfig;
import com.calvezo.player.ads.customvars.CustomVars;
import com.calvezo.player.ads.customvars.MetaKey;
import com.calvezo.player.ads.interstitial.DfpInterstitialAdsConfig;
import com.calvezo.player.ads.interstitial.DfpInterstitialAdsPluginFactory;
import com.calvezo.player.ads.mopub.MopubAdsConfig;
import com.calvezo.player.ads.mopub.MopubInterstitialPluginFactory;
import com.calvezo.player.ads.plugin.AdsPluginFactory;
import com.calvezo.player.controller.event.WatchTimeoutControllerEvent;
import com.calvezo.player.controller.event.WatchTimeoutControllerEventListener;
import com.calvezo.player.controller.overlay.event.OverlayControllerEvent;
import com.calvezo.player.controller.overlay.event.OverlayControllerEventListener;
import com.calvezo.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The launcher: the channel list (ChannelHelper) beside the live player, the TV guide of a channel
 * and the deep links of OpenAction.
 */
public class MainActivity extends DrawerActivity implements
        OverlayControllerEventListener.FullscreenChanged,
        OverlayControllerEventListener.QualityChanged,
        WatchTimeoutControllerEventListener.TimeoutExpired {

    private static final String TAG = Log.makeLogTag(MainActivity.class);
    private static final int REQUEST_LOGIN = 2;
    private static final String TAG_PLAYER = "player";
    /** After this the channel list is loaded again when the screen comes back. */
    private static final long CHANNEL_LIST_REFRESH_INTERVAL = 60 * 60 * 1000L;

    /**
     * Static handle that other classes use to reach the live activity; it is null from destroy
     * until the next create.
     */
    private static MainActivity sInstance;

    /**
     * Main-thread handler whose pending posts are all dropped in onDestroy.
     */
    private final Handler mAsyncHandler = new Handler();
    private ChannelHelper mChannelHelper;
    private VideoPlayerFragment mPlayerFragment;
    private ShareMenu mShareMenu;
    private PowerManager.WakeLock mWakeLock;
    private View mLoadingView;
    /**
     * Starts as true, so the loading overlay covers the screen until onLoadCompleted clears it.
     */
    private boolean mLoadingScreen = true;
    /**
     * Long.MAX_VALUE means no refresh is due, because elapsedRealtime can never pass it;
     * setRefreshChannelListInterval sets a real deadline.
     */
    private long mChannelListRefreshAt = Long.MAX_VALUE;
    /**
     * Deep link waiting for the channel list; onLoadCompleted sets it to null as it reads it, so
     * the link runs only once.
     */
    private OpenAction mOpenAction;
    /**
     * The last channel asked to play; a quality change replays it, and the watch timeout looks it
     * up.
     */
    private int mChannelId;

    public static MainActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.actionBar));

        mLoadingView = findViewById(R.id.main_loading_layout);
        ((TextView) findViewById(R.id.copyright_text)).setText(getString(R.string.main_loading_copyright1,
                Calendar.getInstance().get(Calendar.YEAR), getString(R.string.app_name)));

        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change, the fragment manager restores the player under its tag, so
        // a new player is added only when none exists.
        mPlayerFragment = (VideoPlayerFragment) fm.findFragmentByTag(TAG_PLAYER);
        if (mPlayerFragment == null) {
            mPlayerFragment = new VideoPlayerFragment();
            fm.beginTransaction().add(R.id.player_layout, mPlayerFragment, TAG_PLAYER).commit();
        }
        // Added on every create and removed in onDestroy, so the player drops this activity when
        // it is destroyed.
        mPlayerFragment.addListener(this);

        mOpenAction = OpenAction.from(getIntent());
        mChannelHelper = new ChannelHelper();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new link instead of the launch intent.
        setIntent(intent);
        mOpenAction = OpenAction.from(intent);
        // If the list is already loaded, the link is applied now; otherwise it waits in
        // mOpenAction for onLoadCompleted.
        if (mChannelHelper.isChannelListLoaded()) {
            onLoadCompleted();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows or hides the overlay according to mLoadingScreen each time the screen returns.
        updateLoadingState();
        if (mChannelHelper.isChannelListLoaded()) {
            // The VOD screens put their own ad factories in place.
            initAds();
            // Reloads when authorization changed or when the deadline from
            // setRefreshChannelListInterval has passed. Before any deadline is set, only an
            // authorization change triggers a reload.
            if (mChannelHelper.isNeedReloadChannelByAuthorizationChanged()
                    || SystemClock.elapsedRealtime() > mChannelListRefreshAt) {
                mChannelHelper.sendInitRequest();
            }
        }
    }

    @Override
    protected void onDestroy() {
        mPlayerFragment.removeListener(this);
        // Drops pending posts so that none of them runs against a destroyed activity.
        mAsyncHandler.removeCallbacksAndMessages(null);
        try {
            // An error while releasing is only logged, so the rest of the teardown still runs.
            setScreenWaitLock(false);
        } catch (Exception e) {
            Log.d(TAG, "WakeLock release: " + e.getMessage());
        }
        // A newer instance may already have replaced sInstance in its own onCreate, so the field
        // is cleared only if it still points to this one.
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    @Override
    public int getDefaultSelectedItem() {
        return R.id.drawer_item_live;
    }

    @Override
    protected boolean isMediaRouteButtonEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_search, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_item_search));
        // Filters the channel list on every change of the text. Submit returns false, so the
        // SearchView keeps its default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                ChannelsAdapter adapter = mChannelHelper.getAdapter();
                if (adapter != null) {
                    adapter.getFilter().filter(newText);
                }
                return true;
            }
        });
        // The share menu wraps the items just inflated; initShareButton can only set it up after
        // this point.
        mShareMenu = new ShareMenu(getMenuInflater(), menu);
        if (API.isAvailable()) {
            initShareButton();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOGIN && resultCode == LoginActivity.ACTIVITY_RESULT_OK && data != null) {
            // The channel list is loaded again for the new user (onResume); then this one plays.
            mChannelHelper.setRedirectToFreeChannel(data.getIntExtra("redirectToFreeChannel", 0));
        }
    }

    @Override
    public void onTaskComplete(Task task) {
        // Tasks are told apart by command name. Any other finished task matters only when it
        // changed authorization while the list is loaded.
        String name = task.getCommandName();
        if ("Init".equals(name)) {
            mChannelHelper.onInit(task);
        } else if ("ChannelInfo".equals(name)) {
            // A ChannelInfo task stopped by the player's cancel runnable (see playChannel) opens
            // nothing.
            if (!task.isCancelled()) {
                ChannelInfo info = null;
                try {
                    info = (ChannelInfo) task.get();
                } catch (Exception e) {
                    Log.d(TAG, "Channel info: " + e.getMessage());
                }
                // A null source shows the player's error.
                mPlayerFragment.open(new ChannelDataSourceFactory(this).create(info));
            }
        } else if (mChannelHelper.isChannelListLoaded() && mChannelHelper.isNeedReloadChannelByAuthorizationChanged()) {
            // Signed out from the drawer.
            mChannelHelper.sendInitRequest();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes one layer at a time: drawer, then fullscreen, then the TV guide back stack,
        // then the exit dialog. For example, with the guide open in fullscreen, the first press
        // leaves fullscreen and the second pops the guide.
        if (isDrawerOpen()) {
            closeDrawer();
        } else if (mPlayerFragment.isFullscreen()) {
            mPlayerFragment.setFullscreen(false);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            mChannelHelper.showExitDialog();
        }
    }

    @Override
    public void onBackStackChanged() {
        super.onBackStackChanged();
        // The guide and the channel list share the screen: any back stack entry means the guide is
        // showing, so the list is hidden.
        boolean guide = getSupportFragmentManager().getBackStackEntryCount() > 0;
        findViewById(R.id.tvguide_layout).setVisibility(guide ? View.VISIBLE : View.GONE);
        mChannelHelper.setChannelListVisibility(guide ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The six channel-step keys are passed on as raw key codes so ChannelHelper can pick the
        // direction; returning true stops default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                mChannelHelper.changeChannelByKeyboard(keyCode);
                return true;
            case KeyEvent.KEYCODE_GUIDE:
                mChannelHelper.showTvGuide();
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    // --- what ChannelHelper and ChannelsAdapter call

    /**
     * Plays the channel: the player first asks for an ad, then resolves the channel's streams
     * (ChannelInfoCommand) and plays them.
     */
    public void playChannel(final int channelId) {
        // An unknown id is logged and ignored; a channel that can't be watched gets a toast. In
        // both cases mChannelId keeps the previous channel.
        Channel channel = CalveZoTV.getChannel(channelId);
        if (channel == null) {
            Log.w(TAG, "No channel " + channelId);
            return;
        }
        if (!channel.isWatchable()) {
            Toast.makeText(this, R.string.channel_not_watchable, Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before opening so that quality changes and the watch timeout refer to this channel.
        mChannelId = channelId;
        // Whether ads are enabled is decided on each play, from the subscription state at that
        // moment.
        mPlayerFragment.setAdsEnabled(!API.getInstance().isSubscriber());
        // The first runnable starts the ChannelInfo task at the current quality, and its result
        // arrives in onTaskComplete. The second runnable cancels that task if it is still the
        // manager's current task, so its result is then ignored.
        mPlayerFragment.open(new ChannelResolvableDataSourceFactory(this, new Runnable() {
            @Override
            public void run() {
                Task task = new Task(new ChannelInfoCommand(channelId, API.getInstance().getSetting().getCurrentQuality()));
                task.setMessage(getString(R.string.loading_channel));
                // Makes the progress dialog cancelable and hands its cancel to the async task
                // manager.
                setAsyncDialogCancelable(true);
                setAsyncDialogOnCancelListener(getAsyncTaskManager());
                getAsyncTaskManager().setupTask(task);
            }
        }, new Runnable() {
            @Override
            public void run() {
                Task task = getAsyncTaskManager().getTask();
                if (task != null && "ChannelInfo".equals(task.getCommandName())) {
                    task.cancel(true);
                }
            }
        }).create(channel));
    }

    public void showVod(Channel channel) {
        startActivity(new Intent(this, VodBrowserActivity.class));
    }

    public void showTvGuide(int channelId) {
        FragmentManager fm = getSupportFragmentManager();
        // Pops an open guide first, so opening guides one after another replaces the guide instead
        // of stacking them.
        fm.popBackStackImmediate();
        fm.beginTransaction().add(R.id.tvguide_layout, TvGuideFragment.newInstance(channelId))
                .addToBackStack(null).commit();
    }

    public void showWifiDialog() {
        // Not cancelable: the user must either retry loading the channels or close the activity.
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.main_no_network)
                .setPositiveButton(R.string.buttons_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mChannelHelper.loadChannelsData();
                    }
                })
                .setNegativeButton(R.string.buttons_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false).show();
    }

    /**
     * The menus' share item follows the backend's share settings.
     */
    public void initShareButton() {
        Share share = API.getInstance().getShare();
        // When the menu has not been created yet, nothing is set here; onCreateOptionsMenu sets it
        // up later if the API is available.
        if (mShareMenu != null) {
            // Disabled when the backend sent no share settings or sent them disabled; the share
            // data is set only when it exists.
            mShareMenu.setEnabled(share != null && share.isEnabled());
            if (share != null) {
                mShareMenu.setData(share);
            }
        }
    }

    public void initGoogleTracker() {
        EasyTracker.getTracker().start(new TrackerParameterLoader(this));
    }

    /**
     * The interstitial ads the backend's settings configure, for the live channels.
     */
    public void initAds() {
        AdsManager manager = AdsManager.getInstance();
        // The provider is asked for custom vars when an ad loads, so the reported quality is the
        // one current then, not when initAds ran.
        manager.setCustomVarsProvider(new AdsProvider.CustomVarsProvider() {
            @Override
            public CustomVars getCustomVars() {
                return new CustomVars.Builder()
                        .put(MetaKey.QUALITY, Stream.getCurrentStreamQuality().toString()).build();
            }
        });
        List<AdsPluginFactory> factories = new ArrayList<>();
        Setting setting = API.getInstance().getSetting();
        Setting.AdsSetting dfp = setting == null ? null : setting.getDfpInterstitial();
        // DFP is added only when it has an ad unit id; MoPub is added whenever its setting exists.
        // Both copy the enabled flag, skip time and custom-vars template through configure.
        if (dfp != null && dfp.getAdUnitId() != null) {
            factories.add(new DfpInterstitialAdsPluginFactory(getApplicationContext(),
                    configure(new DfpInterstitialAdsConfig(dfp.getAdUnitId()), dfp)));
        }
        Setting.AdsSetting mopub = setting == null ? null : setting.getMopubInterstitial();
        if (mopub != null) {
            factories.add(new MopubInterstitialPluginFactory(configure(
                    new MopubAdsConfig(mopub.getPortraitAdUnitId(), mopub.getLandscapeAdUnitId()), mopub)));
        }
        // Passes the whole list in one call; with no ad settings, the list is empty.
        manager.replacePluginFactories(factories);
    }

    /**
     * Generic so that the concrete config type is returned for the factory constructor.
     */
    private static <T extends AbstractAdsConfig> T configure(T config, Setting.AdsSetting setting) {
        config.setEnabled(setting.isEnabled());
        config.setSkipTime(setting.getSkipTime());
        config.setCustomVarsTemplate(setting.getCustomVars());
        return config;
    }

    public void setScreenWaitLock(boolean acquire) {
        // The wake lock is created on first use. It is acquired or released only when its held
        // state differs from the request, so repeated calls with the same value do nothing.
        if (mWakeLock == null) {
            PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        }
        if (acquire && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
        } else if (!acquire && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * Opens what a deep link asks for once the channels are there; true when nothing was asked, so
     * the default channel or a free channel may play.
     */
    public boolean onLoadCompleted() {
        // Also where a list loaded earlier in this process is reused, which sends no init request.
        setShowLoadingScreen(false);
        updateLoadingState();
        // The link is read and cleared before use, so it runs only once even if this method is
        // called again.
        OpenAction action = mOpenAction;
        mOpenAction = null;
        ChannelsAdapter adapter = mChannelHelper.getAdapter();
        // With no link, or no adapter yet, this returns true so the caller may play its default
        // channel.
        if (action == null || adapter == null) {
            return true;
        }
        Log.d(TAG, "Open " + action);
        int id = action.getId();
        switch (action.getAction()) {
            // Each handled action returns false so the caller does not start another channel on
            // top of it.
            case CHANNEL:
                adapter.selectChannelAndPlay(id);
                return false;
            case TVGUIDE:
                adapter.selectChannel(id);
                showTvGuide(id);
                return false;
            case GROUP:
                // A positive id looks the group up by id; otherwise the link's value is used as an
                // alias. An unknown group is skipped, but the method still returns false.
                ChannelGroup group = id > 0 ? CalveZoTV.getInstance().getGroupById(id)
                        : CalveZoTV.getInstance().getGroupByAlias(action.getValue());
                if (group != null) {
                    adapter.expand(group);
                }
                return false;
            default:
                return true;
        }
    }

    public VideoPlayerFragment getPlayerFragment() {
        return mPlayerFragment;
    }

    public void setAsyncDialogCancelable(boolean cancelable) {
        // The setting stays on the manager's shared dialog, so later tasks see it as well.
        getAsyncTaskManager().getDialog().setCancelable(cancelable);
    }

    public void setAsyncDialogOnCancelListener(DialogInterface.OnCancelListener listener) {
        getAsyncTaskManager().getDialog().setOnCancelListener(listener);
    }

    public Handler getAsyncHandler() {
        return mAsyncHandler;
    }

    public void setShowLoadingScreen(boolean show) {
        mLoadingScreen = show;
    }

    public boolean isLoadingScreen() {
        return mLoadingScreen;
    }

    public void updateLoadingState() {
        mLoadingView.setVisibility(mLoadingScreen ? View.VISIBLE : View.GONE);
    }

    public void setRefreshChannelListInterval() {
        // For example, if this runs at 5,000 ms of uptime, any resume after 3,605,000 ms reloads
        // the list.
        mChannelListRefreshAt = SystemClock.elapsedRealtime() + CHANNEL_LIST_REFRESH_INTERVAL;
    }

    // --- player events

    @Override
    public void onEventMainThread(OverlayControllerEvent.FullscreenChanged event) {
        boolean fullscreen = event.isFullscreen();
        // Entering fullscreen hides the list and the action bar and locks the drawer; leaving
        // fullscreen undoes all three.
        mChannelHelper.setChannelListVisibility(fullscreen ? View.GONE : View.VISIBLE);
        findViewById(R.id.actionBar).setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        lockDrawer(fullscreen);
    }

    @Override
    public void onEventMainThread(OverlayControllerEvent.QualityChanged event) {
        // Stores the new quality globally, then replays the same channel so that
        // ChannelInfoCommand fetches streams at that quality.
        Stream.setCurrentStreamQuality(event.getQuality());
        playChannel(mChannelId);
    }

    /**
     * A guest is asked to log in (and offered the channel in SD when it is free so); a user
     * without the subscription is shown the subscriptions.
     */
    @Override
    public void onEventMainThread(WatchTimeoutControllerEvent.TimeoutExpired event) {
        if (API.getInstance().isLoggedIn()) {
            startActivity(new Intent(this, SubscriptionsActivity.class));
        } else {
            Intent intent = new Intent(this, LoginActivity.class).putExtra("needSubscription", true);
            Channel channel = CalveZoTV.getChannel(mChannelId);
            if (channel != null && channel.isFreeInSdMode()) {
                // Passes the channel id, so a login that ends with redirectToFreeChannel lets this
                // channel play.
                intent.putExtra("needFreeSD", channel.getId());
            }
            // The result returns to onActivityResult under REQUEST_LOGIN.
            startActivityForResult(intent, REQUEST_LOGIN);
        }
    }
}
