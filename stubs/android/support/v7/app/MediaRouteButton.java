/*
 * Stand-in for android.support.v7.app.MediaRouteButton of the support library's mediarouter-v7,
 * which is not served here: a plain button with a word on it that, when clicked, lists the
 * default route and the routes matching its selector and selects the one picked.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

public class MediaRouteButton extends Button {
    private MediaRouteSelector mSelector = MediaRouteSelector.EMPTY;

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText("Cast");
        }
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        mSelector = selector;
    }

    @Override
    public boolean performClick() {
        final boolean handled = super.performClick();
        // Always lists routes and returns only the super result. The library's button shows a
        // controller dialog while a non-default route is selected, and reports true once a dialog
        // is shown.
        showChooser();
        return handled;
    }

    private void showChooser() {
        final MediaRouter router = MediaRouter.getInstance(getContext());
        final List<MediaRouter.RouteInfo> routes = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (route.isDefault() || route.matchesSelector(mSelector)) {
                routes.add(route);
                names.add(route.getName());
            }
        }
        new AlertDialog.Builder(getContext())
                .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        router.selectRoute(routes.get(which));
                    }
                })
                .show();
    }
}
