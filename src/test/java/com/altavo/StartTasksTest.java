/*
 * Each test builds the main screen, or one of its start tasks, against AltaVoBackend: a local
 * server whose config, files and drivers maps set the answers, and which records the requests and
 * uploads it receives. The app finds that server through the SERVERURL login string, so the tests
 * store it before the activity is built. The start tasks run on worker threads, so results are
 * awaited with ScreenTests.waitFor before asserting. Login state goes through AppUtils' login
 * strings, written directly or through LoginTest's helpers.
 */
package com.altavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import backend.AltaVoBackend;

/**
 * What the main screen starts in the background: the app config with the fleet's logo, the version check, the
 * token sign-in, and for a logged-in driver the dispatch's online state and the vehicle confirmed by its plate.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTasksTest {

    @Test
    public void theAppConfigIsStoredAndAServerInMaintenanceClosesTheApp() throws Exception {
        // Closing the backend at the end of the block stops its server.
        try (AltaVoBackend backend = new AltaVoBackend()) {
            backend.config.put("LIST_CURRENCY", "EUR,CHF");
            backend.config.put("DefaultLanguageValues", "{\"vCode\":\"de\",\"eType\":\"Ltr\",\"vTitle\":\"Deutsch\"}");
            // A config that reports maintenance must make the main screen start
            // MaintenanceActivity and finish itself.
            backend.config.put("SERVER_MAINTENANCE_ENABLE", "Yes");
            AppUtils.setLoginString("SERVERURL", backend.url());
            try (ActivityController<AltaVoActivity> controller = Robolectric.buildActivity(AltaVoActivity.class).setup()) {
                AltaVoActivity main = controller.get();
                // The stored config values are asserted only after the maintenance answer has made
                // the screen finish.
                ScreenTests.waitFor(main::isFinishing);
                assertEquals("/configA41.php", backend.requests.get(0));
                assertEquals("EUR,CHF", AppUtils.getLoginString(AppConstants.LIST_CURRENCY_KEY));
                // The code comes from vCode in the JSON of DefaultLanguageValues.
                assertEquals("de", AppUtils.getLoginString(AppConstants.LANGUAGE_CODE_KEY));
                assertEquals(MaintenanceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }

    @Test
    public void anAvailableUpdateIsOfferedAndStartedOnConfirm() throws Exception {
        try (ActivityController<AltaVoActivity> controller = Robolectric.buildActivity(AltaVoActivity.class).setup()) {
            FakeAppUpdateManager updates = new FakeAppUpdateManager(controller.get());
            // 99 is the version code the fake reports as available.
            updates.setUpdateAvailable(99);
            AppUpdateInfo info = updates.getAppUpdateInfo().getResult();
            // Run directly on the test thread instead of being posted, so the dialog is already
            // shown when run returns.
            new UpdateDialogRunnable(new VersionChecker(), updates, info).run();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // Showing the dialog starts no update; only its positive button does.
            assertFalse(updates.isImmediateFlowVisible());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Lets whatever the click queued on the main looper run before the flow is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(updates.isImmediateFlowVisible());
        }
    }

    @Test
    public void theLoginsCustomTokenIsSignedInWithAndNoTokenSkipsTheSignIn() throws Exception {
        // A token of one space counts as none: no sign-in runs, so nothing is logged under MTC.
        AppUtils.setLoginString(AppConstants.FIREBASE_CUSTOM_TOKEN_KEY, " ");
        new FirebaseTokenSignIn().run();
        // A condition that never holds waits the full ten seconds, giving an unwanted sign-in time
        // to log.
        ScreenTests.waitFor(() -> false);
        assertTrue(ShadowLog.getLogsForTag("MTC").isEmpty());
        AppUtils.setLoginString(AppConstants.FIREBASE_CUSTOM_TOKEN_KEY, "custom-token");
        new FirebaseTokenSignIn().run();
        // no Firebase project here: the sign-in is refused
        ScreenTests.waitFor(() -> !ShadowLog.getLogsForTag("MTC").isEmpty());
        assertEquals("FIREBASECUSTOMTOKEN->NOT OK", ShadowLog.getLogsForTag("MTC").get(0).msg);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theConfigsLogoIsShownAndALogoUrlThatIsNoImageIsReported() throws Exception {
        try (AltaVoBackend backend = new AltaVoBackend()) {
            AppUtils.setLoginString("SERVERURL", backend.url());
            // The config endpoint's own answer is no image, so loading this logo fails and a
            // dialog names the URL.
            backend.config.put("APPLOGO", backend.url() + "configA41.php");
            try (ActivityController<AltaVoActivity> controller = Robolectric.buildActivity(AltaVoActivity.class).setup()) {
                ScreenTests.waitFor(() -> ShadowDialog.getLatestDialog() != null);
                // android.R.id.message is the view holding an AlertDialog's message.
                TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
                assertEquals("The logo could not be loaded: " + backend.url() + "configA41.php", message.getText().toString());
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // An 8 by 4 image built on the JVM and served as /logo.png; its width of 8 is what the
            // drawable must report.
            ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", png);
            backend.files.put("/logo.png", png.toByteArray());
            backend.config.put("APPLOGO", backend.url() + "logo.png");
            try (ActivityController<AltaVoActivity> controller = Robolectric.buildActivity(AltaVoActivity.class).setup()) {
                ImageView logo = controller.get().findViewById(R.id.main_logo);
                ScreenTests.waitFor(() -> logo.getVisibility() == ImageView.VISIBLE);
                assertEquals(8, logo.getDrawable().getIntrinsicWidth());
            }
        }
    }

    @Test
    public void theDispatchHearsTheDriverIsOnlineAndADriverItDoesNotKnowIsSetOffline() throws Exception {
        try (AltaVoBackend backend = LoginTest.annasBackend()) {
            backend.drivers.get("anna").put("dispatch", "Y");
            LoginTest.phoneOnline();
            try (ActivityController<AltaVoActivity> controller = Robolectric.buildActivity(AltaVoActivity.class).setup();
                 ActivityController<Login> login = Robolectric.buildActivity(Login.class).create().start()) {
                AltaVoActivity main = controller.get();
                LoginTest.enterLogin(login).findViewById(R.id.txtSign).performClick();
                ScreenTests.waitFor(AppUtils::isLoginDone);
                // back on the main screen after the login, the dispatch the login named hears that the driver is online,
                // and its answer starts the meter's service again
                long meterStarts = meterStarts(main);
                controller.pause().resume();
                ScreenTests.waitFor(() -> meterStarts(main) > meterStarts);
                assertEquals("Available", backend.drivers.get("anna").get("online"));
                // Exactly one new start: the answer starts the meter's service once, not once per
                // wait round.
                assertEquals(meterStarts + 1, meterStarts(main));

                // Replaces the profile's driver id with 99 while the login stays; after the next
                // resume, the answer for that id must put the app in offline mode.
                AppUtils.setLoginString("User_Profile", "{\"iDriverId\":\"99\"}");
                controller.pause().resume();
                ScreenTests.waitFor(() -> AppUtils.getLoginString(AppConstants.OFFLINE_MODE_KEY).equals("Y"));
                assertTrue(main.statusLabel.getText().toString().startsWith("Offline"));
            }
        }
    }

    private static long meterStarts(AltaVoActivity main) {
        // getAllStartedServices keeps every start made during the activity's life, so the count
        // only grows; only intents for FareEngine are counted.
        return shadowOf(main).getAllStartedServices().stream().filter(s -> s.getComponent().getClassName().equals(FareEngine.class.getName())).count();
    }

    @Test
    public void theVehicleWhosePlateTheDriverTypesIsWrittenIntoTheProfileAndShownAndAWrongPlateIsRefused() throws Exception {
        try (AltaVoBackend backend = LoginTest.annasBackend()) {
            // anna's login details after her login
            ApplicationProvider.getApplicationContext().getSharedPreferences(AppUtils.LOGIN_DETAILS, 0).edit().putBoolean("logindone", true)
                    .putString("loginusername", "anna").putString("logindatabase", "100").putString("User_Profile", "{\"iDriverId\":\"42\"}").commit();
            try (ActivityController<AltaVoActivity> controller = Robolectric.buildActivity(AltaVoActivity.class).setup()) {
                AltaVoActivity main = controller.get();
                ScreenTests.waitFor(() -> main.vehicleList.size() == 1);
                MaterialEditText plate = main.dialog.findViewById(R.id.plate_input);
                MaterialEditText status = main.dialog.findViewById(R.id.plate_status);
                plate.setText("ZH 999");
                // The keyboard's done action starts the plate check.
                plate.onEditorAction(EditorInfo.IME_ACTION_DONE);
                ScreenTests.waitFor(() -> status.getText().length() > 0);
                assertEquals("\u274c Wrong plate", status.getText().toString());
                // A wrong plate leaves the confirm button disabled.
                assertFalse(main.dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

                // asked again when the driver comes back
                main.dialog.cancel();
                // Runs the cancel's callbacks before the screen is paused and resumed.
                shadowOf(Looper.getMainLooper()).idle();
                controller.pause().resume();
                // The resume puts a new dialog in main.dialog, so its fields are looked up again;
                // the earlier references belong to the cancelled one.
                MaterialEditText retyped = main.dialog.findViewById(R.id.plate_input);
                retyped.setText("ZH 123");
                retyped.onEditorAction(EditorInfo.IME_ACTION_DONE);
                ScreenTests.waitFor(() -> main.dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
                assertEquals("\u2705 ZH 123 (Toyota Prius)", ((TextView) main.dialog.findViewById(R.id.plate_status)).getText().toString());
                main.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                ScreenTests.waitFor(() -> main.selectedVehicleId.equals("7"));
                assertEquals("Toyota Prius ZH 123", ((TextView) main.findViewById(R.id.txt_vehicle_plate)).getText().toString());
                // The chosen vehicle's id is written into the User_Profile JSON under
                // iDriverVehicleId.
                assertEquals("7", AppUtils.getJsonValue("iDriverVehicleId", AppUtils.getLoginString("User_Profile")));
            }
        }
    }
}
