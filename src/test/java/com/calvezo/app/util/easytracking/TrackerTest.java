/*
 * Checks the analytics start path: a per-test Backend serves settings, API.init loads them and
 * TrackerParameterLoader reads them. EasyTracker then sends hits that AnalyticsService collects.
 * startAndTrack keeps only the hits added after its own start, so several starts within one test
 * do not mix. tearDown closes the API session and stops the backend so that the next test's init
 * starts fresh.
 */
package com.calvezo.app.util.easytracking;

import android.content.Context;

import com.calvezo.app.api.API;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import standin.analytics.AnalyticsService;
import standin.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The analytics tracker as MainActivity.initGoogleTracker starts it (TrackerParameterLoader,
 * after the backend's init), and the loader's lookups.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    private Backend mBackend;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mBackend = Backend.start();
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        API.getInstance().closeSession();
        mBackend.stop();
    }

    private TrackerParameterLoader initWithSettings(String settings) {
        // With null the backend keeps its default settings, whose tracking id the first test
        // expects.
        if (settings != null) {
            mBackend.set("settings", new JsonParser().parse(settings));
        }
        API.getInstance().init();
        return new TrackerParameterLoader(mContext);
    }

    /** Starts the tracker, reports a recording shown and returns the hits that reached the service. */
    private List<Map<String, String>> startAndTrack(ParameterLoader loader) {
        // The hit count before start marks where this call's hits begin in the shared list.
        int before = AnalyticsService.getHits().size();
        EasyTracker.getTracker().start(loader);
        EasyTracker.getTracker().trackEvent("Recordings", "Show", "501", -1);
        List<Map<String, String>> hits = AnalyticsService.getHits();
        // The sublist is a view over the service's list, read right away by the caller.
        return hits.subList(before, hits.size());
    }

    @Test
    public void trackerStartsWithTheBackendsKey() {
        List<Map<String, String>> hits = startAndTrack(initWithSettings(null));
        assertEquals(1, hits.size());
        assertEquals("UA-0000000-1", hits.get(0).get("account"));
        assertEquals("event", hits.get(0).get("type"));
        assertEquals("Show", hits.get(0).get("action"));
        assertEquals("501", hits.get(0).get("label"));
        // An event value of -1 leaves the value field out of the hit.
        assertFalse(hits.get(0).containsKey("value"));
    }

    @Test
    public void withoutKeyTheTrackerStaysOff() {
        // Settings with no ga_api_key at all, or one set to "", leave the tracker off: no hits are
        // sent.
        assertTrue(startAndTrack(initWithSettings("{\"channel_play\": 1}")).isEmpty());
        assertTrue(startAndTrack(initWithSettings("{\"ga_api_key\": \"\"}")).isEmpty());
    }

    @Test
    public void loaderLookupsAndDefaults() {
        TrackerParameterLoader loader = initWithSettings("{\"ga_api_key\": \"UA-2\"}");
        // The key comes from the backend settings. A name the loader does not know gives null,
        // false or the default passed in (7). ga_sampleRate returns 100, not the default 5.
        assertEquals("UA-2", loader.getString("ga_api_key"));
        assertEquals("CalveZo TV", loader.getString("app_name"));
        assertNull(loader.getString("no_such_parameter"));
        assertFalse(loader.getBoolean("ga_dryRun"));
        assertTrue(loader.getBoolean("abc_config_closeDialogWhenTouchOutside"));
        assertFalse(loader.getBoolean("no_such_parameter"));
        assertEquals(100, loader.getInt("ga_sampleRate", 5));
        assertEquals(7, loader.getInt("no_such_parameter", 7));
    }

    /**
     * Builds a loader with a fixed id and a chosen dry-run flag and sample rate, with no backend
     * involved.
     */
    private static ParameterLoader loader(final boolean dryRun, final int sampleRate) {
        return new ParameterLoader() {
            @Override
            public String getString(String key) {
                return "ga_api_key".equals(key) ? "UA-3" : null;
            }

            @Override
            public boolean getBoolean(String key) {
                return "ga_dryRun".equals(key) && dryRun;
            }

            @Override
            public int getInt(String key, int defaultValue) {
                return "ga_sampleRate".equals(key) ? sampleRate : defaultValue;
            }
        };
    }

    @Test
    public void dryRunAndSampleRateKeepHitsBack() {
        // A dry run sends nothing and so does a sample rate of 0; only a rate of 100 with dry run
        // off lets the hit through.
        assertTrue(startAndTrack(loader(true, 100)).isEmpty());
        assertTrue(startAndTrack(loader(false, 0)).isEmpty());
        assertEquals("UA-3", startAndTrack(loader(false, 100)).get(0).get("account"));
    }
}
