package com.calvezo.util;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

/**
 * Static helpers for platform, device and display queries; every member is static.
 */
public abstract class AndroidUtils {

    private static final boolean USE_GOOGLETV_AS_TABLET = true;

    /**
     * Set on the first getDeviceType call and reused for the rest of the process, so later
     * contexts are ignored.
     */
    private static DeviceType sDeviceType;

    private static final String TAG = Log.makeLogTag(AndroidUtils.class);

    /**
     * Blackberry check.
     */
    public static boolean isBlackberry() {
        // A missing os.name counts as "Linux", so only a "qnx" value or a "blackberry" product
        // name, in any case, reports true.
        return System.getProperty("os.name", "Linux").equalsIgnoreCase("qnx") ||
               Build.PRODUCT.equalsIgnoreCase("blackberry");
    }

    /**
     * Platform name helper.
     */
    public static String getPlatformName() {
        return isBlackberry() ? "blackberry" : "android";
    }

    /**
     * Return application name.
     */
    public static String getApplicationName(Context context) {
        int stringId = context.getApplicationInfo().labelRes;
        // Resolves the manifest label through its resource id, so the label must be a string
        // resource.
        return context.getString(stringId);
    }

    /**
     * Returns true if running on a device instead of emulator.
     */
    public static boolean isDevice() {
        // Only an exact "sdk" product name counts as the emulator.
        return !Build.PRODUCT.equals("sdk");
    }

    /**
     * Returns true if running on a mobile device.
     */
    public static boolean isMobileDevice(Context context) {
        return getDeviceType(context) == DeviceType.MOBILE;
    }

    /**
     * Returns true if running on a tablet device.
     */
    public static boolean isTabletDevice(Context context) {
        return getDeviceType(context) == DeviceType.TABLET;
    }

    /**
     * Returns type of the device.
     */
    public static DeviceType getDeviceType(Context context) {
        // A null context on this first call caches MOBILE for good, since the null branch returns
        // that default.
        if (sDeviceType == null) {
            sDeviceType = getDeviceTypeByScreenSize(context);
        }
        return sDeviceType;
    }

    private static DeviceType getDeviceTypeByScreenSize(Context context) {
        DeviceType result = DeviceType.MOBILE;
        if (context == null) {
            Log.w(TAG, "Context is null, cant recognize device type.");
        } else if (isGoogleTv(context)) {
            // While the flag is true, Google TV is reported as TABLET, and GOOGLETV is never
            // returned.
            result = USE_GOOGLETV_AS_TABLET ? DeviceType.TABLET : DeviceType.GOOGLETV;
        } else {
            // The mask keeps only the size bits and drops the long/short and layout-direction
            // bits.
            int screenLayout = context.getResources().getConfiguration().screenLayout &
                               Configuration.SCREENLAYOUT_SIZE_MASK;
            // SMALL and UNDEFINED match no case and keep the MOBILE default.
            switch (screenLayout) {
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    result = DeviceType.MOBILE;
                    break;
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    result = DeviceType.TABLET;
                    break;
            }
        }
        return result;
    }

    private static boolean isGoogleTv(Context context) {
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                return packageManager.hasSystemFeature("com.google.android.tv");
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static Point getDisplaySize(Context context) {
        Point point = new Point();
        if (context != null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                // getSize exists from API 13; older releases read width and height separately.
                // With a null context or display the point stays 0,0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    display.getSize(point);
                } else {
                    point.x = display.getWidth();
                    point.y = display.getHeight();
                }
            }
        }
        return point;
    }

    /**
     * A missing setting reads as 0, which reports auto-rotate as off.
     */
    public static boolean isDisplayAutoRotateEnabled(ContentResolver resolver) {
        // Checks the user settings to see if accelerometer rotation is enabled
        return Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public static boolean isLockScreenPresented(Context context) {
        // Checks whether the keyguard is currently restricting input
        if (context != null) {
            KeyguardManager keyguardManager =
                    (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            return keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode();
        }
        return false;
    }

    /**
     * @return the OS name of the device. If for some reason, the System's os.name variable is
     * missing, just return a sane default of "Linux".
     */
    public static String getOsName() {
        return System.getProperty("os.name", "Linux");
    }

    public static boolean hasTouchScreen(Context context) {
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            return pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        }
        return false;
    }

    public static boolean openLink(Context context, String url) {
        if (context != null && !TextUtils.isEmpty(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // A null result means no installed app handles the URI; checking first avoids
            // ActivityNotFoundException and lets the caller see false.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Comparison objects with handling null arguments.
     *
     * @param left the first object to compare for equality or {@code null};
     * @param right the second object to compare for equality or {@code null};
     * @param nullsAreEqual If this value is {@code true}, a {@code null} on either side is
     *                      considered equal to anything; otherwise {@code null} is equal
     *                      only to {@code null}.
     * @return {@code true} if the objects are considered equal; {@code false} otherwise.
     */
    public static boolean ternaryEquals(final Object left, final Object right,
                                        final boolean nullsAreEqual) {
        if (nullsAreEqual) {
            // When nullsAreEqual is true, a null on either side matches anything, so (null, "a")
            // is true.
            return (left == null || right == null) ? true : left.equals(right);
        } else {
            // Otherwise null equals only null, and a non-null left defers to its own equals.
            return (left == null) ? right == null : left.equals(right);
        }
    }

    public enum DeviceType {

        MOBILE, TABLET, GOOGLETV

    }

    /**
     * Context must be non-null; it is dereferenced right away. Returns 0 when the system has no
     * matching dimension.
     */
    public static int getNavBarHeight(Context context) {
        int result = 0;
        Resources res = context.getResources();
        int orientation = res.getConfiguration().orientation;
        int resourceId;
        if (isTabletDevice(context)) {
            // On tablets the landscape height dimension is read.
            resourceId = res.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT
                                           ? "navigation_bar_height"
                                           : "navigation_bar_height_landscape", "dimen",
                    "android");
        } else {
            // On phones in landscape, navigation_bar_width is read instead of a height.
            resourceId = res.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT
                                           ? "navigation_bar_height"
                                           : "navigation_bar_width", "dimen",
                    "android");
        }
        // getIdentifier returns 0 when the name is unknown, so only positive ids are looked up.
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

}
