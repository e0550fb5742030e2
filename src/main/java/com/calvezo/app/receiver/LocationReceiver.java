/*
 * Tracks a coarse device location and passes changes to API.getInstance().setLocation and an
 * optional listener. startLocationPoller stores the context, picks the network provider (or GPS if
 * network is off) and schedules an hourly wake-up alarm that broadcasts to the commonsware
 * LocationPoller. The poller replies to this receiver, and onReceive saves the result. onReceive
 * runs on receiver instances the system creates from that explicit intent, so everything is shared
 * through static fields. startLocationPoller must run first, or each lookup finds no context and
 * does nothing.
 */
package com.calvezo.app.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.commonsware.cwac.locpoll.LocationPoller;
import com.calvezo.app.api.API;
import com.calvezo.util.Log;

import java.util.List;

public class LocationReceiver extends BroadcastReceiver {

    private static final int UPDATE_PERIOD = 1000 * 60 * 60 * 1; // 1 hour
    /**
     * Empty until a provider is chosen. "ERROR" marks that a failed fix was already handled, which
     * stops provider switching until startLocationPoller resets it.
     */
    private static String mCurrentProvider = "";
    /**
     * Stored unrounded and 0.0 until the first save, so a first fix that rounds to 0.00, 0.00 is
     * never saved.
     */
    private static double mLatitude = 0.0;
    private static double mLongitude = 0.0;
    private static LocationManager mLocationManager;
    private static PendingIntent mPendingIntent;
    private static LocationListener mListener;

    private static Context mContext;
    public static Context getContext() {
        return mContext;
    }

    public static void startLocationPoller(Context context) {
        // Needed before anything else; getLocationManager and setLocationPoller do nothing while
        // this is null.
        mContext = context;

        if (startDefaultLocationPoller())
            logMessage("Location poller started...");
        else
            logMessage("No location poller enabled!");

        logMessage("Try to get last location...");
        // Saves any last known fix right away, without waiting for the poller's broadcast.
        Location location = getLastLocation();
        if (location != null)
        {
            logMessage("Save last location");
            saveLocation(location.getLatitude(), location.getLongitude());
        }
    }

    private static void saveLocation(double latitude, double longitude) {
        // round to correct precision two signs after dot.
        double savedLatitude = roundPoint(mLatitude);
        double savedLongitude = roundPoint(mLongitude);

        double newLatitude = roundPoint(latitude);
        double newLongitude = roundPoint(longitude);

        // Only changes at two decimal places count. Example: saved 48.8566 and new 48.8612 both
        // round to 48.86, so nothing happens; a new 48.8651 rounds to 48.87 and is saved, then the
        // API and listener are told.
        if (savedLatitude != newLatitude ||
                savedLongitude != newLongitude) {

            logMessage("Save new location: " + latitude + ", " + longitude);
            mLatitude = latitude;
            mLongitude = longitude;
            API.getInstance().setLocation(latitude, longitude);
            if (mListener != null)
                mListener.onLocationUpdate();
        }

    }

    private static double roundPoint(double point) {
        // Math.round returns a long, and dividing by 100.0 restores two decimals: 12.347 becomes
        // 1234.7, rounds to 1235 and gives 12.35; -12.347 gives -12.35.
        return Math.round(point * 100) / 100.0;
    }

    private static boolean startDefaultLocationPoller() {
        // Cleared so a restart drops any "ERROR" state from an earlier failed fix; network is
        // tried before GPS.
        mCurrentProvider = "";
        if (isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            mCurrentProvider = LocationManager.NETWORK_PROVIDER;
            setLocationPoller(LocationManager.NETWORK_PROVIDER);
        } else if (isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mCurrentProvider = LocationManager.GPS_PROVIDER;
            setLocationPoller(LocationManager.GPS_PROVIDER);
        } else {
            return false;
        }
        return true;
    }

    private static LocationManager getLocationManager() {
        // Cached once created; while no context is stored it stays null and is retried on the next
        // call.
        if (mLocationManager == null) {
            Context context = getContext();
            if (context != null) {
                mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            }
         }
        return mLocationManager;
    }

