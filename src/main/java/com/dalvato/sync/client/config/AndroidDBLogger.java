/*
 * Writes sync and database messages to Android logcat under one fixed tag. The instance methods
 * implement ISyncDBLogger: they log every message they get and report debug and trace mode from
 * the AppConfig.DEBUG and AppConfig.VERBOSE flags. The static helpers add a "SYNC - " prefix and
 * log only when AppConfig.DEBUG is set, except error(String), which always logs.
 */
package com.dalvato.sync.client.config;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.ISyncDBLogger;

/**
 * Class that log to the Android DDMS for db events
 * (informational, warnings and errors).
 */
public class AndroidDBLogger implements ISyncDBLogger {
    /**
     * {@inheritDoc}
     */
    public boolean isDebugMode() {
        // Delegates to the static check, so interface callers and static callers read the same
        // AppConfig.DEBUG value.
        return isInDebugMode();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isTraceMode() {
        return isInTraceMode();
    }

    /**
     * {@inheritDoc}
     */
    public void logD(final String a_Text) {
        // Unlike the static helpers, the interface methods log whatever the DEBUG flag says and
        // add no "SYNC - " prefix.
        Log.d("CLONEPHONE_SRV", a_Text);
    }

    /**
     * {@inheritDoc}
     */
    public void logD(final String a_Text, final Throwable a_Throwable) {
        Log.d("CLONEPHONE_SRV", a_Text, a_Throwable);
    }

    /**
     * {@inheritDoc}
     */
    public void logE(final String a_Text) {
        Log.e("CLONEPHONE_SRV", a_Text);
    }

    /**
     * {@inheritDoc}
     */
    public void logE(final String a_Text, final Throwable a_Throwable) {
        Log.e("CLONEPHONE_SRV", a_Text, a_Throwable);
    }

    /**
     * {@inheritDoc}
     */
    public void logW(final String a_Text) {
        Log.w("CLONEPHONE_SRV", a_Text);
    }

    public static boolean isInDebugMode() {
        return AppConfig.DEBUG;
    }

    public static boolean isInInfoMode() {
        return true;
    }

    /**
     * Always true, so warn() depends only on AppConfig.DEBUG.
     */
    public static boolean isInWarnMode() {
        return true;
    }

    public static boolean isInTraceMode() {
        return AppConfig.VERBOSE;
    }

    public static void debug(final String a_Text) {
        if (AppConfig.DEBUG && a_Text != null) {
            Log.d("CLONEPHONE_SRV", "SYNC - " + a_Text);
        }
    }

    public static void debug(final Throwable a_Throwable) {
        if (AppConfig.DEBUG && a_Throwable != null) {
            Log.d("CLONEPHONE_SRV", "SYNC - ", a_Throwable);
        }
    }

    /**
     * Info messages go to the debug level, not to Log.i.
     */
    public static void info(final String a_Text) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", "SYNC - " + a_Text);
        }
    }

    public static void warn(final String a_Text) {
        if (isInWarnMode() && AppConfig.DEBUG) {
            Log.w("CLONEPHONE_SRV", "SYNC - " + a_Text);
        }
    }

    public static void error(final String a_Text) {
        // The only static helper not gated by AppConfig.DEBUG; a null text still logs, as "SYNC -
        // null", through string concatenation.
        Log.e("CLONEPHONE_SRV", "SYNC - " + a_Text);
    }

    public static void error(final String a_Text, final Throwable a_Throwable) {
        // When the throwable is null, nothing is logged, even if a text is given.
        if (AppConfig.DEBUG && a_Throwable != null) {
            Log.e("CLONEPHONE_SRV", "SYNC - " + a_Text, a_Throwable);
        }
    }

    public static void error(final Throwable a_Throwable) {
        if (AppConfig.DEBUG && a_Throwable != null) {
            Log.e("CLONEPHONE_SRV", "SYNC", a_Throwable);
        }
    }
}
