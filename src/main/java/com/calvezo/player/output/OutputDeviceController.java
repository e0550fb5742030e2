package com.calvezo.player.output;

/**
 * The controller an output device plugin keeps for its routes. No members are needed yet.
 */
public interface OutputDeviceController {
}
