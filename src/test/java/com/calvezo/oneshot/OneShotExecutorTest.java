/*
 * Checks that OneShotExecutor runs an action only once for each pair of file and key, across new
 * executor instances. execute returns false when it ran the action and true when it skipped it.
 * mAction counts its calls in mRuns.
 */
package com.calvezo.oneshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OneShotExecutorTest {

    private int mRuns;

    private final Callable<Void> mAction = new Callable<Void>() {
        @Override
        public Void call() {
            mRuns++;
            return null;
        }
    };

    @Test
    public void runsEachKeyOnceAndThenLetsTheCallerGoOn() {
        Context context = RuntimeEnvironment.getApplication();

        // First use of this file and key runs the action and returns false.
        assertFalse(new OneShotExecutor(context).execute(mAction, "dvr_download", "notice"));
        assertEquals(1, mRuns);
        // remembered in preferences: a new executor neither runs it again nor stops the caller
        assertTrue(new OneShotExecutor(context).execute(mAction, "dvr_download", "notice"));
        assertEquals(1, mRuns);
        // another key, or the same key in another file, runs once more
        assertFalse(new OneShotExecutor(context).execute(mAction, "dvr_download", "notice2"));
        // The same key in another file runs the action once more, bringing mRuns to 3.
        assertFalse(new OneShotExecutor(context).execute(mAction, "download_service", "notice"));
        assertEquals(3, mRuns);
    }
}
