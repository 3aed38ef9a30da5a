/*
 * Covers store-and-forward payments on a V3 reader, with the store-and-forward beta feature turned
 * on for the merchant. Offline payments are approved on the reader and stored, and a forward
 * worker later sends them to the backend. Tests build that worker by hand and run its `doWork`
 * instead of letting WorkManager schedule it. The worker finds the forward manager through the
 * global context, so that registration must come before the worker runs. Device storage is marked
 * as encrypted where the engine's attestation checks it.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline

import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.OfflineTransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit
import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit.Companion.CARD
import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit.Companion.await
import com.torlatro.sdk.feature.cardreader.payment.ReaderPaymentProperties
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.network.MerchantDeclineReason
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.payment.offline.forward.ForwardPaymentManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.meta.Platform
import android.app.admin.DevicePolicyManager
import android.content.Context
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.torlatro.sdk.feature.cardreader.payment.offline.forward.ForwardOfflinePaymentsWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class OfflinePaymentManagerTest {
    /**
     * The beta feature name enables offline processing for this merchant, and the V3 model is the
     * reader whose offline limit the tests rely on.
     */
    private val kit = PaymentTestKit(betaFeatures = listOf("android-sdk-store-and-forward"), readerModel = ReaderModel.DatecsV3)

    @After
    fun tearDown() = kit.close()

    /**
     * Builds the worker outside WorkManager. The executor runs tasks inline on the calling thread,
     * the factory creates no workers, and the progress and foreground updaters throw if the worker
     * ever calls them.
     */
    private fun worker(): ForwardOfflinePaymentsWorker {
        val executor = Executor { it.run() }
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            Dispatchers.Default, WorkManagerTaskExecutor(executor),
            object : WorkerFactory() {
                override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters) = null
            },
            ProgressUpdater { _, _, _ -> throw UnsupportedOperationException() },
            ForegroundUpdater { _, _, _ -> throw UnsupportedOperationException() },
        )
        return ForwardOfflinePaymentsWorker(kit.context, params)
    }

    @Test
    fun anOfflinePaymentAboveTheOfflineLimitIsRefusedBeforeAnyReaderIsAsked() {
        // A device that passes the attestation: its storage is encrypted.
        shadowOf(kit.context.getSystemService(DevicePolicyManager::class.java)).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE)
        val manager = kit.transactionsManager
        kit.configuration()
        // The beta flag is derived from the user config asynchronously, so offline scheduling
        // waits until it reads true.
        await { manager.offlinePaymentManager.isBetaFlagEnabled.takeIf { it } }
        // The V3 readers approve up to 200.00 offline.
        manager.action(TransactionsManager.Action.ScheduleTransaction(
            25_000, TransactionReference.fromJSON(JSONObject().put("apiReference", "ride-14")), null, 0L,
            ReaderPaymentProperties.default(), ProcessingMode.OFFLINE,
        ))
        val transaction = await { manager.activeTransactions.value.firstOrNull() }
        val failed = await { transaction.state.value as? Transaction.State.Failed }

        assertTrue(failed.reason is OfflineTransactionFailureReason.OfflineAmountTooHigh)
        assertEquals(null, failed.reader)
    }

    @Test
    fun anOfflinePaymentIsApprovedOnTheReaderStoredAndForwarded() {
        shadowOf(kit.context.getSystemService(DevicePolicyManager::class.java)).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE)
        val manager = kit.transactionsManager
        // Registered before the worker runs, so the worker resolves this engine's forward manager.
        TorlatroGlobalContext.Initializer.single(KeyTag(ForwardPaymentManager::class.java)) { manager.offlinePaymentManager.forwardPaymentManager }
        kit.configuration()
        await { manager.offlinePaymentManager.isBetaFlagEnabled.takeIf { it } }
        kit.backend.openAccount(CARD, 10_000)
        kit.reader.tap(CARD)

        manager.action(TransactionsManager.Action.ScheduleTransaction(
            1_500, TransactionReference.fromJSON(JSONObject().put("apiReference", "ride-15")), null, 0L,
            ReaderPaymentProperties.default(), ProcessingMode.OFFLINE,
        ))
        val transaction = await { manager.activeTransactions.value.firstOrNull() }
        await { transaction.state.value as? Transaction.State.SelectReader }
        transaction.action(Transaction.Action.SelectReader(PaymentTestKit.TAG))
        val completed = await { transaction.state.value as? Transaction.State.Completed }

        // Approved on the reader and stored, nothing is sent until the worker forwards it.
        assertEquals(listOf(1_500L), manager.offlinePaymentManager.offlinePayments.map { it.amount })
        // The masked PAN keeps only the last four digits of `CARD`.
        assertEquals("************0011", completed.payload.maskedPan)
        // The balance is still 10 000, because the payment has only been stored.
        assertEquals(10_000L, kit.backend.balance(CARD))
        // `doWork` runs on another thread, so the test thread stays free to drive the main looper
        // through `await` while the worker runs. `getNow(null)` gives null until the worker has
        // finished.
        val result = CompletableFuture.supplyAsync { runBlocking { worker().doWork() } }
        assertEquals(ListenableWorker.Result.success(), await { result.getNow(null) })
        await { manager.offlinePaymentManager.offlinePayments.takeIf { it.isEmpty() } }
        // Once forwarded, the backend charges 1 500, leaving 8 500.
        assertEquals(8_500L, kit.backend.balance(CARD))
    }

    @Test
    fun aPaymentStoredOfflineIsForwardedByTheWorkerOnceOnline() {
        val offline = kit.transactionsManager.offlinePaymentManager
        // As the card reader feature does, for the workers that WorkManager starts.
        TorlatroGlobalContext.Initializer.single(KeyTag(ForwardPaymentManager::class.java)) { offline.forwardPaymentManager }
        val configuration = kit.configuration()
        await { offline.isBetaFlagEnabled.takeIf { it } }
        // The info describes a 1 500 offline payment with a zero gratuity, in the configuration's
        // currency.
        val info = TransactionInfo(
            UUID.randomUUID(), 1_500, configuration.currency, TransactionReference.fromJSON(JSONObject().put("apiReference", "ride-13")),
            configuration, GratuityInfo.Value(0), processingMode = ProcessingMode.OFFLINE,
        )

        offline.storeDeclinedOfflinePayment(
            kit.userConfigState.value, kit.reader.info, info, listOf(CARD.chunked(2).map { it.toInt(16).toByte() }.toByteArray()),
            emptyList(), MerchantDeclineReason.AMOUNT, Platform, null,
        )

        // The store queued the forward work; WorkManager would start its worker once online.
        val queued = WorkManager.getInstance(kit.context).getWorkInfosForUniqueWork(OfflinePaymentManager.WORK_UNIQUE_NAME_SAF_FORWARD).get()
        // Exactly one unique forward work item is expected, still waiting to run.
        assertEquals(WorkInfo.State.ENQUEUED, queued.single().state)
        val result = CompletableFuture.supplyAsync { runBlocking { worker().doWork() } }
        assertEquals(ListenableWorker.Result.success(), await { result.getNow(null) })

        // The count drops to zero only after the worker has forwarded the stored decline.
        await { offline.totalDeclinedPayments.takeIf { it == 0 } }
        // The filter counts only deferred requests, so exactly one must have been sent.
        assertEquals(listOf("datecs/deferred"), kit.backend.requests.filter { it == "datecs/deferred" })
    }
}
