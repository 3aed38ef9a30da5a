/*
 * Drives the settings, login and main screens under Robolectric to check each payment provider
 * code: which dialog the payment settings open, the reader module's browser login and its reader
 * settings, a terminal's day closing with logout, and a fare charged through Square's app. Each
 * test commits the provider code to AppUtils.prefs before building the activity that reads it.
 * Dialogs are reached by clicking, then idling the main looper or waiting, then taking
 * ShadowDialog's latest dialog, so every click must be followed by an idle or a wait before the
 * next dialog is read. Test servers answer the app's provider requests, and their addresses are
 * stored as login strings before the screens run.
 */
package com.altavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.fenvevo.merchant.reader.api.SumUpAPI;
import com.fenvevo.merchant.reader.api.ModuleLoginActivity;
import com.fenvevo.merchant.reader.di.dagger.DaggerHandler;
import com.fenvevo.merchant.reader.troubleshooting.ReaderTroubleshootingActivity;
import com.torlatro.sdk.TestBackend;
import com.zalsavel.android.auth.OAuthActivity;
import com.zalsavel.android.auth.TorlatroAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.AltaVoBackend;
import square.SquareApi;
import terminal.standin.LoopbackTerminal;

/** The payment providers where the app joins them: settings, the terminal's closing, the reader module, Square. */
@RunWith(RobolectricTestRunner.class)
public class PaymentProvidersTest {

