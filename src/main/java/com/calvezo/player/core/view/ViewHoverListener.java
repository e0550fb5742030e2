/*
 * Maps hover enter, move and exit motion events to the matching ControllerEvent and posts it on
 * the bus.
 */
package com.calvezo.player.core.view;

import android.view.MotionEvent;
import android.view.View;

import com.calvezo.player.controller.event.ControllerEvent;

import de.greenrobot.event.EventBus;

/**
 * Posts the mouse hovering over the player view.
 */
class ViewHoverListener implements View.OnHoverListener {

    private final EventBus mEventBus;

    ViewHoverListener(final EventBus eventBus) {
        mEventBus = eventBus;
    }

    @Override
    public boolean onHover(final View view, final MotionEvent event) {
        final Object hoverEvent;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_HOVER_ENTER:
                hoverEvent = new ControllerEvent.HoverEnter();
                break;
            case MotionEvent.ACTION_HOVER_MOVE:
                hoverEvent = new ControllerEvent.HoverMove();
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                hoverEvent = new ControllerEvent.HoverExit();
                break;
            // Other actions are left unconsumed by returning false, so the view handles them as
            // usual.
            default:
                return false;
        }
        // With a null bus the hover is still reported as consumed; nothing is posted.
        if (mEventBus != null) {
            mEventBus.post(hoverEvent);
        }
        return true;
    }
}
