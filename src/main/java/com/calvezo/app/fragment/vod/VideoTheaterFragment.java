/*
 * Hosts the movie or series screen: it adds a player and a preview as child fragments, fetches the
 * movie with a spice request and opens its stream in the player once the item arrives. A
 * successful request is not played directly; it posts VideoInfoFragmentEvent.Loaded to the
 * EventBus, and the handler for that event plays only when the id differs from mLastLoadedMovieId.
 * Bus and player listeners are registered in onStart and removed in onStop, so events are handled
 * only while the fragment is started. mUserId is compared with the current user on start and on
 * authorization changes, and a change closes the player and forces a reload.
 */
package com.calvezo.app.fragment.vod;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvezo.app.R;
import com.calvezo.app.activity.LoginActivity;
import com.calvezo.app.activity.SubscriptionsActivity;
import com.calvezo.app.activity.helper.ActivityUiController;
import com.calvezo.app.api.API;
import com.calvezo.app.api.contoller.vod.request.MovieRequest;
import com.calvezo.app.api.model.Stream;
import com.calvezo.app.api.model.User;
import com.calvezo.app.api.model.vod.ContentItem;
import com.calvezo.app.api.model.vod.Movie;
import com.calvezo.app.event.ApiEvent;
import com.calvezo.app.event.ApiEventListener;
import com.calvezo.app.fragment.vod.event.VideoInfoFragmentEvent;
import com.calvezo.app.fragment.vod.event.VideoInfoFragmentEventListener;
import com.calvezo.app.source.factory.VodDataSourceFactory;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.ads.AdsManager;
import com.calvezo.player.ads.event.AdsPluginEvent;
import com.calvezo.player.ads.event.AdsPluginEventListener;
import com.calvezo.player.ads.googleima.ImaConfig;
import com.calvezo.player.ads.googleima.ImaPluginFactory;
import com.calvezo.player.ads.plugin.AdsPluginFactory;
import com.calvezo.player.controller.event.WatchTimeoutControllerEvent;
import com.calvezo.player.controller.event.WatchTimeoutControllerEventListener;
import com.calvezo.player.controller.overlay.event.OverlayControllerEvent;
import com.calvezo.player.controller.overlay.event.OverlayControllerEventListener;
import com.calvezo.player.source.DataSource;
import com.calvezo.util.AndroidUtils;
import com.calvezo.util.Log;
import com.google.common.collect.Lists;
import com.octo.android.robospice.exception.NetworkException;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Abstract; create picks the tablet or mobile subclass. A subclass has to set mInfoLayout, because
 * onFullscreenChanged uses it without a null check.
 */
