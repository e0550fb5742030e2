/*
 * Puts the featured video list of the browser's genre into the browser_content container of the
 * shared browser layout.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvezo.app.R;

/**
 * All featured videos of the genre (a section's "more").
 */
public class VideoBrowserFeaturedFragment extends VideoBrowserFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: after a restore the child fragment manager brings the list back
        // itself, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.browser_content, VideoListFragment.Factory.featured(getGenre()))
                    .commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_browser, container, false);
    }
}
