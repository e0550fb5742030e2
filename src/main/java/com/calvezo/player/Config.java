/*
 * Player constants grouped in nested classes. The private constructor keeps Config from being
 * instantiated.
 */
package com.calvezo.player;

import android.graphics.Color;

/**
 * Player settings.
 */
public final class Config {

    private Config() {
    }

    public static final class OverlayController {
        /** Controls hide after this many ms without interaction while playing; negative: never. */
        public static final int SHOW_TIMEOUT = 5000;

        /** Whether the top panel slides in and out. */
        public static final boolean CONTROLS_ANIMATION_ENABLED = true;
    }

    public static final class View {
        /**
         * Color.BLACK is an opaque ARGB color int.
         */
        public static final int BACKGROUND_COLOR = Color.BLACK;
    }
}
