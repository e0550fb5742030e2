/*
 * Sets the spice service to VodApiService right after the base onCreate, before subclasses issue
 * requests.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;

import com.calvezo.app.api.service.VodApiService;

/**
 * A VodRoboFragment whose requests go through VodApiService.
 */
public abstract class VideoRoboFragment extends VodRoboFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSpiceService(VodApiService.class);
    }
}
