/*
 * Hosts the player on screen: a centered frame holds the playback view, an ad layer is drawn over
 * it, and a touch listener turns gestures into bus events. The view joins the optional EventBus it
 * is given. It registers at the end of the constructor and unregisters in destroy. Zoom and
 * mouse-click controller events set or toggle a fullscreen flag, which is announced on the bus and
 * followed by a delayed relayout. Playback state changes decide whether the screen is kept on.
 * Each bus call here is guarded against a null bus.
 */
package com.calvezo.player.core.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calvezo.player.Config;
import com.calvezo.player.ads.view.AdView;
import com.calvezo.player.controller.event.ControllerEvent;
import com.calvezo.player.controller.event.ControllerEventListener;
import com.calvezo.player.controller.overlay.event.OverlayControllerEvent;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;

import de.greenrobot.event.EventBus;

/**
 * Player component view.
 */
public class PlayerView extends RelativeLayout implements
			ControllerEventListener.DoubleTap,
            ControllerEventListener.MouseClick,
            ControllerEventListener.ZoomAction,
            PlayerEventListener.StateChanged {

    // View laid over the playback placeholder, holding the ads.
    private final AdView mAdView;

    // Container for the playback view.
    private final ViewGroup mPlaybackPlaceholder;

    /**
     * Bound to the constructing thread's looper; destroy clears all of its pending callbacks and
     * messages.
     */
    private final Handler mHandler;

    /**
     * Null when built through the one-argument or XML constructors; then nothing is posted from
     * here and this view receives no bus events.
     */
    private final EventBus mEventBus;

    /**
     * Changed only through setFullscreen, which acts only when the value actually flips.
     */
    private boolean mFullscreen;

	public PlayerView(Context context) {
		// The cast picks the EventBus overload, since a bare null would match both the
		// AttributeSet and the EventBus constructor.
		this(context, (EventBus) null);
	}

	public PlayerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PlayerView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, null);
	}

	public PlayerView(Context context, EventBus eventBus) {
		this(context, null, 0, eventBus);
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private PlayerView(Context context, AttributeSet attrs, int defStyle, EventBus eventBus) {
		super(context, attrs, defStyle);

        mEventBus = eventBus;
        mHandler = new Handler();

        // Prepare main view background and touch event listener.
        setOnTouchListener(new ViewTouchListener(context, eventBus));
        // Hover listeners exist only from API 14, so older devices get touch handling alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	setOnHoverListener(new ViewHoverListener(eventBus));
    	}
        setBackgroundColor(Config.View.BACKGROUND_COLOR);

        // Add player place holder into player view area.
        mPlaybackPlaceholder = new FrameLayout(context);

        final RelativeLayout.LayoutParams layoutParamsPlaceholder = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Centering keeps the wrapped playback view in the middle, with the background color
        // filling any space around it.
        layoutParamsPlaceholder.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mPlaybackPlaceholder, layoutParamsPlaceholder);

        // Add ads holder into player view over player place holder.
        mAdView = new AdView(context, eventBus);
        // Added after the placeholder, so it is drawn above it and, at match_parent, covers the
        // whole player area.
        addView(mAdView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Registering last means bus events can reach this view only after all its children exist.
        if (mEventBus != null) {
            mEventBus.register(this);
        }

	}

    /**
     * Call when the player is discarded; until it unregisters, the bus keeps a reference to this
     * view and keeps delivering events to it.
     */
    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mPlaybackPlaceholder.removeAllViews();
        mAdView.destroy();

        if (mEventBus != null) {
            mEventBus.unregister(this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Each window focus change is re-posted as a controller event; without a bus, only the
        // superclass handles it.
        if (mEventBus != null) {
            mEventBus.post(new ControllerEvent.WindowFocusChanged(hasWindowFocus));
        }
    }

    public void setPlaybackPlaceholder(View playbackView) {
        // A null view is ignored and the current playback view stays; otherwise the old child is
        // removed, so the frame holds just the new one.
        if (playbackView != null) {
            mPlaybackPlaceholder.removeAllViews();
            mPlaybackPlaceholder.addView(playbackView);
        }
    }

    public ViewGroup getAdHolder() {
		return mAdView.getAdHolder();
	}

    public boolean isFullscreen() {
        return mFullscreen;
    }

    public void setFullscreen(boolean fullscreen) {
        // Example: calling setFullscreen(true) twice posts FullscreenChanged once and schedules
        // one relayout; the second call only reassigns the same value.
        boolean changed = mFullscreen != fullscreen;
        mFullscreen = fullscreen;
        if (changed) {
            if (mEventBus != null) {
                mEventBus.post(new OverlayControllerEvent.FullscreenChanged(fullscreen));
            }
            // Request a relayout once the medium animation time has passed
            final int durationMs = getResources().getInteger(android.R.integer.config_mediumAnimTime);
            // The wait equals the system's medium animation time, so bounds are measured again
            // after the fullscreen transition would have finished.
            updateLayoutBoundsAfterAnimation(durationMs);
        }
    }

    private void updateLayoutBoundsAfterAnimation(int durationMs) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Forces a new measure and layout pass on the UI thread once the delay has passed.
                requestLayout();
            }
        }, durationMs);
    }

    @Override
    public void onEventMainThread(ControllerEvent.ZoomAction event) {
        // Zoom actions carry the target state (pinch open gives true, pinch close gives false), so
        // this sets fullscreen rather than toggling it.
        setFullscreen(event.isFullscreen());
    }

    @Override
    public void onEventMainThread(ControllerEvent.MouseClick event) {
        // Each mouse click flips fullscreen.
        setFullscreen(!isFullscreen());
    }

    @Override
    public void onEventMainThread(PlayerEvent.StateChanged event) {
        PlaybackState state = event.getPlaybackState();
        // The screen stays on in every state that PlaybackState.isInactive does not report as
        // inactive.
        setKeepScreenOn(!state.isInactive());
    }

    @Override
    public void onEventMainThread(ControllerEvent.DoubleTap event) {
        // A double tap only triggers a redraw here.
        invalidate();
    }

}
