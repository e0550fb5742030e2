/*
 * Base for player factories that keeps the context, event bus and data source given at
 * construction and hands them to subclasses through protected getters; createPlayer is left to the
 * subclass.
 */
package com.calvezo.player.core.factory;

import android.content.Context;

import com.calvezo.player.source.DataSource;

import de.greenrobot.event.EventBus;

public abstract class AbstractPlayerFactory implements PlayerFactory {

    private final Context mContext;

    private final EventBus mEventBus;

    private final DataSource mDataSource;

    public AbstractPlayerFactory(final Context context, final EventBus eventBus, final DataSource dataSource) {
        mContext = context;
        mEventBus = eventBus;
        mDataSource = dataSource;
    }

    protected Context getContext() {
        return mContext;
    }

    protected EventBus getEventBus() {
        return mEventBus;
    }

    protected DataSource getDataSource() {
        return mDataSource;
    }
}
