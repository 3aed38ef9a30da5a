/*
 * Shared setup for the meter tests. It builds a tariff and GPS fixes around one fixed point and
 * resets FareEngine's and AppUtils' static state and stored preferences between tests. It also
 * polls conditions while running the main looper, because the meter answers on that looper and on
 * its own threads. driveTrip combines these steps: it presses the main screen's meter button,
 * feeds timed fixes and waits for the fare calculation.
 */
package com.altavo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** What the meter's tests share: a tariff, fixes, a clean meter, waiting for its threads. */
final class MeterFixtures {
    static final double LAT = 47.3769;
    static final double LNG = 8.5417;

    private MeterFixtures() {
    }

    /** A tariff of 5.00 start and 0.50 each started 50 m, in CHF, its area a square around LAT/LNG. */
    static tarifdata cityTariff() {
        tarifdata t = new tarifdata();
        t.cleantarifread();
        t.area_ref = 7;
        t.area_seq = 1;
        t.area_ccy = "CHF";
        t.area_tarifuserdesc = "City";
        t.area_startingcharge = 5.0;
        t.area_price1 = 0.5;
        t.area_unit_dist1 = 0.05;
        t.area_maxcharge = 999;
        // Five latitude and longitude pairs, 0.1 degree around the centre, the last repeating the
        // first to close the square.
        t.vectices.addAll(Arrays.asList(LAT + 0.1, LNG + 0.1, LAT + 0.1, LNG - 0.1, LAT - 0.1, LNG - 0.1, LAT - 0.1, LNG + 0.1, LAT + 0.1, LNG + 0.1));
        return t;
    }

    /** A GPS fix metres north of LAT/LNG at the given time, moving north at the given speed. */
    static Location fix(double metresNorth, long time, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Dividing by 111195 turns the metres into a latitude offset; longitude stays fixed, so
        // the fixes line up due north.
        location.setLatitude(LAT + metresNorth / 111195.0);
        location.setLongitude(LNG);
        location.setAccuracy(5);
        location.setSpeed(speed);
        location.setTime(time);
        // The elapsed-realtime stamp comes from the same millisecond time, in nanoseconds, so both
        // clocks on the fix agree.
        location.setElapsedRealtimeNanos(time * 1_000_000L);
        return location;
    }

    /**
     * A trip from the main screen's meter button: 25 m/s north, a fix a second, five steps (over
     * 100 m, two units of 50 m); true once the meter has calculated its fare.
     */
    static boolean driveTrip(AltaVoActivity screen, ShadowLocationManager locations) throws InterruptedException {
        screen.refreshMainView();
        TextView meterButton = screen.findViewById(R.id.meter_button);
        // The button must read Start, so the meter is stopped when the trip begins.
        assertEquals("Start", meterButton.getText().toString());
        meterButton.performClick();
        long start = System.currentTimeMillis();
        for (int i = 1; i <= 5; i++) {
            Thread.sleep(1000);
            long now = System.currentTimeMillis();
            // Fix i lies 25 m per elapsed second north, about 125 m after five seconds.
            locations.simulateLocation(fix(25.0 * (now - start) / 1000.0, now, 25));
            // A short looper run lets each fix be handled before the next sleep.
            await(() -> false, 50);
        }
        meterButton.performClick();
        // The second click stops the meter; the result is whether calcInProgress clears within 5
        // s.
        return await(() -> !FareEngine.calcInProgress, 5000);
    }

    /** The meter as at the app's start: no trip, empty histories, the tariff store cleared. */
    static void resetMeter() {
        Context context = ApplicationProvider.getApplicationContext();
        // Fine location is granted up front for the meter's GPS use.
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        context.getSharedPreferences(AppUtils.LOGIN_DETAILS, Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences("EXTRASRUNNING", Context.MODE_PRIVATE).edit().clear().commit();
        // STOPPED is put back after the clear, matching isStopped below, so the meter starts with
        // no trip running.
        AppUtils.prefs.edit().clear().putBoolean("STOPPED", true).commit();
        FareEngine.isStopped = true;
        FareEngine.tariff = null;
        FareEngine.tariffs = new ArrayList<>();
        FareEngine.detailTariffIndex = -1;
        FareEngine.appliedTariffIndex = -1;
        FareEngine.locationHistory.clear();
        FareEngine.obdSamples.clear();
        FareEngine.lastKnownLocation = null;
        AppUtils.lastLocation = null;
        FareEngine.locationCount = 0;
        FareEngine.cacheTotal = 0;
        FareEngine.minGpsLag = Float.MAX_VALUE;
        FareEngine.accruedPrice = 0;
        FareEngine.gpsFare = null;
        FareEngine.obdFare = null;
        AppUtils.busy = false;
        FareEngine.locationManager = null;
        // an earlier test's OBD adapter and its sampling
        if (FareEngine.collectionThread != null) {
            FareEngine.collectionThread.interrupt();
        }
        AppUtils.bluetoothSocket = null;
        AppUtils.bluetoothService = null;
        AppUtils.obdHandler = null;
    }

    /** Runs the main looper until the condition holds, for at most the given milliseconds. */
    static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so one already true returns true at once;
        // a false one is polled every 20 ms with the main looper idled in between, and false comes
        // back once millis have passed.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return true;
    }
}
