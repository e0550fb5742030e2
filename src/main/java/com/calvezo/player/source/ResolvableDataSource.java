/*
 * Acts as a DataSource placeholder that holds only custom vars, the UPnP flag and an identity,
 * while every playback getter and setter throws UnsupportedOperationException with one shared
 * message. Subclasses implement resolve() and discard(). Nothing here records whether resolution
 * has happened, so these methods throw no matter what has been called before.
 */
package com.calvezo.player.source;

import com.calvezo.player.ads.customvars.CustomVars;
import com.calvezo.player.core.PlaybackTimeline;
import com.google.common.base.Preconditions;

abstract public class ResolvableDataSource implements DataSource{
    private static final String UNSUPPORTED_ERROR_MESSAGE = "Data source must be resolved first!";

    private final CustomVars mCustomVars;
    private final boolean mUpnpEnabled;
    private final DataSourceIdentity mIdentity;

    public abstract void resolve();
    public abstract void discard();

    public ResolvableDataSource(boolean enableUpnpStream, DataSourceIdentity identity) {
        // Delegates with a freshly created CustomVars, so mCustomVars is never null.
        this(new CustomVars(), enableUpnpStream, identity);
    }

    public ResolvableDataSource(CustomVars customVars, boolean enableUpnpStream, DataSourceIdentity identity) {
        // checkNotNull throws NullPointerException on a null customVars, but identity is stored
        // unchecked and may be null.
        this.mCustomVars = Preconditions.checkNotNull(customVars);
        this.mUpnpEnabled = enableUpnpStream;
        this.mIdentity = identity;
    }

    @Override
    public CustomVars getCustomVars() {
        return mCustomVars;
    }

    @Override
    public Stream getStream() {
        // Throws on every call here; only an overriding subclass can return a real stream.
        throw new UnsupportedOperationException(UNSUPPORTED_ERROR_MESSAGE);
    }

    @Override
    public PlaybackTimeline getStartPosition() {
        throw new UnsupportedOperationException(UNSUPPORTED_ERROR_MESSAGE);
    }

    @Override
    public void setStartPosition(PlaybackTimeline startPosition) {
        throw new UnsupportedOperationException(UNSUPPORTED_ERROR_MESSAGE);
    }

     @Override
    public void setAutoPlay(boolean isAutoPlay) {
        throw new UnsupportedOperationException(UNSUPPORTED_ERROR_MESSAGE);
    }

    @Override
    public boolean isAutoPlay() {
        throw new UnsupportedOperationException(UNSUPPORTED_ERROR_MESSAGE);
    }

    @Override
    public Metadata getMetadata() {
        throw new UnsupportedOperationException(UNSUPPORTED_ERROR_MESSAGE);
    }

    @Override
    public boolean isLive() {
        throw new UnsupportedOperationException(UNSUPPORTED_ERROR_MESSAGE);
    }

    @Override
    public boolean isUpnpEnabled() {
        return mUpnpEnabled;
    }

    @Override
    public DataSourceIdentity getIdentity() {
        return mIdentity;
    }
}
