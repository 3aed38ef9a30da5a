/*
 * Feeds a finished trip's history straight into the meter's static state and checks the fare it
 * calculates, read back from the PRICEACCRUEDWITHEXTRAS login string. Each test builds a tariff
 * from cityTariff. runTrip then installs that tariff as the only one and replays the history, and
 * the assertions compare the formatted fare.
 */
package com.altavo;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;

/** The GPS meter's rules on a finished trip's history: tariff levels, waiting, the minimum fare. */
@RunWith(RobolectricTestRunner.class)
public class FareEngineTariffTest {
    private long start;

    @Before
    public void setUp() {
        MeterFixtures.resetMeter();
        Robolectric.buildService(FareEngine.class).create();
        // Placing the start ten minutes back keeps every timestamp runTrip builds, at most some
        // tens of seconds later, in the past.
        start = System.currentTimeMillis() - 600_000;
    }

    /** The meter runs the trip's history to its end: a start, fixes every stepMillis, a stop. */
    private void runTrip(tarifdata tariff, double[] metres, long stepMillis, float speed) {
        FareEngine.tariffs = new ArrayList<>();
        FareEngine.tariffs.add(tariff);
        FareEngine.detailTariffIndex = 0;
        FareEngine.applySelectedTariff();
        // The history mixes a Date for the start, Locations for the fixes and a Date for the stop;
        // fixes begin 1 s after the start, and the stop follows the last fix by one step plus 1 s.
        FareEngine.locationHistory.add(new Date(start));
        for (int i = 0; i < metres.length; i++) {
            FareEngine.locationHistory.add(MeterFixtures.fix(metres[i], start + 1000 + i * stepMillis, speed));
        }
        FareEngine.locationHistory.add(new Date(start + 2000 + metres.length * stepMillis));
        FareEngine.runCalculation();
    }

    @Test
    public void fareAtTheLevelsLimitGoesOnAtTheNextLevelsPrice() {
        tarifdata tariff = MeterFixtures.cityTariff();
        tariff.area_limit1 = 6.0;
        tariff.area_price2 = 1.0;
        tariff.area_unit_dist2 = 0.05;
        // 35 m every 3.5 s: units end at 70 m (5.50) and 105 m (6.00, the limit), then at 1.00 each
        // at 175, 210 and 280 m
        runTrip(tariff, new double[]{0, 35, 70, 105, 140, 175, 210, 245, 280}, 3500, 10);
        // 9.00 is the 6.00 reached at the limit plus three units at 1.00.
        assertEquals("9.00", AppUtils.getLoginString("PRICEACCRUEDWITHEXTRAS"));
        assertEquals(2, FareEngine.gpsFare.phase);
    }

    @Test
    public void standingChargesEachStartedTimeUnit() {
        tarifdata tariff = MeterFixtures.cityTariff();
        tariff.area_unit_dist1 = 0;
        tariff.area_price1 = 0.2;
        tariff.area_unit_time1 = 10;
        // 30 s standing: three units of 10 s at 0.20
        runTrip(tariff, new double[]{0, 0}, 30_000, 0);
        // 5.00 starting charge plus three units of 0.20 gives 5.60.
        assertEquals("5.60", AppUtils.getLoginString("PRICEACCRUEDWITHEXTRAS"));
    }

    @Test
    public void minimumFareIsShownFromTheStartWhenTheServerAsksSo() {
        tarifdata tariff = MeterFixtures.cityTariff();
        tariff.area_mincharge = 10;
        runTrip(tariff, new double[]{0}, 1000, 0);
        // Without MINCHARGEIMMEDIATELY this standing one-fix trip stays at its 5.00 starting
        // charge, though the minimum is 10.
        assertEquals("5.00", AppUtils.getLoginString("PRICEACCRUEDWITHEXTRAS"));

        // The second run needs a fresh meter, because runTrip appends to the history left by the
        // first.
        MeterFixtures.resetMeter();
        Robolectric.buildService(FareEngine.class).create();
        AppUtils.setLoginString("MINCHARGEIMMEDIATELY", "Y");
        runTrip(tariff, new double[]{0}, 1000, 0);
        assertEquals("10.00", AppUtils.getLoginString("PRICEACCRUEDWITHEXTRAS"));
    }
}
