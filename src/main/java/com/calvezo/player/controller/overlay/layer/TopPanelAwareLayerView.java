/*
 * Builds the top panel shared by overlay layers: back button, title, description, quality switcher
 * and media route button. It keeps the panel in step with fullscreen changes, opened data sources
 * and discovered cast devices. setVisible either slides the panel through showAnimation or
 * hideAnimation, both of which go through animateView, or switches it at once; either path raises
 * or drops the media route showcase. onCreate registers with the event bus and attaches the device
 * tracker, and onDestroy undoes both, so the two calls must be paired. mVisible records the
 * requested state, while the real view visibility can lag behind it during a slide-out.
 */
package com.calvezo.player.controller.overlay.layer;

import android.content.res.Resources;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.espian.showcaseview.view.OnShowcaseEventListener;
import com.espian.showcaseview.view.ShowcaseOptions;
import com.espian.showcaseview.view.ShowcaseView;
import com.calvezo.player.Config;
import com.calvezo.player.R;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.overlay.OverlayController;
import com.calvezo.player.controller.overlay.event.OverlayControllerEvent;
import com.calvezo.player.controller.overlay.event.OverlayControllerEventListener;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.output.OutputDeviceManager;
import com.calvezo.player.output.OutputDeviceTracker;
import com.calvezo.player.output.view.MediaRouteActionProviderExt;
import com.calvezo.player.output.view.MediaRouterButtonExt;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.Metadata;
import com.calvezo.player.source.QualityDataSource;
import com.calvezo.player.source.Stream;
import com.calvezo.showcaseview.ShowcaseManager;
import com.calvezo.util.Log;
import com.calvezo.view.QualitySwitcher;
import com.google.common.base.Preconditions;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Layer view that contains a top panel.
 */
