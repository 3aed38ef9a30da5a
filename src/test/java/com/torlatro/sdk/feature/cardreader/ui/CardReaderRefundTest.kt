/*
 * Checks the refund screen end to end against the test backend. A card payment is made, the refund
 * action is launched through the SDK's activity, and the confirm button is clicked once it is
 * enabled. The activity's result and the backend's balance for the card are then checked. Setup
 * goes through CardPaymentBackendTests, whose teardown runs after each test.
 */
package com.torlatro.sdk.feature.cardreader.ui

import android.app.Activity
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.ui.refunds.RefundResult
import com.torlatro.sdk.feature.qrc.QrcTests
import com.torlatro.sdk.features.ActionUtils
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardReaderRefundTest {
    private val app = CardReaderUiTests.app
    /**
     * A getter, so the backend is looked up on each use rather than once when the test class is
     * built.
     */
    private val backend get() = CardPaymentBackendTests.backend

    @After
    fun tearDown() = CardPaymentBackendTests.tearDown()

    @Test
    fun theRefundsScreenShowsThePaymentAndRefundsItOnceConfirmed() {
        CardPaymentBackendTests.initSdk()
        CardPaymentBackendTests.pay(CARD, 3_000, "ride-8")
        // The refund action names the transaction by the API reference "refund-8", while the
        // payment was made under "ride-8", which the action also carries.
        val refund = TransactionReference.fromJSON(JSONObject().put("apiReference", "refund-8"))
        val activity = QrcTests.launch(ActionUtils.refund(CardReaderAction.Refund(refund, 1_200, "ride-8"), app))

        val confirm = CardReaderUiTests.view(activity, app.getString(R.string.refunds_confirm_button))
        // Waits until the screen enables the button. takeIf turns false into null, so the wait
        // goes on until the button is enabled.
        QrcTests.await { confirm.isEnabled.takeIf { it } }
        confirm.performClick()

        val (code, result) = QrcTests.result(activity)
        assertEquals(Activity.RESULT_OK, code)
        // The refund is partial: 1,200 of the 3,000 paid.
        assertEquals(1_200L, (result as RefundResult.Completed).payload.refundedAmount)
        assertEquals(8_200L, backend.balance(CARD))
    }

    private companion object {
        const val CARD = "5413330089020011"
    }
}
