package com.altavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import backend.AltaVoBackend;

/** The driver's login to a shift with a car, and the logout that closes the shift. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private AltaVoBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = new AltaVoBackend();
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
        AppUtils.setLoginString("SERVERURL", backend.url());
        // the phone is online
        ConnectivityManager connectivity = ApplicationProvider.getApplicationContext().getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
    }

    @org.junit.After
    public void tearDown() {
        backend.close();
    }

    @Test
    public void theDriverLogsInWithAChosenCarAndLogsOutClosingTheShift() throws Exception {
        try (ActivityController<AltaVoActivity> main = Robolectric.buildActivity(AltaVoActivity.class).setup();
             ActivityController<Login> controller = Robolectric.buildActivity(Login.class).create().start()) {
            Login login = controller.get();
            ((EditText) login.findViewById(R.id.edtUserName)).setText("anna");
            ((EditText) login.findViewById(R.id.edtDatabase)).setText("100");
            login.passwordLayout.getEditText().setText("secret");
            controller.resume();
            // the driver's cars come with the fleet number; the public taxi is the default
            ScreenTests.waitFor(() -> login.cars.length() == 2);
            login.carPlateField.performClick();
            RecyclerView carList = login.carDialog.findViewById(R.id.car_select_list);
            ScreenTests.waitFor(() -> carList.getChildCount() == 2);
            carList.getChildAt(0).performClick();
            assertEquals("Toyota Prius ZH 123", login.carPlateField.getText().toString());

            login.findViewById(R.id.txtSign).performClick();
            ScreenTests.waitFor(AppUtils::isLoginDone);
            assertTrue(AppUtils.isLoginDone());
            assertEquals("1", backend.shifts.get("anna"));
            String request = backend.requests.stream().filter(r -> r.startsWith("/loginA41.php")).findFirst().get();
            assertTrue(request, request.contains("user=anna") && request.contains("pwd=" + AppUtils.hashPassword("secret")) && request.contains("selectedcar=7"));
            assertEquals("42", AppUtils.getLoginString("loginId"));

            login.findViewById(R.id.txtSign).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            ScreenTests.waitFor(() -> !AppUtils.isLoginDone());
            assertFalse(AppUtils.isLoginDone());
            assertFalse(backend.shifts.containsKey("anna"));
        }
    }
}
