/*
 * Covers refunds and lookups of earlier QRC payments. Payments are first made through
 * QrcTests.pay, as another merchant device would make them. The refund helper launches the refund
 * action, waits for the confirmation fragment, confirms and reads the result. The tests cover
 * partial and full refunds, a refused second full refund, a refund confirmed after recreation
 * going through once, a network failure, and a headless lookup by reference.
 */
package com.torlatro.sdk.feature.qrc

import android.app.Activity
import android.widget.Button
import com.torlatro.sdk.feature.qrc.paypal.PayPalQrcAction
import com.torlatro.sdk.feature.qrc.paypal.refund.PayPalQrcRefundFailureReason
import com.torlatro.sdk.feature.qrc.paypal.ui.refund.PayPalQrcRefundResult
import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefundFragment
import com.torlatro.sdk.feature.qrc.venmo.VenmoQrcAction
import com.torlatro.sdk.feature.qrc.venmo.VenmoQrcFeature
import com.torlatro.sdk.feature.qrc.venmo.refund.VenmoQrcRetrieveFailureReason
import com.torlatro.sdk.feature.qrc.venmo.ui.VenmoQrcRetrieveResult
import com.torlatro.sdk.TestBackend
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.ui.TorlatroResult
import com.torlatro.sdk.ui.TorlatroSDKActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QrcRefundTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = QrcTests.tearDown()

    /**
     * Refunds [action] once the merchant confirms the payment that was found.
     */
    private fun refund(action: PayPalQrcAction.Refund): Pair<Int, TorlatroResult?> {
        val activity = QrcTests.launch(ActionUtils.refund(action, app))
        val confirm = QrcTests.await { QrcTests.fragment<QrcRefundFragment>(activity) }
        confirm.requireView().findViewById<Button>(R.id.qrc_refund_confirm).performClick()
        return QrcTests.result(activity)
    }

    @Test
    fun partOfOnePaymentAndAllOfAnotherAreRefundedButNotTwice() {
        // The token gets WRITE:REFUND2 on top of the scopes that initSdk uses by default.
        QrcTests.initSdk("READ:PAYMENT WRITE:PAYMENT READ:USERINFO WRITE:REFUND2")
        QrcTests.pay("paypal", 1000, "ride-3")
        QrcTests.pay("paypal", 600, "ride-4")

        val (code, partial) = refund(PayPalQrcAction.Refund(400, "ride-3", "refund-1"))
        assertEquals(Activity.RESULT_OK, code)
        assertEquals(400L to "refund-1", (partial as PayPalQrcRefundResult.Completed).payload.let { it.amount to it.reference })

        // FULL_REFUND asks for whatever the payment has left, so the full 600 paid under ride-4
        // comes back.
        val (_, full) = refund(PayPalQrcAction.Refund(ActionUtils.FULL_REFUND, "ride-4", "refund-2"))
        assertEquals(600L, (full as PayPalQrcRefundResult.Completed).payload.amount)

        // A second full refund of ride-4 finds nothing left and ends RESULT_CANCELED with
        // AlreadyRefunded.
        val (again, failed) = refund(PayPalQrcAction.Refund(ActionUtils.FULL_REFUND, "ride-4", "refund-3"))
        assertEquals(Activity.RESULT_CANCELED, again)
        assertTrue((failed as PayPalQrcRefundResult.Failed).reason is PayPalQrcRefundFailureReason.AlreadyRefunded)
    }

    @Test
    fun aRefundScreenRecreatedBeforeTheConfirmationRefundsOnce() {
        QrcTests.initSdk("READ:PAYMENT WRITE:PAYMENT READ:USERINFO WRITE:REFUND2")
        QrcTests.pay("paypal", 1000, "ride-6")
        // The activity is built by hand rather than through launch, because the controller is
        // needed to recreate it.
        val screen = Robolectric.buildActivity(TorlatroSDKActivity::class.java, ActionUtils.refund(PayPalQrcAction.Refund(400, "ride-6", "refund-4"), app)).setup()
        QrcTests.await { QrcTests.fragment<QrcRefundFragment>(screen.get()) }

        screen.recreate()
        // After recreate, screen.get() is the new activity, so the fragment is looked up again
        // there.
        val confirm = QrcTests.await { QrcTests.fragment<QrcRefundFragment>(screen.get()) }
        confirm.requireView().findViewById<Button>(R.id.qrc_refund_confirm).performClick()
        assertEquals(Activity.RESULT_OK, QrcTests.result(screen.get()).first)

        // Of the 1000 paid under ride-6, 600 remain only if the 400 refund ran once. This
        // completing therefore shows that the recreated screen did not refund twice.
        assertTrue(refund(PayPalQrcAction.Refund(600, "ride-6", "refund-5")).second is PayPalQrcRefundResult.Completed)
    }

    @Test
    fun aRefundFailsWithANetworkErrorWhileTheServiceIsOutOfReach() {
        // Points the QRC service at a local port where nothing answers. The finally block empties
        // the map again so later tests are not left with it.
        TestBackend.services = mapOf("QRC_SERVICE" to "http://127.0.0.1:9")
        try {
            QrcTests.initSdk("READ:PAYMENT WRITE:PAYMENT READ:USERINFO WRITE:REFUND2")
            // There is no confirm click: the screen ends with the failure by itself, so the result
            // is read straight away.
            val (_, failed) = QrcTests.result(QrcTests.launch(ActionUtils.refund(PayPalQrcAction.Refund(400, "ride-7", "refund-6"), app)))
            assertTrue((failed as PayPalQrcRefundResult.Failed).reason is PayPalQrcRefundFailureReason.NetworkError)
        } finally {
            TestBackend.services = emptyMap()
        }
    }

    @Test
    fun aPaymentIsLookedUpByItsReferenceWithoutAScreen() = runBlocking {
        QrcTests.initSdk()
        QrcTests.pay("venmo", 900, "ride-5")

        // The lookup runs with no activity and returns its result directly. ride-0 was never paid,
        // so its lookup fails with NotFound.
        val found = VenmoQrcFeature.Configuration.headless(VenmoQrcAction.Transaction("ride-5"))
        assertEquals(900L to "ride-5", (found as VenmoQrcRetrieveResult.Completed).payload.let { it.amount to it.reference })
        val missing = VenmoQrcFeature.Configuration.headless(VenmoQrcAction.Transaction("ride-0"))
        assertTrue((missing as VenmoQrcRetrieveResult.Failed).reason is VenmoQrcRetrieveFailureReason.NotFound)
    }
}
