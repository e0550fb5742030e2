/*
 * Supplies shared behavior for the app's screens on top of the support-library activity. On create
 * it prepares one reusable toast, connects the shared output device manager, adds a volume-key
 * fragment and registers player plugin factories; on destroy it disconnects the manager. Output
 * plugins are added only while the manager is not yet connected. Background work runs through a
 * lazily created AsyncTaskManager that is enabled while the screen is started or resumed and
 * disabled on pause and stop. Its running task is carried across configuration changes. Key
 * events, action bar visibility and menu icon tinting go through common helpers, and subclasses
 * can opt into a cast button.
 */
package com.calvezo.app.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.app.eventlog.PlayerMonitoringPluginFactory;
import com.calvezo.app.statistics.lastwatched.LastWatchedMediaInfoPlugin;
import com.calvezo.app.util.AsyncTaskManager.AsyncTaskManager;
import com.calvezo.app.util.AsyncTaskManager.OnTaskCompleteListener;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.app.util.PrefUtils;
import com.calvezo.player.PlayerPluginManager;
import com.calvezo.player.VolumeKeysHandlerFragment;
import com.calvezo.player.chromecast.output.ChromecastOutputDeviceManagerPlugin;
import com.calvezo.player.dlna.output.DlnaOutputDeviceManagerPlugin;
import com.calvezo.player.mediaplayer.output.MediaPlayerOutputDeviceManagerPlugin;
import com.calvezo.player.mediaplayer360.output.MediaPlayer360OutputDeviceManagerPlugin;
import com.calvezo.player.output.OutputDeviceManager;
import com.calvezo.player.output.view.ActionBarVisibilityEvent;
import com.calvezo.player.output.view.MediaRouteActionProviderExt;
import com.calvezo.util.FragmentUtils;
import com.calvezo.util.ImageLoaderUtils;
import com.calvezo.view.util.ThemeUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

/**
 * Subclasses receive task results by overriding onTaskComplete, which is a no-op here.
 */
public abstract class BaseActivity extends AppCompatActivity implements OnTaskCompleteListener {

    private AsyncTaskManager mAsyncTaskManager;
    private Toast mToast;
    private MediaRouteActionProviderExt mMediaRouteActionProvider;

    @SuppressLint("ShowToast")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A single toast is reused, so a new showToast call replaces the text of one still on
        // screen instead of stacking another.
        mToast = Toast.makeText(this, "", Toast.LENGTH_LONG);

        attachOutputDeviceManager();
        attachVolumeHandlingFragment();

        // Each screen registers the monitoring and last-watched factories with the shared player
        // plugin manager when it is created.
        final PlayerPluginManager manager = PlayerPluginManager.getInstance();
        manager.registerFactory(new PlayerMonitoringPluginFactory());
        manager.registerFactory(new LastWatchedMediaInfoPlugin.Factory());
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // The glow effect is applied after the layout is inflated, so it acts on the views just
        // set.
        ThemeUtils.applyGlowEffect(this);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the connect() in attachOutputDeviceManager; the manager is shared, so each
        // destroyed screen disconnects it.
        detachOutputDeviceManager();

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The task manager is enabled in onStart, onResume and onActivityResult and disabled in
        // onPause and onStop; the first of these calls also creates it.
        getAsyncTaskManager().setEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumeMediaRouteActionProvider();

        getAsyncTaskManager().setEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        pauseMediaRouteActionProvider();