    /** The settings' dialog that the payment settings open for a provider code. */
    private static AlertDialog openSettings(Preferences settings) {
        // The click listener is called directly, and the looper is idled so any work the click
        // queued has run and the dialog exists before ShadowDialog is asked for it.
        Preference paymentSettings = settings.findPreference("payment_settings");
        paymentSettings.getOnPreferenceClickListener().onPreferenceClick(paymentSettings);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(android.app.Dialog dialog) {
        // Reads the standard android.R.id.message view that AlertDialog fills from its message; a
        // dialog without that view makes findViewById return null and this line throw.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void eachProviderCodeOpensItsOwnSettings() {
        // Insertion order keeps the codes tried in a fixed order; each key is the stored code and
        // each value the string resource the dialog's message must equal.
        Map<String, Integer> messages = new LinkedHashMap<>();
        messages.put("TORLATRO", R.string.keyImport);
        messages.put("Paypal / Braintree", R.string.newSetupHint);
        messages.put("SQUARE", R.string.squareSetupInfo);
        messages.put("SUMUP", R.string.sumUpSetupMessage);
        for (Map.Entry<String, Integer> code : messages.entrySet()) {
            // commit() writes synchronously, so the code is stored before the activity is built;
            // each code gets a fresh activity, closed by try-with-resources before the next one.
            AppUtils.prefs.edit().putString("paymentbycc_core", code.getKey()).commit();
            try (ActivityController<Preferences> controller = Robolectric.buildActivity(Preferences.class).setup()) {
                // The code is the assertion's message, so a failure names the provider.
                assertEquals(code.getKey(), AppUtils.getResourceString(code.getValue()), message(openSettings(controller.get())));
            }
        }
        // WORLDLINE's WPI type has its key imported
        AppUtils.prefs.edit().putString("paymentbycc_core", "WORLDLINE").commit();
        try (ActivityController<Preferences> controller = Robolectric.buildActivity(Preferences.class).setup()) {
            // For this code the neutral button picks the type stored as WORLDLINE_TYPE "2", after
            // which a key-import dialog becomes the latest; PreferencesTest covers the negative
            // button, which stores "1".
            openSettings(controller.get()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("2", AppUtils.getLoginString("WORLDLINE_TYPE"));
            assertEquals(AppUtils.getResourceString(R.string.keyImport), message(ShadowDialog.getLatestDialog()));
        }
        // a card paid outside the app: the driver's words for how
        AppUtils.prefs.edit().putString("paymentbycc_core", AppUtils.getResourceString(R.string.outsideCC)).commit();
        try (ActivityController<Preferences> controller = Robolectric.buildActivity(Preferences.class).setup()) {
            AlertDialog outside = openSettings(controller.get());
            assertEquals(AppUtils.getResourceString(R.string.freetextHint), message(outside));
            ((EditText) shadowOf(outside).getView()).setText("Card machine of the fleet");
            // The dialog's custom view is the EditText itself; the positive button saves its text,
            // read back with an empty default so a missing value fails.
            outside.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Card machine of the fleet", AppUtils.prefs.getString("OUTSIDECREDITCARDFREETEXT", ""));
        }
    }

    /** Presses the reader module's log-in in the settings: the module's login and the SDK's that it opens; the page of its browser. */
    private static Uri pressLogIn(Preferences settings, List<ActivityController<? extends Activity>> logins) {
        // While nobody is logged in the neutral button starts the login for result; request code 1
        // is the code browserReturns later hands back.
        openSettings(settings).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(1, forResult.requestCode);
        // Robolectric starts no activities by itself, so each started intent is built by hand: the
        // module login from the intent started for result, then the OAuth screen from the intent
        // the module login starts.
        ActivityController<ModuleLoginActivity> login = Robolectric.buildActivity(ModuleLoginActivity.class, forResult.intent).setup();
        // The order is relied on: browserReturns takes the module login at size - 2 and the OAuth
        // screen at size - 1, so each browserReturns must follow its own pressLogIn.
        logins.add(login);
        logins.add(Robolectric.buildActivity(OAuthActivity.class, shadowOf(login.get()).getNextStartedActivity()).setup());
        // The OAuth screen's next started intent opens the browser; its data is the authorization
        // page the test inspects or fetches.
        return shadowOf(logins.get(logins.size() - 1).get()).getNextStartedActivity().getData();
    }

    /** The browser comes back to the app at redirect; the settings receive the login's result, and the dialog that this shows. */
    private static android.app.Dialog browserReturns(Preferences settings, List<ActivityController<? extends Activity>> logins, String redirect) throws InterruptedException {
        Activity login = logins.get(logins.size() - 2).get();
        // The redirect arrives at the OAuth screen as a new ACTION_VIEW intent, the way a browser
        // returning to the app delivers it.
        logins.get(logins.size() - 1).newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        // The module login's result code and data are read only after it finishes.
        ScreenTests.waitFor(login::isFinishing);
        // Replays that result into the settings under request code 1, so they handle it as the
        // login's answer and show its dialog.
        shadowOf(settings).callOnActivityResult(1, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theReaderModulesLoginAndThenItsReaderSettingsOpenFromTheSettings() throws Exception {
        // the payments SDK as MyApp initialised it, at the sign-in server's stand-in (TestMyApp)
        AppUtils.prefs.edit().putString("paymentbycc_core", "SUMUP").putString("SUMUPAFFILIATIONREFERENCE", "affiliate-1").commit();
        List<ActivityController<? extends Activity>> logins = new ArrayList<>();
        try (ActivityController<Preferences> controller = Robolectric.buildActivity(Preferences.class).setup()) {
            Preferences settings = controller.get();
            // Before login the neutral button reads loginToSumup; after login it reads
            // sumupReviewSettings.
            assertEquals(AppUtils.getResourceString(R.string.loginToSumup), openSettings(settings).getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
            Uri page = pressLogIn(settings, logins);
            assertEquals("affiliate-1", AppUtils.sumUpLogin.getAffiliateKey());
            // Clearing the query compares only the page's address; client_id and state are read
            // from the query itself.
            assertEquals(TestBackend.INSTANCE.getBase() + "/oauth/authorize", page.buildUpon().clearQuery().build().toString());
            assertEquals("altavo-driver", page.getQueryParameter("client_id"));

            // a code the sign-in server never gave is refused
            assertEquals("Result code: 0\nMessage: HTTP status 400", message(browserReturns(settings, logins, "com.altavo://oauth?code=C0&state=" + page.getQueryParameter("state"))));
            assertFalse(SumUpAPI.isLoggedIn());

            // the code of the sign-in page logs the merchant in
            HttpURLConnection signIn = (HttpURLConnection) new URL(pressLogIn(settings, logins).toString()).openConnection();
            signIn.setInstanceFollowRedirects(false);
            // Result code -1 is Activity.RESULT_OK.
            assertEquals("Result code: -1\nMessage: Logged in: org-1", message(browserReturns(settings, logins, signIn.getHeaderField("Location"))));
            assertTrue(SumUpAPI.isLoggedIn());

            // then the reader's settings
            AlertDialog dialog = openSettings(settings);
            assertEquals(AppUtils.getResourceString(R.string.sumupReviewSettings), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            org.robolectric.shadows.ShadowActivity.IntentForResult readerSetup = shadowOf(settings).getNextStartedActivityForResult();
            // Request code 4 tells the reader setup apart from the login's 1; the intent's text is
            // the failure message.
            assertEquals(String.valueOf(readerSetup.intent), 4, readerSetup.requestCode);
            assertEquals(ReaderTroubleshootingActivity.class.getName(), readerSetup.intent.getComponent().getClassName());

            // the logout (as Login's) ends the module's session and the SDK's
            SumUpAPI.logout();
            // The wait is on TorlatroAuth's session, which may end after logout returns; both
            // sessions are then checked.
            ScreenTests.waitFor(() -> !TorlatroAuth.Companion.getInstance().isLoggedIn());
            assertFalse(SumUpAPI.isLoggedIn());
            assertFalse(TorlatroAuth.Companion.getInstance().isLoggedIn());
        } finally {
            // The login controllers live outside the settings' try-with-resources, so they are
            // closed here even when an assertion fails.
            logins.forEach(ActivityController::close);
        }
    }

    @Test
    public void theDayIsClosedOnTheWorldlineTerminalAndTheLogoutDisconnectsItAndTheReaderModule() throws Exception {
        // The path is relative to the working directory; the finally deletes the file whatever the
        // outcome.
        File timApiCfg = new File("TimApi.cfg");
        try (LoopbackTerminal device = new LoopbackTerminal(0); AltaVoBackend backend = new AltaVoBackend()) {
            // the terminal library's own settings point it at the stand-in
            Files.writeString(timApiCfg.toPath(), "[global]\nConnectionMode=OnFixIP\nConnectionIPString=127.0.0.1\nConnectionIPPort=" + device.getPort() + "\n");
            AppUtils.prefs.edit().putString("paymentbycc_core", "WORLDLINE").putString("SIXTERMINALNUMBER", "27001234").commit();
            // Type "1" is the one that asks for a terminal number, which SIXTERMINALNUMBER already
            // holds.
            AppUtils.setLoginString("WORLDLINE_TYPE", "1");
            Map<String, String> anna = new LinkedHashMap<>();
            anna.put("password", "secret");
            anna.put("db", "100");
            anna.put("loginid", "42");
            // The backend accepts the user whose map holds the password, database and login id
            // that the login fields below repeat.
            backend.drivers.put("anna", anna);
            AppUtils.setLoginString("SERVERURL", backend.url());
            ConnectivityManager connectivity = ApplicationProvider.getApplicationContext().getSystemService(ConnectivityManager.class);
            NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
            shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            // Gives the active network the INTERNET capability, so a capability check on it finds
            // a connection.
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);

            try (ActivityController<AltaVoActivity> main = Robolectric.buildActivity(AltaVoActivity.class).setup();
                 ActivityController<Login> controller = Robolectric.buildActivity(Login.class).create().start()) {
                Login login = controller.get();
                ((EditText) login.findViewById(R.id.edtUserName)).setText("anna");
                ((EditText) login.findViewById(R.id.edtDatabase)).setText("100");
                login.passwordLayout.getEditText().setText("secret");
                controller.resume();
                login.findViewById(R.id.txtSign).performClick();
                // Signing in goes through the backend, so the test waits on AppUtils.isLoginDone
                // instead of idling the looper.
                ScreenTests.waitFor(AppUtils::isLoginDone);
                assertTrue(AppUtils.isLoginDone());

                // the end of the day: the terminal's balance and its receipt
                assertEquals(android.view.View.VISIBLE, login.findViewById(R.id.sixview).getVisibility());
                login.findViewById(R.id.sixview).performClick();
                androidx.appcompat.app.AlertDialog closing = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
                TextView receipt = (TextView) ((ViewGroup) closing.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
                assertEquals("BALANCE", receipt.getText().toString());
                // One connection shows the closing reached the terminal at the configured address
                // and port.
                assertEquals(1, device.getConnectionCount());
                // the laid-out receipt is kept as a picture (its drawing is awaited for at most 15 s)
                File closings = new File(AppUtils.getStorageDir(), "SIX/SIX_" + java.util.Calendar.getInstance().get(java.util.Calendar.YEAR));
                // Two waits in a row give the picture longer to be written than one; the folder
                // must then hold exactly one file.
                for (int i = 0; i < 2; i++) ScreenTests.waitFor(() -> closings.list() != null && closings.list().length == 1);
                assertTrue(closings.list()[0].startsWith("WORLDLINE_Tagesabschluss_"));

                // the merchant is logged in to the reader module; the logout ends both
                DaggerHandler.INSTANCE.getReaderComponent().getIdentityModel().setIsLoggedInWithAuth(true);
                assertTrue(SumUpAPI.isLoggedIn());
                closing.dismiss();
                // With the login done, txtSign starts the logout; the neutral button of its dialog
                // confirms it.
                login.findViewById(R.id.txtSign).performClick();
                ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
                ScreenTests.waitFor(() -> AppUtils.tripRecord == null && !AppUtils.isLoginDone());
                assertNull(AppUtils.tripRecord);
                assertFalse(SumUpAPI.isLoggedIn());
            }
        } finally {
            timApiCfg.delete();
        }
    }

    @Test
    public void aTripEndedWithSquareIsChargedInItsAppAndTheCompletedPaymentAppliedAndADeclinedOneRefused() throws Exception {
        MeterFixtures.resetMeter();
        AppUtils.prefs.edit().putString("paymentbycc_core", "SQUARE").commit();
        // Token and location match the SquareApi arguments, so the app's lookups go to location
        // L1, as asserted below.
        AppUtils.setLoginString("SQUAREACCESSTOKEN", "token-1");
        AppUtils.setLoginString("SQUARELOCATIONID", "L1");
        try (SquareApi square = new SquareApi("token-1", "L1", "CHF");
             ActivityController<AltaVoActivity> controller = Robolectric.buildActivity(AltaVoActivity.class).setup()) {
            // The server's URL exists only once it is created, so it is stored inside the try.
            AppUtils.setLoginString("SQUAREURL", square.url());
            // Only P2 is registered, with 500 hundredths; P3 is unknown to the server and ends
            // refused.
            square.payments.put("P2", 500);
            Robolectric.buildService(FareEngine.class).create();
            FareEngine.tariffs.add(MeterFixtures.cityTariff());
            // Index 0 selects the only tariff added.
            FareEngine.detailTariffIndex = 0;
            FareEngine.applySelectedTariff();
            AltaVoActivity main = controller.get();
            for (String payment : new String[]{"P2", "P3"}) {
                // a trip metered from the meter button; at its end Square's app is asked for the fare
                main.onMeterButton(null);
                main.onMeterButton(null);
                // squarePaymentPending turns true once the charge intent is started and false
                // after its result is handled.
                ScreenTests.waitFor(() -> main.squarePaymentPending);
                org.robolectric.shadows.ShadowActivity.IntentForResult charge = shadowOf(main).getNextStartedActivityForResult();
                assertEquals("com.squareup.pos.action.CHARGE", charge.intent.getAction());
                // TOTAL_AMOUNT is in hundredths, so it is divided by 100 and formatted before
                // being compared with the accrued price with extras.
                assertEquals(AppUtils.getLoginString("PRICEACCRUEDWITHEXTRAS"), AppUtils.moneyFormat.format(charge.intent.getIntExtra("com.squareup.pos.TOTAL_AMOUNT", 0) / 100.0));
                assertEquals("CHF", charge.intent.getStringExtra("com.squareup.pos.CURRENCY_CODE"));
                // Square's app answers the payment's id; the app checks it with Square's API
                shadowOf(main).receiveResult(charge.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("com.squareup.pos.SERVER_TRANSACTION_ID", payment));
                ScreenTests.waitFor(() -> !main.squarePaymentPending);
                // The last request the server saw must be the lookup of this payment under L1.
                assertEquals("/v2/locations/L1/transactions/" + payment, square.requests.get(square.requests.size() - 1));
            }
            // Only P2's 500 hundredths were applied; the refused P3 left PAIDBYCARD at 5.00.
            assertEquals("5.00", AppUtils.getLoginString("PAIDBYCARD"));
            assertEquals("5", AppUtils.getLoginString("TRIPSTATUS"));
            // the declined card left no payment: refused
            assertEquals(AppUtils.getResourceString(R.string.payment_failed) + " P3", message(ShadowDialog.getLatestDialog()));
        }
    }
}
