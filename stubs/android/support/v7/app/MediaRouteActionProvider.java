/*
 * Stand-in for android.support.v7.app.MediaRouteActionProvider of the support library's
 * mediarouter-v7, which is not served here: an action provider whose view is a media route
 * button, visible while a route other than the default one matches its selector.
 */
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;

public class MediaRouteActionProvider extends ActionProvider {
    private final MediaRouter mRouter;
    private final MediaRouter.Callback mCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshVisibility();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshVisibility();
        }
    };
    private MediaRouteSelector mSelector = MediaRouteSelector.EMPTY;
    private MediaRouteButton mButton;

    public MediaRouteActionProvider(Context context) {
        super(context);
        mRouter = MediaRouter.getInstance(context);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        // A null selector fails here with NullPointerException at isEmpty; the library's provider
        // rejects null with IllegalArgumentException.
        if (!mSelector.equals(selector)) {
            mRouter.removeCallback(mCallback);
            mSelector = selector;
            if (!selector.isEmpty()) {
                mRouter.addCallback(selector, mCallback);
            }
            if (mButton != null) {
                mButton.setRouteSelector(selector);
            }
            refreshVisibility();
        }
    }

    public MediaRouteButton getMediaRouteButton() {
        return mButton;
    }

    public MediaRouteButton onCreateMediaRouteButton() {
        return new MediaRouteButton(getContext());
    }

    @Override
    public View onCreateActionView() {
        mButton = onCreateMediaRouteButton();
        mButton.setRouteSelector(mSelector);
        return mButton;
    }

    @Override
    public boolean overridesItemVisibility() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return mRouter.isRouteAvailable(mSelector);
    }
}
