/*
 * Gives data source identities value semantics: two identities are equal when their content id and
 * content type match, whatever their subclass.
 */
package com.calvezo.app.source.identity;

import com.calvezo.player.source.DataSourceIdentity;

/**
 * Base implementation for data source identity.
 */
public abstract class AbstractDataSourceIdentity implements DataSourceIdentity {

    private final int mContentId;

    protected AbstractDataSourceIdentity(int contentId) {
        mContentId = contentId;
    }

    @Override
    public final int getContentId() {
        return mContentId;
    }

    @Override
    public boolean equals(Object object) {
        boolean result;
        if (this == object) {
            result = true;
        } else if (!(object instanceof AbstractDataSourceIdentity)) {
            result = false;
        } else {
            AbstractDataSourceIdentity identity = (AbstractDataSourceIdentity) object;
            // Ids are compared first. A channel and a recording that share id 7 still differ,
            // because their types "channel" and "recording" differ. A null type equals only
            // another null type.
            if (getContentId() != identity.getContentId()) {
                result = false;
            } else if (getContentType() != null ? !getContentType().equals(identity.getContentType()) :
                    identity.getContentType() != null) {
                result = false;
            } else {
                result = true;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Matches equals: id 5 with a null type hashes to 31*5+0 = 155.
        int result = getContentId();
        result = 31 * result + (getContentType() != null ? getContentType().hashCode() : 0);
        return result;
    }


}
