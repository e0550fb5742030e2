/*
 * Binds the guide's play and manage actions to the MainActivity singleton: a channel plays through
 * its playChannel, a recording opens in its player fragment with ads off, and managing opens
 * RecordingsActivity. Create it with newInstance, since the base class reads the channel id from
 * the arguments in onCreate.
 */
package com.calvezo.app.fragment.tvguide;

import android.content.Intent;
import android.os.Bundle;

import com.calvezo.app.activity.MainActivity;
import com.calvezo.app.activity.RecordingsActivity;
import com.calvezo.app.api.model.recording.Recording;
import com.calvezo.app.source.factory.RecordingDataSourceFactory;
import com.calvezo.app.statistics.event.MediaEvent;
import com.calvezo.player.VideoPlayerFragment;

import de.greenrobot.event.EventBus;

/**
 * The TV guide in the main screen (MainActivity.showTvGuide): it plays in the main screen's
 * player, and the recordings screen manages a programme's recording.
 */
public class TvGuideFragment extends AbstractTvGuideFragment {

    public static TvGuideFragment newInstance(int channelId) {
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_CHANNEL_ID, channelId);
        TvGuideFragment fragment = new TvGuideFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onPlayChannel(int channelId) {
        MainActivity.getInstance().playChannel(channelId);
    }

    @Override
    public void onPlayRecording(Recording recording) {
        VideoPlayerFragment player = MainActivity.getInstance().getPlayerFragment();
        player.setAdsEnabled(false);
        player.open(new RecordingDataSourceFactory().create(recording));
        // Posted once the player has been told to open the source, so other components hear of the
        // recording through the default EventBus.
        EventBus.getDefault().post(new MediaEvent.MediaOpen.RecordingOpen(recording));
    }

    @Override
    public void onManageRecording(Recording recording) {
        // Opens the recordings screen as a whole; the recording given is not passed to it.
        startActivity(new Intent(getActivity(), RecordingsActivity.class));
    }
}
