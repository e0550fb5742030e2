package com.calvezo.player;

import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calvezo.player.ads.AdsProvider;
import com.calvezo.player.controller.BufferingController;
import com.calvezo.player.controller.Controller;
import com.calvezo.player.controller.HotkeyController;
import com.calvezo.player.controller.StreamAvailabilityController;
import com.calvezo.player.controller.WatchTimeoutController;
import com.calvezo.player.controller.overlay.OverlayController;
import com.calvezo.player.controller.overlay.event.OverlayControllerEvent;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.PlaybackTimeline;
import com.calvezo.player.core.PlaybackTimelineUpdater;
import com.calvezo.player.core.Player;
import com.calvezo.player.core.ThreadPlayer;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.core.factory.PlayerFactory;
import com.calvezo.player.core.view.PlayerView;
import com.calvezo.player.exception.IllegalPlayerStateException;
import com.calvezo.player.exception.PlayerException;
import com.calvezo.player.exception.UpnpIsNotAllowedException;
import com.calvezo.player.output.OutputDeviceManager;
import com.calvezo.player.output.OutputDeviceTracker;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.QualityDataSource;
import com.calvezo.player.source.ResolvableDataSource;
import com.calvezo.player.source.Stream;
import com.calvezo.util.Log;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Player fragment with support for play controller, error and buffering controller, overlay
 * controller and ad support, providing general player support.
 */
public class VideoPlayerFragment extends BasePlayerFragment implements PlayerEventListener.Error {

    private static final String TAG = Log.makeLogTag(VideoPlayerFragment.class);

    // Controllers.
    private final Map<Class<? extends Controller>, Controller> mControllerMap = Maps.newLinkedHashMap();
    /**
     * Insertion-ordered, so plugins are detached in the order they were attached. Duplicates are
     * rejected by equality.
     */
    private Set<PlayerPlugin> mPlugins = new LinkedHashSet<>();
    private PlaybackTimelineUpdater mTimelineUpdater;
    private AdsProvider mAdsProvider;
    private OutputDeviceTracker mOutputDeviceTracker;

    // Ads
    private boolean mAdsEnabled;

    // Player related.
    private PlayerException mPlayerException;
    private Player mPlayer;

    // Data source and view.
    private DataSource mCurrentDataSource;
    private PlayerView mPlayerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view must exist before the AdsProvider and the controllers below, because they are
        // constructed with it.
        createPlayerView();

        mTimelineUpdater = new PlaybackTimelineUpdater(getEventBus());
        mAdsProvider = new AdsProvider(this, getEventBus(), mPlayerView.getAdHolder());
        mAdsEnabled = true; // by default ads are enabled.

        mOutputDeviceTracker = new OutputDeviceTracker(new DeviceSelectionCallback());
        // Attached for the fragment lifetime and detached in onDestroy.
        mOutputDeviceTracker.attach();

        registerController(new OverlayController(this, mPlayerView, getEventBus()));
        registerController(new BufferingController(getActivity(), mPlayerView, getEventBus()));
        registerController(new HotkeyController(this, getEventBus()));
        registerController(new WatchTimeoutController(this, getEventBus()));
        registerController(new StreamAvailabilityController(getActivity(), this, getEventBus()));

