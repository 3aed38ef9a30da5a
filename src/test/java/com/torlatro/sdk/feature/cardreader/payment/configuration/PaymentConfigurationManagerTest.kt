/*
 * Checks that the payment configuration is fetched once from the backend and cached on disk. A
 * second engine of the same merchant then reads it from that cache. Both kits share the
 * Robolectric application and its files directory, but each has its own backend. That lets the
 * second backend's request log show whether the second engine fetched anything.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PaymentConfigurationManagerTest {

    @Test
    fun theConfigurationIsFetchedForTheMerchantThenServedFromTheCache() {
        val first = PaymentTestKit()
        val fetched = first.configuration()
        first.close()

        assertEquals("SEK", fetched.currency.currencyCode)
        val gratuity = fetched.gratuityConfigs.single { it?.readerModel == ReaderModel.DatecsV2 }!!
        assertTrue(gratuity.isAvailable)
        // Each style is reduced to a label: `Percent` becomes PERCENTAGE and anything else becomes
        // EXTRA_AMOUNT, so the test checks their order.
        assertEquals(listOf("EXTRA_AMOUNT", "PERCENTAGE"), gratuity.availableStyles.map { if (it is GratuityRequestType.Percent) "PERCENTAGE" else "EXTRA_AMOUNT" })
        assertTrue(File(first.context.filesDir, "payment.config").exists())

        // A new engine of the same merchant reads the cached configuration and asks no backend.
        val second = PaymentTestKit()
        val cached = second.configuration()
        second.close()
        assertEquals(fetched.gratuityConfigs.size, cached.gratuityConfigs.size)
        // The second kit's backend is new, so its request log holds only what the second engine
        // asked for.
        assertTrue(second.backend.requests.none { it == "cardpayment/getconfig" })
    }
}
