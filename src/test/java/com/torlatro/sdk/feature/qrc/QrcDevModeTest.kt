/*
 * Checks what a PayPal payment action does while DevMode is on. The screen lists fake outcomes
 * instead of starting a real QR payment. Picking one ends the activity with a completed result,
 * built from the chosen outcome plus the action's amount and reference.
 */
package com.torlatro.sdk.feature.qrc

import android.app.Activity
import android.view.View
import com.torlatro.sdk.R as SdkR
import com.torlatro.sdk.commons.util.DevMode
import com.torlatro.sdk.feature.qrc.paypal.PayPalQrcAction
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentResult
import com.torlatro.sdk.features.ActionUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QrcDevModeTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // DevMode is process-wide, so it is switched off before the shared teardown to keep later
        // tests off the fake path.
        DevMode.isEnabled = false
        QrcTests.tearDown()
    }

    @Test
    fun theDevModeOffersFakeOutcomesInsteadOfAPayment() {
        QrcTests.initSdk()
        DevMode.isEnabled = true
        val activity = QrcTests.launch(ActionUtils.charge(PayPalQrcAction.Payment(1500, "dev-1"), app))

        val case = app.getString(SdkR.string.dev_mode_qrc_payment_success_venmo)
        val row = QrcTests.await {
            arrayListOf<View>().apply { activity.window.decorView.findViewsWithText(this, case, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.firstOrNull()
        }
        row.performClick()

        val (code, result) = QrcTests.result(activity)
        assertEquals(Activity.RESULT_OK, code)
        val payment = (result as QrcPaymentResult.Completed).payload
        // The type is VENMO even though a PayPal action was charged, because it comes from the
        // outcome row that was picked.
        assertEquals(listOf("VENMO", "dev-1"), listOf(payment.type, payment.reference))
        assertEquals(1500L, payment.amount)
    }
}
