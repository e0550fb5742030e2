package com.calvezo.player;

/**
 * Makes a new plugin for each player fragment.
 */
public interface PlayerPluginFactory {

    /**
     * Takes no arguments; a plugin learns its fragment only through PlayerPlugin.onAttach.
     */
    PlayerPlugin create();
}
