/*
 * Drives TorlatroSDKActivity under Robolectric for an action that needs the location permission,
 * from the rationale screen to the action's result. The activity is launched with the intent from
 * ActionUtils.show, and the test waits for the rationale title. A first press of the rationale
 * button raises a runtime request, which is answered with a denial. Once that denial is stored in
 * shared preferences, a second press opens the app's details settings instead. When the
 * permissions are granted and the settings activity returns, the activity finishes with RESULT_OK
 * and the action's ShopResult.
 */
package com.torlatro.sdk.core.requirements

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import com.torlatro.sdk.R
import com.torlatro.sdk.ShopAction
import com.torlatro.sdk.ShopFeature
import com.torlatro.sdk.ShopResult
import com.torlatro.sdk.TestBackend
import com.torlatro.sdk.TestBackend.await
import com.torlatro.sdk.core.permission.Prerequisite
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.ui.TorlatroSDKActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RequirementsFragmentTest {
    @After
    fun tearDown() = TestBackend.reset()

    @Test
    fun aDeniedPermissionIsAskedForInTheAppSettingsAndTheActionGoesOnOnceGranted() {
        TestBackend.initSdk(ShopFeature())
        val app = RuntimeEnvironment.getApplication()
        val action = ShopAction("paid", listOf(Prerequisite.Permission.Location))
        val activity = Robolectric.buildActivity(TorlatroSDKActivity::class.java, ActionUtils.show(action, app)).setup().get()
        val shadow = shadowOf(activity)

        // The title view can exist before its text is set, so the wait only ends once the text is
        // non-empty.
        val title = await { activity.findViewById<TextView>(R.id.requirements_rationale_title)?.takeIf { it.text.isNotEmpty() } }
        assertEquals(app.getString(R.string.permission_location_rationale_title), title.text.toString())

        // the system dialog: denied
        activity.findViewById<Button>(R.id.requirements_rationale_button).performClick()
        val request = await { shadow.lastRequestedPermission }
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
        // Both permissions are answered as denied, one result per requested permission, as the
        // request listed them.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        val prefs = app.getSharedPreferences("torlatro-permissions-denied", 0)
        // Waiting for any entry in this preferences file makes the second click below run only
        // after the denial has been recorded.
        await { prefs.all.takeIf { it.isNotEmpty() } }

        // asked again, it sends to the app's settings, where the merchant grants it
        activity.findViewById<Button>(R.id.requirements_rationale_button).performClick()
        val settings = await { shadow.nextStartedActivityForResult }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        // Sending the merchant to the settings must not finish the activity, which still has to
        // wait for the settings result.
        assertEquals(false, activity.isFinishing)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The settings screen answers with RESULT_CANCELED, yet the test expects success, so the
        // outcome has to come from the permissions now granted and not from this result code.
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null)

        await { activity.isFinishing.takeIf { it } }
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        // The action's name "paid" is expected back as the payload of the ShopResult.
        assertEquals("paid", shadow.resultIntent.getParcelableExtra<ShopResult>(TorlatroSDKActivity.EXTRA_RESULT)!!.payload)
    }
}
