/*
 * Identifies a channel by its id under the content type "channel", so it never equals a movie or
 * recording identity that has the same id.
 */
package com.calvezo.app.source.identity;

import com.calvezo.app.api.model.channel.Channel;

/**
 * Data source identity for channel.
 */
public class ChannelDataSourceIdentity extends AbstractDataSourceIdentity {

    public static final String CONTENT_TYPE = "channel";

    public ChannelDataSourceIdentity(Channel channel) {
        super(channel.getId());
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE;
    }
}
