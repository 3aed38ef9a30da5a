/*
 * Starts tracking a trip in UpdateTripLocationsService, feeds one fix through Robolectric's
 * LocationManager, and checks that the fix goes to a loopback dispatch server as one
 * updateTripLocations request and is dropped after the server's answer.
 */
package com.altavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTripLocationsServiceTest {

    @Test
    public void trackedTripsPositionsGoToTheDispatchServerInOneBatch() throws Exception {
        MeterFixtures.resetMeter();
        // Every request gets this answer; with Action 1 the service treats the batch as delivered
        // and empties its list.
        try (LoopbackServer dispatch = new LoopbackServer("{\"Action\":\"1\"}")) {
            AppUtils.setLoginString("V3URL", dispatch.url());
            // The request URL is V3URL followed by V3URLSERVICE, hence a path starting with
            // /webservice.php.
            AppUtils.setLoginString("V3URLSERVICE", "webservice.php");
            UpdateTripLocationsService service = Robolectric.buildService(UpdateTripLocationsService.class).create().get();
            service.startTracking("T42");
            assertEquals("Yes", AppUtils.getLoginString(AppConstants.TRIP_TRACKING_KEY));

            // the meter's last position when the tracker's fix comes
            AppUtils.previousLocation = MeterFixtures.fix(0, System.currentTimeMillis(), 10);
            LocationManager locations = (LocationManager) ApplicationProvider.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locations).simulateLocation(MeterFixtures.fix(0, System.currentTimeMillis(), 10));

            // Both conditions are needed: the request can be recorded before the service has
            // handled the answer and cleared isUploading.
            assertTrue(MeterFixtures.await(() -> dispatch.requests.size() == 1 && !service.isUploading, 5000));
            String sent = dispatch.requests.get(0);
            // One fix gives lists of one value each: its two coordinates.
            assertTrue(sent, sent.startsWith("/webservice.php?type=updateTripLocations&TripId=T42&latList=47.3769&lonList=8.5417&"));
            // the server took them: the batch is sent once
            assertEquals(0, service.locations.size());
        }
    }
}
