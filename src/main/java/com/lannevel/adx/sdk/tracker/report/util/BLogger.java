package com.lannevel.adx.sdk.tracker.report.util;

import android.util.Log;

import java.util.Locale;

/** Debug log of the SDK: formats its message printf-style (%s %d %b) and writes it to Log.d. */
public final class BLogger {

    private BLogger() {
    }

    public static void d(String tag, String format, Object... args) {
        Log.d(tag, String.format(Locale.US, format, args));
    }
}
