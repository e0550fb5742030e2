/*
 * The same fragment is passed on attach and again on detach, so one plugin can hook into it and
 * later unhook from it.
 */
package com.calvezo.player;

/**
 * Extension of a player fragment, attached for the fragment's lifetime.
 */
public interface PlayerPlugin {

    void onAttach(VideoPlayerFragment fragment);

    void onDetach(VideoPlayerFragment fragment);
}