        getAsyncTaskManager().setEnabled(false);
    }

    @Override
    protected void onStop() {
        // The image loader is stopped before the activity stops, halting its pending loads.
        final ImageLoader imageLoader = getImageLoader();
        if (imageLoader != null) {
            imageLoader.stop();
        }

        getAsyncTaskManager().setEnabled(false);

        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        getAsyncTaskManager().setEnabled(true);
    }

    @Override
    public void onLowMemory() {
        final ImageLoader imageLoader = getImageLoader();
        if (imageLoader != null) {
            // Only the in-memory image cache is cleared.
            imageLoader.clearMemoryCache();
        }

        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean result;

        // The home (up) button pops a fragment when the back stack has one and only otherwise acts
        // like Back. With two stacked fragments, the first two taps pop them and the third calls
        // onBackPressed.
        if (item.getItemId() == android.R.id.home) {
            final FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            } else {
                onBackPressed();
            }
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void attachVolumeHandlingFragment() {
        final android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        // A re-created activity gets its fragment back from the fragment manager.
        if (fm.findFragmentByTag(VolumeKeysHandlerFragment.TAG) != null) {
            return;
        }
        final FragmentTransaction transaction = fm.beginTransaction();
        // Added without a container, so the fragment takes no place in the layout and is found
        // later only by its tag.
        transaction.add(new VolumeKeysHandlerFragment(), VolumeKeysHandlerFragment.TAG);
        transaction.commit();
    }

    public Context getContext() {
        return this;
    }

    public ImageLoader getImageLoader() {
        return ImageLoaderUtils.getInstance(getContext());
    }

    /**
     * mToast is created in onCreate, so neither overload may be called before that.
     */
    protected final void showToast(final int resId) {
        mToast.setText(resId);
        mToast.show();
    }

    protected final void showToast(final String text) {
        mToast.setText(text);
        mToast.show();
    }

    /**
     * Created on first use; that first call also passes in any task retained by the previous
     * instance of this screen, so a task started before a rotation is picked up again.
     */
    public AsyncTaskManager getAsyncTaskManager() {
        if (mAsyncTaskManager == null) {
            mAsyncTaskManager = new AsyncTaskManager(this, this);
            mAsyncTaskManager.handleRetainedTask(getLastCustomNonConfigurationInstance());
        }
        return mAsyncTaskManager;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // A running task goes on in the re-created screen; this one's dialog goes with it.
        getAsyncTaskManager().getDialog().dismiss();
        // The returned task, which may be null, is what getLastCustomNonConfigurationInstance
        // yields to the next instance's getAsyncTaskManager.
        return getAsyncTaskManager().getTask();
    }

    private void attachOutputDeviceManager() {
        final OutputDeviceManager manager = OutputDeviceManager.getInstance();
        final Context context = getApplicationContext();

        // Plugins are added only while the shared manager reports it is not connected; connect()
        // is called either way.
        if (!manager.isConnected()) {
            // create plugins and add them to the manager
            manager.addPlugin(new MediaPlayerOutputDeviceManagerPlugin());
            // The 360 player plugin is added only on API 15 or later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                manager.addPlugin(new MediaPlayer360OutputDeviceManagerPlugin(context));
            }
            // DLNA and Chromecast outputs are left out on CalveZo-branded set-top boxes.
            if (!API.isCalvezoBrandedStb()) {
                manager.addPlugin(
                        new DlnaOutputDeviceManagerPlugin(context),
                        new ChromecastOutputDeviceManagerPlugin(context));
            }
        }

        manager.connect(context);
    }

    private void detachOutputDeviceManager() {
        final OutputDeviceManager manager = OutputDeviceManager.getInstance();
        manager.disconnect();
    }

    @Override
    public void onTaskComplete(Task result) {
        // stub, override in child classes
    }

    protected void setupBackActionBar(final int resid) {
        setupBackActionBar(getString(resid));
    }

    protected void setupBackActionBar(final String title) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(title);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Fragments get each key first, and the activity's default handling runs only when
        // FragmentUtils reports the key unhandled; key-up and long-press follow the same route.
        return FragmentUtils.onKeyPress(getSupportFragmentManager(),keyCode,event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return FragmentUtils.onKeyPress(getSupportFragmentManager(),keyCode,event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return FragmentUtils.onKeyLongPress(getSupportFragmentManager(), keyCode, event) || super.onKeyLongPress(keyCode, event);
    }

    public void hideActionBar(){
        // Requires an action bar to be set; the sticky event lets subscribers that register later
        // still learn that it is hidden.
        getSupportActionBar().hide();
        EventBus.getDefault().postSticky(new ActionBarVisibilityEvent(false));
    }

    public void showActionBar(){
        getSupportActionBar().show();
        // The visible event is posted after the platform's medium animation time in milliseconds,
        // so it comes after the show animation has had time to run.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().postSticky(new ActionBarVisibilityEvent(true));
            }
        }, getResources().getInteger(android.R.integer.config_mediumAnimTime));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The cast button is added only when the user has learned the drawer and the subclass
        // returns true from isMediaRouteButtonEnabled; returning true keeps the menu shown either
        // way.
        if(PrefUtils.isDrawerLearned(this) && isMediaRouteButtonEnabled()) {
            initMediaRouteButton(menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Tinting runs before every display of the menu, so icons added after creation are tinted
        // too.
        applyTintMenuIcons(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    private void applyTintMenuIcons(final Menu menu) {
        final int colorControlNormal = ThemeUtils.getThemeAttrColor(getContext(), R.attr.colorControlNormal);
        // When the theme lookup returns 0, the icons are left untinted.
        if (colorControlNormal == 0) {
            return;
        }
        // SRC_IN replaces each icon's colors with the theme color and keeps its alpha shape; one
        // filter object is shared by all items.
        ColorFilter colorFilter = new PorterDuffColorFilter(colorControlNormal, PorterDuff.Mode.SRC_IN);
        final int menuSize = menu.size();
        for (int i = 0; i < menuSize; i++) {
            final MenuItem item = menu.getItem(i);
            final Drawable drawable = item.getIcon();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                // Icons that already carry a filter are skipped, so existing tints are kept and
                // repeated menu preparation redoes nothing.
                if (bitmapDrawable.getPaint().getColorFilter() != null) {
                    continue;
                }
                bitmapDrawable.setColorFilter(colorFilter);
            }
        }
    }

    /**
     * Subclasses return true to show the cast button.
     */
    protected boolean isMediaRouteButtonEnabled() {
        return false;
    }

    private void initMediaRouteButton(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chromecast, menu);

        final OutputDeviceManager manager = OutputDeviceManager.getInstance();
        // The menu item is inflated even when the manager is not connected, but its provider is
        // wired only when it is connected.
        if (manager.isConnected()) {
            final MenuItem mediaRouteMenuItem = menu.findItem(R.id.menu_choose_output);
            if (mediaRouteMenuItem != null) {
                // The item's action provider must be a MediaRouteActionProviderExt for this cast
                // to succeed.
                mMediaRouteActionProvider =
                    (MediaRouteActionProviderExt) MenuItemCompat.getActionProvider(mediaRouteMenuItem);

                mMediaRouteActionProvider.setActivity(this);

                // Set the media route selector for dynamic discovery.
                mMediaRouteActionProvider.setRouteSelector(manager.getMediaRouteSelector());
            }
        }
    }

    /**
     * The provider stays null until initMediaRouteButton wires it, so screens without the cast
     * button skip pause and resume.
     */
    private void pauseMediaRouteActionProvider() {
        if (mMediaRouteActionProvider != null) {
            mMediaRouteActionProvider.pause();
        }
    }

    private void resumeMediaRouteActionProvider() {
        if (mMediaRouteActionProvider != null) {
            mMediaRouteActionProvider.resume();
        }
    }

}
