/*
 * Polls a condition while running the main looper, so that what worker threads post to it takes
 * effect.
 */
package com.altavo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** What the screens' tests share: waiting for the app's worker threads. */
final class ScreenTests {

    private ScreenTests() {
    }

    /** Runs the main looper until done holds (ten seconds at most). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 25 ms; it returns without failing when done never holds, leaving that to
        // the caller's asserts.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
