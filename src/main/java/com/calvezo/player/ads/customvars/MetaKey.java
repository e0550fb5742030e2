/*
 * Plain enum with no fields; each constant is identified by its name alone.
 */
package com.calvezo.player.ads.customvars;

/**
 * Keys of the custom vars sent with ad requests. A key A_B fills the placeholder {ab} of a
 * template (see CustomVarsUtils).
 */
public enum MetaKey {
    CONTENT_ID,
    TITLE,
    QUALITY,
    DURATION
}