        // Plugins are created after the controllers, so a plugin's onAttach can look them up
        // through getController.
        final Collection<PlayerPluginFactory> pluginFactories = PlayerPluginManager.getInstance().getFactories();
        for (final PlayerPluginFactory pluginFactory : pluginFactories) {
            addPlugin(pluginFactory.create());
        }
    }

    public void addPlugin(PlayerPlugin plugin) {
        final boolean added = mPlugins.add(plugin);
        if (added) {
            plugin.onAttach(this);
        }
    }

    public void removePlugin(PlayerPlugin plugin) {
        final boolean removed = mPlugins.remove(plugin);
        if (removed) {
            plugin.onDetach(this);
        }
    }

    /**
     * Creates and initializes player view.
     */
    private void createPlayerView() {
        mPlayerView = new PlayerView(getActivity(), getEventBus());
        mPlayerView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Register controller. Controller with the same type will be destroyed and replaced with a new
     * one.
     * @param controller controller to register.
     */
    protected void registerController(Controller controller) {
        // The key is the runtime class, so getController(Parent.class) never finds a registered
        // subclass instance.
        final Class<? extends Controller> key = controller.getClass();
        if (mControllerMap.containsKey(key)) {
            final Controller oldController = mControllerMap.get(key);
            // The old controller of the same class is destroyed before it is replaced.
            // LinkedHashMap keeps the original position for a re-inserted key.
            oldController.destroy();
        }

        mControllerMap.put(key, controller);
    }

    /**
     * Destroys all registered controllers.
     */
    private void destroyControllers() {
        for (final Controller controller : mControllerMap.values()) {
            controller.destroy();
        }

        mControllerMap.clear();
    }


    private void destroyPlugins() {
        for (final PlayerPlugin plugin : mPlugins) {
            plugin.onDetach(this);
        }
        mPlugins.clear();
    }

    /**
     * If {@link com.calvezo.player.controller.Controller} controller for passed class exists and
     * instance of passed class, then returns it, otherwise returns {@code null}.
     * @param controllerClass controller class.
     * @param <T> controller instance of controller class.
     * @return instance of passed class or {@code null}.
     */
    public <T extends Controller> T getController(Class<T> controllerClass) {
        // Exact-class lookup; returns null if no controller of exactly that class is registered.
        final Controller controller = mControllerMap.get(controllerClass);
        return null == controller ? null : controllerClass.cast(controller);
    }

    /**
     * Enables/disables ads show for player.
     * @param enabled whether ads is enabled.
     */
    public void setAdsEnabled(boolean enabled) {
        mAdsEnabled = enabled;
    }

    /**
     * @return {@code true} if ads is enabled and player can show ads.
     */
    public boolean isAdsEnabled() {
        return mAdsEnabled;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so DeviceSelectionCallback sees no data source and ignores route changes
        // during teardown.
        mCurrentDataSource = null;
        // Must run before mTimelineUpdater is nulled below, because stopPlayback calls
        // setPlayer(null), which uses the updater.
        stopPlayback();

        destroyPlugins();

        destroyControllers();

        if (null != mTimelineUpdater) {
            mTimelineUpdater.destroy();
            mTimelineUpdater = null;
        }

        if (null != mAdsProvider) {
            mAdsProvider.destroy();
            mAdsProvider = null;
        }

        if (null != mOutputDeviceTracker) {
            mOutputDeviceTracker.detach();
            mOutputDeviceTracker = null;
        }

        if (null != mPlayerView) {
            mPlayerView.destroy();
            mPlayerView.removeAllViews();
            mPlayerView = null;
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Explicitly add a zero-sized surface view.
        mPlayerView.addView(new SurfaceView(getActivity()), new RelativeLayout.LayoutParams(0, 0));

        return mPlayerView;
    }

    @Override
    public void onDestroyView() {
        // The player view is built in onCreate and kept for the next onCreateView, e.g. back
        // from the back stack; onDestroy releases it.
        super.onDestroyView();
    }

    /**
     * Opens current data source.
     * @see com.calvezo.player.VideoPlayerFragment#getDataSource()
     * @see com.calvezo.player.VideoPlayerFragment#open(com.calvezo.player.source.DataSource)
     */
    public void open() {
        if (null == mCurrentDataSource) {
            Log.w(TAG, "Cannot resume, data source not found.");
        } else {
            open(mCurrentDataSource);
        }
    }

    /**
     * Opens specified data source. Has no effect if ads or UPNP required to play data source.
     * @param dataSource "video to play" definition.
     */
    public void open(DataSource dataSource) {
        // Any current playback is stopped and Initializing is posted even when the call ends in an
        // error or an early return. The state is read before stopPlayback(), which leaves it IDLE.
        final boolean completed = getPlaybackState().isCompleted();
        stopPlayback();

        getEventBus().post(new PlayerEvent.Initializing());

        // A null source clears the current source and reports a malformed media error.
        if (null == dataSource) {
            mCurrentDataSource = null;
            setError(new PlayerException(R.string.media_error_malformed));
            return;
        }

        // UPNP is checked first. It may itself store the source and post an error. If an ad is
        // requested instead, nothing is opened here and mCurrentDataSource is left unchanged.
        if (!checkUpnpPermissions(dataSource) || checkRequiresAds(dataSource)) {
            return;
        }

        // Resolvable sources are only stored and resolved. No player is created, and position
        // preservation is skipped.
        if (dataSource instanceof ResolvableDataSource) {
            mCurrentDataSource = dataSource;
            ((ResolvableDataSource)dataSource).resolve();
            return;
        }

        // This must run before mCurrentDataSource is overwritten, because it compares the new
        // source with the old one.
        if (!dataSource.isLive() && !completed) {
            preserveStreamPositionOnQualitySwitch(mCurrentDataSource, dataSource);
        }

        mCurrentDataSource = dataSource;

        // The factory depends on the currently selected output device. Null means no player can
        // handle this source there.
        final PlayerFactory playerFactory = OutputDeviceManager.getInstance().getMediaPlayerFactory(mCurrentDataSource, getEventBus());
        if (null == playerFactory) {
            setError(new PlayerException(R.string.media_error_unknown));
        } else {
            setPlayer(playerFactory.createPlayer());
            mPlayer.open(dataSource); // player can be in idle state after creation, need open.
        }
    }

    private void preserveStreamPositionOnQualitySwitch(DataSource oldDataSource,
                                                       DataSource newDataSource) {
        // Same identity, neither source resolvable, not live and not completed: treated as a
        // quality switch of the same content, so playback resumes at the current timeline
        // position.
        if (oldDataSource != null && newDataSource != null
                && !(oldDataSource instanceof ResolvableDataSource)
                && !(newDataSource instanceof ResolvableDataSource)
                && !newDataSource.isLive()
                && newDataSource.getIdentity().equals(oldDataSource.getIdentity())
                && getPlaybackState() != PlaybackState.COMPLETED) {
            newDataSource.setStartPosition(getPlaybackTimeline());
        }
    }

    public void close() {
        // Pending resolution is discarded before the reference is dropped.
        if (null != mCurrentDataSource && mCurrentDataSource instanceof ResolvableDataSource) {
            ((ResolvableDataSource)mCurrentDataSource).discard();
        }

        mCurrentDataSource = null;
        stopPlayback();
        getEventBus().post(new PlayerEvent.Close());
    }

    private boolean checkUpnpPermissions(DataSource dataSource) {
        // A null source counts as UPNP-enabled and so always passes.
        final boolean isUpnpEnabled = null == dataSource || dataSource.isUpnpEnabled();
        boolean upnpPermitted = true;
        if (!isUpnpEnabled) {
            final MediaRouter.RouteInfo selectedRoute = OutputDeviceManager.getInstance().getSelectedRoute();
            // Blocks only when a non-local route is selected; local playback is always permitted.
            if (null != selectedRoute && selectedRoute.getPlaybackType() != MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL) {
                // 1. save data source to resume playback when changes device to local.
                mCurrentDataSource = dataSource;
                // 2. update data source for visible, because new data source requires UPNP enabled.
                getEventBus().post(new PlayerEvent.DataSourceChanged(mCurrentDataSource));
                // 3. post an error with explain when you can open current data source.
                getEventBus().post(new PlayerEvent.Error(new UpnpIsNotAllowedException()));
                upnpPermitted = false;
            }
        }

        return upnpPermitted;
    }

    private boolean checkRequiresAds(DataSource dataSource) {
        // Short-circuits: when ads are disabled, the provider is never asked. A true result means
        // an ad was requested and the open is deferred.
        return isAdsEnabled() && mAdsProvider.requestAd(dataSource);
    }

    private void setPlayer(Player player) {
        mPlayer = player;
        // The updater follows the player, including being set to null on stop.
        mTimelineUpdater.setPlayer(player);

        if (null != player) {
            mPlayerView.setPlaybackPlaceholder(player.getView());
        }
    }

    /**
     * Changes stream quality. Has sense only if data source supports quality changes.
     * @see com.calvezo.player.source.QualityDataSource
     * @param streamQuality new quality.
     */
    public void changeQuality(Stream.StreamQuality streamQuality) {
        // Nothing is opened here. Playback is stopped and events are posted.
        if (null == mCurrentDataSource || !(mCurrentDataSource instanceof QualityDataSource)) {
            Log.w(TAG, "Cannot change stream, data source not found or quality not supported.");
        } else {
            stopPlayback();
            getEventBus().post(new PlayerEvent.Initializing());
            Log.i(TAG, "Change quality to: " + streamQuality);
            getEventBus().post(new OverlayControllerEvent.QualityChanged(streamQuality));
        }
    }

    /**
     * Returns currently played data source {@code DataSource}.
     * @return currently played data source.
     */
    public DataSource getDataSource() {
        return mCurrentDataSource;
    }

    /**
     * Returns true if video player is ready to interact with user, i.e. it has player and data
     * source instances.
     * @return {@code true} if player ready for interaction.
     */
    public boolean isReady() {
        return null != mPlayer && null != mCurrentDataSource;
    }

    /**
     * Checks player state, and if it is not ready for interaction then throws
     * {@code IllegalPlayerStateException}.
     * @throws com.calvezo.player.exception.IllegalPlayerStateException throws when player is not
     * ready for interaction.
     */
    private void checkPlayerState() throws IllegalPlayerStateException {
        if (!isReady()) {
            throw new IllegalPlayerStateException("Player not ready for actions.");
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    //       Player control
    //
    //////////////////////////////////////////////////////////////////////
    public void play() throws IllegalPlayerStateException {
        checkPlayerState();
        mPlayer.play();
    }

    public boolean canPlay() throws IllegalPlayerStateException {
        checkPlayerState();
        return mPlayer.canPlay();
    }

    public void pause() throws IllegalPlayerStateException {
        checkPlayerState();
        mPlayer.pause();
    }

    public boolean canPause() throws IllegalPlayerStateException {
        checkPlayerState();
        return mPlayer.canPause();
    }

    /**
     * Playback <i>play</i> and <i>pause</i> control. If this stream can be paused then it will be
     * paused, if can be played then will be resumed, otherwise does nothing and prints to
     * {@link com.calvezo.util.Log} output.
     *
     * @see com.calvezo.player.core.Player#pause()
     * @see com.calvezo.player.core.Player#play()
     */
    public void togglePlayPause() throws IllegalPlayerStateException {
        checkPlayerState();
        if (mPlayer.canPause()) {
            mPlayer.pause();
        } else if (mPlayer.canPlay()) {
            mPlayer.play();
        } else {
            Log.w(TAG, "Cannot play/pause on state: " + getPlaybackState());
        }
    }

    /**
     * Stops current playback, that can be resumed later.
     */
    public void stopPlayback() {
        // The player is released only if its state allows stopping. Otherwise the current player
        // is kept.
        if (null != mPlayer && mPlayer.getPlaybackState().canStop()) {
            mPlayer.release();
            setPlayer(null);
        } else {
            Log.w(TAG, "You cannot stop not opened player.");
        }
    }

    /**
     * Seeks playback to the specified position (in milliseconds). If playback is completed, the
     * position is stored in the timeline and the current data source is re-opened.
     * @param millis position to seek in milliseconds.
     * @throws com.calvezo.player.exception.IllegalPlayerStateException throws when player is not
     * ready for interaction.
     */
    public void seekTo(int millis) throws IllegalPlayerStateException {
        checkPlayerState();
        // A completed player cannot seek, so the position is stored in the timeline and the
        // current source is reopened.
        if (getPlaybackState().isCompleted()) {
            Log.w(TAG, "Seek after complete, need re-open video with new position.");
            getPlaybackTimeline().setPosition(millis);
            mCurrentDataSource.setStartPosition(getPlaybackTimeline());
            open();
        } else {
            mPlayer.seekTo(millis);
        }
    }

    /**
     * Returns playback timeline instance of currently active playback.
     * @return {@code PlaybackTimeline instance} of currently playing stream.
     */
    public PlaybackTimeline getPlaybackTimeline() {
        return mTimelineUpdater.getTimeline();
    }

    public void setFullscreen(boolean fullscreen) {
        if (null != mPlayerView) {
            mPlayerView.setFullscreen(fullscreen);
        }
    }

    public boolean isFullscreen() {
        return null != mPlayerView && mPlayerView.isFullscreen();
    }

    public PlaybackState getPlaybackState() {
        // Reports IDLE whenever there is no player or no data source.
        return isReady() ? mPlayer.getPlaybackState() : PlaybackState.IDLE;
    }


    //////////////////////////////////////////////////////////////////////
    //
    //       Player Events listener
    //
    //////////////////////////////////////////////////////////////////////
    @Override
    public void onEventMainThread(PlayerEvent.Error error) {
        // Keeps the last error. Nothing in this class clears it on a later open.
        mPlayerException = error.getException();
    }

    public PlayerException getPlayerException() {
        return mPlayerException;
    }


    /**
     * Returns current underlying player class.
     * @return current player class.
     */
    public Class<? extends Player> getPlayerClass() {
        // Thread player wraps the actual player, so need get its class.
        return mPlayer instanceof ThreadPlayer
                ? ((ThreadPlayer)mPlayer).getPlayerClass()
                : (null == mPlayer ? null : mPlayer.getClass());
    }

    /**
     * Listener for device changed callbacks
     */
    private class DeviceSelectionCallback extends OutputDeviceTracker.DeviceTrackingCallback {
        /**
         * Records which route callback triggered fireAction. mAction is set just before each call.
         */
        private final int ACTION_ROUTE_SELECTED = 0;
        private final int ACTION_ROUTE_UNSELECTED = 1;
        private int mAction;

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            mAction = ACTION_ROUTE_SELECTED;
            fireAction(route);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            mAction = ACTION_ROUTE_UNSELECTED;
            fireAction(route);
        }

        @Override
        protected void fireAction(MediaRouter.RouteInfo route) {
            boolean shouldAutoplay;
            final DataSource dataSource;

            if (null == (dataSource = getDataSource())) {
                Log.d(TAG, "Data source is null, ignoring the device change...");
            } else if (!OutputDeviceManager.getInstance().getRemoteRoutes().contains(route)) {
                Log.d(TAG, "Remote device has been lost, ignoring the device change and expect appropriate device controller to handle this...");
            } else {
                // Resolvable sources are reopened without their autoplay flag being changed.
                if (!(dataSource instanceof ResolvableDataSource)) {
                    // Autoplay if playing before, or if idle/failed when the route was unselected.
                    shouldAutoplay = getPlaybackState() == PlaybackState.PLAYING
                            || (getPlaybackState() == PlaybackState.ERROR && ACTION_ROUTE_UNSELECTED == mAction)
                            || (getPlaybackState() == PlaybackState.IDLE && ACTION_ROUTE_UNSELECTED == mAction);
                    dataSource.setAutoPlay(shouldAutoplay);
                }
                // Reopens through open(), which picks a player factory for the newly selected
                // route.
                open(dataSource);
            }
        }
    }
}
