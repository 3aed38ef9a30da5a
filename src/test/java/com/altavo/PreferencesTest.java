/*
 * Checks the WORLDLINE payment settings: opening them asks for the terminal's type, choosing the
 * type stored as "1" leads to a dialog for the terminal's number, and that number is saved to the
 * preferences. The code is committed before the settings activity is built, and each button click
 * is followed by idling the main looper so the next dialog exists before it is read.
 */
package com.altavo;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** The settings' payment provider: the dialog its code asks for, here the terminal's number. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void theWorldlineTerminalsTypeAndNumberAreAskedAndKept() throws Exception {
        AppUtils.prefs.edit().putString("paymentbycc_core", "WORLDLINE").commit();
        try (ActivityController<Preferences> controller = Robolectric.buildActivity(Preferences.class).setup()) {
            Preferences settings = controller.get();
            // The code preference's summary shows the stored code.
            assertEquals("WORLDLINE", settings.findPreference("paymentbycc_core").getSummary().toString());
            Preference paymentSettings = settings.findPreference("payment_settings");
            // The type dialog is read without idling, so the test relies on it being shown when
            // the listener returns.
            paymentSettings.getOnPreferenceClickListener().onPreferenceClick(paymentSettings);

            // the terminal's type first: Standard asks for the terminal's number
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("1", AppUtils.getLoginString("WORLDLINE_TYPE"));
            AlertDialog number = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(AppUtils.getResourceString(R.string.sixTerminalNumberInfo), shadowOf(number).getMessage().toString());
            ((EditText) shadowOf(number).getView()).setText("27001234");
            number.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("27001234", AppUtils.prefs.getString("SIXTERMINALNUMBER", ""));
        }
    }
}
