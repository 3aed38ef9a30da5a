/*
 * Checks that ReaderModuleCoreState.logout ends the session and also resets state held elsewhere:
 * the login flag reported by loginStateProvider, the affiliate key on the affiliate model and the
 * gross amount on the shared OrderModel.
 */
package com.fenvevo.merchant.reader.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fenvevo.merchant.reader.ReaderModuleCoreState
import com.fenvevo.merchant.reader.di.dagger.DaggerHandler
import com.fenvevo.merchant.reader.models.OrderModel
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogoutReaderUtilsTest {

    @Test
    fun logoutEndsTheSessionAndClearsTheOrderAndTheAffiliate() {
        val state = ReaderModuleCoreState.Instance().apply { init(ApplicationProvider.getApplicationContext<Context>()) }
        val component = DaggerHandler.getReaderComponent()
        component.getIdentityModel().setIsLoggedInWithAuth(true)
        component.getAffiliateModel().affiliateKey = "affiliate-1"
        OrderModel.Instance().grossAmount = BigDecimal("12.50")
        // The provider is first confirmed as logged in, so the later false reading is caused by
        // logout.
        assertTrue(component.loginStateProvider().isLoggedIn)

        state.logout()

        assertFalse(component.loginStateProvider().isLoggedIn)
        assertNull(component.getAffiliateModel().affiliateKey)
        // BigDecimal equality also compares scale, so the amount must come back as exactly
        // BigDecimal.ZERO and not as 0.00.
        assertEquals(BigDecimal.ZERO, OrderModel.Instance().grossAmount)
    }
}
