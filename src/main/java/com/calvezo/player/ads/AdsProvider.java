/*
 * Connects one player fragment to the manager's enabled factories and keeps at most one live
 * plugin, created from the selected factory. The plugin is rebuilt when an update from the manager
 * no longer contains its factory, and is rotated to the next factory when the plugin reports an
 * error. Ad events from the event bus drive the player: a pause request saves the content position
 * and stops playback, while a resume or an error reopens the content. destroy must be called to
 * unregister from both the bus and the manager.
 */
package com.calvezo.player.ads;

import android.view.ViewGroup;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.ads.customvars.CustomVars;
import com.calvezo.player.ads.event.AdsPluginEvent;
import com.calvezo.player.ads.event.AdsPluginEventListener;
import com.calvezo.player.ads.plugin.AdsPlugin;
import com.calvezo.player.ads.plugin.AdsPluginFactory;
import com.calvezo.player.core.PlaybackTimeline;
import com.calvezo.player.source.AdDataSource;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.ResolvableDataSource;
import com.calvezo.util.Log;
import com.google.common.collect.Iterators;

import de.greenrobot.event.EventBus;

import java.util.Iterator;
import java.util.Set;

public class AdsProvider
        implements AdsManager.OnUpdateListener, AdsPluginEventListener.AdEvent, AdsPluginEventListener.Skip {

    private static final String TAG = Log.makeLogTag(AdsProvider.class);

    private final EventBus mEventBus;
    private final VideoPlayerFragment mPlayer;
    private final ViewGroup mAdHolder;

    /**
     * Latest enabled set from the manager, whose order fixes the rotation in pickNextFactory.
     */
    private Set<AdsPluginFactory> mPlugins;
    /**
     * Set and cleared together with mPlugin by createPlugin and destroyPlugin.
     */
    private AdsPluginFactory mPluginFactory;
    /**
     * Content source from the last accepted requestAd; it is reopened when content resumes or the
     * ad fails.
     */
    private DataSource mDataSource;
    private AdsPlugin mPlugin;

    public interface CustomVarsProvider {

        CustomVars getCustomVars();

    }

    /**
     * With an empty or uncreated manager the selection below creates no plugin and only logs a
     * warning.
     */
    public AdsProvider(final VideoPlayerFragment player, final EventBus eventBus, final ViewGroup adHolder) {
        mPlayer = player;
        mEventBus = eventBus;
        mEventBus.register(this);
        mAdHolder = adHolder;

        final AdsManager manager = AdsManager.getInstance();
        manager.addUpdateListener(this);
        // Selections use only enabled factories.
        selectPlugin(manager.getPluginFactories(true));
    }

    public void destroy() {
        mEventBus.unregister(this);
        AdsManager.getInstance().removeUpdateListener(this);
        destroyPlugin();
    }

    @Override
    public void onUpdate(Set<AdsPluginFactory> plugins) {
        selectPlugin(plugins);
    }

    private void selectPlugin(final Set<AdsPluginFactory> plugins) {
        mPlugins = plugins;
        // The current plugin is kept while its factory stays enabled; otherwise it is destroyed
        // and the first factory in the set is created.
        if (mPluginFactory == null || !mPlugins.contains(mPluginFactory)) {
            destroyPlugin();
            pickNextFactory();
        }
    }

    @Override
    public void onEventMainThread(AdsPluginEvent.AdEvent event) {
        if (mDataSource != null) {
            switch (event.getEventType()) {
                case CONTENT_PAUSE_REQUESTED:
                    if (!(mDataSource instanceof ResolvableDataSource)) {
                        // Only a non-resolvable source records the timeline as its start position,
                        // and only when the player is prepared or has completed with a known
                        // position, so reopening resumes content there.
                        if (mPlayer.getPlaybackState().isPrepared() || isCompletedTimeline())
                            mDataSource.setStartPosition(mPlayer.getPlaybackTimeline());
                    }

                    mPlayer.stopPlayback();
                    break;
                case CONTENT_RESUME_REQUESTED:
                    mPlayer.open(mDataSource);
                    break;
                case ERROR:
                    mPlayer.open(mDataSource);
                    // Content is reopened first, then the failing plugin is replaced by the next
                    // factory.
                    pickNextFactory();
                    break;
            }
        }
    }

    private boolean isCompletedTimeline() {
        PlaybackTimeline timeline = mPlayer.getPlaybackTimeline();
        // Completion counts only with a positive position and duration.
        return mPlayer.getPlaybackState().isCompleted() && timeline.getPosition() > 0 && timeline.getDuration() > 0;
    }

    private void pickNextFactory() {
        if (!(mPlugins.isEmpty())) {
            // The cycle loops over the set without end. With no current factory the first one is
            // created. Otherwise the loop walks to the current factory, destroys it, which clears
            // mPluginFactory, and creates the following one. For [A, B, C] with current B, C is
            // created; with current C it wraps to A; with only [A], A is recreated.
            Iterator<AdsPluginFactory> it = Iterators.cycle(mPlugins);
            while (it.hasNext()) {
                final AdsPluginFactory factory = it.next();
                if (mPluginFactory == null) {
                    createPlugin(factory);
                    return;
                } else if (mPluginFactory == factory) {
                    destroyPlugin();
                }
            }
            // Marks an exit the loop is not expected to take while the set is non-empty.
            throw new AssertionError();
        } else {
            Log.w(TAG, "Ads disabled. Ads manager don't have any plugins.");
        }
    }

    private void createPlugin(AdsPluginFactory factory) {
        mPluginFactory = factory;
        mPlugin = factory.create(mPlayer, mEventBus, mAdHolder);
    }

    private void destroyPlugin() {
        // Cleared even when no plugin exists, so the next pick starts from the first factory.
        mPluginFactory = null;
        if (mPlugin != null) {
            mPlugin.destroy();
            mPlugin = null;
        }
    }

    @Override
    public void onEventMainThread(AdsPluginEvent.Skip event) {
        skipAd();
    }

    public boolean requestAd(DataSource dataSource) {
        if (mPlugin == null) {
            Log.e(TAG, "Plugin wasn't initialized! Cannot request ads!");
            return false;
        }

        // Identity check: repeating the current source, or passing an ad source, requests nothing
        // and returns false.
        if (mDataSource == dataSource || dataSource instanceof AdDataSource) {
            return false;
        }

        mDataSource = dataSource;

        CustomVars customVars = dataSource.getCustomVars();
        // Requires a custom-vars provider set on the manager beforehand.
        CustomVars playerCustomVars = AdsManager.getInstance().getCustomVarsProvider().getCustomVars();

        if (playerCustomVars != null)
            customVars = customVars.add(playerCustomVars);

        mPlugin.requestAd(customVars);
        return true;
    }

    public void skipAd() {
        if (mPlugin != null)
            mPlugin.skipAd();
    }

}
