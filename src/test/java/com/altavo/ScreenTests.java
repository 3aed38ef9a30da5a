package com.altavo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import java.util.function.BooleanSupplier;

/** What the screens' tests share: waiting for the app's worker threads, and Robolectric's bound services. */
final class ScreenTests {

    private ScreenTests() {
    }

    /**
     * Robolectric connects a bound service with no binder, so Firebase Sessions' client fails on
     * a background thread, and Crashlytics, finding no handler before its own, ends the test's VM.
     * The failure is logged instead.
     */
    static void logUncaughtExceptions() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> Log.w("ScreenTests", "uncaught in " + thread.getName(), e));
    }

    /** Runs the main looper until done holds (ten seconds at most). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
