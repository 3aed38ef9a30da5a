/*
 * Drives the launcher's main screen, AltaVoActivity, under Robolectric. The first test seeds the
 * login details that the meter writes and checks that the screen shows them. It also checks that
 * the activity registers as current with AppUtils and MyApp and is released when destroyed. The
 * second test walks the options menu and checks which screen class each item starts, including the
 * quote screen that opens when HERE maps are off.
 */
package com.altavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AltaVoActivityTest {

    /**
     * Returns the intent the package manager launches for this package, so the first test fails if
     * the manifest names another launcher activity.
     */
    private static Intent launcherIntent() {
        Context context = ApplicationProvider.getApplicationContext();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    @Test
    public void launcherStartsTheMainScreenWithTheMetersFareAndTheDriversState() {
        Intent launch = launcherIntent();
        assertEquals(AltaVoActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(ApplicationProvider.getApplicationContext() instanceof MyApp);
        // what the meter writes into the login details while a trip runs
        AppUtils.setLoginString("PRICEACCRUEDWITHEXTRAS", "12.40");
        AppUtils.setLoginString("DISTANCEACCRUED", "Distance 3.10 km");

        try (ActivityController<AltaVoActivity> controller = Robolectric.buildActivity(AltaVoActivity.class, launch).setup()) {
            AltaVoActivity activity = controller.get();
            assertSame(activity, AppUtils.getActivity());
            assertSame(activity, MyApp.getCurrentActivity());
            assertEquals("You are logged out", activity.statusLabel.getText().toString());
            assertEquals("12.40", ((TextView) activity.findViewById(R.id.main_price)).getText().toString());
            assertEquals("Distance 3.10 km", activity.tripInfoView.getText().toString());

            activity.setMainDescription("No tariff is connected.");
            // After the only activity is paused and stopped, MyApp must report the app as in the
            // background.
            controller.pause().stop();
            assertTrue(MyApp.isAppInBackground());
            controller.destroy();
            // Once destroyed, the activity must no longer be held by AppUtils.
            assertEquals(null, AppUtils.getActivity());
        }
    }

    @Test
    public void menuOpensEachScreenByItsClass() {
        try (ActivityController<AltaVoActivity> controller = Robolectric.buildActivity(AltaVoActivity.class, launcherIntent()).setup()) {
            AltaVoActivity activity = controller.get();
            // The two arrays are parallel: menu item i must start the screen named at index i of
            // screens, all in package com.altavo.
            int[] items = {R.id.action_login, R.id.action_quote, R.id.action_extras, R.id.action_tariffs,
                    R.id.action_calendar, R.id.action_settings, R.id.action_purchase};
            String[] screens = {"Login", "QuotesHere", "Extras", "OwnTariffs", "CalendarDaySuisse", "Preferences", "InApp"};
            for (int i = 0; i < items.length; i++) {
                assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(items[i])));
                // getNextStartedActivity takes the intent off Robolectric's queue, so each pass
                // sees only the screen its own item started.
                Intent started = shadowOf(activity).getNextStartedActivity();
                assertEquals("com.altavo." + screens[i], started.getComponent().getClassName());
                // Login opens as itself, not as the pause shortcut
                if (i == 0) assertFalse(started.hasExtra("OTHERACTIVITY"));
            }
            // without HERE maps the quote opens on Google's
            AppUtils.setLoginString(AppConstants.MAPS_BY_HERE_KEY, "N");
            // With MAPS_BY_HERE_KEY set to N, the same quote item starts QuotesGoogle instead of
            // QuotesHere.
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_quote));
            assertEquals("com.altavo.QuotesGoogle", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
