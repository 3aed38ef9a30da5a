/*
 * Drives the public SumUpAPI entry points from a plain host activity under Robolectric. Opening
 * payment settings must start ReaderTroubleshootingActivity for a result that carries the caller's
 * request code. The login state read through SumUpAPI must follow the identity model until logout
 * clears it, and the module core state stays initialized afterwards.
 */
package com.fenvevo.merchant.reader.api

import android.app.Activity
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fenvevo.merchant.reader.ReaderModuleCoreState
import com.fenvevo.merchant.reader.di.dagger.DaggerHandler
import com.fenvevo.merchant.reader.troubleshooting.ReaderTroubleshootingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SumUpAPITest {

    @Test
    fun theHostSeesTheModulesSessionEndsItAndOpensTheReaderSetupForItsRequest() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()

        SumUpAPI.openPaymentSettingsActivity(host, 4)

        // The shadow records the intent passed to startActivityForResult, so both the request code
        // and the target class can be read back from it.
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(4, started.requestCode)
        assertEquals(ReaderTroubleshootingActivity::class.java.name, started.intent.component!!.className)

        // Sets the session flag directly on the component's identity model, so isLoggedIn is
        // checked against that model rather than a real sign-in.
        DaggerHandler.getReaderComponent().getIdentityModel().setIsLoggedInWithAuth(true)
        assertTrue(SumUpAPI.isLoggedIn())

        SumUpAPI.logout()

        assertFalse(SumUpAPI.isLoggedIn())
        assertTrue(ReaderModuleCoreState.Instance().isInitialized)
    }
}
