package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit.Companion.CARD
import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit.Companion.TAG
import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit.Companion.await
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransactionsManagerTest {
    private val kit = PaymentTestKit()

    @After
    fun tearDown() = kit.close()

    /**
     * Waits for the configuration before scheduling, as the payment screen does. It returns once
     * the reader has been selected, without waiting for the result. A `features` value of 0 asks
     * for no extra features.
     */
    private fun pay(amount: Long, tipping: InternalTippingConfiguration? = null, features: PaymentFeatures = 0L): Transaction {
        val manager = kit.transactionsManager
        kit.configuration()
        manager.action(TransactionsManager.Action.ScheduleTransaction(
            amount, TransactionReference.fromJSON(JSONObject().put("apiReference", "ride-7")), tipping, features,
            ReaderPaymentProperties.default(), ProcessingMode.ONLINE,
        ))
        // Takes the first active transaction, which is the only one in these tests.
        val transaction = await { manager.activeTransactions.value.firstOrNull() }
        await { transaction.state.value as? Transaction.State.SelectReader }
        transaction.action(Transaction.Action.SelectReader(TAG))
        return transaction
    }

    @Test
    fun aTappedCardIsAuthorisedValidatedAndCompleted() {
        kit.backend.openAccount(CARD, 10_000)
        kit.reader.tap(CARD)

        val transaction = pay(2_500)
        val completed = await { transaction.state.value as? Transaction.State.Completed }

        assertEquals(CardEntryMode.Contactless, completed.cardEntryMode)
        assertEquals(2_500, completed.result.amount)
        assertEquals("ride-7", completed.result.reference?.id)
        // The starting balance of 10 000 minus the 2 500 charged leaves 7 500.
        assertEquals(7_500L, kit.backend.balance(CARD))
        // Only the first three backend requests are compared. Requests after them do not affect
        // this check.
        assertEquals(listOf("cardpayment/getconfig", "datecs/contactless", "datecs/contactless"), kit.backend.requests.take(3))
        // The finished transaction leaves the active list.
        await { (kit.transactionsManager.state.value as? TransactionsManager.State.HasTransaction)?.finished?.takeIf { transaction in it } }
        assertTrue(kit.transactionsManager.activeTransactions.value.isEmpty())
    }

    @Test
    fun aTipKeyedInOnTheReaderIsAddedToTheAmountCharged() {
        kit.backend.openAccount(CARD, 10_000)
        kit.reader.tap(CARD)
        kit.reader.tip(500)
        // The styles come from the fetched configuration for the DatecsV2 model. `first()` is the
        // reader's default, extra amount, as the configuration test shows.
        val styles = kit.configuration().gratuityConfigs.first { it?.readerModel == ReaderModel.DatecsV2 }!!.availableStyles
        // The merchant has tipping on for this reader model (the tipping settings), and the payment
        // screen picks the reader's default style (extra amount), as it does for a payment with tipping.
        val configurations = kit.transactionsManager.paymentConfigurationManager
        configurations.action(PaymentConfigurationManager.Action.EnableTipping(ReaderModel.DatecsV2))
        configurations.action(PaymentConfigurationManager.Action.SelectApiTippingStyle(ReaderModel.DatecsV2, styles.first()))
        // Tipping is applied asynchronously, so the payment is only scheduled once the model's
        // entry is enabled and has an API style.
        await { kit.configuration().gratuityConfigs.first { it?.readerModel == ReaderModel.DatecsV2 }?.takeIf { it.isEnabled && it.apiStyle != null } }

        val transaction = pay(2_500, InternalTippingConfiguration(InternalTorlatroReaderTippingStyle.Default))
        val completed = await { transaction.state.value as? Transaction.State.Completed }

        // The 2 500 amount plus the 500 tip keyed on the reader gives 3 000, and 10 000 minus 3
        // 000 leaves 7 000.
        assertEquals(3_000, completed.result.amount)
        assertEquals(7_000L, kit.backend.balance(CARD))
    }

    @Test
    fun theInstalmentsChosenAreSentToTheBackend() {
        // The backend offers 1, 3 and 6 instalments. The transaction reaches `SelectInstallment`
        // only because `pay` passes the instalments feature.
        kit.backend.instalments = listOf(1, 3, 6)
        kit.backend.openAccount(CARD, 10_000)
        kit.reader.tap(CARD)

        val transaction = pay(2_500, features = TransactionsManager.FEATURE_INSTALMENTS)
        val offered = await { transaction.state.value as? Transaction.State.SelectInstallment }
        assertEquals(listOf(1, 3, 6), offered.options.map { it.installments })
        // Index 1 picks the offer of 3 instalments, which the payload then reports.
        transaction.action(Transaction.Action.SelectInstallment(offered.options[1]))
        val completed = await { transaction.state.value as? Transaction.State.Completed }

        // The backend answers with the number of instalments that the payment asked for.
        assertEquals(3, completed.payload.nrOfInstallments)
        assertEquals(7_500L, kit.backend.balance(CARD))
    }

    @Test
    fun theApplicationChosenOnACardWithSeveralPays() {
        val credit = "4761739001010010"
        kit.backend.openAccount(CARD, 10_000)
        kit.backend.openAccount(credit, 10_000)
        // Loading two numbers on one tap makes the reader offer two applications. Selecting index
        // 1, "Application 2", charges `credit` and leaves `CARD` at 10 000.
        kit.reader.tap(CARD, credit)

        val transaction = pay(2_500)
        val offered = await { transaction.state.value as? Transaction.State.PaymentAppList }
        assertEquals(listOf("Application 1", "Application 2"), offered.apps.map { it.name })
        transaction.action(Transaction.Action.SelectPaymentsApp(1))
        await { transaction.state.value as? Transaction.State.Completed }

        assertEquals(10_000L, kit.backend.balance(CARD))
        assertEquals(7_500L, kit.backend.balance(credit))
    }

    @Test
    fun aCardThatDoesNotCoverTheAmountIsDeclinedAndNothingIsTaken() {
        // The 1 000 balance is less than 2 500, so the backend declines and the balance stays the
        // same.
        kit.backend.openAccount(CARD, 1_000)
        kit.reader.tap(CARD)

        val transaction = pay(2_500)
        val failed = await { transaction.state.value as? Transaction.State.Failed }

        assertTrue(failed.reason is TransactionFailureReason.BackendError)
        assertEquals(1_000L, kit.backend.balance(CARD))
    }

    @Test
    fun anAmountAboveTheMerchantsLimitFailsBeforeAnyReaderIsAsked() {
        val manager = kit.transactionsManager
        kit.configuration()
        // 2 000 000 is above the merchant's card maximum of 1 000 000. No `SelectReader` step is
        // awaited, and the failure carries no reader.
        manager.action(TransactionsManager.Action.ScheduleTransaction(
            2_000_000, TransactionReference.fromJSON(JSONObject().put("apiReference", "ride-8")), null, 0L,
            ReaderPaymentProperties.default(), ProcessingMode.ONLINE,
        ))
        val transaction = await { manager.activeTransactions.value.firstOrNull() }
        val failed = await { transaction.state.value as? Transaction.State.Failed }

        assertTrue(failed.reason is TransactionFailureReason.AboveMaximum)
        assertEquals(null, failed.reader)
    }
}
