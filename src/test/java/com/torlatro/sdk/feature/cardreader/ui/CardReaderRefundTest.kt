/*
 * Drives the refund screen end to end against a test backend. One case pays 3_000 and then refunds
 * 1_200 of it through a refund action, confirms on screen and checks the activity result and the
 * card balance. The other builds the screen's intent directly and checks that the receipt number
 * and the tax row appear. The application and backend come from the shared CardReaderUiTests and
 * CardPaymentBackendTests helpers, and each case runs initSdk and pay before launching the screen.
 */
package com.torlatro.sdk.feature.cardreader.ui

import android.app.Activity
import android.view.View
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.refunds.CardPaymentPayload
import com.torlatro.sdk.feature.cardreader.ui.refunds.RefundsActivity
import com.torlatro.sdk.feature.cardreader.ui.refunds.RefundResult
import com.torlatro.sdk.feature.qrc.QrcTests
import com.torlatro.sdk.features.ActionUtils
import java.util.Currency
import java.util.Date
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardReaderRefundTest {
    private val app = CardReaderUiTests.app
    /**
     * A getter, so each use reads whatever backend the helper holds at that moment instead of a
     * value captured when the test object is built.
     */
    private val backend get() = CardPaymentBackendTests.backend

    // The backend stays up for the next case: the class runs in a JVM of its own.
    @After
    fun tearDown() = CardReaderUiTests.tearDown()

    @Test
    fun theRefundsScreenShowsThePaymentAndRefundsItOnceConfirmed() {
        CardPaymentBackendTests.initSdk()
        // A prior payment under the same ride id gives the refund something to refund.
        CardPaymentBackendTests.pay(CARD, 3_000, "ride-8")
        val refund = TransactionReference.fromJSON(JSONObject().put("apiReference", "refund-8"))
        val activity = QrcTests.launch(ActionUtils.refund(CardReaderAction.Refund(refund, 1_200, "ride-8"), app))

        val confirm = CardReaderUiTests.view(activity, app.getString(R.string.refunds_confirm_button))
        // The button is enabled asynchronously; takeIf yields null until it is, so await keeps
        // waiting.
        QrcTests.await { confirm.isEnabled.takeIf { it } }
        confirm.performClick()

        val (code, result) = QrcTests.result(activity)
        assertEquals(Activity.RESULT_OK, code)
        assertEquals(1_200L, (result as RefundResult.Completed).payload.refundedAmount)
        // The card balance expected once both the 3_000 payment and the 1_200 refund have gone
        // through.
        assertEquals(8_200L, backend.balance(CARD))
    }

    @Test
    fun theRefundIntentBuilderBringsTheTaxAndReceiptNumberToTheScreen() {
        CardPaymentBackendTests.initSdk()
        CardPaymentBackendTests.pay(CARD, 3_000, "ride-9")
        val payment = CardPaymentPayload(
            "tx-9", 3_000, "uuid-9", true, Currency.getInstance("EUR"), Date(), "VISA", null, "0011", null, null, 1, "ride-9"
        )
        val refund = TransactionReference.fromJSON(JSONObject().put("apiReference", "refund-9"))
        // The intent builder is deprecated but still tested, so the warning is suppressed.
        @Suppress("DEPRECATION")
        val intent = RefundsActivity.IntentBuilder(app).cardPayment(payment).reference(refund)
            .refundAmount(1_200).taxAmount(240).receiptNumber("R-9").build()
        val activity = QrcTests.launch(intent)

        // Finding a view with the text "R-9" shows that the receipt number reached the screen.
        CardReaderUiTests.view(activity, "R-9")
        assertTrue(activity.findViewById<View>(R.id.refunds_tax_amount).isShown)
    }

    private companion object {
        const val CARD = "5413330089020011"
    }
}
