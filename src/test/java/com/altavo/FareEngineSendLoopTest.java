/*
 * Runs the meter's service against a loopback server and checks two requests it sends: a position
 * report during a drive with the meter off, and an end-of-trip report flagged as an idle trip once
 * the meter starts. Login and idle-trip settings are stored first. Then the service is started and
 * GPS fixes are fed through the shadow location manager. Every check polls the server's recorded
 * requests or the stored preferences while the main looper keeps running.
 */
package com.altavo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class FareEngineSendLoopTest {

    /**
     * True once any recorded path-and-query begins with start; only a prefix is matched, so the
     * parameters after it can be anything.
     */
    private static boolean sent(LoopbackServer server, String start) {
        return server.requests.stream().anyMatch(r -> r.startsWith(start));
    }

    @Test
    public void positionGoesOutAndADriveWithoutFareIsReportedAsAnIdleTrip() throws Exception {
        MeterFixtures.resetMeter();
        Context context = ApplicationProvider.getApplicationContext();
        try (LoopbackServer server = new LoopbackServer("OK")) {
            // the driver is logged in, idle trips are kept from 40 m on
            context.getSharedPreferences(AppUtils.LOGIN_DETAILS, Context.MODE_PRIVATE).edit().putBoolean("logindone", true).commit();
            AppUtils.setLoginString("IDLETRIPMANAGEMENT", "Y");
            AppUtils.setLoginString("SERVERURL", server.url());
            AppUtils.prefs.edit().putString("URLSTARTOFTRIP", server.url() + "/startoftrip.php")
                    .putString("URLENDOFTRIP", server.url() + "/endoftrip.php").putInt("IDLEMINMETERS", 40).commit();
            ServiceController<FareEngine> service = Robolectric.buildService(FareEngine.class).create().startCommand(0, 1);
            ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
            // Fixes reach the service only after it has registered its GPS listener, so the drive
            // waits for that first.
            assertTrue(MeterFixtures.await(() -> !locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 3000));

            // the car drives 20 m/s with the meter off
            long start = System.currentTimeMillis();
            for (int i = 0; i < 5; i++) {
                long now = System.currentTimeMillis();
                // Each fix lies 20 m per elapsed second north of the start, so the five fixes fall
                // at about 0, 20, 40, 60 and 80 m, beyond the 40 m IDLEMINMETERS.
                locations.simulateLocation(MeterFixtures.fix(20.0 * (now - start) / 1000.0, now, 20));
                // A condition that never holds turns await into a one-second pause that keeps the
                // main looper running.
                MeterFixtures.await(() -> false, 1000);
            }
            assertTrue(MeterFixtures.await(() -> sent(server, "/positionA41.php?la=47.3769&lo=8.5417&"), 3000));
            assertTrue(MeterFixtures.await(() -> FareEngine.preferences.getBoolean("OPENIDLE", false), 3000));

            // the meter starts: the drive before it is an idle trip
            FareEngine.startTrip();
            // selectedcar is empty because no car was chosen in this test.
            assertTrue(MeterFixtures.await(() -> sent(server, "/endoftrip.php?code=2&selectedcar=&idle=Y&"), 5000));
            service.destroy();
        }
    }
}
