/*
 * Checked exception for a failed download, carrying only a message.
 */
package com.calvezo.app.download.exception;

/**
 * A download failed; the message is shown to the user.
 */
public class DownloadException extends Exception {
    public DownloadException(String message) {
        super(message);
    }
}
