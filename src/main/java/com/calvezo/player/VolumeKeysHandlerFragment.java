/*
 * Headless fragment whose only work is in onActivityCreated. There it points the activity's volume
 * control at STREAM_MUSIC; nothing here resets it afterwards.
 */
package com.calvezo.player;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Headless fragment that makes the volume keys of its activity set the media volume.
 */
public class VolumeKeysHandlerFragment extends Fragment {

    public static final String TAG = VolumeKeysHandlerFragment.class.getName();

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
}
