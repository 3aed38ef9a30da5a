/*
 * Runs the fare meter on simulated GPS positions under Robolectric. The first test saves two
 * tariffs, presets a running luggage extra and voice announcements, and checks that the first
 * position picks the tariff whose area holds it. It then checks that the fare, the total with
 * extras, the main screen's price and the spoken announcements agree. The second test serves the
 * tariff from a local AltaVoBackend, lets the main screen start FareEngine and download it, and
 * meters the same trip. Both tests poll with MeterFixtures.await for the GPS listener, the tariff
 * and the download before going on.
 */
package com.altavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import backend.AltaVoBackend;

@RunWith(RobolectricTestRunner.class)
public class FareEngineGpsTest {

    @Before
    public void setUp() {
        // FareEngine keeps its tariff and tariff list in static fields, so each test starts from
        // MeterFixtures.resetMeter.
        MeterFixtures.resetMeter();
    }

    @Test
    public void gpsTrackGivesTheFareOfItsAreasTariffWithExtrasShownAndSpoken() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        tarifdata elsewhere = MeterFixtures.cityTariff();
        // This copy becomes area 9 and gets a closed square between 10 and 11 in both coordinates,
        // with the first corner repeated at the end. The tariff the meter must pick is therefore
        // area 7.
        elsewhere.area_ref = 9;
        elsewhere.vectices.clear();
        elsewhere.vectices.addAll(Arrays.asList(10.0, 10.0, 10.0, 11.0, 11.0, 11.0, 11.0, 10.0, 10.0, 10.0));
        tarifdata city = MeterFixtures.cityTariff();
        city.extras.addAll(Arrays.asList("S", "Luggage", "2.00", "1"));
        // elsewhere is listed first, so the meter must choose by area rather than take the first
        // entry.
        FareEngine.saveTariffList(new ArrayList<>(Arrays.asList(elsewhere, city)));
        // the driver took one piece of luggage, and wants the fare announced at each rise of 1.00
        context.getSharedPreferences("EXTRASRUNNING", Context.MODE_PRIVATE).edit().putString("7-1-0", "1").putString("7-1-2", "2.00").commit();
        AppUtils.prefs.edit().putBoolean("voice", true).commit();
        AppUtils.setLoginString("ANNOUNCEINTERVAL", "1");

        try (ActivityController<AltaVoActivity> screen = Robolectric.buildActivity(AltaVoActivity.class).setup()) {
            // The service is created and started, with start id 1, while the main screen is open.
            ServiceController<FareEngine> service = Robolectric.buildService(FareEngine.class).create().startCommand(0, 1);
            TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
            // Calling the captured init listener with SUCCESS reports the speech engine as ready
            // to the meter.
            shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
            // Positions are simulated only after the service has registered a GPS listener,
            // waiting up to 3000 ms; a position sent earlier would reach no listener.
            assertTrue(MeterFixtures.await(() -> !locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 3000));

            // the first fix loads the cached tariffs; the one whose area holds it becomes the meter's
            locations.simulateLocation(MeterFixtures.fix(0, System.currentTimeMillis(), 0));
            assertTrue(MeterFixtures.await(() -> FareEngine.tariff != null, 3000));
            assertEquals(7, FareEngine.tariff.area_ref);

            assertTrue(MeterFixtures.driveTrip(screen.get(), locations));

            // 5.00 start + 2 × 0.50, plus 2.00 luggage
            assertEquals("6.00", AppUtils.getLoginString("PRICEACCRUEDENGINE"));
            assertEquals("8.00", AppUtils.getLoginString("PRICEACCRUEDWITHEXTRAS"));
            // refreshMainView is called so that the price label shows the total with extras, 8.00.
            screen.get().refreshMainView();
            assertEquals("8.00", ((TextView) screen.get().findViewById(R.id.main_price)).getText().toString());
            // With voice on and interval 1, exactly two announcements are spoken, 7.00 CHF and
            // then 8.00 CHF; the second equals the total with extras.
            assertEquals(Arrays.asList("7.00 CHF", "8.00 CHF"), shadowOf(speech).getSpokenTextList());
            service.destroy();
        }
    }

    @Test
    public void theMainScreenStartsTheMeterWhichMetersATripWithTheDownloadedTariff() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        try (AltaVoBackend backend = new AltaVoBackend()) {
            // LinkedHashMap keeps entries in insertion order, and city.size() numbers the corners.
            // After 7 fields and 7 empty texts, the first corner is vectice14 and the next is
            // vectice15.
            Map<String, String> city = new LinkedHashMap<>();
            city.put("area_ref", "7");
            city.put("area_seq", "1");
            city.put("area_ccy", "CHF");
            city.put("area_startingcharge", "5.0");
            city.put("area_price1", "0.5");
            city.put("area_unit_dist1", "0.05");
            city.put("area_maxcharge", "80");
            // the tariff's texts, empty in this one
            for (String name : "area_lcd area_slow_everytime area_tax_type area_unit_limit_type1 area_unit_limit_type2 area_unit_limit_type3 area_unit_limit_type4".split(" ")) city.put(name, "");
            for (Object corner : MeterFixtures.cityTariff().vectices) city.put("vectice" + city.size(), "" + corner);
            backend.pools.put("zurich", "Taxi Zurich");
            backend.tariffs.put("zurich", Collections.singletonList(city));
            // Tariff requests go to the local backend, and zurich is the only pool listed.
            AppUtils.setLoginString("SERVERURL", backend.url());
            AppUtils.setLoginString("POOLLIST", "zurich");

            try (ActivityController<AltaVoActivity> screen = Robolectric.buildActivity(AltaVoActivity.class).setup()) {
                // the main screen starts the meter's service
                Intent meter = shadowOf(screen.get()).getAllStartedServices().stream()
                        .filter(started -> started.getComponent().getClassName().equals(FareEngine.class.getName())).findFirst().get();
                ServiceController<FareEngine> service = Robolectric.buildService(FareEngine.class, meter).create().startCommand(0, 1);
                // updateTariffs fetches from the backend, and the test allows up to 10 s for the
                // list to fill.
                screen.get().updateTariffs();
                assertTrue(MeterFixtures.await(() -> !FareEngine.tariffs.isEmpty(), 10_000));

                // the first fix gives the meter the downloaded tariff, kept on the phone
                ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
                assertTrue(MeterFixtures.await(() -> !locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 3000));
                locations.simulateLocation(MeterFixtures.fix(0, System.currentTimeMillis(), 0));
                assertTrue(MeterFixtures.await(() -> FareEngine.tariff != null, 3000));
                assertTrue(MeterFixtures.driveTrip(screen.get(), locations));
                // 5.00 start + 2 × 0.50, under the maximum charge
                assertEquals("6.00", AppUtils.getLoginString("PRICEACCRUEDENGINE"));
                service.destroy();
            }
        }
    }
}
