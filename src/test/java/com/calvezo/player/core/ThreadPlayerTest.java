package com.calvezo.player.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Commands of a ThreadPlayer run on its worker in order, and players take turns through one
 * permit: an open waits for the previous player's release.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreadPlayerTest {

    /**
     * Workers append from their own threads while the test thread reads, hence a copy-on-write
     * list.
     */
    private final List<String> mCalls = new CopyOnWriteArrayList<>();
    /**
     * Counted down once a blocking recorder has entered release on its worker.
     */
    private final CountDownLatch mReleasing = new CountDownLatch(1);
    /**
     * The test counts this down to let the blocked release return.
     */
    private final CountDownLatch mUnblock = new CountDownLatch(1);

    /** Players of other test classes are released asynchronously: start with the permit free. */
    @Before
    public void freeThePermit() {
        PlayerPermit.free();
    }

    @Test
    public void commandsRunInSubmissionOrderAndNoneAfterRelease() throws Exception {
        // An empty suffix records bare method names.
        final ThreadPlayer player = new ThreadPlayer(recorder("", false), new EventBus());
        player.open(null);
        player.play();
        player.pause();
        player.seekTo(5000);
        player.release();
        // Submitted after release, this call never reaches the player.
        player.play();
        // Waits up to 5 s for the worker to finish before the recorded calls are compared.
        player.join(5000);

        assertEquals(Arrays.asList("open", "play", "pause", "seekTo", "release"), mCalls);
    }

    @Test
    public void openWaitsForThePreviousRelease() throws Exception {
        final ThreadPlayer first = new ThreadPlayer(recorder("1", true), new EventBus());
        first.open(null);
        // The first player's release blocks on its worker and keeps the permit held.
        first.release();
        assertTrue(mReleasing.await(20, TimeUnit.SECONDS));

        final ThreadPlayer second = new ThreadPlayer(recorder("2", false), new EventBus());
        second.open(null);
        // 200 ms gives the second worker time to open if it could; it must still be waiting.
        Thread.sleep(200);
        assertFalse(mCalls.contains("open2"));

        mUnblock.countDown();
        awaitCall("open2");
        // "released1" is only recorded after the block lifts, so it must come before "open2".
        assertTrue(mCalls.indexOf("released1") < mCalls.indexOf("open2"));
        second.release();
        second.join(5000);
    }

    @Test
    public void aReleaseStuckForTenSecondsLetsTheNextPlayerOpen() throws Exception {
        final ThreadPlayer first = new ThreadPlayer(recorder("1", true), new EventBus());
        first.open(null);
        first.release();
        assertTrue(mReleasing.await(20, TimeUnit.SECONDS));
        final ThreadPlayer second = new ThreadPlayer(recorder("2", false), new EventBus());
        second.open(null);

        // The watchdog runs on the main thread, which the stuck worker does not block.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The second player opens even though the first release is still blocked.
        awaitCall("open2");
        // Unblocking lets the first worker finish, so its join returns.
        mUnblock.countDown();
        second.release();
        second.join(5000);
        first.join(5000);
    }

    private void awaitCall(String call) throws InterruptedException {
        // Polls every 10 ms, up to 500 times, about 5 s in all.
        for (int i = 0; i < 500 && !mCalls.contains(call); i++) {
            Thread.sleep(10);
        }
        assertTrue(call + " not called: " + mCalls, mCalls.contains(call));
    }

    /** A player recording its calls; a blocking one holds its release until unblocked. */
    private Player recorder(final String name, final boolean blockRelease) {
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[]{Player.class},
                (proxy, method, args) -> {
                    // Each call is recorded as the method name plus the suffix, for example
                    // "open1", and returns null.
                    mCalls.add(method.getName() + name);
                    if (blockRelease && method.getName().equals("release")) {
                        mReleasing.countDown();
                        try {
                            mUnblock.await();
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag, which await clears when it throws.
                            Thread.currentThread().interrupt();
                        }
                        mCalls.add("released" + name);
                    }
                    return null;
                });
    }
}
