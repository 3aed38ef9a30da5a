/*
 * Checks how the quote screens price a route: QuotesGoogle with the Directions service, QuotesHere
 * with places picked by hand, and AltaVoActivity drawing the quote's route on the main map. setUp
 * installs one tariff area as FareEngine's only tariff and stores the route's start and end as the
 * WAYPOINT0 and WAYPOINT6 login strings. Each test points the app at a local backend, runs the
 * main looper until the result shows, and compares the stored quote with expectedFare of the
 * distance FareEngine recorded. FareEngine keeps its tariffs and route distance in static fields,
 * so setUp clears and refills them before every test.
 */
package com.altavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.AltaVoBackend;

/** A price quote for a route: the route from the Directions service, priced with the chosen tariff area. */
@RunWith(RobolectricTestRunner.class)
public class QuotesTest {

    /**
     * Built fresh in setUp; every test prices with this area.
     */
    private tarifdata area;

    @Before
    public void setUp() {
        area = new tarifdata();
        area.area_ref = 7;
        area.area_seq = 1;
        area.area_desc = "Zurich";
        area.area_tarifuserdesc = "Day";
        area.area_meas_unit = "K";
        area.area_startingcharge = 6.0;
        // 0.50 a 100 m
        area.area_unit_dist1 = 0.1;
        area.area_price1 = 0.5;
        area.area_maxcharge = 1000;
        area.setAllTimeTable();
        // FareEngine's tariffs are static and may hold other tests' areas; setting tariff directly
        // also spares a selection step.
        FareEngine.tariffs.clear();
        FareEngine.tariffs.add(area);
        FareEngine.tariff = area;
        // from the main station to Seefeld, known to the app
        AppUtils.setLoginString("WAYPOINT0", "Bahnhofplatz 1, Zurich");
        AppUtils.setLoginString("WAYPOINTLAT0", "47.3779");
        AppUtils.setLoginString("WAYPOINTLON0", "8.5403");
        AppUtils.setLoginString("WAYPOINT6", "Seefeldstrasse 100, Zurich");
        AppUtils.setLoginString("WAYPOINTLAT6", "47.3580");
        AppUtils.setLoginString("WAYPOINTLON6", "8.5560");
        AppUtils.setLoginString("GOOGLEAPIKEYLOCAL", "own-key");
        AppUtils.setLoginString("CANHAVEDISCOUNTALREADYSHOWN", "Y");
    }

    /** The tariff's fare for a route of metres: the starting charge and a unit each full 100 m. */
    private static double expectedFare(int metres) {
        // Example: 2450 m gives floor(24.5) = 24 units, so 6.0 + 24 × 0.5 = 18.0; a route under
        // 100 m costs only the starting charge.
        return 6.0 + 0.5 * Math.floor(metres / 100.0);
    }

    @Test
    public void theDirectionsRouteIsPricedWithTheArea() throws Exception {
        try (AltaVoBackend backend = new AltaVoBackend()) {
            AppUtils.setLoginString("DIRECTIONSURL", backend.directionsUrl());
            try (ActivityController<QuotesGoogle> controller = Robolectric.buildActivity(QuotesGoogle.class).setup()) {
                QuotesGoogle screen = controller.get();
                screen.findViewById(R.id.quote_button).performClick();
                View result = screen.findViewById(R.id.resultContainer);
                // the result shows; the route's drawing on the Google map that follows it needs
                // Play services, which Robolectric hasn't: it is left queued
                for (int i = 0; i < 400 && result.getVisibility() != View.VISIBLE; i++) {
                    if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(25);
                    else shadowOf(Looper.getMainLooper()).runOneTask();
                }

                String request = backend.requests.get(backend.requests.size() - 1);
                // The stored 47.3580 arrives as 47.358, so the coordinates are sent as numbers
                // rather than copied as text; startsWith allows further parameters.
                assertTrue(request, request.startsWith("/directions/json?origin=47.3779,8.5403&destination=47.358,8.556&key=own-key"));
                // about 2.4 km along the straight line the stand-in routes
                assertTrue("" + FareEngine.routeDistance, FareEngine.routeDistance > 2300 && FareEngine.routeDistance < 2600);
                double fare = expectedFare(FareEngine.routeDistance);
                // QUOTESLASTCALCULATION holds the fare as a plain decimal, compared within 1e-6.
                assertEquals(fare, Double.parseDouble(AppUtils.getLoginString("QUOTESLASTCALCULATION")), 1e-6);
                String cost = ((TextView) screen.findViewById(R.id.costLabel)).getText().toString();
                // The label may hold more text; only the formatted fare must appear in it.
                assertTrue(cost, cost.contains(AppUtils.moneyFormat.format(fare)));
            }
        }
    }

