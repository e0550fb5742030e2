/*
 * EventBus delivers state changes to this method on the main thread, going by its name.
 */
package com.calvezo.app.download.event;

public interface DownloadStateChangedListener {
    void onEventMainThread(DownloadStateChangedEvent event);
}
