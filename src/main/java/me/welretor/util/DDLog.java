/*
 * Thin wrappers over android.util.Log that send debug and error messages under DEFAULT_TAG.
 */
package me.welretor.util;

import android.util.Log;

/**
 * The app's log, tagged with DEFAULT_TAG unless a tag is given.
 */
public class DDLog {

    public static final String DEFAULT_TAG = "WelreTor";

    public static void d(String message) {
        Log.d(DEFAULT_TAG, message);
    }

    public static void e(String message) {
        Log.e(DEFAULT_TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(DEFAULT_TAG, message, throwable);
    }

    /**
     * Lets a caller log an error under its own tag instead.
     */
    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
