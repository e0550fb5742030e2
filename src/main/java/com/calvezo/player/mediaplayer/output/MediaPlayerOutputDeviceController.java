package com.calvezo.player.mediaplayer.output;

import com.calvezo.player.output.OutputDeviceController;

/**
 * Controller of this device's own screen and speakers.
 */
public class MediaPlayerOutputDeviceController implements OutputDeviceController {
}
