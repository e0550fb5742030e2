/*
 * EventBus delivers delete requests to this method on the main thread, going by its name.
 */
package com.calvezo.app.download.event;

public interface DownloadDeleteRequestedEventListener {
    void onEventMainThread(DownloadDeleteRequestedEvent event);
}