    @Test
    public void hereSuggestsNothingHereAndThePickedPlacesArePricedAlongHeresRoute() throws Exception {
        try (AltaVoBackend backend = new AltaVoBackend()) {
            AppUtils.setLoginString("HEREROUTERURL", backend.hereRouterUrl());
            AppUtils.setLoginString("HERECREDIT", "5");
            AppUtils.setLoginString(AppConstants.MAPS_BY_HERE_KEY, "Y");
            // the phone's last position: suggestions are searched around it
            AppUtils.previousLocation = new android.location.Location("gps");
            AppUtils.previousLocation.setLatitude(47.3779);
            AppUtils.previousLocation.setLongitude(8.5403);
            try (ActivityController<AltaVoActivity> main = Robolectric.buildActivity(AltaVoActivity.class).setup();
                 ActivityController<QuotesHere> controller = Robolectric.buildActivity(QuotesHere.class).setup()) {
                QuotesHere screen = controller.get();
                // A zero delay lets the suggestion search run as soon as the text changes.
                screen.searchDelayMs = 0;
                ((TextView) screen.findViewById(R.id.start_place_text)).setText("Bahnhofplatz");
                TextView message = screen.findViewById(R.id.txvmessageView);
                ScreenTests.waitFor(() -> message.length() > 0);
                // HERE's search can't be had here: the stand-in answers that it is unavailable
                assertEquals("HERE Autosuggest Error: SERVICE_UNAVAILABLE", message.getText().toString());

                // the places as a suggestion's tap picks them
                screen.searchField = 1;
                screen.selectPlace("a", "Bahnhofplatz 1, Zurich", "47.3779", "8.5403");
                screen.searchField = 2;
                screen.selectPlace("b", "Seefeldstrasse 100, Zurich", "47.3580", "8.5560");
                screen.findViewById(R.id.btnquoteupd).performClick();
                View reset = screen.findViewById(R.id.resetbutton);
                // The same bounded wait as above, ending when the reset button shows.
                for (int i = 0; i < 400 && reset.getVisibility() != View.VISIBLE; i++) {
                    if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(25);
                    else shadowOf(Looper.getMainLooper()).runOneTask();
                }
                // The fare follows whatever distance the HERE route gave FareEngine.
                double fare = expectedFare(FareEngine.routeDistance);
                assertEquals(fare, Double.parseDouble(AppUtils.getLoginString("QUOTESLASTCALCULATION")), 1e-6);
                String total = ((TextView) screen.findViewById(R.id.txttotalcost)).getText().toString();
                assertTrue(total, total.contains(AppUtils.moneyFormat.format(fare)));
            }
        }
    }

    @Test
    public void theQuotesRouteIsDrawnOnTheMainMapAndOneWithoutADestinationReported() throws Exception {
        try (AltaVoBackend backend = new AltaVoBackend()) {
            AppUtils.setLoginString("SERVERURL", backend.url());
            AppUtils.setLoginString("DIRECTIONSURL", backend.directionsUrl());
            // routeDrawCount is static, so draws are counted from its value here.
            ActivityController<AltaVoActivity> main = Robolectric.buildActivity(AltaVoActivity.class).setup();
            int drawn = AltaVoActivity.routeDrawCount;
            // the quote's route (setUp), then one with a stop: each fetched once, however often the quote shows it
            main.get().showRouteOverlay(true);
            // A repeat call for the same route must not fetch again: the count grows by one only.
            main.get().showRouteOverlay(true);
            ScreenTests.waitFor(() -> AltaVoActivity.routeDrawCount == drawn + 1);
            // A stop at WAYPOINT 1 changes the route, so it is fetched once more.
            AppUtils.setLoginString("WAYPOINT", "1");
            AppUtils.setLoginString("WAYPOINTLAT1", "47.3700");
            AppUtils.setLoginString("WAYPOINTLON1", "8.5450");
            main.get().showRouteOverlay(true);
            ScreenTests.waitFor(() -> AltaVoActivity.routeDrawCount == drawn + 2);
            assertEquals(drawn + 2, AltaVoActivity.routeDrawCount);
            // Exactly two requests with the bare path, one per route.
            assertEquals(2, backend.requests.stream().filter("/directions/json"::equals).count());

            // a quote without a destination has no route
            AppUtils.setLoginString("WAYPOINTLAT6", "");
            main.get().showRouteOverlay(true);
            ScreenTests.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
            assertEquals(drawn + 2, AltaVoActivity.routeDrawCount);
            assertEquals("Route drawn failed", ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        }
    }
}
