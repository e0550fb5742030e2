/*
 * Shared base for the recordings screen. It links the player's fullscreen state to the activity's
 * action bar and drawer, and closes the player when its recording is deleted. Subclasses create
 * mRecordingsListFragment and mVideoPlayerFragment. The fullscreen listener is added in onStart
 * and removed in onStop, so events arrive only while the fragment is started.
 */
package com.calvezo.app.fragment.recording;

import android.support.v4.app.Fragment;

import com.calvezo.app.activity.helper.ActivityUiController;
import com.calvezo.app.adapter.recording.RecordingsAdapter;
import com.calvezo.app.api.model.recording.Recording;
import com.calvezo.app.source.identity.RecordingDataSourceIdentity;
import com.calvezo.app.util.easytracking.EasyTracker;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.overlay.event.OverlayControllerEvent;
import com.calvezo.player.controller.overlay.event.OverlayControllerEventListener;
import com.calvezo.player.source.DataSource;

/**
 * Base of the recordings screen: a recordings list and a player. Subclasses lay them out and
 * call super when fullscreen changes.
 */
public abstract class AbstractRecordingsFragment extends Fragment implements OverlayControllerEventListener.FullscreenChanged {

    protected RecordingsListFragment mRecordingsListFragment;
    protected VideoPlayerFragment mVideoPlayerFragment;

    private ActivityUiController mActivityUiController;

    /**
     * @return true when the fragment consumed Back
     */
    public abstract boolean onBackPressed();

    @Override
    public void onStart() {
        super.onStart();
        // The player must be assigned before onStart, or no fullscreen events are received until
        // the next start.
        if (mVideoPlayerFragment != null) {
            mVideoPlayerFragment.addListener(this);
        }
    }

    @Override
    public void onStop() {
        if (mVideoPlayerFragment != null) {
            mVideoPlayerFragment.removeListener(this);
        }
        super.onStop();
    }

    /**
     * In fullscreen the action bar is hidden and the drawer locked.
     */
    @Override
    public void onEventMainThread(OverlayControllerEvent.FullscreenChanged event) {
        // Both follow the same flag, so leaving fullscreen shows the bar and unlocks the drawer
        // again.
        getActivityUiController().setActionBarVisibility(!event.isFullscreen());
        getActivityUiController().lockDrawer(event.isFullscreen());
    }

    protected void googleSendShowRecording(int recordingId) {
        EasyTracker.getTracker().trackEvent("Recordings", "Show", String.valueOf(recordingId), -1);
    }

    protected ActivityUiController getActivityUiController() {
        // Created on first use and kept, so it is bound to the activity present at that first
        // call.
        if (mActivityUiController == null) {
            mActivityUiController = new ActivityUiController(getActivity());
        }
        return mActivityUiController;
    }

    /**
     * Closes the player when the recording it plays is deleted.
     */
    protected class ActiveRecordingDeletedListener implements RecordingsAdapter.RecordingDeletedListener {

        @Override
        public void onRecordingDeleted(Recording recording) {
            // Reads the player at call time; with no player or no source, nothing happens.
            DataSource dataSource = mVideoPlayerFragment == null ? null : mVideoPlayerFragment.getDataSource();
            // The check uses equals on an identity built from the deleted recording, so a player
            // showing another recording stays open.
            if (dataSource != null && new RecordingDataSourceIdentity(recording).equals(dataSource.getIdentity())) {
                mVideoPlayerFragment.close();
            }
        }
    }
}
