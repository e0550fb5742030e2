/*
 * Contract for items the download manager accepts: source URL, destination file path and a numeric
 * id.
 */
package com.calvezo.app.download.model;

/**
 * Something {@link com.calvezo.app.download.controller.DownloadManager} can download.
 */
public interface Downloadable {
    String getDownloadUrl();

    /**
     * @return absolute path of the destination file.
     */
    String getDownloadPath();

    long getDownloadId();
}
