/*
 * Static helpers backed by one application Context, which init stores, plus a lenient integer
 * parser.
 */
package com.fenvevo.merchant.reader.util;

import android.content.Context;

/**
 * Helpers of the module that need no caller's context: the application's, kept when the module
 * starts.
 */
public final class Utils {

    private static Context appContext;

    private Utils() {
    }

    /**
     * Must run before getString, which reads appContext. Only the application context is stored,
     * so an activity passed here isn't held.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static String getString(int resId) {
        return appContext.getString(resId);
    }

    /** 0 when the text is no whole number. */
    public static int asInt(String text) {
        // Spaces are trimmed first. Null, non-digits and values beyond int's range all give 0: "
        // 42 " gives 42, "3000000000" gives 0.
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }
}
