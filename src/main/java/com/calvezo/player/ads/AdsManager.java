/*
 * Keeps one shared, insertion-ordered set of ad plugin factories, an optional custom-vars provider
 * and a list of update listeners. createPluginFactories must run before any add, remove, replace
 * or clear call, or checkState throws IllegalStateException. destroy returns the manager to that
 * uncreated state and drops all listeners. Each add, remove and clear, and each replace that
 * changes the sequence, hands every listener one snapshot holding only the enabled factories, in
 * registration order. Only creation of the instance is synchronized.
 */
package com.calvezo.player.ads;

import com.calvezo.player.ads.plugin.AdsPluginFactory;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Plugins manager instance.
 */
public class AdsManager {

    /**
     * Listeners receive the enabled factories, as a copy taken after each change.
     */
    interface OnUpdateListener {
        void onUpdate(Set<AdsPluginFactory> plugins);
    }

    /**
     * Survives createPluginFactories and is emptied only by destroy; adding the same listener
     * twice makes it receive each update twice.
     */
    private final List<OnUpdateListener> mUpdateListeners = new ArrayList<>();

    private AdsProvider.CustomVarsProvider mCustomVarsProvider;
    /**
     * Null means not created. Being a LinkedHashSet, it ignores a factory that is already present
     * and keeps the order of first insertion, which the provider's cycling follows.
     */
    private Set<AdsPluginFactory> mPlugins;

    /**
     * Volatile so that a thread reading it outside the lock in getInstance sees a fully
     * constructed manager.
     */
    private static volatile AdsManager mInstance;

    protected AdsManager() {
    }

    public static AdsManager getInstance() {
        if (mInstance == null) {
            synchronized (AdsManager.class) {
                // Checked again under the lock because another thread may have created the
                // instance between the first check and acquiring the lock.
                if (mInstance == null) {
                    mInstance = new AdsManager();
                }
            }
        }
        return mInstance;
    }

    public void createPluginFactories() {
        // Calling this again discards the current factories without notifying listeners.
        mPlugins = Sets.newLinkedHashSet();
    }

    public void destroy() {
        mUpdateListeners.clear();

        if (mPlugins != null) {
            mPlugins.clear();
            mPlugins = null;
        }
    }

    public boolean isCreated() {
        return mPlugins != null;
    }

    public void setCustomVarsProvider(AdsProvider.CustomVarsProvider customVarsProvider) {
        mCustomVarsProvider = customVarsProvider;
    }

    public AdsProvider.CustomVarsProvider getCustomVarsProvider() {
        return mCustomVarsProvider;
    }

    public AdsManager addPluginFactory(AdsPluginFactory plugin) {
        checkState();
        Preconditions.checkNotNull(plugin, "Plugin factory may not be null!");

        // A factory that is already present leaves the set unchanged, but listeners are still
        // notified below.
        mPlugins.add(plugin);
        notifyUpdateListeners();
        return this;
    }

    public AdsManager removePluginFactory(AdsPluginFactory plugin) {
        checkState();
        Preconditions.checkNotNull(plugin, "Plugin factory may not be null!");

        mPlugins.remove(plugin);
        notifyUpdateListeners();
        return this;
    }

    public AdsManager addPluginFactories(Iterable<AdsPluginFactory> plugins) {
        checkState();

        for (final AdsPluginFactory plugin : plugins) {
            mPlugins.add(plugin);
        }

        // Listeners are notified once after the whole batch, not once per added factory.
        notifyUpdateListeners();
        return this;
    }

    public AdsManager replacePluginFactories(Iterable<AdsPluginFactory> plugins) {
        checkState();

        // elementsEqual also compares order, so current [A, B] against [B, A] counts as different,
        // rebuilding the set and notifying; an identical sequence changes nothing and sends no
        // update.
        final boolean isEquals = Iterables.elementsEqual(plugins, mPlugins);
        if (!isEquals) {
            mPlugins.clear();
            for (final AdsPluginFactory plugin : plugins) {
                mPlugins.add(plugin);
            }

            notifyUpdateListeners();
        }
        return this;
    }

    public void clearPlugins() {
        checkState();
        mPlugins.clear();

        notifyUpdateListeners();
    }

    /**
     * Returns an empty set when not created, otherwise a copy in insertion order: an unmodifiable
     * copy of all factories, or an immutable set of those whose config reports enabled.
     */
    public Set<AdsPluginFactory> getPluginFactories(final boolean onlyEnabled) {
        return mPlugins == null ? Collections.<AdsPluginFactory>emptySet() :
                !onlyEnabled ? Collections.unmodifiableSet(Sets.newLinkedHashSet(mPlugins)) :
                        FluentIterable.from(mPlugins).filter(new Predicate<AdsPluginFactory>() {
            @Override
            public boolean apply(final AdsPluginFactory input) {
                return input.getConfig().isEnabled();
            }
        }).toSet();
    }

    public Set<AdsPluginFactory> getPluginFactories() {
        return getPluginFactories(false);
    }

    private void checkState() {
        Preconditions.checkState(mPlugins != null, "Ads manager didn't created, create it first.");
    }

    public void addUpdateListener(final OnUpdateListener listener) {
        mUpdateListeners.add(listener);
    }

    public void removeUpdateListener(final OnUpdateListener listener) {
        mUpdateListeners.remove(listener);
    }

    private void notifyUpdateListeners() {
        // Built once so every listener receives the same snapshot.
        final Set<AdsPluginFactory> plugins = getPluginFactories(true);

        for (final OnUpdateListener listener : mUpdateListeners) {
            listener.onUpdate(plugins);
        }
    }
}
