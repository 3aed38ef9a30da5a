/*
 * Walks OfflineReaderValidator.isReaderSupported through its outcomes as the paired readers and
 * stored configuration change. The steps are: no paired reader, an unsupported model, a DatecsV3
 * reader without a suitable configuration, one whose fresh configuration supports
 * store-and-forward, and one whose configuration is too old. The validator reads the same Storage
 * the test writes, along with the kit's offline payment manager and payment configuration manager.
 * result reduces each answer to the failure reason's text, or Ok, so a single equality check
 * covers every step.
 */
package com.torlatro.sdk.feature.cardreader.readers.offline

import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit
import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit.Companion.await
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.payment.offline.configuration.OfflineConfigurationStorage
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.StoreAndForwardSupported
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.meta.Platform
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class OfflineReaderValidatorTest {
    private val kit = PaymentTestKit()
    /**
     * This is the storage the validator reads, so replace, disable and store calls on it change
     * the next result without rebuilding the validator.
     */
    private val storage = Storage.create(kit.context, "device-1")
    private val validator = OfflineReaderValidator.create(
        kit.transactionsManager.offlinePaymentManager, storage, OfflineConfigurationStorage.create(kit.context),
        kit.merchantConfig, kit.transactionsManager.paymentConfigurationManager, Platform
    )

    @After
    fun close() = kit.close()

    private fun info(model: ReaderModel) = CardReaderInfo(
        model, "Reader", ReaderColor.Black, "S1",
        ReaderCapabilities(true, true, true, false, false),
        ReaderSoftwareInfo(0x01010000L, "1.1", "fw-2", null),
    )

    /**
     * The timestamp lies ageDays before Platform.clock's wall time; for 8 days that is 8 ×
     * 86_400_000 = 691_200_000 ms back.
     */
    private fun storeConfiguration(ageDays: Long, storeAndForward: StoreAndForwardSupported) {
        val timestamp = Platform.clock.currentWallTime - TimeUnit.DAYS.toMillis(ageDays)
        val configuration = ReaderConfiguration.create(
            timestamp, ReaderSoftwareInfo(1L, "1.1", "fw-2"), PinByPassSupported.Supported,
            ReaderSoftwareUpdate.UpToDate, emptyMap(), storeAndForward
        )
        // Every call stores under the same reader, user and number keys, so each later step's
        // configuration takes the place of the one before.
        storage.configuration.store("AA:01", "user-1", "h1", 22, configuration)
    }

    private fun result() = validator.isReaderSupported().let {
        if (it is OfflineReaderValidator.ApiResult.Failed) it.reason.toString() else "Ok"
    }

    @Test
    fun onlyAV3ReaderWithAFreshStoreAndForwardConfigurationTakesOfflinePayments() {
        // Every check below runs only after the payment configuration manager holds a
        // configuration.
        await { kit.transactionsManager.paymentConfigurationManager.state.value as? PaymentConfigurationManager.State.HasConfiguration }
        assertEquals("ReaderNotPaired", result())

        storage.readers.replace("AA:02", info(ReaderModel.DatecsV2))
        assertEquals("ReaderNotSupported", result())

        // Disabling AA:02 leaves the V3 reader as the only paired one; with no configuration
        // stored yet, it reports ReaderSoftwareOutOfDate.
        storage.readers.disable("AA:02")
        storage.readers.replace("AA:01", info(ReaderModel.DatecsV3))
        assertEquals("ReaderSoftwareOutOfDate", result())

        storeConfiguration(ageDays = 0, storeAndForward = StoreAndForwardSupported.NotSupported)
        // A fresh configuration alone is not enough: with store-and-forward NotSupported, the
        // reason stays the same.
        assertEquals("ReaderSoftwareOutOfDate", result())

        storeConfiguration(ageDays = 0, storeAndForward = StoreAndForwardSupported.Supported)
        assertEquals("Ok", result())

        // Older than the seven days the merchant's offline configuration allows.
        storeConfiguration(ageDays = 8, storeAndForward = StoreAndForwardSupported.Supported)
        assertEquals("ReaderSoftwareOutOfDate", result())
    }
}
