/*
 * Runs the VOD requests through a rest adapter factory whose server URL is the default one with
 * /vod appended, so every VodController path resolves under it. The controller is registered on
 * creation, and its cache directory is vod.
 */
package com.calvezo.app.api.service;

import android.content.Context;

import com.calvezo.app.api.adapter.DefaultRestAdapterFactory;
import com.calvezo.app.api.contoller.vod.VodController;

/**
 * Spice service running the video-on-demand requests against <home>/api/vod.
 */
public class VodApiService extends AbstractApiService {

    public VodApiService() {
        super(new VodRestAdapterFactory());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        addRetrofitInterface(VodController.class);
    }

    @Override
    protected String getControllerCacheDir() {
        return "vod";
    }

    private static final class VodRestAdapterFactory extends DefaultRestAdapterFactory {
        @Override
        public String getDefaultServerUrl(Context context) {
            // Appends without a separator check, so a default ending in /api becomes /api/vod.
            return super.getDefaultServerUrl(context) + "/vod";
        }
    }
}
