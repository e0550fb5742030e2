/*
 * Adds device, app, OS, platform, user and network details to an event's parameters, then hands
 * the event to EventLogService in a start intent. The namespace path and the endpoint URI both
 * come from the shared API config, and without them nothing is sent. The lookups here run on the
 * caller's thread, while the upload itself happens in the service.
 */
package com.calvezo.app.eventlog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.calvezo.app.api.API;
import com.calvezo.util.AndroidUtils;

import java.util.Map;

public final class EventLog {
    private EventLog() {
    }

    /**
     * Fills the caller's map in place, so values it already holds under the standard keys are
     * overwritten.
     */
    public static void sendEvent(Context context, String namespace, @NonNull Map<EventLogModel.EventParam, String> eventParams) {
        EventLogConfig eventLogConfig = API.getInstance().getEventLogConfig();
        if (eventLogConfig != null) {
            String path = eventLogConfig.getPath(namespace);
            if (path == null || TextUtils.isEmpty(eventLogConfig.getUri())) {
                return;
            }
            eventParams.put(EventLogModel.EventParam.DEVICE_MODEL, getDeviceModel());
            eventParams.put(EventLogModel.EventParam.APP_VERSION, getAppVersion(context));
            eventParams.put(EventLogModel.EventParam.OS_VERSION, getAndroidVersion());
            eventParams.put(EventLogModel.EventParam.PLATFORM, AndroidUtils.getPlatformName());
            // USER_ID is added only for a positive id, so the -1 returned when no user is
            // available leaves it out.
            if (getUserId() > 0) {
                eventParams.put(EventLogModel.EventParam.USER_ID, Integer.toString(getUserId()));
            }
            eventParams.put(EventLogModel.EventParam.NETWORK_TYPE, getNetworkType(context));

            Intent intent = new Intent(context, EventLogService.class);
            intent.putExtra(EventLogService.ARG_EVENT, new EventLogModel(path, eventParams));
            context.startService(intent);
        }
    }

    /**
     * Returns -1 when the user lookup hits null, because the NullPointerException is caught.
     */
    private static int getUserId() {
        int id = -1;

        try {
            id = API.getInstance().getUser().getId();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        return id;
    }

    /**
     * Gives the active network's type name, or null while offline, in which case NETWORK_TYPE is
     * stored with a null value.
     */
    private static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // no active network while offline
        return netInfo != null ? netInfo.getTypeName() : null;
    }

    /**
     * Prefixes the manufacturer unless the model already starts with it: manufacturer M with model
     * Z9 gives M_Z9, while model M Z9 stays as it is.
     */
    private static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (!model.startsWith(manufacturer)) {
            model = manufacturer + "_" + model;
        }

        return model;
    }

    private static String getAppVersion(Context context) {
        String appVersionName = "Unknown";
        try {
            appVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersionName;
    }

    private static String getAndroidVersion() {
        return Build.VERSION.RELEASE + " SDK" + Build.VERSION.SDK_INT;
    }
}
