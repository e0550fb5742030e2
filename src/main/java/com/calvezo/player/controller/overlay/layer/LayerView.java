package com.calvezo.player.controller.overlay.layer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import de.greenrobot.event.EventBus;

/**
 * Base layer view that handles layer view and animation visibility.
 */
public class LayerView extends RelativeLayout {
    private final Context mContext;
    private final EventBus mEventBus;
    private boolean mAnimationEnabled;

    public LayerView(final Context context, final EventBus eventBus, final int layoutId) {
        super(context);

        mContext = context;

        mEventBus = eventBus;

        // Zero or a negative id inflates nothing and leaves an empty layer.
        if (layoutId > 0) {
            getInflater().inflate(layoutId, this, true);
        }

        // Every layer starts invisible and appears only through setVisible.
        setVisibility(INVISIBLE);

        // Animation is on by default and must be turned off explicitly.
        mAnimationEnabled = true;
    }

    /**
     * Gets layout inflater that can be used in sub classes.
     *
     * @return an inflater.
     */
    protected LayoutInflater getInflater() {
        return LayoutInflater.from(mContext);
    }

    /**
     * Sets whether layer animation enabled.
     *
     * @param enable whether the animation should be enabled.
     */
    public void setAnimationEnabled(final boolean enable) {
        mAnimationEnabled = enable;
    }

    /**
     * Gets whether animation enabled.
     *
     * @return true is the animation is enabled.
     */
    public boolean isAnimationEnabled() {
        return mAnimationEnabled;
    }

    /**
     * Gets visibility state of the layer view.
     *
     * @return true if visible.
     */
    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Sets visibility state of the layer view.
     *
     * @param visible true to make layer view visible.
     */
    public void setVisible(final boolean visible) {
        // onShow runs while the view is still invisible, and onHide after it is hidden. This lets
        // subclasses update content before it is seen and stop work after it disappears.
        if (visible) {
            onShow();
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.INVISIBLE);
            onHide();
        }
    }

    /**
     * Gets the event bus for the player.
     *
     * @return an event bus.
     */
    public EventBus getEventBus() {
        return mEventBus;
    }

    /**
     * Called when the layer should be created.
     */
    public void onCreate(){
    }
    /**
     * Called when the layer should be destroyed.
     */
    public void onDestroy(){
    }

    /**
     * Show event.
     */
    public void onShow() {
    }

    /**
     * Hide event.
     */
    public void onHide(){
    }
}
