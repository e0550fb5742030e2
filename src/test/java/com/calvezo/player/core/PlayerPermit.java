/*
 * Gets the players' shared semaphore through an empty anonymous subclass and sets it back to one
 * free permit.
 */
package com.calvezo.player.core;

/**
 * Players share one permit across the test run, and a test's activity may be left undestroyed with
 * its player open: tests that open players start with the permit free.
 */
public final class PlayerPermit {

    private PlayerPermit() {
    }

    public static void free() {
        final AbstractHandlerThreadSync.SyncSemaphore permit = new AbstractHandlerThreadSync("permit", 0) {
        }.getSemaphore();
        // Draining and then releasing leaves exactly one permit, whatever count was left before.
        permit.drainPermits();
        permit.release();
    }
}
