package com.calvezo.player.controller;

/**
 * A part of the player that follows its bus; the player fragment destroys it with itself.
 */
public interface Controller {

    /**
     * Unregisters from the bus and frees what the controller holds.
     */
    void destroy();
}
