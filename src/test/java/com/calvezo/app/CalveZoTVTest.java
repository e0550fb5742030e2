/*
 * Checks the identity fields that API exposes once the runner has created the application, under a
 * German and an English locale.
 */
package com.calvezo.app;

import android.os.Build;

import com.calvezo.app.api.API;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CalveZoTVTest {

    @Test
    @Config(qualifiers = "de-rDE")
    public void startFillsTheApiIdentity() {
        CalveZoTV app = (CalveZoTV) RuntimeEnvironment.getApplication();

        assertSame(app, CalveZoTV.getInstance());
        assertEquals(app.getString(R.string.api_url), API.androidApiUrl);
        assertEquals(app.getString(R.string.app_id), API.androidAppId);
        assertEquals(app.getString(R.string.app_secret), API.androidAppSecret);
        assertEquals(app.getString(R.string.affiliate_id), API.androidAffiliateId);
        assertEquals("2.3", API.androidAppVersion);
        assertEquals(Build.MODEL, API.androidDeviceModel);
        assertEquals(Build.VERSION.RELEASE, API.androidAppApiRelease);
        // A German locale also accepts English at lower weight; englishGoesAlone covers an English
        // locale.
        assertEquals("de,en; q=0.5", API.androidDeviceLanguage);
        assertEquals("de_DE", API.androidDeviceLocale);
        assertEquals("false", API.androidDeviceTablet);
        // Only the WIDTHxHEIGHT form is checked, since the pixel values depend on the runner's
        // screen.
        assertTrue(API.androidScreenSize, API.androidScreenSize.matches("\\d+x\\d+"));
        assertTrue(API.getUserAgent().startsWith("CalveZoTV/2.3 (Linux; Android " + Build.VERSION.RELEASE));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void englishGoesAlone() {
        // An English locale gets no fallback entry.
        assertEquals("en", API.androidDeviceLanguage);
    }
}
