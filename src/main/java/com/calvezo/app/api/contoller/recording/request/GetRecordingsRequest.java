/*
 * Runs the recordings call on a RoboSpice worker and merges the recordings stored on the device
 * into the server list before returning it.
 */
package com.calvezo.app.api.contoller.recording.request;

import com.calvezo.app.api.contoller.recording.RecordingsController;
import com.calvezo.app.api.model.recording.Recording;
import com.calvezo.app.api.model.recording.RecordingsInfo;
import com.calvezo.app.database.repository.RecordingsRepository;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.util.List;

/**
 * Loads the user's recordings from the server and adds the ones kept only on this device (see
 * RecordingsDeleteHandler); where the server still lists one, the device copy takes its place.
 */
public class GetRecordingsRequest extends RetrofitSpiceRequest<RecordingsInfo, RecordingsController> {

    /**
     * Declares the result type and the Retrofit interface that getService builds.
     */
    public GetRecordingsRequest() {
        super(RecordingsInfo.class, RecordingsController.class);
    }

    @Override
    public RecordingsInfo loadDataFromNetwork() throws Exception {
        // Blocks on the spice thread. A network or HTTP error leaves as the thrown exception.
        RecordingsInfo recordingsInfo = getService().getRecordings();
        List<Recording> recordings = recordingsInfo.getRecordings();
        // A null list is returned as it came, so the device recordings are not added.
        if (recordings != null) {
            for (Recording local : new RecordingsRepository().getLocalRecordings()) {
                // indexOf matches through Recording.equals. For example, if local equals the
                // server's third item, index 2 is replaced; with no match, local goes at the end.
                int index = recordings.indexOf(local);
                if (index < 0) {
                    recordings.add(local);
                } else {
                    recordings.set(index, local);
                }
            }
        }
        return recordingsInfo;
    }
}
