/*
 * Base handler thread whose subclasses all reach one static, fair semaphore through getSemaphore.
 * The permit count never goes above one, because release hands the permit back only when none is
 * free. Waiting threads can be released early by interrupting them.
 */
package com.calvezo.player.core;

import android.os.HandlerThread;

import java.util.concurrent.Semaphore;

/**
 * Handler thread whose instances share one binary semaphore, so the open of a new player waits
 * until the release of the previous one has finished.
 */
public abstract class AbstractHandlerThreadSync extends HandlerThread {

    private static final SyncSemaphore sSemaphore = new SyncSemaphore();

    public AbstractHandlerThreadSync(final String name, final int priority) {
        super(name, priority);
    }

    protected SyncSemaphore getSemaphore() {
        return sSemaphore;
    }

    protected static final class SyncSemaphore extends Semaphore {

        SyncSemaphore() {
            // One permit, fair, so waiting threads get it in the order they arrived.
            super(1, true);
        }

        /** Binary: a release while the permit is free does nothing. */
        @Override
        public synchronized void release() {
            // Example: after one acquire, two release calls leave one permit, not two.
            if (availablePermits() == 0) {
                super.release();
            }
        }

        /** Interrupts the threads waiting for the permit. */
        public void interruptWaitingThreads() {
            for (final Thread thread : getQueuedThreads()) {
                // Each interrupted thread leaves acquire with an InterruptedException instead of
                // taking the permit.
                thread.interrupt();
            }
        }
    }
}
