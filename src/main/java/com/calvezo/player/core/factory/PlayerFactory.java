/*
 * Single-method factory that produces the player for one output device and source.
 */
package com.calvezo.player.core.factory;

import com.calvezo.player.core.Player;

/**
 * Creates the player of one output device for one data source.
 */
public interface PlayerFactory {

    Player createPlayer();
}
