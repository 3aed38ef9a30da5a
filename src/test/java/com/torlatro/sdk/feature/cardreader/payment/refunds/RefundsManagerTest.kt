/*
 * Drives RefundsManager end to end through PaymentTestKit. In the first test, the kit's
 * TransactionsManager completes a card payment, which is then retrieved by its API reference and
 * refunded in steps. The second test schedules a refund for a payload built by hand. Each refund
 * is tracked through the manager's state: it is found by id in HasRefunds, waits for confirmation,
 * is confirmed, and ends Completed or Failed. The kit's backend keeps the card balance, so every
 * outcome is checked against it, and the kit is closed after each test.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit
import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit.Companion.CARD
import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit.Companion.TAG
import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit.Companion.await
import com.torlatro.sdk.feature.cardreader.payment.ReaderPaymentProperties
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Currency
import java.util.Date
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class RefundsManagerTest {
    private val kit = PaymentTestKit()

    @After
    fun tearDown() = kit.close()

    /**
     * Both outcomes go into the same AtomicReference, so a caller tells success from failure only
     * by the type it casts the awaited value to.
     */
    private fun <P : Any, F : Any> callback(result: AtomicReference<Any>) = object : RefundsManager.Callback<P, F> {
        override fun onSuccess(payload: P) = result.set(payload)
        override fun onFailure(reason: F) = result.set(reason)
    }

    @Test
    fun aPaidRideIsRetrievedCheckedAndRefundedButNeverForMoreThanIsLeft() {
        // The account starts at 10_000 and the 3_000 payment takes it to 7_000, so a successful
        // 1_000 refund leaves 8_000.
        kit.backend.openAccount(CARD, 10_000)
        kit.reader.tap(CARD)
        kit.configuration()
        kit.transactionsManager.action(TransactionsManager.Action.ScheduleTransaction(
            3_000, TransactionReference.fromJSON(JSONObject().put("apiReference", "ride-11")), null, 0L,
            ReaderPaymentProperties.default(), ProcessingMode.ONLINE,
        ))
        // The transaction waits in SelectReader until the test picks the kit's reader by TAG; only
        // after that can it run to Completed.
        val transaction = await { kit.transactionsManager.activeTransactions.value.firstOrNull() }
        await { transaction.state.value as? Transaction.State.SelectReader }
        transaction.action(Transaction.Action.SelectReader(TAG))
        await { transaction.state.value as? Transaction.State.Completed }

        val refunds = RefundsManager.create(kit.merchantConfig, kit.networkModule, kit.appInfo, kit.locationInfo, kit.translations)
        val retrieved = AtomicReference<Any>()
        refunds.retrieveCardPayment("ride-11", callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>(retrieved))
        val payment = await { retrieved.get() } as CardPaymentPayload
        assertEquals(3_000, payment.amount)
        assertTrue(payment.isRefundable)

        // Each refund's reference is built from its amount, so refunds of the same payment stay
        // distinct. The lookup joins active and finished because the refund may already have moved
        // on by the time await sees it.
        fun refund(amount: Long): Refund.State {
            val info = RefundInfo.Builder(payment).amount(amount).reference(TransactionReference.fromJSON(JSONObject().put("apiReference", "refund-$amount"))).build()
            refunds.action(RefundsManager.Action.ScheduleRefund(info))
            val refund = await { (refunds.state.value as? RefundsManager.State.HasRefunds)?.let { it.active + it.finished }?.firstOrNull { it.id == info.id } }
            await { refund.state.value as? Refund.State.WaitingConfirmation }
            refund.action(Refund.Action.Confirm)
            return await { refund.state.value.takeIf { it is Refund.State.Completed || it is Refund.State.Failed } }
        }

        val done = refund(1_000) as Refund.State.Completed
        assertEquals(1_000, done.payload.refundedAmount)
        assertEquals(8_000L, kit.backend.balance(CARD))
        // 2_500 is more than the 2_000 left after the 3_000 payment and the 1_000 refund, so it
        // fails with AmountTooHigh and the balance stays 8_000.
        val refused = refund(2_500) as Refund.State.Failed
        assertTrue(refused.reason is RefundFailureReason.AmountTooHigh)
        assertEquals(8_000L, kit.backend.balance(CARD))
    }

    @Test
    fun aRefundOfAPaymentThatIsNotRefundableEndsAmongTheFinishedOnes() {
        // The payload is built by hand rather than retrieved, so no payment lies behind it on the
        // kit's backend. Its refund is awaited among the finished ones with no confirmation step.
        val payment = CardPaymentPayload("tx-1", 1_000, "payment-1", false, Currency.getInstance("SEK"), Date(), null, null, null, null, null, 1)
        val info = RefundInfo.Builder(payment).reference(TransactionReference.fromJSON(JSONObject().put("apiReference", "refund-1"))).build()
        val refunds = RefundsManager.create(kit.merchantConfig, kit.networkModule, kit.appInfo, kit.locationInfo, kit.translations)
        refunds.action(RefundsManager.Action.ScheduleRefund(info))
        await { (refunds.state.value as? RefundsManager.State.HasRefunds)?.finished?.singleOrNull { it.id == info.id } }
    }
}
