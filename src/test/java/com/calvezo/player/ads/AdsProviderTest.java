/*
 * Tests of AdsProvider against the AdsManager singleton. Factory builds plugins that write create,
 * request and destroy lines to mLog. Each test changes the manager's factory list and then reads
 * the log and the result of requestAd. The provider is built in setUp after createPluginFactories
 * and is expected to follow later additions and replacements of the list.
 */
package com.calvezo.player.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.ads.config.AbstractAdsConfig;
import com.calvezo.player.ads.config.AdsConfig;
import com.calvezo.player.ads.customvars.CustomVars;
import com.calvezo.player.ads.plugin.AdsPlugin;
import com.calvezo.player.ads.plugin.AdsPluginFactory;
import com.calvezo.player.source.DataSourceBuilder;
import com.calvezo.player.source.Stream;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsProviderTest {
    private final AdsManager mManager = AdsManager.getInstance();
    private final List<String> mLog = new ArrayList<>();
    private AdsProvider mProvider;

    /** Logs "create name", "request name", "destroy name". */
    private final class Factory implements AdsPluginFactory {
        final String mName;
        /**
         * An anonymous subclass gives each factory its own config, so the enabled flag is set per
         * factory.
         */
        final AbstractAdsConfig mConfig = new AbstractAdsConfig() {};

        Factory(String name, boolean enabled) {
            mName = name;
            mConfig.setEnabled(enabled);
        }

        @Override
        public AdsPlugin create(VideoPlayerFragment player, EventBus eventBus, ViewGroup adHolder) {
            mLog.add("create " + mName);
            return new AdsPlugin() {
                @Override
                public void requestAd(CustomVars customVars) {
                    mLog.add("request " + mName);
                }

                @Override
                public void skipAd() {
                }

                @Override
                public void destroy() {
                    mLog.add("destroy " + mName);
                }

                @Override
                public AdsConfig getConfig() {
                    return mConfig;
                }
            };
        }

        @Override
        public AdsConfig getConfig() {
            return mConfig;
        }
    }

    @Before
    public void setUp() {
        mManager.createPluginFactories();
        // Custom vars come out as null, yet disabledFactoriesAreSkippedOnUpdates still logs the
        // request reaching the plugin.
        mManager.setCustomVarsProvider(() -> null);
        mProvider = new AdsProvider(new VideoPlayerFragment(), new EventBus(),
                new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        mProvider.destroy();
        mManager.destroy();
    }

    private boolean requestAd() {
        // The assertions read true as a plugin having taken the request.
        return mProvider.requestAd(new DataSourceBuilder(new Stream.Builder("http://127.0.0.1/v.mp4").build()).build());
    }

    @Test
    public void replacedFactoriesDestroyTheirPlugin() {
        mManager.replacePluginFactories(Collections.<AdsPluginFactory>singletonList(new Factory("a", true)));
        mManager.replacePluginFactories(Collections.<AdsPluginFactory>singletonList(new Factory("b", true)));
        mManager.replacePluginFactories(Collections.<AdsPluginFactory>emptyList());

        // Each replacement destroys the old list's plugin before creating the next one, and the
        // empty list leaves nothing to create.
        assertEquals(Arrays.asList("create a", "destroy a", "create b", "destroy b"), mLog);
        assertFalse(requestAd());
    }

    @Test
    public void disabledFactoriesAreSkippedOnUpdates() {
        mManager.addPluginFactory(new Factory("off", false));
        // A disabled factory is neither created nor asked, so requestAd answers false.
        assertFalse(requestAd());

        mManager.addPluginFactory(new Factory("on", true));
        assertTrue(requestAd());
        // Only the enabled factory appears: it is created when added and asked by the second
        // request.
        assertEquals(Arrays.asList("create on", "request on"), mLog);
    }

    @Test(expected = IllegalStateException.class)
    public void clearingBeforeCreationIsRefused() {
        // clearPlugins after destroy must throw IllegalStateException; tearDown then destroys the
        // manager a second time.
        mManager.destroy();
        mManager.clearPlugins();
    }
}
