/*
 * Builds a channel data source whose streams are not known yet. Resolving and discarding are
 * handed to two callbacks given at construction, and every source this factory creates shares
 * them.
 */
package com.calvezo.app.source.factory;

import android.content.Context;

import com.calvezo.app.api.model.channel.Channel;
import com.calvezo.app.source.identity.ChannelDataSourceIdentity;
import com.calvezo.player.ads.customvars.CustomVars;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.ResolvableDataSource;
import com.google.common.base.Preconditions;

/**
 * Creates resolvable channel data source.
 */
public final class ChannelResolvableDataSourceFactory extends AbstractChannelDataSourceFactory implements DataSourceFactory<Channel> {

    private final Runnable mResolveRunnable;
    private final Runnable mDiscardRunnable;

    public ChannelResolvableDataSourceFactory(Context context, Runnable resolveRunnable, Runnable discardRunnable) {
        super(context);
        // Guava's checkNotNull throws NullPointerException on a null callback, so create never has
        // to check them.
        mResolveRunnable = Preconditions.checkNotNull(resolveRunnable);
        mDiscardRunnable = Preconditions.checkNotNull(discardRunnable);
    }

    @Override
    public DataSource create(Channel dataModel) {
        // dataModel must be non-null, because it is read here before the source exists. Only its
        // custom variables, UPnP flag and identity are captured.
        CustomVars customVars = generateCustomVars(dataModel);
        boolean upnpEnabled = dataModel.isUpnpEnabled();
        ChannelDataSourceIdentity identity = new ChannelDataSourceIdentity(dataModel);
        return new ResolvableDataSource(customVars, upnpEnabled, identity) {

            @Override
            public void resolve() {
                mResolveRunnable.run();
            }

            @Override
            public void discard() {
                mDiscardRunnable.run();
            }

        };
    }

}
