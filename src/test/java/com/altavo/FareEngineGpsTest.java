package com.altavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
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

@RunWith(RobolectricTestRunner.class)
public class FareEngineGpsTest {

    @Before
    public void setUp() {
        MeterFixtures.resetMeter();
    }

    @Test
    public void gpsTrackGivesTheFareOfItsAreasTariffWithExtrasShownAndSpoken() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        tarifdata elsewhere = MeterFixtures.cityTariff();
        elsewhere.area_ref = 9;
        elsewhere.vectices.clear();
        elsewhere.vectices.addAll(Arrays.asList(10.0, 10.0, 10.0, 11.0, 11.0, 11.0, 11.0, 10.0, 10.0, 10.0));
        tarifdata city = MeterFixtures.cityTariff();
        city.extras.addAll(Arrays.asList("S", "Luggage", "2.00", "1"));
        FareEngine.saveTariffList(new ArrayList<>(Arrays.asList(elsewhere, city)));
        // the driver took one piece of luggage, and wants the fare announced at each rise of 1.00
        context.getSharedPreferences("EXTRASRUNNING", Context.MODE_PRIVATE).edit().putString("7-1-0", "1").putString("7-1-2", "2.00").commit();
        AppUtils.prefs.edit().putBoolean("voice", true).commit();
        AppUtils.setLoginString("ANNOUNCEINTERVAL", "1");

        try (ActivityController<AltaVoActivity> screen = Robolectric.buildActivity(AltaVoActivity.class).setup()) {
            ServiceController<FareEngine> service = Robolectric.buildService(FareEngine.class).create().startCommand(0, 1);
            TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
            shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
            assertTrue(MeterFixtures.await(() -> !locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 3000));

            // the first fix loads the cached tariffs; the one whose area holds it becomes the meter's
            locations.simulateLocation(MeterFixtures.fix(0, System.currentTimeMillis(), 0));
            assertTrue(MeterFixtures.await(() -> FareEngine.tariff != null, 3000));
            assertEquals(7, FareEngine.tariff.area_ref);

            screen.get().refreshMainView();
            TextView meterButton = screen.get().findViewById(R.id.meter_button);
            assertEquals("Start", meterButton.getText().toString());
            meterButton.performClick();
            // 25 m/s north, a fix a second: five steps, over 100 m, two units of 50 m
            long start = System.currentTimeMillis();
            for (int i = 1; i <= 5; i++) {
                Thread.sleep(1000);
                long now = System.currentTimeMillis();
                locations.simulateLocation(MeterFixtures.fix(25.0 * (now - start) / 1000.0, now, 25));
                MeterFixtures.await(() -> false, 50);
            }
            meterButton.performClick();
            assertTrue(MeterFixtures.await(() -> !FareEngine.calcInProgress, 5000));

            // 5.00 start + 2 × 0.50, plus 2.00 luggage
            assertEquals("6.00", AppUtils.getLoginString("PRICEACCRUEDENGINE"));
            assertEquals("8.00", AppUtils.getLoginString("PRICEACCRUEDWITHEXTRAS"));
            screen.get().refreshMainView();
            assertEquals("8.00", ((TextView) screen.get().findViewById(R.id.main_price)).getText().toString());
            assertEquals(Arrays.asList("7.00 CHF", "8.00 CHF"), shadowOf(speech).getSpokenTextList());
            service.destroy();
        }
    }
}
