/*
 * Checks that a device location reaches the API's stored location by two paths: the location
 * screen applies the last known fix and schedules a poll alarm, and the receiver applies each fix
 * the poller later broadcasts. setUp clears the receiver's static fields, sets the API location to
 * 0,0 and registers a listener that counts updates in mUpdates. Each test therefore starts from
 * zero updates and a known position. The tests cover the full screen-to-API path, the suppression
 * of changes that disappear after rounding to two decimals, and the switch to the GPS provider
 * when a poll returns no fix.
 */
package com.calvezo.app.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.calvezo.app.activity.LocationActivity;
import com.calvezo.app.api.API;
import com.calvezo.player.output.OutputDeviceManager;
import com.commonsware.cwac.locpoll.LocationPoller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device location reaching the API through the poller, and the receiver's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationReceiverTest {
    private Context mContext;
    private ShadowLocationManager mLocations;
    /**
     * Counts onLocationUpdate calls from the listener set in setUp; JUnit makes a new test
     * instance per test, so it starts at 0.
     */
    private int mUpdates;

    @Before
    public void setUp() {
        // the receiver keeps its state in statics, which outlive the test's application
        ReflectionHelpers.setStaticField(LocationReceiver.class, "mLocationManager", null);
        ReflectionHelpers.setStaticField(LocationReceiver.class, "mPendingIntent", null);
        // Both coordinates are reset so that the first fix in every test is compared against the
        // same starting point, whatever an earlier test left behind.
        ReflectionHelpers.setStaticField(LocationReceiver.class, "mLatitude", 0.0);
        ReflectionHelpers.setStaticField(LocationReceiver.class, "mLongitude", 0.0);
        mContext = RuntimeEnvironment.getApplication();
        mLocations = shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE));
        // Both providers are enabled because the poll starts on network and the no-fix test
        // expects it to move to gps.
        mLocations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        mLocations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With the API at 0,0, assertApiLocation(0, 0) later proves that nothing was written.
        API.getInstance().setLocation(0, 0);
        LocationReceiver.setListener(new LocationReceiver.LocationListener() {
            @Override
            public void onLocationUpdate() {
                mUpdates++;
            }
        });
    }

    @After
    public void tearDown() {
        // the location screen connected the output devices; it is not destroyed here
        while (OutputDeviceManager.getInstance().isConnected()) {
            OutputDeviceManager.getInstance().disconnect();
        }
    }

    private static Location location(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private void assertApiLocation(double latitude, double longitude) {
        // A delta of 0 demands exact equality, so the API must hold the raw fix and not its
        // rounded value: 51.504 is stored, not 51.5.
        assertEquals(latitude, API.getInstance().getLocation().getLatitude(), 0);
        assertEquals(longitude, API.getInstance().getLocation().getLongitude(), 0);
    }

    private PendingIntent scheduledPoll() {
        AlarmManager alarms = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // The operation of the next scheduled alarm is the PendingIntent that the screen or
        // receiver handed to AlarmManager.
        return shadowOf(alarms).peekNextScheduledAlarm().operation;
    }

    private void receive(String key, Location location) {
        // Builds the broadcast as the poller would send it, with the fix under the given extra
        // key; a null location gives the no-fix case.
        new LocationReceiver().onReceive(mContext, new Intent().putExtra(key, location));
    }

    @Test
    public void locationScreenStartsThePollerAndFixesReachTheApi() throws Exception {
        mLocations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location("network", 52.52, 13.405));
        // setup() runs the screen through create, start and resume, and it applies the network
        // last-known fix at once, which is the first counted update.
        Robolectric.buildActivity(LocationActivity.class).setup();
        assertApiLocation(52.52, 13.405);

        PendingIntent poll = scheduledPoll();
        Intent pollIntent = shadowOf(poll).getSavedIntent();
        // The alarm must target the LocationPoller component and ask it for the network provider.
        assertEquals(LocationPoller.class.getName(), pollIntent.getComponent().getClassName());
        assertEquals("network", pollIntent.getStringExtra("com.commonsware.cwac.locpoll.EXTRA_PROVIDER"));
        // Sending the intent starts the poller, and the first idle lets it register for updates.
        // The simulated fix is then delivered as a broadcast to the receiver by the second idle.
        poll.send();
        shadowOf(Looper.getMainLooper()).idle();
        mLocations.simulateLocation(location("network", 53.551, 9.994));
        shadowOf(Looper.getMainLooper()).idle();

        assertApiLocation(53.551, 9.994);
        // Two updates: the last known fix applied when the screen starts, then the polled fix.
        assertEquals(2, mUpdates);
    }

    @Test
    public void onlyAChangeAfterRoundingToTwoDecimalsIsSent() {
        // 51.504/-0.125 differs from the reset 0,0, so it is stored and counted.
        receive(LocationPoller.EXTRA_LOCATION, location("network", 51.504, -0.125));
        assertApiLocation(51.504, -0.125);
        // 51.5 and -0.12 either way
        receive(LocationPoller.EXTRA_LOCATION, location("network", 51.4951, -0.1249));
        // The second fix rounds to the same values, so the API still holds the first fix
        // unrounded.
        assertApiLocation(51.504, -0.125);
        assertEquals(1, mUpdates);

        // A last-known extra is handled as well; 51.506 rounds to 51.51, which differs from 51.50,
        // so it is sent.
        receive(LocationPoller.EXTRA_LASTKNOWN, location("network", 51.506, -0.125));
        assertApiLocation(51.506, -0.125);
        assertEquals(2, mUpdates);
    }

    @Test
    public void withoutAFixTheOtherProviderIsPolledOnce() {
        // Schedules the first poll, so that an empty result has a poll to follow.
        LocationReceiver.startLocationPoller(mContext);
        receive(LocationPoller.EXTRA_LOCATION, null);
        Intent poll = shadowOf(scheduledPoll()).getSavedIntent();
        // A poll with no fix makes the receiver schedule the next one on gps.
        assertEquals("gps", poll.getStringExtra(LocationPoller.EXTRA_PROVIDER));

        receive(LocationPoller.EXTRA_LOCATION, null);
        // A second empty result leaves gps as the scheduled provider.
        assertEquals("gps", shadowOf(scheduledPoll()).getSavedIntent().getStringExtra(LocationPoller.EXTRA_PROVIDER));
        // No fix ever arrived, so the API keeps 0,0 and the listener never fired.
        assertApiLocation(0, 0);
        assertEquals(0, mUpdates);
    }
}
