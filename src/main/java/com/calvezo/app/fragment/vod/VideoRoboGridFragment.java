/*
 * Grid fragment base that, on creation, points its spice requests at the VOD API service.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;

import com.calvezo.app.api.service.VodApiService;
import com.calvezo.app.fragment.RoboGridFragment;

public class VideoRoboGridFragment extends RoboGridFragment {

    public VideoRoboGridFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSpiceService(VodApiService.class);
    }
}