public abstract class TopPanelAwareLayerView extends LayerView
        implements OverlayControllerEventListener.FullscreenChanged, PlayerEventListener.Open {

    private static final String TAG = Log.makeLogTag(TopPanelAwareLayerView.class);
    //views
    private final MediaRouterButtonExt mMediaRouterButton;
    private final View mPanelTop;
    private final View mBackButton;
    private final TextView mTitle;
    private final TextView mDescription;
    private final View mMediaRouterButtonHolder;
    private final VideoPlayerFragment mPlayerFragment;
    private final QualitySwitcher mQualitySwitcher;
    /**
     * Last requested visibility. During a slide-out the underlying view stays VISIBLE until the
     * animation ends, so isVisible reports the request rather than what is drawn.
     */
    private boolean mVisible;


    public TopPanelAwareLayerView(VideoPlayerFragment fragment, final EventBus eventBus, int layoutId) {
        super(fragment.getActivity(), eventBus, layoutId);

        mPlayerFragment = fragment;
        // The LayerView constructor has already set INVISIBLE, so this starts as false.
        mVisible = getVisibility() == View.VISIBLE;
        // top panel
        mPanelTop = findViewById(R.id.panel_top);
        // Guava's checkArgument throws IllegalArgumentException when the layout lacks panel_top.
        // The back button, title, description and quality switcher found below are used without
        // null checks, so the layout must provide them as well.
        Preconditions.checkArgument(mPanelTop != null, "Specified layout isn't top panel aware!");
        // back button
        mBackButton = findViewById(R.id.back_button);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View btnBack) {
                // Leaves fullscreen; updateBackButton shows this button only while in fullscreen.
                getPlayerFragment().setFullscreen(false);
            }
        });
        mBackButton.setVisibility(View.GONE);
        // title and description
        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setVisibility(View.GONE);
        mDescription = (TextView) findViewById(R.id.description);
        mDescription.setVisibility(View.GONE);
        // The holder and the media route button are optional, and every use of them checks for
        // null.
        mMediaRouterButtonHolder = findViewById(R.id.media_route_button_holder);
        // media router
        final OutputDeviceManager deviceManager = OutputDeviceManager.getInstance();
        mMediaRouterButton = (MediaRouterButtonExt) findViewById(R.id.media_route_button);
        // The route selector is set only if the device manager reports a connection at
        // construction time.
        if (mMediaRouterButton != null && deviceManager.isConnected()) {
            mMediaRouterButton.setRouteSelector(deviceManager.getMediaRouteSelector());
        }
        // quality switcher
        mQualitySwitcher = (QualitySwitcher) findViewById(R.id.quality_switcher);
        mQualitySwitcher.setOnChangeQualityListener(new QualityChangeListener());
        mQualitySwitcher.setVisibility(View.GONE);

        if (Config.OverlayController.CONTROLS_ANIMATION_ENABLED) {
            mPanelTop.setVisibility(GONE); // hidden until it slides in, or a show without animation
        }
    }

    @Override
    public void onShow() {
        // onShow runs from LayerView.setVisible before the view becomes VISIBLE and before
        // showAnimation, so the panel children are refreshed before shouldTopPanelBeShown inspects
        // them.
        super.onShow();
        final VideoPlayerFragment player = getPlayerFragment();
        updateFullscreenViews(player.isFullscreen());
        final DataSource dataSource = getPlayerFragment().getDataSource();
        // Without a data source the quality switcher and titles keep whatever state they last had.
        if (dataSource != null) {
            updateQualitySwitcher(dataSource);
            updateTitles(dataSource.getMetadata());
        }
    }

    @Override
    public void onCreate(){
        super.onCreate();
        if (getEventBus() != null) {
            // From here until onDestroy, this view receives FullscreenChanged and PlayerEvent.Open
            // on the main thread, even while hidden.
            getEventBus().register(this);
        }
        if(mMediaRouterButton !=null) {
            // Constructing the callback immediately applies button visibility from the current
            // remote routes.
            mMediaRouterButton.setupDeviceTracker(new MediaRouteButtonAppearanceCallback());
            mMediaRouterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Tapping the media route button dismisses its showcase.
                    hideMediaRouteButtonShowcase();
                }
            });
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if (getEventBus() != null) {
            getEventBus().unregister(this);
        }
        if(mMediaRouterButton !=null) {
            // Passing null detaches the device tracker attached in onCreate.
            mMediaRouterButton.setupDeviceTracker(null);
        }
    }

    protected void showAnimation() {
        // If no panel child is visible, the panel keeps its current visibility, possibly GONE from
        // the constructor, and no showcase is raised.
        if (shouldTopPanelBeShown()) {
            // The showcase is requested both when the slide-in ends and when the animation
            // resource fails to load.
            animateView(mPanelTop, View.VISIBLE, R.anim.slide_in_top, new FallbackAnimationListener() {
                @Override
                public void onAnimationEnd(final Animation animation) {
                    showMediaRouteButtonShowcase();
                }

                @Override
                public void onAnimationFail() {
                    showMediaRouteButtonShowcase();
                }
            });
        }
    }

    protected void hideAnimation() {
        // A panel already GONE has nothing to slide out, so the layer is hidden at once.
        // Otherwise the layer itself is hidden only when the slide-out ends.
        if (mPanelTop.getVisibility() == View.GONE) {
            // This calls LayerView.setVisible, which sets INVISIBLE and then runs onHide; mVisible
            // was already cleared by setVisible.
            super.setVisible(false);
            return;
        }
        animateView(mPanelTop, View.GONE, R.anim.slide_out_top, new FallbackAnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
                hideMediaRouteButtonShowcase();
            }

            @Override
            public void onAnimationFail() {
                hideMediaRouteButtonShowcase();
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                // A show requested before the slide-out finishes sets mVisible back to true, and
                // this check keeps that show from being undone by the old animation.
                if (!isVisible()) {
                    TopPanelAwareLayerView.super.setVisible(false);
                }
            }
        });
    }

    protected void animateView(final View view, final int visibility, final int resAnimation,
                               final FallbackAnimationListener animationListener) {
        // Cancels any running slide so the new request starts from the current state.
        view.clearAnimation();

        // When the view already has the target visibility, nothing happens at all, including no
        // listener callbacks, so showAnimation on an already VISIBLE panel raises no showcase.
        if (view.getVisibility() != visibility) {
            Animation animation = null;
            try {
                animation = AnimationUtils.loadAnimation(getPlayerFragment().getActivity(), resAnimation);
            } catch (Resources.NotFoundException e) {
                Log.w(TAG, "Failed to load animation!");
            }

            if (animation != null) {
                if (animationListener != null) {
                    animation.setAnimationListener(animationListener);
                }
                view.startAnimation(animation);
            }

            // The target visibility is applied at once, and the animation started above only
            // supplies the visual transition.
            view.setVisibility(visibility);

            // When loading failed, onAnimationFail stands in for the start and end callbacks so
            // listeners can still raise or drop the showcase.
            if (animation == null && animationListener != null) {
                animationListener.onAnimationFail(); // fallback when animation is null
            }
        }
    }
    private void showMediaRouteButtonShowcase() {
        // isShown also requires every ancestor to be visible and the view to be attached, so a
        // GONE holder or a hidden layer suppresses the showcase.
        if (mMediaRouterButton != null && mMediaRouterButton.isShown()) {
            final OnShowcaseEventListener listener = new OnShowcaseEventListener() {
                @Override
                public void onShowcaseViewHide(ShowcaseView showcaseView) {
                }

                // Pairing showcase hide and show with onShow and onHide lets subclass hooks react;
                // for AutoCloseableLayerView this stops the auto-close timer while the showcase
                // covers the layer and restarts it afterwards.
                @Override
                public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                    // showcase view was hidden and the view is showing again
                    TopPanelAwareLayerView.this.onShow();
                }

                @Override
                public void onShowcaseViewShow(ShowcaseView showcaseView) {
                    // showcase view is shown and the view goes to background
                    TopPanelAwareLayerView.this.onHide();
                }
            };

            // The showcase fades in and out over 2000 ms each at half scale, keyed by the same id
            // that hideMediaRouteButtonShowcase uses.
            final ShowcaseOptions options = new ShowcaseOptions.Builder()
                    .setShowcaseId(MediaRouteActionProviderExt.MEDIA_ROUTER_BUTTON_SHOWCASE_ID)
                    .setFadeInDuration(2000)
                    .setFadeOutDuration(2000)
                    .setScale(0.5f)
                    .create();

            ShowcaseManager.getInstance()
                    .show(MediaRouteActionProviderExt.MEDIA_ROUTER_BUTTON_SHOWCASE_ID,
                        mMediaRouterButton, getPlayerFragment().getActivity(), -1,
                        R.string.chromecast_showcase, options, listener);
        }
    }

    @Override
    public void onEventMainThread(final OverlayControllerEvent.FullscreenChanged event) {
        updateFullscreenViews(event.isFullscreen());
    }

    protected void updateFullscreenViews(final boolean isFullscreen) {
        // Without an OverlayController that enables it, the back button stays GONE as the
        // constructor left it.
        if (isBackButtonEnabled()) {
            updateBackButton(isFullscreen);
        }
        updateMediaRouteButtonHolder(isFullscreen);
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public void setVisible(final boolean visible) {
        // Stored first so that isVisible and the slide-out end callback see the latest request.
        mVisible = visible;
        // The animated path needs both the global config flag and this layer's animation flag.
        if (Config.OverlayController.CONTROLS_ANIMATION_ENABLED && isAnimationEnabled()) {
            if (visible) {
                // The layer becomes visible and onShow runs before the slide-in, so the children
                // are already updated when showAnimation checks them.
                super.setVisible(true);
                showAnimation();
            } else {
                hideAnimation();
            }
        } else {
            super.setVisible(visible);
            if (visible) {
                // The panel may be GONE from the constructor or a slide-out; nothing slides it in.
                mPanelTop.setVisibility(View.VISIBLE);
                showMediaRouteButtonShowcase();
            } else {
                hideMediaRouteButtonShowcase();
            }
        }
    }

    private void updateMediaRouteButtonHolder(final boolean isFullscreen) {
        if (mMediaRouterButtonHolder != null) {
            if (isFullscreen) {
                mMediaRouterButtonHolder.setVisibility(View.VISIBLE);
                // Entering fullscreen shows the holder and tries the showcase; leaving hides both.
                showMediaRouteButtonShowcase();
            } else {
                mMediaRouterButtonHolder.setVisibility(View.GONE);
                hideMediaRouteButtonShowcase();
            }
        }
    }

    protected boolean isBackButtonEnabled() {
        final OverlayController oc = getPlayerFragment().getController(OverlayController.class);
        // The result is false when the fragment has no OverlayController.
        return oc != null && oc.isBackButtonEnabled();
    }

    @Override
    public void onEventMainThread(final PlayerEvent.Open event) {
        // This refreshes the switcher and titles for the newly opened source whether or not the
        // layer is currently shown.
        final DataSource dataSource = event.getDataSource();
        updateQualitySwitcher(dataSource);
        updateTitles(dataSource.getMetadata());
    }

    /**
     * Updates quality switcher views according to provided data source.
     *
     * @param dataSource a data source that contains information about streams.
     */
    private void updateQualitySwitcher(final DataSource dataSource) {
        // show or hide quality switcher
        if (dataSource instanceof QualityDataSource) {
            final QualityDataSource quality = (QualityDataSource) dataSource;
            final List<Stream> streams = quality.getStreamList();
            // Each LOW or HIGH stream labels its button with the stream name; with two LOW streams
            // the later one's name wins, and other qualities are ignored.
            for (final Stream stream : streams) {
                if (stream.getQuality() == Stream.StreamQuality.LOW) {
                    mQualitySwitcher.setButtonLowText(stream.getName());
                }
                if (stream.getQuality() == Stream.StreamQuality.HIGH) {
                    mQualitySwitcher.setButtonHighText(stream.getName());
                }
            }
            // select the button of the current stream quality
            if (dataSource.getStream().getQuality() == Stream.StreamQuality.LOW) {
                mQualitySwitcher.setButtonSelected(QualitySwitcher.LOW);
            } else {
                mQualitySwitcher.setButtonSelected(QualitySwitcher.HIGH);
            }
            // The switcher is visible only for a QualityDataSource, which in turn lets
            // shouldTopPanelBeShown count it.
            mQualitySwitcher.setVisibility(View.VISIBLE);
        } else {
            mQualitySwitcher.setVisibility(View.GONE);
        }
    }

    /**
     * Updates title views according to provided media metadata.
     *
     * @param metadata a metadata that contains title and description.
     */
    private void updateTitles(final Metadata metadata) {
        // Null metadata counts as a missing title and description.
        final String title = metadata != null ? metadata.getTitle() : null;
        final String desc = metadata != null ? metadata.getDescription() : null;

        // An empty title or the literal "Unknown" clears the text and sets GONE, so
        // shouldTopPanelBeShown ignores the view.
        if (TextUtils.isEmpty(title) || title.equals("Unknown")) {
            mTitle.setText(null);
            mTitle.setVisibility(View.GONE);
        } else {
            mTitle.setText(title);
            mTitle.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(desc) || desc.equals("Unknown")) {
            mDescription.setText(null);
            mDescription.setVisibility(View.GONE);
        } else {
            mDescription.setText(desc);
            mDescription.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates all views that belong to back button.
     *
     * @param isFullscreen whether the layer should contain back button actions.
     */
    protected void updateBackButton(final boolean isFullscreen) {
        // The back button follows the fullscreen flag, and the title padding below compensates for
        // its presence or absence.
        mBackButton.setVisibility(isFullscreen ? View.VISIBLE : View.GONE);

        final int padding = getPlayerFragment().getActivity().getResources()
                .getDimensionPixelOffset(R.dimen.controller_title_margin);

        if (isFullscreen) {
            // no spacing between back button and title in case of back button
            mTitle.setPadding(0, 0, 0, 0);
            mDescription.setPadding(0, 0, 0, 0);
        } else {
            // there is no back button, so need to add extra padding for title
            mTitle.setPadding(padding, 0, 0, 0);
            mDescription.setPadding(padding, 0, 0, 0);
        }
    }

    /**
     * Checks whether top panel should be shown.
     *
     * @return true if top panel should be visible.
     */
    protected boolean shouldTopPanelBeShown() {
        // The panel is shown if at least one child is VISIBLE; isVisibleView treats the optional
        // media route button as hidden when it is null.
        return isVisibleView(mBackButton)
                || isVisibleView(mTitle)
                || isVisibleView(mDescription)
                || isVisibleView(mQualitySwitcher)
                || isVisibleView(mMediaRouterButton);
    }

    /**
     * Gets whether given view is visible.
     *
     * @param view a view to be checked.
     *
     * @return true if view visibility is set to visible.
     */
    private boolean isVisibleView(final View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private void hideMediaRouteButtonShowcase() {
        // This is called unconditionally, whether or not the showcase is currently displayed.
        ShowcaseManager.getInstance().hide(MediaRouteActionProviderExt.MEDIA_ROUTER_BUTTON_SHOWCASE_ID);
    }

    protected VideoPlayerFragment getPlayerFragment() {
        return mPlayerFragment;
    }

    protected QualitySwitcher getQualitySwitcher() {
        return mQualitySwitcher;
    }

    /**
     * A quality change listener class.
     */
    protected class QualityChangeListener implements QualitySwitcher.OnChangeQualityListener {

        @Override
        public void onChangeQuality(final int quality) {
            // Only QualitySwitcher.HIGH maps to HIGH; any other value requests LOW.
            getPlayerFragment().changeQuality(quality == QualitySwitcher.HIGH
                    ? Stream.StreamQuality.HIGH : Stream.StreamQuality.LOW);
        }
    }

    /**
     * Chromecast buttons appearance depends on discovered devices.
     */
    private final class MediaRouteButtonAppearanceCallback extends OutputDeviceTracker.DeviceTrackingCallback {
        public MediaRouteButtonAppearanceCallback() {
            // Sets the button's visibility once at construction, so it matches the current routes
            // before any route callback arrives.
            updateButtonVisibility();
        }

        @Override
        public void onRouteAdded(final MediaRouter router, final MediaRouter.RouteInfo route) {
            // it will handle all events related to the changes in list of available devices
            fireAction(null);
        }

        @Override
        public void onRouteRemoved(final MediaRouter router, final MediaRouter.RouteInfo route) {
            // it will handle all events related to the changes in list of available devices
            fireAction(null);
        }

        @Override
        protected void fireAction(MediaRouter.RouteInfo route) {
            updateButtonVisibility();
        }

        private void updateButtonVisibility() {
            if (mMediaRouterButton != null) {
                // Any remote route counts: one or more routes makes the button VISIBLE and tries
                // the showcase, while zero sets it GONE and drops the showcase.
                final boolean deviceFound =
                        OutputDeviceManager.getInstance().getRemoteRoutes().size() > 0;

                mMediaRouterButton.setVisibility(deviceFound ? View.VISIBLE : View.GONE);

                if (deviceFound) {
                    showMediaRouteButtonShowcase();
                } else {
                    hideMediaRouteButtonShowcase();
                }
            }
        }
    }

    /**
     * An animation listener with empty callbacks and a fallback for animations that fail to load.
     */
    public class FallbackAnimationListener implements Animation.AnimationListener {

        /**
         * The constructor is protected, and instances here are anonymous subclasses created inside
         * this layer view.
         */
        protected FallbackAnimationListener() {}

        @Override
        public void onAnimationStart(final Animation animation) {}
        @Override
        public void onAnimationEnd(final Animation animation) {}
        @Override
        public void onAnimationRepeat(final Animation animation) {}

        public void onAnimationFail() {}
    }
}
