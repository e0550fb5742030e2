/*
 * EventBus delivers deletion events to this method on the main thread, going by its name.
 */
package com.calvezo.app.download.event;

public interface DownloadDeletedListener {
    void onEventMainThread(DownloadDeletedEvent event);
}
