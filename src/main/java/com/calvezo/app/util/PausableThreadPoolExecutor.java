/*
 * Thread pool whose workers block in beforeExecute while a shared paused flag is set. pause sets
 * the flag. resume clears it and wakes every waiting worker. One lock and its condition guard the
 * flag, so a worker checking it cannot miss a resume between the check and the wait. Tasks
 * submitted while paused still enter the work queue as usual.
 */
package com.calvezo.app.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Thread pool that can be paused: while paused, a worker about to run a task waits until
 * {@link #resume()} is called. Queued tasks are kept, not dropped.
 */
public class PausableThreadPoolExecutor extends ThreadPoolExecutor {
    private final ReentrantLock mPauseLock = new ReentrantLock();
    private final Condition mUnpaused = mPauseLock.newCondition();
    private boolean mPaused;

    public PausableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                                      TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    @Override
    protected void beforeExecute(Thread thread, Runnable runnable) {
        super.beforeExecute(thread, runnable);
        mPauseLock.lock();
        try {
            // A loop rather than one wait handles spurious wakeups, and also a pause called again
            // before the woken worker gets the lock back.
            while (mPaused) {
                mUnpaused.await();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt status that await cleared; beforeExecute then returns
            // normally, so the task runs without further waiting.
            thread.interrupt();
        } finally {
            mPauseLock.unlock();
        }
    }

    public void pause() {
        mPauseLock.lock();
        try {
            mPaused = true;
        } finally {
            mPauseLock.unlock();
        }
    }

    public void resume() {
        mPauseLock.lock();
        try {
            mPaused = false;
            // signalAll rather than signal, because every paused worker waits on this one
            // condition and all of them must go on.
            mUnpaused.signalAll();
        } finally {
            mPauseLock.unlock();
        }
    }
}
