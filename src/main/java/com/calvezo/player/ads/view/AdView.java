/*
 * Overlay shown while an ad holds the content paused. It listens on the event bus: it becomes
 * visible on CONTENT_PAUSE_REQUESTED, starts the skip countdown on STARTED and hides on
 * CONTENT_RESUME_REQUESTED, but only when the event's config enables the no-ads view. Its skip and
 * subscribe buttons post Skip and Subscribe events back onto the same bus. Closing the player, or
 * opening a source that is not an AdDataSource, also hides it. destroy must be called to
 * unregister from the bus and cancel the countdown.
 */
package com.calvezo.player.ads.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calvezo.player.R;
import com.calvezo.player.ads.config.AdsConfig;
import com.calvezo.player.ads.event.AdEventType;
import com.calvezo.player.ads.event.AdsPluginEvent;
import com.calvezo.player.ads.event.AdsPluginEventListener;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.source.AdDataSource;
import com.calvezo.view.CountDownButton;

import de.greenrobot.event.EventBus;

@SuppressLint("ViewConstructor")
public class AdView extends LinearLayout implements AdsPluginEventListener.AdEvent,
        PlayerEventListener.Close,
        PlayerEventListener.Open {

    private final ViewGroup mAdHolder;
    private final CountDownButton mSkipButton;
    private final EventBus mEventBus;

    public AdView(Context context, EventBus eventBus) {
        super(context);

        setOrientation(VERTICAL);
        setBackgroundColor(Color.TRANSPARENT);

        mEventBus = eventBus;
        // Without a bus (a PlayerView from a layout) the overlay gets no events and stays hidden.
        if (mEventBus != null) {
            mEventBus.register(this);
        }

        LayoutInflater.from(context).inflate(R.layout.ad_layer, this, true);

        mAdHolder = (ViewGroup) findViewById(R.id.ad_holder);

        findViewById(R.id.subscribe_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEventBus.post(new AdsPluginEvent.Subscribe());
            }
        });

        mSkipButton = (CountDownButton) findViewById(R.id.skip_button);

        mSkipButton.setVisibility(GONE);
        mSkipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mEventBus.post(new AdsPluginEvent.Skip());
            }
        });

        // Starts hidden; only a CONTENT_PAUSE_REQUESTED event with the no-ads view enabled makes
        // it visible.
        setVisibility(GONE);
    }

    public void destroy() {
        if (mEventBus != null) {
            mEventBus.unregister(this);
        }
        // Cancels the countdown so it does not keep ticking after the view is torn down.
        mSkipButton.cancelCountDown();
    }

    public ViewGroup getAdHolder() {
        return mAdHolder;
    }

    @Override
    public void onEventMainThread(AdsPluginEvent.AdEvent event) {
        // Events without a config, or whose config disables the no-ads view, are ignored, so
        // visibility stays as it was.
        if (event.getConfig() != null && event.getConfig().isNoAdsViewEnabled()) {
            AdEventType eventType = event.getEventType();
            if (eventType == AdEventType.CONTENT_PAUSE_REQUESTED) {
                updateSkipButton(event.getConfig());
                setVisibility(VISIBLE);
            }
            if (eventType == AdEventType.STARTED) {
                startSkipButton();
            }

            if (eventType == AdEventType.CONTENT_RESUME_REQUESTED) {
                setVisibility(GONE);
                stopSkipButton();
            }
        }
    }

    @Override
    public void onEventMainThread(PlayerEvent.Close event) {
        setVisibility(GONE);
    }

    @Override
    public void onEventMainThread(PlayerEvent.Open event) {
        // Opening an ad source leaves the overlay as it is; any other source hides it.
        if (!(event.getDataSource() instanceof AdDataSource)) {
            setVisibility(GONE);
        }
    }

    private void updateSkipButton(AdsConfig config) {
        // A negative skip time hides the button, while zero or more shows it. For example, -1
        // gives GONE and 5 gives a visible button with timeout 5.
        int timeout = config.getSkipTime();
        mSkipButton.setTimeout(timeout);
        mSkipButton.reset();
        mSkipButton.setVisibility(timeout >= 0 ? VISIBLE : GONE);
    }

    private void startSkipButton() {
        // Counts down only for a positive timeout, then zeroes it so a second STARTED in the same
        // break does not restart the count; the next pause sets the timeout again.
        if (mSkipButton.getTimeout() > 0) {
            mSkipButton.startCountDown();
            mSkipButton.setTimeout(0);
        }
    }

    private void stopSkipButton() {
        mSkipButton.cancelCountDown();
    }
}
