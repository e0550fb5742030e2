/*
 * Thin static wrappers over android.util.Log that add a default tag for debug messages and a way
 * to derive tags from class names. Every message passes through String.valueOf, so a null message
 * is logged as the text "null".
 */
package com.calvezo.util;

/**
 * Static logging facade over android.util.Log.
 */
public final class Log {

    private static final String DEFAULT_TAG = "CalveZo";
    /** Tags longer than this are refused by older platforms. */
    private static final int MAX_TAG_LENGTH = 23;

    private Log() {
    }

    /**
     * Example: a simple name of 30 characters keeps its first 23; shorter names stay whole.
     */
    public static String makeLogTag(Class<?> cls) {
        final String tag = cls.getSimpleName();
        return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, String.valueOf(msg));
    }

    /**
     * Only debug has a tag-less form; it logs under DEFAULT_TAG.
     */
    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, String.valueOf(msg), tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, String.valueOf(msg), tr);
    }

    /**
     * Logs only the throwable, with no message text.
     */
    public static void wtf(String tag, Throwable tr) {
        android.util.Log.wtf(tag, tr);
    }
}
