/*
 * Extends the media route action provider so a showcase hint points at the cast button while the
 * action bar is visible. The constructor and resume register for sticky ActionBarVisibilityEvent
 * posts on the default EventBus. Each event sets the showcase flag and calls refreshVisibility,
 * which shows the hint when the route button is visible and hides it otherwise. pause clears the
 * flag and unregisters. An activity must be supplied through setActivity before any hint can
 * appear.
 */
package com.calvezo.player.output.view;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.app.MediaRouteButton;
import android.view.View;

import com.espian.showcaseview.view.ShowcaseOptions;
import com.calvezo.player.R;
import com.calvezo.showcaseview.ShowcaseManager;

import de.greenrobot.event.EventBus;

public class MediaRouteActionProviderExt extends MediaRouteActionProvider implements ActionBarVisibilityEvent.Listener {
    /**
     * The id is the String hash of a fixed literal, so it is the same on every run, and show and
     * hide address the same ShowcaseManager entry.
     */
    public static final int MEDIA_ROUTER_BUTTON_SHOWCASE_ID = "MediaRouteButton".hashCode();
    private Activity mActivity;
    private boolean mShowcaseEnabled = true;

    public MediaRouteActionProviderExt(Context context) {
        super(context);
        // Sticky registration delivers the last posted ActionBarVisibilityEvent at once, so the
        // flag matches the current action bar state without waiting for the next change.
        EventBus.getDefault().registerSticky(this);
    }

    public void pause() {
        // Clearing the flag means a refreshVisibility arriving before the next resume neither
        // shows nor hides the showcase.
        mShowcaseEnabled = false;
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Does not set the flag itself; if a visibility event was posted earlier, the sticky
     * re-registration redelivers it and onEvent restores the flag.
     */
    public void resume() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }
    }

    public boolean isShowcaseEnabled() {
        return mShowcaseEnabled;
    }

    @Override
    public void onEvent(ActionBarVisibilityEvent event) {
        setShowcaseEnabled(event.isVisible());
    }

    public void setShowcaseEnabled(final boolean showcaseEnabled) {
        mShowcaseEnabled = showcaseEnabled;
        refreshVisibility();
    }

    @Override
    public void refreshVisibility() {
        super.refreshVisibility();

        // With the flag off, the showcase is left in whatever state it already had.
        if (isShowcaseEnabled()) {
            if (isVisible()) {
                showMediaRouteButtonShowcase();
            } else {
                hideMediaRouteButtonShowcase();
            }
        }
    }

    @Override
    public MediaRouteButton onCreateMediaRouteButton() {
        final MediaRouteButton mediaRouteButton = new MediaRouterButtonExt(getContext());

        mediaRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMediaRouteButtonShowcase();
            }
        });

        return mediaRouteButton;
    }

    @Override
    public View onCreateActionView() {
        final View view = super.onCreateActionView();
        // this is a hack to show showcase if ActionView was already visibility changed before
        // it was attached to window
        if (isVisible()) {
            showMediaRouteButtonShowcase();
        }

        return view;
    }

    public void setActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }

    private void showMediaRouteButtonShowcase() {
        // Needs both the created button and the activity, so before onCreateMediaRouteButton has
        // run or setActivity has been called this does nothing.
        if (getMediaRouteButton() != null && mActivity != null) {
            final ShowcaseOptions options = new ShowcaseOptions.Builder()
                    .setShowcaseId(MEDIA_ROUTER_BUTTON_SHOWCASE_ID)
                    .setFadeInDuration(2000)
                    .setFadeOutDuration(2000)
                    .setScale(0.5f)
                    .create();

            ShowcaseManager.getInstance().show(MEDIA_ROUTER_BUTTON_SHOWCASE_ID, getMediaRouteButton(), mActivity,
                    View.NO_ID, R.string.chromecast_showcase, options);
        }
    }

    private void hideMediaRouteButtonShowcase() {
        ShowcaseManager.getInstance().hide(MEDIA_ROUTER_BUTTON_SHOWCASE_ID);
    }
}
