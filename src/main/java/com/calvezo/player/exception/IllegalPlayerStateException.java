/*
 * Checked exception, so callers must handle a command issued while no player or source is present.
 */
package com.calvezo.player.exception;

/**
 * A player command given while no player or source is there to take it.
 */
public class IllegalPlayerStateException extends Exception {

    public IllegalPlayerStateException(final String message) {
        super(message);
    }
}
