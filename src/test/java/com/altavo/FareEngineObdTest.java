/*
 * Meters a trip from an OBD adapter's speed instead of GPS. A thread on the Robolectric Bluetooth
 * socket plays an ELM327 adapter. The tests check that a malformed saved address ends the OBD
 * setup, and that a valid one connects when the main screen resumes. The meter button then starts
 * and stops a trip whose distance and fare must follow from the reported 72 km/h.
 */
package com.altavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothSocket;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FareEngineObdTest {

    @Before
    public void setUp() {
        MeterFixtures.resetMeter();
        // The permission is granted before each test, since the main screen connects to the
        // adapter over Bluetooth.
        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** A plain ELM327 adapter at the socket: every AT command is OK, the car drives at kmh. */
    private static void adapterAt(BluetoothSocket socket, int kmh) {
        // The sink receives the bytes the meter writes to the socket, and the feeder supplies the
        // bytes it reads back.
        PipedInputStream commands = shadowOf(socket).getOutputStreamSink();
        PipedOutputStream answers = shadowOf(socket).getInputStreamFeeder();
        Thread adapter = new Thread(() -> {
            StringBuilder command = new StringBuilder();
            try {
                for (int c; (c = commands.read()) != -1; ) {
                    // Characters gather until a carriage return, which ends one command.
                    if (c != '\r') {
                        command.append((char) c);
                        continue;
                    }
                    // Spaces are dropped and letters upper-cased, so a command sent as 01 0d
                    // matches 010D.
                    String sent = command.toString().replace(" ", "").toUpperCase(Locale.ROOT);
                    command.setLength(0);
                    // A speed request, 010D, is answered with 410D and the speed as two hex
                    // digits; for example, 72 gives 410D48. 010C gets a fixed reply, any AT
                    // command gets OK, and everything else gets NODATA.
                    String answer = sent.equals("010D") ? String.format("410D%02X", kmh)
                            : sent.equals("010C") ? "410C1AF8" : sent.startsWith("AT") ? "OK" : "NODATA";
                    // Each answer ends with two carriage returns and the > prompt.
                    answers.write((answer + "\r\r>").getBytes());
                    answers.flush();
                }
            } catch (IOException e) {
                // the meter closed the socket
            }
        });
        // As a daemon thread, the adapter cannot keep the test JVM alive if the socket is never
        // closed.
        adapter.setDaemon(true);
        adapter.start();
    }

    @Test
    public void aSavedAddressThatIsNoBluetoothAddressEndsTheSetup() throws Exception {
        // OBDII does not have the form of a Bluetooth address.
        AppUtils.prefs.edit().putBoolean("OBD", true).putString("OBDDEVICEADDRESS", "OBDII").commit();
        try (ActivityController<AltaVoActivity> screen = Robolectric.buildActivity(AltaVoActivity.class).setup()) {
            // A condition that is never true turns await into a plain 500 ms wait for the setup to
            // end.
            MeterFixtures.await(() -> false, 500);
            // the setup ends, so a corrected address connects when the main screen shows again
            assertFalse(AltaVoActivity.obdSetupRunning);
        }
    }

    @Test
    public void obdSpeedDrivesTheMeterByTheDistanceTheCarDrove() throws Exception {
        tarifdata tariff = MeterFixtures.cityTariff();
        // With a unit distance of 0.01, each fare step is 10 m, as the check at the end assumes.
        tariff.area_unit_dist1 = 0.01;
        AppUtils.setLoginString("NUMBEROFTRIPSLEFT", "5");
        // the settings ask for the OBD adapter, but know no address yet: nothing connects
        AppUtils.prefs.edit().putBoolean("OBD", true).commit();
        try (ActivityController<AltaVoActivity> screen = Robolectric.buildActivity(AltaVoActivity.class).setup()) {
            MeterFixtures.await(() -> false, 300);
            // Without an address, no socket is connected and the setup is not left running.
            assertFalse(AppUtils.isSocketConnected() || AltaVoActivity.obdSetupRunning);
            // with its address the main screen connects it when it shows again
            AppUtils.prefs.edit().putString("OBDDEVICEADDRESS", "00:11:22:33:44:55").commit();
            // Pausing and resuming shows the main screen again, which starts the connection to the
            // saved address.
            screen.pause().resume();
            assertTrue(MeterFixtures.await(AppUtils::isSocketConnected, 3000));
            Robolectric.buildService(FareEngine.class).create();
            // The service's tariff list is replaced by the single test tariff, which is selected
            // by index 0 and applied.
            FareEngine.tariffs = new ArrayList<>();
            FareEngine.tariffs.add(tariff);
            FareEngine.detailTariffIndex = 0;
            FareEngine.applySelectedTariff();

            adapterAt(AppUtils.bluetoothSocket, 72);

            // The first press starts the trip and sets AppUtils.busy; the second press below ends
            // it.
            screen.get().onMeterButton(null);
            assertTrue(AppUtils.busy);
            // the adapter is set up after the first failed read, then sampled twice a second
            assertTrue(MeterFixtures.await(() -> FareEngine.obdSamples.size() >= 5, 10_000));
            screen.get().onMeterButton(null);
            assertTrue(MeterFixtures.await(() -> !FareEngine.calcRunning, 5000));

            // 72 km/h is 20 m/s from the trip's start to the last sample; 0.50 each started 10 m
            Date start = (Date) FareEngine.obdSamples.get(0);
            long last = 0;
            for (Object sample : FareEngine.obdSamples) {
                if (sample instanceof SpeedSample) {
                    assertEquals(72.0, ((SpeedSample) sample).value, 0);
                    last = ((SpeedSample) sample).elapsedTime;
                }
            }
            // 72 km/h is 20 m/s, so 2.5 s from start to last sample gives 50 m, which the metered
            // distance must match within 0.5 m.
            double metres = 20.0 * (last - start.getTime()) / 1000.0;
            assertEquals(metres, FareEngine.obdFare.distanceTotal, 0.5);
            // The fare is 5.00 plus 0.50 for each full 10 m, so 47 m gives 4 steps and 7.00.
            assertEquals(AppUtils.moneyFormat.format(5.0 + 0.5 * Math.floor(FareEngine.obdFare.distanceTotal / 10)),
                    AppUtils.getLoginString("PRICEACCRUEDENGINE"));
        }
    }
}
