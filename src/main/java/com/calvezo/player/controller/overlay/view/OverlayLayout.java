/*
 * Full-screen frame that holds one layer view per overlay layer kind and switches which of them is
 * visible. setLayer installs or replaces the view for a kind, putting the new view at the old
 * view's child position and showing the active layer again. setActiveLayer hides every layer and
 * shows the requested one, unless it is already active, has no view, or has a lower priority than
 * the current layer. destroy hides and destroys every view, then forgets the active layer.
 */
package com.calvezo.player.controller.overlay.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.calvezo.player.controller.overlay.OverlayController;
import com.calvezo.player.controller.overlay.layer.LayerView;
import com.calvezo.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class OverlayLayout extends FrameLayout {

    private static final String TAG = Log.makeLogTag(OverlayLayout.class);

    /**
     * Seeded with a null entry for every layer kind in enum order, so iteration order is fixed; a
     * null value means no view has been set for that kind.
     */
    private final Map<OverlayController.Layer, LayerView> mLayerList =
            new LinkedHashMap<OverlayController.Layer, LayerView>(OverlayController.Layer.values().length);
    /**
     * Null until a layer is first shown, and reset to null by destroy.
     */
    private OverlayController.Layer mActiveLayer;

    public OverlayLayout(final Context context) {
        super(context);

        for (OverlayController.Layer layer : OverlayController.Layer.values()) {
            mLayerList.put(layer, null);
        }

        setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // make the overlay focusable
        setFocusable(true);
        setFocusableInTouchMode(true);
        // With FOCUS_AFTER_DESCENDANTS the frame takes focus only when no child view wants it.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    public void destroy() {
        // Views are hidden without animation before being destroyed, so no animation runs on a
        // view that is being torn down.
        hideAllLayers(false);

        for (LayerView layerView : mLayerList.values()) {
            if (layerView != null) {
                layerView.onDestroy();
            }
        }

        // After clearing, setActiveLayer finds no view for any kind and returns early until
        // setLayer adds one again.
        mLayerList.clear();
        mActiveLayer = null;
        removeAllViews();
    }

    public void setLayer(final OverlayController.Layer layer, final LayerView layoutView) {
        // hide all layers without animation
        hideAllLayers(false);

        // The previous view for this kind is destroyed before the new one is created and stored.
        final LayerView currentLayoutView = mLayerList.get(layer);
        if (currentLayoutView != null) {
            currentLayoutView.onDestroy();
        }

        layoutView.onCreate();
        mLayerList.put(layer, layoutView);
        // Replacing at the old view's child index keeps the stacking order among layers; the first
        // view for a kind is appended on top instead.
        replaceScreen(currentLayoutView, layoutView);

        // enable selected layer if there was some
        if (mActiveLayer != null) {
            // show the previously active layer again
            showLayer(mActiveLayer);
        }
    }

    public OverlayController.Layer getActiveLayer() {
        return mActiveLayer;
    }

    public void setActiveLayer(final OverlayController.Layer layer) {
        setActiveLayer(layer, true);
    }

    public void setActiveLayer(final OverlayController.Layer layer, final boolean animationEnabled) {
        // Asking for the layer that is already active does nothing, so no hide and show animation
        // is replayed.
        if (mActiveLayer == layer) {
            Log.v(TAG, "This layer is already selected.");
            return;
        }

        // A kind with no view cannot become active, so mActiveLayer only ever names a kind that
        // had a view.
        if (mLayerList.get(layer) == null) {
            Log.v(TAG, "This layer is not set, skip selection.");
            return;
        }

        final OverlayController.Layer activeLayer = getActiveLayer();
        // A request with lower priority than the current layer is ignored; equal priority is
        // allowed. Example: active priority 2, requested priority 1 is refused; requested 2 or 3
        // switches.
        if (activeLayer != null && activeLayer.getPriority() > layer.getPriority()) {
            Log.d(TAG, "Layer wasn't changed to: " + layer + ", due to lower priority comparing to current layer!");
            return;
        }

        Log.d(TAG, "Layer changed to: " + layer);

        hideAllLayers(animationEnabled);
        showLayer(layer);
    }

    private void hideAllLayers(final boolean animationEnabled) {
        for (LayerView layerView : mLayerList.values()) {
            if (layerView != null && layerView.isVisible()) {
                // The animation flag is overridden only for this hide and then restored, so each
                // view keeps its own setting for later calls.
                final boolean oldAnimationEnabled = layerView.isAnimationEnabled();
                layerView.setAnimationEnabled(animationEnabled);
                layerView.setVisible(false);
                layerView.setAnimationEnabled(oldAnimationEnabled);
            }
        }
    }

    private void showLayer(final OverlayController.Layer layer) {
        // The active kind is recorded before the null check, so the caller's choice is kept even
        // if no view is stored for it.
        mActiveLayer = layer;

        final LayerView selectedLayoutView = mLayerList.get(layer);
        if (selectedLayoutView != null) {
            selectedLayoutView.setVisible(true);
        }
    }

    private void replaceScreen(final LayerView oldScreen, final LayerView newScreen) {
        if (oldScreen != null) {
            // get the parent group of the previous screen
            final ViewGroup parentView = (ViewGroup) oldScreen.getParent();
            if (parentView == null) {
                Log.w(TAG, "Parent not found!");
                return;
            }

            // save previous view index
            final int index = parentView.indexOfChild(oldScreen);

            // remove previous screen
            parentView.removeView(oldScreen);

            // insert new screen to that place
            if (newScreen != null) {
                // The new view takes the removed view's index, so it sits at the same depth as the
                // one it replaces.
                parentView.addView(newScreen, index);
            }
        }
        else if (newScreen != null) {
            // With no previous view there is no index to reuse, so the view is added on top of
            // this frame.
            this.addView(newScreen);
        }
    }
}
