/*
 * Wraps the blocking TV guide call in a RoboSpice request for one channel, which is fixed when the
 * request is built.
 */
package com.calvezo.app.api.contoller.recording.request;

import com.calvezo.app.api.contoller.recording.RecordingsController;
import com.calvezo.app.api.model.tvguide.Programme;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Loads one channel's TV guide.
 */
public class GetTvGuideRequest extends RetrofitSpiceRequest<Programme[], RecordingsController> {

    private final int mChannelId;

    public GetTvGuideRequest(int channelId) {
        super(Programme[].class, RecordingsController.class);
        mChannelId = channelId;
    }

    @Override
    public Programme[] loadDataFromNetwork() throws Exception {
        // The server's array comes back as is; nothing here sorts or filters it.
        return getService().getTvGuide(mChannelId);
    }
}
