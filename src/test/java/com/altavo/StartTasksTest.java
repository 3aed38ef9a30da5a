package com.altavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import backend.AltaVoBackend;

/** What the main screen starts in the background: the app config, the version check, the token sign-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTasksTest {

    @Test
    public void theAppConfigIsStoredAndAServerInMaintenanceClosesTheApp() throws Exception {
        try (AltaVoBackend backend = new AltaVoBackend()) {
            backend.config.put("LIST_CURRENCY", "EUR,CHF");
            backend.config.put("DefaultLanguageValues", "{\"vCode\":\"de\",\"eType\":\"Ltr\",\"vTitle\":\"Deutsch\"}");
            backend.config.put("SERVER_MAINTENANCE_ENABLE", "Yes");
            AppUtils.setLoginString("SERVERURL", backend.url());
            try (ActivityController<AltaVoActivity> controller = Robolectric.buildActivity(AltaVoActivity.class).setup()) {
                AltaVoActivity main = controller.get();
                ScreenTests.waitFor(main::isFinishing);
                assertEquals("/configA41.php", backend.requests.get(0));
                assertEquals("EUR,CHF", AppUtils.getLoginString(AppConstants.LIST_CURRENCY_KEY));
                assertEquals("de", AppUtils.getLoginString(AppConstants.LANGUAGE_CODE_KEY));
                assertEquals(MaintenanceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }

    @Test
    public void anAvailableUpdateIsOfferedAndStartedOnConfirm() throws Exception {
        try (ActivityController<AltaVoActivity> controller = Robolectric.buildActivity(AltaVoActivity.class).setup()) {
            FakeAppUpdateManager updates = new FakeAppUpdateManager(controller.get());
            updates.setUpdateAvailable(99);
            AppUpdateInfo info = updates.getAppUpdateInfo().getResult();
            new UpdateDialogRunnable(new VersionChecker(), updates, info).run();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertFalse(updates.isImmediateFlowVisible());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(updates.isImmediateFlowVisible());
        }
    }

    @Test
    public void theLoginsCustomTokenIsSignedInWithAndNoTokenSkipsTheSignIn() throws Exception {
        AppUtils.setLoginString(AppConstants.FIREBASE_CUSTOM_TOKEN_KEY, " ");
        new FirebaseTokenSignIn().run();
        ScreenTests.waitFor(() -> false);
        assertTrue(ShadowLog.getLogsForTag("MTC").isEmpty());
        AppUtils.setLoginString(AppConstants.FIREBASE_CUSTOM_TOKEN_KEY, "custom-token");
        new FirebaseTokenSignIn().run();
        // no Firebase project here: the sign-in is refused
        ScreenTests.waitFor(() -> !ShadowLog.getLogsForTag("MTC").isEmpty());
        assertEquals("FIREBASECUSTOMTOKEN->NOT OK", ShadowLog.getLogsForTag("MTC").get(0).msg);
    }
}
