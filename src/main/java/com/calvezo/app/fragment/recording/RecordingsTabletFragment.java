/*
 * Tablet recordings screen that puts a recordings list and a video player side by side as child
 * fragments, forced to landscape. Clicking a list row opens that recording in the player, unless
 * it is not recorded yet or is deleted. When the player goes fullscreen the list container is
 * hidden, and a back press leaves fullscreen. The child fragments are stored in the inherited
 * mRecordingsListFragment and mVideoPlayerFragment fields, which the listeners and the back and
 * fullscreen handlers read later.
 */
package com.calvezo.app.fragment.recording;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.calvezo.app.R;
import com.calvezo.app.api.model.recording.Recording;
import com.calvezo.app.source.factory.RecordingDataSourceFactory;
import com.calvezo.app.statistics.event.MediaEvent;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.overlay.event.OverlayControllerEvent;
import com.calvezo.player.source.DataSource;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

public final class RecordingsTabletFragment extends AbstractRecordingsFragment {

    private static final String TAG = Log.makeLogTag(RecordingsTabletFragment.class);

    /**
     * Container of the list fragment, kept so it can be hidden while the player is fullscreen.
     */
    private View mRecordingsListLayout;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The child fragments are added before onCreateView runs. Their containers come from
        // fragment_recordings, which is inflated in onCreateView. On re-creation they replace the
        // restored ones, so each container keeps one.
        setupNestedFragments();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sensor landscape lets the screen turn to either landscape side but never to portrait.
        this.getActivityUiController().setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_recordings, container, false);

        mRecordingsListLayout = view.findViewById(R.id.recordings_list_layout);

        return view;
    }

    private void setupNestedFragments() {
        mRecordingsListFragment = new RecordingsListFragment();
        mVideoPlayerFragment = new VideoPlayerFragment();

        mRecordingsListFragment.setItemClickListener(new RecordingClickListener());
        mRecordingsListFragment.setRecordingDeletedListener(new ActiveRecordingDeletedListener());

        this.getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.recordings_list_layout, mRecordingsListFragment)
                .replace(R.id.player_layout, mVideoPlayerFragment)
                .commit();
    }

    /**
     * Returns true only when the press is used to leave fullscreen; false lets the caller handle
     * the press as usual.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = false;

        if (mVideoPlayerFragment != null) {
            if (mVideoPlayerFragment.isFullscreen()) {
                mVideoPlayerFragment.setFullscreen(false);
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public void onEventMainThread(final OverlayControllerEvent.FullscreenChanged event) {
        super.onEventMainThread(event);

        // GONE rather than INVISIBLE gives the list's space to the player, and VISIBLE brings the
        // list back on exit.
        int visibility = event.isFullscreen() ? View.GONE : View.VISIBLE;
        mRecordingsListLayout.setVisibility(visibility);
    }


    private class RecordingClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // Position 0 never opens anything; only positions from 1 are looked up as recordings.
            if (position == 0) {

                return;
            }

            // The lookup can yield null, and a null recording falls through both checks below into
            // the open branch.
            final Recording recording = mRecordingsListFragment.getRecordingByListItemPosition(position);
            // check that recording is actually recorded
            if (recording != null && !recording.getStatus().equals(Recording.Status.RECORDED)) {
                // it's not worth opening, but we have to notify user about it.
                Toast.makeText(getActivity(), R.string.recordings_notrecorded, Toast.LENGTH_SHORT).show();
            } else if (recording != null && recording.isDeleted()) {
                // recording has been already deleted, notify user about it
                Toast.makeText(getActivity(), R.string.recordings_deleted, Toast.LENGTH_SHORT).show();
            } else {
                // A null recording also reaches the factory and the RecordingOpen event; only the
                // analytics call below checks for null.
                final DataSource dataSource = new RecordingDataSourceFactory().create(recording);
                try {
                    // Ads are switched off before open, so the source starts without them.
                    mVideoPlayerFragment.setAdsEnabled(false);
                    mVideoPlayerFragment.open(dataSource);
                    if (recording != null) {
                        googleSendShowRecording(recording.getId());
                    }
                    // Posted only after open returns, so if open throws IllegalArgumentException
                    // neither analytics nor this event is sent.
                    EventBus.getDefault().post(new MediaEvent.MediaOpen.RecordingOpen(recording));

                } catch (final IllegalArgumentException e) {
                    // sometimes it's possible that no video streams supplied
                    Log.w(TAG, "Cannot find any valid video streams.", e);
                }
            }
        }
    }
}
