/*
 * Identifies a recording under the content type "recording". It can be built from a raw id or from
 * a Recording, and both give equal identities for the same id.
 */
package com.calvezo.app.source.identity;

import com.calvezo.app.api.model.recording.Recording;

/**
 * Data source identity for recording.
 */
public class RecordingDataSourceIdentity extends AbstractDataSourceIdentity {

    public static final String CONTENT_TYPE = "recording";

    public RecordingDataSourceIdentity(int id) {
        super(id);
    }

    public RecordingDataSourceIdentity(Recording recording) {
        this(recording.getId());
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE;
    }
}
