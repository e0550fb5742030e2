/*
 * Checks the ad rules: merging custom vars, filling ad-unit templates from those vars, and how the
 * shared AdsManager keeps its set of plugin factories. AdsManager is a process-wide singleton, so
 * every test leaves it destroyed for the next one. The factory test drives the manager through
 * add, replace and remove calls and records each factory set that its update listener receives.
 */
package com.calvezo.player.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calvezo.player.ads.customvars.CustomVars;
import com.calvezo.player.ads.customvars.MetaKey;
import com.calvezo.player.ads.interstitial.DfpInterstitialAdsConfig;
import com.calvezo.player.ads.interstitial.DfpInterstitialAdsPluginFactory;
import com.calvezo.player.ads.mopub.MopubAdsConfig;
import com.calvezo.player.ads.mopub.MopubInterstitialPluginFactory;
import com.calvezo.player.ads.plugin.AdsPluginFactory;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AdsRulesTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final AdsManager mManager = AdsManager.getInstance();

    @After
    public void tearDown() {
        mManager.destroy();
    }

    @Test
    public void playerVarsWinOverTheSourceVarsInACopy() {
        // The source holds two vars, and the player's vars passed to add hold only QUALITY.
        final CustomVars source = new CustomVars.Builder().put(MetaKey.CONTENT_ID, "7").put(MetaKey.QUALITY, "sd").build();
        // add returns a new map in which the argument's value wins: QUALITY becomes "hd" and
        // CONTENT_ID "7" stays.
        final CustomVars merged = source.add(new CustomVars.Builder().put(MetaKey.QUALITY, "hd").build());

        assertEquals(ImmutableMap.of(MetaKey.CONTENT_ID, "7", MetaKey.QUALITY, "hd"), merged);
        // The source is left unchanged, so one set of source vars can be merged with many players'
        // vars.
        assertEquals("sd", source.get(MetaKey.QUALITY));
    }

    /** {contentid} takes CONTENT_ID whatever its case; unfilled placeholders go, and empty results are left out. */
    @Test
    public void templatesAreFilledFromTheVars() {
        final DfpInterstitialAdsConfig config = new DfpInterstitialAdsConfig("unit");
        // "d" names only an unfilled placeholder, and "site" is a constant with no placeholder at
        // all.
        config.setCustomVarsTemplate(ImmutableMap.of("cid", "{ContentId}", "t", "{title}|{duration}",
                "d", "{duration}", "site", "tv"));
        final CustomVars vars = new CustomVars.Builder().put(MetaKey.CONTENT_ID, "7").put(MetaKey.TITLE, "$1 a").build();

        // "{title}|{duration}" becomes "$1 a|": the title comes through with its "$1" as written,
        // and the missing duration becomes empty; "d" comes out empty and is dropped.
        assertEquals(ImmutableMap.of("cid", "7", "t", "$1 a|", "site", "tv"), config.getCustomVarsFilledByTemplate(vars));
        // With no vars at all the result is empty, even the constant "site".
        assertTrue(config.getCustomVarsFilledByTemplate(new CustomVars()).isEmpty());
    }

    @Test
    public void factorySetKeepsOrderAndEqualFactoriesOnce() {
        final List<Set<AdsPluginFactory>> updates = new ArrayList<>();
        mManager.createPluginFactories();
        // The listener is added after the factories are created, so it only sees the changes this
        // test makes.
        mManager.addUpdateListener(updates::add);
        final AdsPluginFactory dfp = new DfpInterstitialAdsPluginFactory(mContext, new DfpInterstitialAdsConfig("unit"));
        final MopubAdsConfig mopubConfig = new MopubAdsConfig("p", "l");
        // A disabled config makes the factory drop out of getPluginFactories(true).
        mopubConfig.setEnabled(false);
        final AdsPluginFactory mopub = new MopubInterstitialPluginFactory(mopubConfig);

        // The third factory equals dfp because its config is equal, so the set keeps dfp once, in
        // insertion order.
        mManager.addPluginFactory(dfp).addPluginFactory(mopub)
                .addPluginFactory(new DfpInterstitialAdsPluginFactory(mContext, new DfpInterstitialAdsConfig("unit")));
        assertEquals(ImmutableList.of(dfp, mopub), ImmutableList.copyOf(mManager.getPluginFactories()));
        assertEquals(ImmutableList.of(dfp), ImmutableList.copyOf(mManager.getPluginFactories(true)));

        mManager.replacePluginFactories(ImmutableList.of(mopub, dfp));
        assertEquals(ImmutableList.of(mopub, dfp), ImmutableList.copyOf(mManager.getPluginFactories()));
        final int sent = updates.size();
        // The new DFP factory equals dfp, so the set does not change and no update is sent.
        mManager.replacePluginFactories(ImmutableList.of(mopub, new DfpInterstitialAdsPluginFactory(mContext,
                new DfpInterstitialAdsConfig("unit"))));
        assertEquals(sent, updates.size());   // the same set again: nothing to tell

        // This config is enabled where mopubConfig is not, so it matches no member and nothing is
        // removed.
        mManager.removePluginFactory(new MopubInterstitialPluginFactory(new MopubAdsConfig("p", "l")));
        assertEquals(2, mManager.getPluginFactories().size());   // a config that differs is another factory
        mManager.removePluginFactory(mopub);
        assertEquals(ImmutableList.of(dfp), ImmutableList.copyOf(mManager.getPluginFactories()));
    }
}
