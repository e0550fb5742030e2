/*
 * Base ads plugin that registers itself on the player's EventBus in its constructor and
 * unregisters in destroy, so destroy must be called once the plugin is done. fireAdEvent wraps a
 * type with the result of getConfig. The Complete handler skips completions of ad sources and
 * passes the rest to onContentComplete.
 */
package com.calvezo.player.ads.plugin;

import com.calvezo.player.ads.event.AdEventType;
import com.calvezo.player.ads.event.AdsPluginEvent;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.source.AdDataSource;

import de.greenrobot.event.EventBus;

/**
 * Posts the plugin's ad events on the player's bus and tells the plugin when the content (not an
 * ad) has played to its end.
 */
public abstract class AbstractAdsPlugin implements AdsPlugin, PlayerEventListener.Complete {

    private final EventBus mEventBus;

    protected AbstractAdsPlugin(EventBus eventBus) {
        mEventBus = eventBus;
        mEventBus.register(this);
    }

    protected void fireAdEvent(AdEventType type) {
        mEventBus.post(new AdsPluginEvent.AdEvent(type, getConfig()));
    }

    @Override
    public void onEventMainThread(PlayerEvent.Complete event) {
        // A completion of an AdDataSource is an ad finishing, not the content, so it is ignored.
        if (!(event.getDataSource() instanceof AdDataSource)) {
            onContentComplete();
        }
    }

    /**
     * Called when the content has played to its end, e.g. for post-rolls.
     */
    protected void onContentComplete() {
    }

    @Override
    public void destroy() {
        mEventBus.unregister(this);
    }
}
