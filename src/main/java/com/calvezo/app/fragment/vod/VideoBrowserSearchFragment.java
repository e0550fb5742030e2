/*
 * Shows the search results for the term and genre in the arguments, with the term as the title
 * once the activity exists.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvezo.app.R;

/**
 * The videos found for the term searched; the term is the title.
 */
public class VideoBrowserSearchFragment extends VideoBrowserFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added on first creation only; a restored fragment keeps its restored child.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.browser_content, VideoListFragment.Factory.search(getTerm(), getGenre()))
                    .commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_browser, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The term is read from the arguments each time, so the title is set again after
        // recreation.
        setTitle(getTerm());
    }

    private String getTerm() {
        // Null when the arguments lack Argument.TERM.
        return getArguments().getString(Argument.TERM);
    }
}
