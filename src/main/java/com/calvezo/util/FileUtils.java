/*
 * Static helpers for checking external storage, cleaning file names and setting permissions on a
 * file tree.
 */
package com.calvezo.util;

import android.os.Environment;

import java.io.File;

/**
 * File and storage helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * @return whether external storage is mounted and writable
     */
    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Makes a name safe for a file system: path separators, reserved and control characters
     * become '_'.
     */
    public static String verifyFileName(String fileName) {
        // Each backslash, slash, colon, star, question mark, double quote, angle bracket, bar or
        // control character becomes '_'. For example, "a/b:c?.mp4" gives "a_b_c_.mp4". Null gives
        // null.
        return fileName == null ? null : fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }

    /**
     * Sets read, write and execute permission on a file, and on everything under it when
     * recursive. ownerOnly limits each permission to the owner.
     */
    public static void setFilePermissions(File file, boolean readable, boolean writable, boolean executable,
                                          boolean recursive, boolean ownerOnly) {
        // A null or missing file does nothing, and that also ends the recursion for entries that
        // vanish meanwhile.
        if (file == null || !file.exists()) {
            return;
        }
        // With ownerOnly false the permission applies to everybody; the boolean results of these
        // setters are ignored.
        file.setReadable(readable, ownerOnly);
        file.setWritable(writable, ownerOnly);
        file.setExecutable(executable, ownerOnly);
        // listFiles returns null for a plain file, so the recursion stops at files without a
        // separate directory check.
        final File[] children = recursive ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                setFilePermissions(child, readable, writable, executable, true, ownerOnly);
            }
        }
    }
}
