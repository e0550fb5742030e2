package com.calvezo.player.mediaplayer360.output;

import com.calvezo.player.output.OutputDeviceController;

/**
 * Controller of this device's own screen for 360 videos.
 */
public class MediaPlayer360OutputDeviceController implements OutputDeviceController {
}
