package com.calvezo.app.source.factory;

import com.calvezo.player.source.DataSource;

/**
 * Makes a player data source from a model.
 *
 * @param <T> the model type
 */
public interface DataSourceFactory<T> {

    /**
     * @return the data source, or null when the model has nothing to play
     */
    DataSource create(T dataModel);
}
