/*
 * Runs a PaymentViewModel over the test kit's transactions manager through a complete online
 * payment. The kit's backend opens an account for CARD with 10_000, the kit's reader taps that
 * card, and every state the model enters is recorded by class name. After a Start intent for 1_200
 * in ONLINE mode, the test waits for Completed. It then checks the amount, the reader tag and that
 * the recorded states passed through ReservingReader and Authorizing.
 */
package com.torlatro.sdk.feature.cardreader.models.payment

import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit
import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit.Companion.CARD
import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit.Companion.await
import com.torlatro.sdk.feature.cardreader.payment.ReaderPaymentProperties
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentViewModelTest {
    private val kit = PaymentTestKit()

    @After
    fun tearDown() = kit.close()

    @Test
    fun theScreensFollowAPaymentFromStartToCompletionOnTheOnlineReader() {
        kit.backend.openAccount(CARD, 10_000)
        kit.reader.tap(CARD)
        val model = PaymentViewModel.create(kit.transactionsManager)
        val seen = mutableListOf<String>()
        // Keeps only each state's simple class name, so the final check can ask which states were
        // passed without comparing their contents.
        model.state.addObserver { seen += it::class.simpleName!! }

        model.intent(PaymentViewModel.ViewIntent.Start(
            1_200, TransactionReference.fromJSON(JSONObject().put("apiReference", "ride-9")), null, 0L,
            ReaderPaymentProperties.default(), ProcessingMode.ONLINE,
        ))
        // await keeps waiting while the state is anything other than Completed.
        val completed = await { model.state.value as? PaymentViewModel.State.Completed }

        assertEquals(1_200, completed.result.amount)
        assertEquals(PaymentTestKit.TAG, completed.cardReaderInfo.tag)
        // The reader was reserved by the model itself, and the payment went through authorisation.
        assertEquals(true, "ReservingReader" in seen && "Authorizing" in seen)
    }
}
