/*
 * Phone layout of the theater: player fullscreen follows device orientation through
 * FullscreenOrientationHandler, which is active only between onResume and onPause. Entering
 * fullscreen locks the activity to sensor landscape, and leaving it locks portrait. The views
 * found in onViewCreated supply mInfoLayout for the base class and the player container that is
 * resized on fullscreen changes. One second after start, the movie is requested only if no
 * VideoInfoFragment is present.
 */
package com.calvezo.app.fragment.vod;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.calvezo.app.R;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.util.FullscreenOrientationHandler;
import com.calvezo.util.FragmentUtils;
import com.calvezo.view.AspectRatioFrameLayout;

import java.util.Set;

public class VideoTheaterMobileFragment
        extends VideoTheaterFragment
        implements FullscreenOrientationHandler.OnFullscreenOrientationChangedListener {
    private AspectRatioFrameLayout      mPlayerLayout;
    private FullscreenOrientationHandler mOrientationHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler calls back into onFullscreenOrientationChanged on this fragment.
        mOrientationHandler = new FullscreenOrientationHandler(getActivity(), this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set here because the base onFullscreenChanged dereferences mInfoLayout.
        mInfoLayout   = view.findViewById(R.id.preview_layout);
        mPlayerLayout = (AspectRatioFrameLayout) view.findViewById(R.id.player_layout);
    }

    @Override
    public void onStart() {
        super.onStart();
        View view = getView();
        if (view != null) {
            // After one second, if the fragment is still resumed and visible and its child
            // fragment manager holds no VideoInfoFragment, the movie is requested here.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isResumed() && isVisible()) {
                        Set<Fragment> infoFragments = FragmentUtils.getFilteredFragments(
                                getChildFragmentManager(),
                                VideoInfoFragment.class);
                        if (infoFragments.isEmpty()) {
                            requestMovie();
                        }
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mOrientationHandler.enable();
        // Brings the player in line with the orientation the device has on resume.
        setPlayerFullscreen(mOrientationHandler.isFullscreenOrientation());
    }

    @Override
    public void onPause() {
        super.onPause();
        mOrientationHandler.disable();
    }

    @Override
    protected void onFullscreenChanged(boolean isFullscreen) {
        super.onFullscreenChanged(isFullscreen);
        // Example: entering fullscreen requests SENSOR_LANDSCAPE and leaving it requests PORTRAIT.
        setOrientationLock(isFullscreen);
        mPlayerLayout.setFullscreen(isFullscreen);
    }

    @Override
    public void onFullscreenOrientationChanged(boolean isFullscreen) {
        setPlayerFullscreen(isFullscreen);
    }

    private void setOrientationLock(boolean isFullscreen) {
        getActivity().setRequestedOrientation(
                isFullscreen
                        ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void setPlayerFullscreen(boolean isFullscreen) {
        VideoPlayerFragment player = getPlayer();
        if (player != null) {
            player.setFullscreen(isFullscreen);
        }
    }
}