    private static boolean isProviderEnabled(String provider) {
        if (!isValidProvider(provider))
            return false;

        LocationManager locationManager = getLocationManager();
        if (locationManager != null) {
            // Any exception from the system service is swallowed and the provider counts as
            // disabled.
            try {
                return locationManager.isProviderEnabled(provider);
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    private static boolean isValidProvider(String provider) {
        // Only network and GPS can be polled; null or any other name is rejected.
        return (provider != null && (provider.equals(LocationManager.NETWORK_PROVIDER)
                || provider.equals(LocationManager.GPS_PROVIDER)));
    }

    private static void setLocationPoller(String provider) {

        if (!isValidProvider(provider))
            return;

        Context context = getContext();
        if (context == null)
            return;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null)
            return;

        // Cancelling the old alarm keeps a single repeating poll when the provider switches;
        // FLAG_CANCEL_CURRENT also replaces a matching pending intent.
        if (mPendingIntent != null)
            alarmManager.cancel(mPendingIntent);

        logMessage("Query location by provider: " + provider);

        Intent i = new Intent(context, LocationPoller.class);
        // These are the extra keys LocationPoller reads: the reply intent aimed at this receiver,
        // and the provider to query.
        i.putExtra("com.commonsware.cwac.locpoll.EXTRA_INTENT", new Intent(context, LocationReceiver.class));
        i.putExtra("com.commonsware.cwac.locpoll.EXTRA_PROVIDER", provider);

        mPendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        // The first trigger is now. The wake-up alarm type lets later polls fire while the device
        // sleeps, one per UPDATE_PERIOD of elapsed time.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime(),
                UPDATE_PERIOD,
                mPendingIntent);

    }

    private static Location getLastLocation() {

        LocationManager locationManager = getLocationManager();

        if (locationManager != null) {
            // Only enabled providers are listed. The first non-null last-known fix is returned,
            // and an exception on one provider is logged before the next one is tried.
            List<String> providers = locationManager.getProviders(true);
            for (String provider : providers) {
                if (provider == null || provider.length() <= 0)
                    continue;

                Location location = null;
                try {
                    location = locationManager.getLastKnownLocation(provider);
                } catch (Exception e) {
                    logMessage("Cant get last location: " + e.getMessage());
                }

                // Return the first location fix an enabled provider has.
                if (location != null) {
                    return location;
                }
            }
            return null;
        }

        return null;

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // phone has new location... use it!
                Location location = (Location) extras.get("com.commonsware.cwac.locpoll.EXTRA_LOCATION");

                if (location == null) {
                    // phone lost location... use last!
                    location = (Location) extras.get("com.commonsware.cwac.locpoll.EXTRA_LASTKNOWN");
                }

                if (location == null) {
                    logMessage("Error: cant get location info...");
                    // Try the next provider if any.
                    if (mCurrentProvider == null || mCurrentProvider.length() == 0 || mCurrentProvider.equals("ERROR"))
                        return;

                    // One fallback per start. On the first failure, polling moves to the other
                    // provider if it is enabled, and in every failure case the state becomes
                    // "ERROR", so later failures return early. Example: network fails while GPS is
                    // on, so GPS is scheduled; if GPS then fails too, nothing changes.
                    if (mCurrentProvider.equals(LocationManager.NETWORK_PROVIDER) &&
                            isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        mCurrentProvider = "ERROR";
                        setLocationPoller(LocationManager.GPS_PROVIDER);
                    } else if (mCurrentProvider.equals(LocationManager.GPS_PROVIDER) &&
                            isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        mCurrentProvider = "ERROR";
                        setLocationPoller(LocationManager.NETWORK_PROVIDER);
                    }
                    mCurrentProvider = "ERROR";
                } else if (location != null) {
                    logMessage("Location info received, try to save it...");
                    saveLocation(location.getLatitude(), location.getLongitude());
                }
            }
        }
    }

    public static void logMessage(String message) {
        Log.d(message);
    }

    public static void setListener(LocationListener listener) {
        // A single listener is kept; each call replaces the previous one.
        mListener = listener;
    }

    public interface LocationListener {
        public void onLocationUpdate();
    }
}
