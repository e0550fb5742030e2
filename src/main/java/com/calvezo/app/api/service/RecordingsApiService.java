/*
 * On creation, registers the recordings Retrofit interface after the parent setup, and names
 * recordings as its controller cache directory.
 */
package com.calvezo.app.api.service;

import com.calvezo.app.api.contoller.recording.RecordingsController;

/**
 * Spice service running the recordings requests.
 */
public class RecordingsApiService extends DefaultApiService {

    @Override
    public void onCreate() {
        super.onCreate();
        addRetrofitInterface(RecordingsController.class);
    }

    @Override
    protected String getControllerCacheDir() {
        return "recordings";
    }
}
