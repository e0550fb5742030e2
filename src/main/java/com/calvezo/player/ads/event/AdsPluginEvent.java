/*
 * Marker interface grouping the event classes posted on the player's EventBus. The bus dispatches
 * by class, so each nested class reaches only listeners for its own type. AdEvent carries a type
 * and a config; Skip and Subscribe carry no data.
 */
package com.calvezo.player.ads.event;

import com.calvezo.player.ads.config.AdsConfig;

/**
 * Events of the ads plugins and of the ad overlay, posted on the player's bus.
 */
public interface AdsPluginEvent {

    final class AdEvent implements AdsPluginEvent {
        private final AdEventType mEventType;
        private final AdsConfig mConfig;

        public AdEvent(AdEventType eventType, AdsConfig config) {
            mEventType = eventType;
            mConfig = config;
        }

        public AdEventType getEventType() {
            return mEventType;
        }

        /**
         * The config of the plugin that fired the event; may be null.
         */
        public AdsConfig getConfig() {
            return mConfig;
        }
    }

    /**
     * Stateless, so all instances mean the same thing.
     */
    final class Skip implements AdsPluginEvent {
    }

    final class Subscribe implements AdsPluginEvent {
    }
}
