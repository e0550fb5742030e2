/*
 * Wraps another player and runs its commands (open, play, pause, seekTo, release) on its own
 * background looper thread, while the queries call the wrapped player directly on the caller's
 * thread. Commands submitted before the looper is ready are queued and sent in order once it is
 * prepared; after release or quit, new submissions are dropped. An exception thrown by a command
 * is posted as a PlayerEvent.Error instead of stopping the thread. open and release take a permit
 * from the base class semaphore before calling the wrapped player. release runs under a
 * main-thread watchdog that stops the thread if the wrapped release has not returned within 10
 * seconds.
 */
package com.calvezo.player.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.View;

import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.exception.PlayerException;
import com.calvezo.player.source.DataSource;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Proxy player to execute API calls directly from Player Thread.
 */
public class ThreadPlayer extends AbstractHandlerThreadSync implements Handler.Callback, Player {

    private static final String TAG = "PlayerWorkerThread";

    /** Timeout to wait for deadlock in player's release method. */
    private static final int DEADLOCK_WAIT_TIMEOUT = 10000;

    private final Player mPlayer;

    private final EventBus mEventBus;

    /**
     * Holds tasks submitted before the looper exists; it is read and written only inside the
     * synchronized submit and onLooperPrepared.
     */
    private final Queue<Runnable> mRunnableQueue = new LinkedList<Runnable>();

    /**
     * Null until onLooperPrepared runs on the worker thread.
     */
    private Handler mHandler;

    private boolean mEnabled = true;

    public ThreadPlayer(final Player player, final EventBus eventBus) {
        super(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        mPlayer = player;
        mEventBus = eventBus;
        start();
    }

    /**
     * Synchronized with onLooperPrepared, so a task is either queued before the flush or sent
     * through the handler after it, and none is left behind in the queue.
     */
    protected synchronized void submit(Runnable runnable) {
        if (!mEnabled) {
            Log.w(TAG, "You cannot submit task when release command occurred!");
            return;
        }

        if (mHandler != null) {
            sendMessage(runnable);
        } else {
            mRunnableQueue.add(runnable);
        }
    }

    private void sendMessage(Runnable runnable) {
        if (mHandler != null) {
            // The runnable travels as the message object and is run by handleMessage on the worker
            // thread.
            mHandler.sendMessage(Message.obtain(mHandler, 0, runnable));
        }
    }

    @Override
    protected synchronized void onLooperPrepared() {
        super.onLooperPrepared();

        mHandler = new Handler(Looper.myLooper(), this);
        // The queue is drained in FIFO order, so early commands keep the order in which they were
        // submitted.
        while (!mRunnableQueue.isEmpty()) {
            sendMessage(mRunnableQueue.poll());
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only messages carrying a Runnable are run; returning true marks every message as
        // handled.
        if (msg.obj != null && msg.obj instanceof Runnable) {
            Runnable runnable = (Runnable) msg.obj;

            try {
                runnable.run();
            } catch (Exception e) {
                sendErrorEvent(e);
            }
        }

        return true;
    }

    private void sendErrorEvent(Throwable throwable) {
        Log.e(TAG, "Internal player exception", throwable);
        // Other throwables are wrapped in a PlayerException, so listeners always receive the same
        // error type.
        if (throwable instanceof PlayerException) {
            mEventBus.post(new PlayerEvent.Error((PlayerException) throwable));
        }
        else {
            mEventBus.post(new PlayerEvent.Error(new PlayerException(throwable)));
        }
    }

    @Override
    public void open(final DataSource dataSource) {
        // The permit is tried on the caller's thread; if it is not free now, the queued task
        // blocks for it on the worker thread instead.
        final boolean acquired = getSemaphore().tryAcquire();
        getSemaphore().interruptWaitingThreads();

        submit(new Runnable() {
            @Override
            public void run() {
                try {
                    getSemaphore().interruptWaitingThreads();
                    if (!acquired) {
                        getSemaphore().acquire();
                    }
                } catch (InterruptedException e) {
                    // An interrupt while waiting for the permit stops the worker thread and skips
                    // this open.
                    quit();
                    return;
                }

                try {
                    mPlayer.open(dataSource);
                } finally {
                    // The permit is released even if open throws; that exception then reaches
                    // handleMessage and becomes an error event.
                    getSemaphore().release();
                }
            }
        });
    }

    @Override
    public void play() {
        submit(new Runnable() {
            @Override
            public void run() {
                mPlayer.play();
            }
        });
    }

    @Override
    public boolean canPlay() {
        // Queries run on the caller's thread and are not queued behind pending commands.
        return mPlayer.canPlay();
    }

    @Override
    public void pause() {
        submit(new Runnable() {
            @Override
            public void run() {
                mPlayer.pause();
            }
        });
    }

    @Override
    public boolean canPause() {
        return mPlayer.canPause();
    }

    @Override
    public void release() {
        final boolean acquired = getSemaphore().tryAcquire();

        submit(new Runnable() {
            @Override
            public void run() {
                if (!acquired) {
                    // Waits uninterruptibly so an interrupt cannot skip the release.
                    getSemaphore().acquireUninterruptibly();
                }

                try {
                    releaseInternal();
                } finally {
                    // The thread is stopped whether or not the wrapped release throws.
                    stopThread();
                }
            }
        });
        // Set after submitting, so the release task itself is queued but any later command is
        // dropped.
        mEnabled = false;
    }

    private void releaseInternal() {
        /**
         * Set timeout mechanism to wait for deadlock in release
         * (only a few seconds and send quit signal).
         */
        final Handler releaseWatchdogHandler = new Handler(Looper.getMainLooper());
        // The watchdog is posted to the main looper, so it still runs while the worker thread is
        // stuck inside the wrapped release.
        releaseWatchdogHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Now do forced quit because release was idle more than 10 seconds.
                stopThread();
            }
        }, DEADLOCK_WAIT_TIMEOUT);

        mPlayer.release();
        // Passing null removes every pending callback, which cancels the watchdog once release
        // returns in time.
        releaseWatchdogHandler.removeCallbacksAndMessages(null);
    }

    private void stopThread() {
        // Returns the permit, stops the looper, then interrupts the thread to break any wait it is
        // blocked in.
        getSemaphore().release();
        quit();
        interrupt();
    }

    @Override
    public boolean quit() {
        mEnabled = false;
        // Pending messages are dropped, so commands still queued behind the quit never run.
        mHandler.removeCallbacksAndMessages(null);
        return super.quit();
    }

    @Override
    public void seekTo(final int position) {
        submit(new Runnable() {
            @Override
            public void run() {
                mPlayer.seekTo(position);
            }
        });
    }

    @Override
    public int getPosition() {
        return mPlayer.getPosition();
    }

    @Override
    public int getDuration() {
        return mPlayer.getDuration();
    }

    @Override
    public int getBufferedPercent() {
        return mPlayer.getBufferedPercent();
    }

    @Override
    public PlaybackState getPlaybackState() {
        return mPlayer.getPlaybackState();
    }

    @Override
    public void setPlaybackTimeline(final PlaybackTimeline playbackTimeline) {
        mPlayer.setPlaybackTimeline(playbackTimeline);
    }

    @Override
    public PlaybackTimeline getPlaybackTimeline() {
        return mPlayer.getPlaybackTimeline();
    }

    @Override
    public View getView() {
        return mPlayer.getView();
    }

    public Class<? extends Player> getPlayerClass() {
        // Returns the class of the wrapped player, not of this proxy.
        return mPlayer.getClass();
    }
}
