/*
 * Sets a tariff with one extra, opens the Extras screen through the main menu and taps the extra's
 * plus three times against a limit of two. It then checks the row's label and amount and the
 * extras total in FareEngine. One tap on the minus must drop the total to zero.
 */
package com.altavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

/** The trip's extras of the meter's tariff: each added counts into the meter's extras total. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {

    @Test
    public void anExtraIsAddedUpToItsLimitAndCountsInTheMetersTotal() throws Exception {
        tarifdata tariff = new tarifdata();
        tariff.area_ref = 7;
        tariff.area_seq = 1;
        tariff.area_tarifuserdesc = "Day";
        // type, label, price, how many
        tariff.extras = new java.util.ArrayList<>(Arrays.asList("A", "Luggage", "2.50", "2"));
        // FareEngine.tariff is a static field, shared with the service created next and with the
        // screens opened below.
        FareEngine.tariff = tariff;
        // the meter's service runs: it keeps the extras' counts that the screen writes
        Robolectric.buildService(FareEngine.class).create();
        AppUtils.setLoginString("FAREWITHDISCOUNTORSURCHARGE", "Y");

        Intent extras;
        // The Extras intent is the one the main screen's menu builds, and the main screen is
        // closed once the intent is taken.
        try (ActivityController<AltaVoActivity> main = Robolectric.buildActivity(AltaVoActivity.class).setup()) {
            main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_extras));
            extras = shadowOf(main.get()).getNextStartedActivity();
        }
        try (ActivityController<Extras> controller = Robolectric.buildActivity(Extras.class, extras).setup()) {
            Extras screen = controller.get();
            // The caption joins the text for extra type A with the tariff's description in
            // parentheses.
            assertEquals(AppUtils.getResourceString(R.string.extramenu_a) + " (Day)",
                    ((TextView) screen.findViewById(R.id.caption_textview)).getText().toString());
            for (int i = 0; i < 3; i++) plus(screen).performClick();
            // two permitted: the third tap finds no plus
            LinearLayout row = (LinearLayout) ((ViewGroup) screen.findViewById(R.id.extra_layout)).getChildAt(0);
            assertEquals("Luggage", ((TextView) row.getChildAt(1)).getText().toString());
            // Two counted taps at 2.50 each give 5.00 in the row's fifth child; the plus is child
            // 0, the label child 1 and the minus child 2.
            assertEquals("5.00", ((TextView) row.getChildAt(4)).getText().toString());
            // computeExtrasTotal agrees with the row: 2 × 2.50 = 5.0.
            assertEquals(5.0, FareEngine.computeExtrasTotal(), 0.001);

            // while the meter stands, taking one off clears the extra's amount
            ((ImageView) row.getChildAt(2)).performClick();
            assertEquals(0.0, FareEngine.computeExtrasTotal(), 0.001);
        }
    }

    /** The first row's plus. */
    private static ImageView plus(Extras screen) {
        LinearLayout row = (LinearLayout) ((ViewGroup) screen.findViewById(R.id.extra_layout)).getChildAt(0);
        return (ImageView) row.getChildAt(0);
    }
}
