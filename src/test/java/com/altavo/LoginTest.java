/*
 * Runs the Login screen under Robolectric against an AltaVoBackend serving canned drivers and
 * cars. It checks the shift login and logout requests, the odometer prompts, pauses, stored
 * sessions and the password reset. Before each test, setUp builds the backend and marks the phone
 * online. Tests then fill the form through enterLogin, press buttons on the latest dialog and poll
 * with ScreenTests.waitFor until background requests land. Results are read from what the backend
 * recorded in its requests, shifts and drivers maps. Several tests set up AltaVoActivity alongside
 * Login, and the service count in the first test depends on it.
 */
package com.altavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import backend.AltaVoBackend;

/**
 * The driver's login to a shift with a car, and the logout that closes the shift; the odometer,
 * a pause, the password reset, the language sent.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Built fresh by setUp for each test and closed in tearDown.
     */
    private AltaVoBackend backend;

    /** The backend at SERVERURL with anna (fleet 100, login id 42) and her Toyota ZH 123 (car 7). */
    static AltaVoBackend annasBackend() throws java.io.IOException {
        // Drivers and cars are keyed by user name, so tests that change the name move both entries
        // under the new key. The values are what the backend answers: loginid 42 is later read
        // back as loginId, and the car's iDriverVehicleId 7 comes back as selectedcar.
        AltaVoBackend backend = new AltaVoBackend();
        Map<String, String> anna = new LinkedHashMap<>();
        anna.put("password", "secret");
        anna.put("db", "100");
        anna.put("name", "Anna Muster");
        anna.put("email", "anna@taxi.example");
        anna.put("company", "Taxi Zurich");
        anna.put("loginid", "42");
        backend.drivers.put("anna", anna);
        Map<String, String> prius = new LinkedHashMap<>();
        prius.put("vMake", "Toyota");
        prius.put("vTitle", "Prius");
        prius.put("vLicencePlate", "ZH 123");
        prius.put("iDriverVehicleId", "7");
        backend.cars.put("anna", Collections.singletonList(prius));
        // Pointing SERVERURL at the backend's own url sends the app's requests to this in-process
        // backend.
        AppUtils.setLoginString("SERVERURL", backend.url());
        return backend;
    }

    @Before
    public void setUp() throws Exception {
        backend = annasBackend();
        phoneOnline();
    }

    static void phoneOnline() {
        // The shadow gives the active network the internet capability, so code that checks
        // connectivity before a request finds the phone online.
        ConnectivityManager connectivity = ApplicationProvider.getApplicationContext().getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
    }

    @org.junit.After
    public void tearDown() {
        backend.close();
    }

    /** Fills in anna's login, waits for her cars and picks the first (her Toyota). */
    static Login enterLogin(ActivityController<Login> controller) throws Exception {
        return enterLogin(controller, "anna");
    }

    static Login enterLogin(ActivityController<Login> controller, String userName) throws Exception {
        // The fields are set before resume, so the car lookup that follows has the user name and
        // fleet number to send.
        Login login = controller.get();
        ((EditText) login.findViewById(R.id.edtUserName)).setText(userName);
        ((EditText) login.findViewById(R.id.edtDatabase)).setText("100");
        login.passwordLayout.getEditText().setText("secret");
        controller.resume();
        // the driver's cars come with the fleet number; the public taxi is the default
        ScreenTests.waitFor(() -> login.cars.length() == 2);
        // The dialog's list fills asynchronously too, so the test waits for both rows before
        // clicking the first, the driver's own car.
        login.carPlateField.performClick();
        RecyclerView carList = login.carDialog.findViewById(R.id.car_select_list);
        ScreenTests.waitFor(() -> carList.getChildCount() == 2);
        carList.getChildAt(0).performClick();
        return login;
    }

    /** The latest dialog's first input field. */
    private static EditText inputOf(View view) {
        // Depth-first in child order: the first EditText found wins, and null means the tree has
        // none. Any view can be passed; tests pass the latest dialog's decor view.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText input = inputOf(((ViewGroup) view).getChildAt(i));
                if (input != null) return input;
            }
        }
        return null;
    }

    /** The latest dialog's button whose text starts with start. */
    private static Button buttonOf(View view, String start) {
        // The same depth-first search, matched on the start of the button's text, so only the
        // beginning of the label has to be known.
        if (view instanceof Button && ((Button) view).getText().toString().startsWith(start)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = buttonOf(((ViewGroup) view).getChildAt(i), start);
                if (button != null) return button;
            }
        }
        return null;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses the latest dialog's button (its handler runs on the main looper). */
    private static void press(int button) {
        latestDialog().getButton(button).performClick();
        // Idling the main looper runs the work the click posted, so the next dialog or state
        // change exists before the following step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks item from the login screen's menu (a popup list in its own window). */
    private static void chooseFromMenu(Login login, int item) {
        // The popup list lives in its own window, not under the activity's views, so each window
        // the shadow window manager holds is searched for its first ListView. Items are compared
        // by menu id, and an id found in no list ends in an AssertionError rather than a silent
        // no-op.
        login.findViewById(R.id.imgMenu).performClick();
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(login.getWindowManager())).getViews()) {
            ListView list = listOf(window);
            for (int i = 0; list != null && i < list.getCount(); i++) {
                if (((MenuItem) list.getItemAtPosition(i)).getItemId() == item) {
                    list.performItemClick(null, i, 0);
                    return;
                }
            }
        }
        throw new AssertionError("not in the menu: " + item);
    }

    private static ListView listOf(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = listOf(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    @Test
    public void theDriverLogsInWithAChosenCarAndLogsOutClosingTheShift() throws Exception {
        try (ActivityController<AltaVoActivity> main = Robolectric.buildActivity(AltaVoActivity.class).setup();
             ActivityController<Login> controller = Robolectric.buildActivity(Login.class).create().start()) {
            // the language the driver chose is sent, French under the server's code
            AppUtils.setLoginString("LANGUAGECHOSENBYUSER", "fr");
            Login login = enterLogin(controller);
            // The chosen car is shown as make, title and plate joined by spaces.
            assertEquals("Toyota Prius ZH 123", login.carPlateField.getText().toString());

            // The same txtSign view logs in here and, once logged in, starts the logout below.
            login.findViewById(R.id.txtSign).performClick();
            ScreenTests.waitFor(AppUtils::isLoginDone);
            assertTrue(AppUtils.isLoginDone());
            assertEquals("1", backend.shifts.get("anna"));
            // findFirst().get() throws if no login request was made. The password is sent as
            // AppUtils.hashPassword of the typed one and the car as its vehicle id 7.
            String request = backend.requests.stream().filter(r -> r.startsWith("/loginA41.php")).findFirst().get();
            assertTrue(request, request.contains("user=anna") && request.contains("pwd=" + AppUtils.hashPassword("secret")) && request.contains("selectedcar=7") && request.contains("&lang=fn&"));
            assertEquals("42", AppUtils.getLoginString("loginId"));
            // the meter's service, started with the main screen, starts again for the shift
            assertEquals(2, shadowOf(login).getAllStartedServices().stream().filter(s -> s.getComponent().getClassName().equals(FareEngine.class.getName())).count());

            login.findViewById(R.id.txtSign).performClick();
            // Clicking the neutral button leads to the logout; the test then polls until
            // isLoginDone turns false and the backend has removed the shift.
            latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            ScreenTests.waitFor(() -> !AppUtils.isLoginDone());
            assertFalse(AppUtils.isLoginDone());
            assertFalse(backend.shifts.containsKey("anna"));
            TextView message = login.findViewById(R.id.txtExplainLogin);
            ScreenTests.waitFor(() -> message.getText().toString().startsWith("Logged out"));
            assertEquals("Logged out: the shift is closed.", message.getText().toString());
        }
    }

    @Test
    public void aUserNameWithAPlusSignLogsIn() throws Exception {
        // The key holds + and @, so the login only succeeds if the name arrives at the backend as
        // typed.
        backend.drivers.put("anna+zh@taxi.example", backend.drivers.remove("anna"));
        backend.cars.put("anna+zh@taxi.example", backend.cars.remove("anna"));
        try (ActivityController<AltaVoActivity> main = Robolectric.buildActivity(AltaVoActivity.class).setup();
             ActivityController<Login> controller = Robolectric.buildActivity(Login.class).create().start()) {
            enterLogin(controller, "anna+zh@taxi.example").findViewById(R.id.txtSign).performClick();
            ScreenTests.waitFor(AppUtils::isLoginDone);
            assertTrue(AppUtils.isLoginDone());
        }
    }

    @Test
    public void aFleetThatAsksForTheOdometerGetsItAtLoginAndAtLogout() throws Exception {
        // Setting odometer to Y for this driver makes the login show a dialog asking for the
        // reading before the request goes out.
        backend.drivers.get("anna").put("odometer", "Y");
        try (ActivityController<AltaVoActivity> main = Robolectric.buildActivity(AltaVoActivity.class).setup();
             ActivityController<Login> controller = Robolectric.buildActivity(Login.class).create().start()) {
            Login login = enterLogin(controller);
            login.findViewById(R.id.txtSign).performClick();
            inputOf(latestDialog().getWindow().getDecorView()).setText("1000");
            press(DialogInterface.BUTTON_POSITIVE);
            ScreenTests.waitFor(AppUtils::isLoginDone);
            // The reading is the mil parameter; requiring & on both sides keeps 1000 from matching
            // inside a longer number.
            assertTrue(backend.requests.stream().anyMatch(r -> r.startsWith("/loginA41.php") && r.contains("&mil=1000&")));

            // at logout the reading is asked again, offered as the last one plus the shift's kilometres
            login.findViewById(R.id.txtSign).performClick();
            // Neutral first answers the logout dialog. The odometer dialog that follows is
            // prefilled with 1000, the login reading plus no kilometres driven in this test.
            press(DialogInterface.BUTTON_NEUTRAL);
            EditText odometer = inputOf(latestDialog().getWindow().getDecorView());
            assertEquals("1000", odometer.getText().toString());
            odometer.setText("1042");
            press(DialogInterface.BUTTON_POSITIVE);
            ScreenTests.waitFor(() -> !AppUtils.isLoginDone());
            assertTrue(backend.requests.stream().anyMatch(r -> r.startsWith("/logoutA41.php") && r.contains("&mil=1042&")));
        }
    }

    @Test
    public void aPauseIsTakenWithItsTypeAndEnded() throws Exception {
        try (ActivityController<AltaVoActivity> main = Robolectric.buildActivity(AltaVoActivity.class).setup();
             ActivityController<Login> controller = Robolectric.buildActivity(Login.class).create().start()) {
            Login login = enterLogin(controller);
            login.findViewById(R.id.txtSign).performClick();
            // The pause is only tried once the shift is active, not merely once the login is done.
            ScreenTests.waitFor(AppUtils::isShiftActive);

            login.findViewById(R.id.txtPause).performClick();
            buttonOf(latestDialog().getWindow().getDecorView(), "ACP:").performClick();
            // The chosen pause type is recorded as ACP followed by a semicolon, and the pauses
            // field gains its first entry.
            assertTrue(login.paused);
            assertEquals("ACP;", AppUtils.currentSession.pausesTypes);
            // String.split drops trailing empty strings, so a list ending in a semicolon still
            // counts its entries exactly: one after the start, two after the end.
            assertEquals(1, AppUtils.currentSession.pauses.split(";").length);

            login.findViewById(R.id.txtPause).performClick();
            // Pressing the pause view again while paused shows a dialog whose positive button ends
            // the pause.
            press(DialogInterface.BUTTON_POSITIVE);
            assertFalse(login.paused);
            assertEquals(2, AppUtils.currentSession.pauses.split(";").length);
        }
    }

    @Test
    public void aSessionNotStoredYetIsSavedFirstAndTheStoredOnesAreKept() {
        Session earlier = new Session();
        earlier.sessionnumber = "501";
        Session later = new Session();
        later.sessionnumber = "502";
        DebugLog.saveSession(earlier);
        DebugLog.saveSession(later);

        // loadSessions lists the one saved last first, 502 before 501, and after these calls
        // currentSession is the session saved last.
        ArrayList<?> sessions = DebugLog.loadSessions();
        assertEquals(2, sessions.size());
        assertEquals("502", ((Session) sessions.get(0)).sessionnumber);
        assertEquals("501", ((Session) sessions.get(1)).sessionnumber);
        assertEquals("502", AppUtils.currentSession.sessionnumber);
    }

    @Test
    public void aForgottenPasswordIsResetToTheNewOneTypedTwice() throws Exception {
        // The same map object moves under the e-mail key, so the reference kept here shows the
        // password the reset stores.
        Map<String, String> anna = backend.drivers.remove("anna");
        backend.drivers.put("anna@taxi.example", anna);
        // the driver who logged in last on this phone
        ApplicationProvider.getApplicationContext().getSharedPreferences(AppUtils.LOGIN_DETAILS, 0).edit()
                .putString("loginusername", "anna@taxi.example").putString("logindatabase", "100").commit();
        // setup() runs create, start and resume in one step; the user name is typed before the
        // reset is chosen from the menu.
        try (ActivityController<Login> controller = Robolectric.buildActivity(Login.class).setup()) {
            Login login = controller.get();
            ((EditText) login.findViewById(R.id.edtUserName)).setText("anna@taxi.example");
            chooseFromMenu(login, R.id.menuResetPassword);
            // The new password is typed into two dialogs in turn, each confirmed with the positive
            // button. Matching entries lead to the reset request that changes the backend's stored
            // password, which the test polls for.
            inputOf(latestDialog().getWindow().getDecorView()).setText("fresh");
            press(DialogInterface.BUTTON_POSITIVE);
            inputOf(latestDialog().getWindow().getDecorView()).setText("fresh");
            press(DialogInterface.BUTTON_POSITIVE);
            ScreenTests.waitFor(() -> anna.get("password").equals("fresh"));
            assertEquals("fresh", anna.get("password"));
        }
    }
}
