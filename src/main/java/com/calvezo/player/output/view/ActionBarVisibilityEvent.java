/*
 * Immutable event carrying whether the action bar is visible, with a listener interface for
 * receiving it.
 */
package com.calvezo.player.output.view;

/**
 * Posted sticky on the default bus when the action bar is shown or hidden.
 */
public class ActionBarVisibilityEvent {

    private final boolean mVisible;

    public ActionBarVisibilityEvent(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public interface Listener {
        void onEvent(ActionBarVisibilityEvent event);
    }
}
