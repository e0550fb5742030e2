/*
 * Process-wide singleton holding plugin factories keyed by their runtime class. The LinkedHashMap
 * keeps registration order. Both methods lock the instance, and getFactories returns a copy, so
 * callers can iterate while others register.
 */
package com.calvezo.player;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plugin factories that every player fragment uses; one per factory class.
 */
public final class PlayerPluginManager {

    private static final PlayerPluginManager sInstance = new PlayerPluginManager();

    private final Map<Class<?>, PlayerPluginFactory> mFactories = new LinkedHashMap<>();

    private PlayerPluginManager() {
    }

    public static PlayerPluginManager getInstance() {
        return sInstance;
    }

    /**
     * Registers a factory unless one of the same class is registered already.
     */
    public synchronized void registerFactory(final PlayerPluginFactory factory) {
        // The first registration wins: a later instance of the same class is dropped, even if its
        // state differs.
        if (!mFactories.containsKey(factory.getClass())) {
            mFactories.put(factory.getClass(), factory);
        }
    }

    public synchronized Collection<PlayerPluginFactory> getFactories() {
        return new ArrayList<>(mFactories.values());
    }
}
