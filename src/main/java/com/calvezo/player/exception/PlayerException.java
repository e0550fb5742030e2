/*
 * Unchecked player error that holds the what and extra codes and a string resource id for the
 * message to show.
 */
package com.calvezo.player.exception;

import com.calvezo.player.R;

/**
 * Error of a player, carrying the resource id of the message to show and, for a media engine
 * error, its what/extra codes.
 */
public class PlayerException extends RuntimeException {

    private final int mWhat;

    private final int mExtra;

    private final int mMessageResId;

    public PlayerException(final int messageResId) {
        // Zero codes mean there is no engine error; the message then reads what=0, extra=0.
        this(0, 0, messageResId);
    }

    public PlayerException(final Throwable cause) {
        // Wrapping a cause also sets zero codes and the media_error_unknown message, and keeps the
        // cause, whose toString becomes the exception message.
        super(cause);
        mWhat = 0;
        mExtra = 0;
        mMessageResId = R.string.media_error_unknown;
    }

    public PlayerException(final int what, final int extra, final int messageResId) {
        super("what=" + what + ", extra=" + extra);
        mWhat = what;
        mExtra = extra;
        mMessageResId = messageResId;
    }

    public int getWhat() {
        return mWhat;
    }

    public int getExtra() {
        return mExtra;
    }

    public int getMessageResId() {
        return mMessageResId;
    }
}