public abstract class VideoTheaterFragment
        extends VideoRoboFragment
        implements ApiEventListener.AuthorizationChanged,
                   VideoInfoFragmentEventListener.Loaded,
                   AdsPluginEventListener.Subscribe,
                   WatchTimeoutControllerEventListener.TimeoutExpired,
                   OverlayControllerEventListener.FullscreenChanged,
                   OverlayControllerEventListener.QualityChanged {
    public static final String TAG = Log.makeLogTag(VideoTheaterFragment.class);

    public static class Argument {
        public static final String SERIES_ID = "seriesId";
        public static final String MOVIE_ID  = "movieId";
        public static final String IS_EPISODE = "isEpisode";
    }

    private final EventBus                                   mEventBus        = EventBus.getDefault();
    /**
     * On success it only posts Loaded, so the result goes through the same duplicate check as any
     * other Loaded event.
     */
    private final RequestListener<ContentItem>               mRequestListener = new RequestListener<ContentItem>() {
        @Override
        public void onRequestSuccess(ContentItem contentItem) {
            mEventBus.post(new VideoInfoFragmentEvent.Loaded(contentItem));
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            // Fullscreen is left before the error dialog is built, so the dialog is not shown over
            // a fullscreen player.
            VideoPlayerFragment player = getPlayer();
            if (player != null && player.isFullscreen()) {
                player.setFullscreen(false);
            }

            int messageId = R.string.error_internal;
            // Both network exception types get the connection message; any other SpiceException
            // gets the internal error message.
            if (e instanceof NetworkException || e instanceof NoNetworkException) {
                messageId = R.string.api_error_init_message;
            }

            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.error)
                    .setMessage(messageId)
                    .setPositiveButton(R.string.buttons_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Retry forces a reload, so the movie is played even if its id equals
                            // the last loaded one.
                            requestMovie(true);
                        }
                    })
                    .setNegativeButton(R.string.buttons_close, null)
                    .setCancelable(false)
                    .show();
        }
    };

    private VideoPlayerFragment mPlayerFragment;
    /**
     * Id of the user the current playback belongs to; 0 means no user is logged in.
     */
    private int        mUserId;
    /**
     * Taken from the arguments; 0 means there is no movie to request.
     */
    private int               mRequestedMovieId;
    /**
     * Id of the last item handed to onMovieLoaded; 0 means none, so the next Loaded event always
     * counts as new.
     */
    private int               mLastLoadedMovieId;
    private ActivityUiController mActivityUiController;
    protected View              mInfoLayout;

    public static VideoTheaterFragment create(Context context, Bundle arguments) {
        VideoTheaterFragment fragment;
        if (context != null && AndroidUtils.isTabletDevice(context)) {
            fragment = new VideoTheaterTabletFragment();
        } else {
            fragment = new VideoTheaterMobileFragment();
        }

        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recorded here so that the checkUserChange call in onStart reacts only to a later login
        // or logout.
        mUserId = getCurrentUserId();
        // Replaces the ad plugin factories with a list that holds the IMA factory when a VOD
        // config exists and is otherwise empty.
        configureVideoAds();
        setupNestedFragments(getArguments(), savedInstanceState);
    }

    private void configureVideoAds() {
        AdsManager adsManager = AdsManager.getInstance();

        List<AdsPluginFactory> factories = Lists.newArrayList();
        ImaConfig imaConfig = API.getInstance().getGoogleImaVodConfig();

        if (imaConfig != null) {
            factories.add(new ImaPluginFactory(imaConfig));
        }

        adsManager.replacePluginFactories(factories);
    }

    private void setupNestedFragments(Bundle bundle, Bundle savedInstanceState) {
        if (bundle == null) {
            Log.e(TAG, "You need set bundle arguments for this fragment");
            return;
        }

        int seriesId  = bundle.getInt(Argument.SERIES_ID, 0);
        int movieId   = bundle.getInt(Argument.MOVIE_ID, 0);
        mRequestedMovieId = movieId;
        boolean isEpisode = bundle.getBoolean(Argument.IS_EPISODE, false);

        Fragment previewFragment;
        // A movie id with no series id (0) gives a movie preview, and any positive series id gives
        // a series preview. Anything else, for example both ids 0, logs and returns without adding
        // children, so getPlayer stays null.
        if (seriesId == 0 && movieId > 0) {
            previewFragment = VideoPreviewFragment.Factory.movie(movieId);
        } else if (seriesId > 0) {
            previewFragment = VideoPreviewFragment.Factory.series(seriesId, movieId, isEpisode);
        } else {
            Log.e(TAG, "Cannot find series id.");
            return;
        }

        // Re-created, the child manager restores the player and the preview itself (getPlayer).
        if (savedInstanceState != null) {
            return;
        }
        // Added under R.id.player_layout, the same id getPlayer searches when this field is null.
        mPlayerFragment = new VideoPlayerFragment();

        getChildFragmentManager()
                .beginTransaction()
                    .add(R.id.player_layout, mPlayerFragment)
                    .add(R.id.preview_layout, previewFragment)
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_theater, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivityUiController = new ActivityUiController(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();

        mEventBus.register(this);

        VideoPlayerFragment player = getPlayer();
        if (player != null) {
            player.addListener(this);
        }

        // The bus is unregistered while stopped, so a login or logout in that time is caught here
        // instead.
        checkUserChange();
    }

    @Override
    public void onStop() {
        VideoPlayerFragment player = getPlayer();
        if (player != null) {
            player.removeListener(this);
        }

        mEventBus.unregister(this);

        super.onStop();
    }

    protected void onMovieLoaded(Movie movie) {
        setActionBarTitle(movie);
        playMovie(movie);
    }

    /**
     * A null source means nothing is opened. Ads are on only for non-subscribers, and an
     * IllegalArgumentException from open is logged as having no valid streams.
     */
    private void playMovie(final Movie movie) {
        VodDataSourceFactory sourceFactory = new VodDataSourceFactory(getActivity());
        DataSource source = sourceFactory.create(movie);

        if (source != null) {
            VideoPlayerFragment player = getPlayer();
            if (player != null) {
                try {
                    player.setAdsEnabled(!API.getInstance().isSubscriber());
                    player.open(source);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Cannot find any valid video streams.", e);
                }
            }
        }
    }

    /**
     * Lazily finds the player by its container id after re-creation, caches it once found, and can
     * return null if no player was ever added.
     */
    protected VideoPlayerFragment getPlayer() {
        if (mPlayerFragment == null) {
            mPlayerFragment = (VideoPlayerFragment) getChildFragmentManager().findFragmentById(R.id.player_layout);
        }
        return mPlayerFragment;
    }

    private void setActionBarTitle(Movie movie) {
        getActivity().setTitle(movie.getTitle());
    }

    @Override
    public void onEventMainThread(ApiEvent.AuthorizationChanged event) {
        checkUserChange();
    }

    /**
     * Example: mUserId is 0 and a user with id 42 logs in; mUserId becomes 42 and onUserChanged
     * closes the player and forces a reload.
     */
    private void checkUserChange() {
        int userId = getCurrentUserId();
        if (mUserId != userId) {
            mUserId = userId;
            onUserChanged();
        }
    }

    private int getCurrentUserId() {
        User user = API.getInstance().getUser();
        return user != null ? user.getId() : 0;
    }

    private void onUserChanged() {
        VideoPlayerFragment player = getPlayer();
        if (player != null) {
            player.close();
        }

        requestMovie(true);
    }

    protected void requestMovie() {
        requestMovie(false);
    }

    /**
     * forceReload sets mLastLoadedMovieId to 0, so the Loaded event that follows counts as new
     * even for the same id. Without it, a reply for the movie already playing is ignored.
     */
    protected void requestMovie(boolean forceReload) {
        if (mRequestedMovieId == 0) {
            Log.w(TAG, "Cannot request movie, movie id not found.");
            return;
        }

        if (forceReload) {
            mLastLoadedMovieId = 0;
        }

        Log.w(TAG, "Request new movie: " + mRequestedMovieId);
        executeSpiceRequest(new MovieRequest(mRequestedMovieId), mRequestListener);
    }

    @Override
    public void onEventMainThread(VideoInfoFragmentEvent.Loaded event) {
        ContentItem contentItem = event.getContentItem();
        // Only Movie items are played; series or other content items that arrive on the bus are
        // ignored.
        if (contentItem == null || !(contentItem instanceof Movie)) {
            return;
        }

        // Example: last id 7, event id 7 gives no playback; event id 9 plays and stores 9; after a
        // forced reload the last id is 0, so 7 plays again.
        boolean isNewMovie = mLastLoadedMovieId != contentItem.getId();
        mLastLoadedMovieId = contentItem.getId();

        if (isNewMovie) {
            onMovieLoaded((Movie) contentItem);
        }
    }

    @Override
    public final void onEventMainThread(OverlayControllerEvent.FullscreenChanged event) {
        onFullscreenChanged(event.isFullscreen());
    }

    /**
     * In fullscreen the info layout is gone, the status bar is black and the drawer is locked.
     * Outside fullscreen these revert to visible, the theme's dark primary colour and unlocked.
     */
    protected void onFullscreenChanged(boolean isFullscreen) {
        mInfoLayout.setVisibility(isFullscreen ? View.GONE : View.VISIBLE);

        int statusBarColor = isFullscreen
                ? Color.BLACK
                : getResources().getColor(R.color.theme_primary_dark);

        mActivityUiController.setStatusBarColor(statusBarColor);
        mActivityUiController.lockDrawer(isFullscreen);
    }

    @Override
    public void onEventMainThread(OverlayControllerEvent.QualityChanged event) {
        // The quality is stored globally first, and then the movie is fetched again and replayed
        // even though its id has not changed.
        Stream.setCurrentStreamQuality(event.getQuality());
        requestMovie(true);
    }

    @Override
    public void onEventMainThread(WatchTimeoutControllerEvent.TimeoutExpired event) {
        showWatchTimeoutDialog();
    }

    @Override
    public void onEventMainThread(AdsPluginEvent.Subscribe event) {
        mEventBus.post(new VideoInfoFragmentEvent.SubscribeClick());
    }

    /**
     * Login is checked twice: when the dialog is built to pick the message, and again on OK to
     * pick the subscriptions or login screen.
     */
    private void showWatchTimeoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.videoplayer_watchtimeout_expired);
        builder.setCancelable(false);

        if (API.getInstance().isLoggedIn()) {
            builder.setMessage(R.string.subscriptions_video_ads_subscribe);
        } else {
            builder.setMessage(R.string.subscriptions_login);
        }

        builder.setPositiveButton(R.string.buttons_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (API.getInstance().isLoggedIn()) {
                    startActivity(new Intent(getActivity(), SubscriptionsActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
            }
        });
        builder.setNegativeButton(R.string.buttons_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Returns true only when it took the player out of fullscreen; false leaves the back press to
     * the caller.
     */
    public boolean onBackPressed() {
        boolean hasBeenHandled = false;
        VideoPlayerFragment player = getPlayer();
        if (player != null && player.isFullscreen()) {
            player.setFullscreen(false);
            hasBeenHandled = true;
        }
        return hasBeenHandled;
    }
}
