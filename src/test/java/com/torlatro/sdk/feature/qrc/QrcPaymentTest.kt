/*
 * Runs QR code payments as a buyer would. The code on the payment screen is decoded from its
 * bitmap, and each buyer step is posted over HTTP to the address the code holds. One test follows
 * an approved PayPal payment to a completed result. The other opens and closes the info screen
 * over a Venmo code, then has the buyer cancel and checks the failure screen and the cancelled
 * result. QrcTests supplies setup, waiting, fragment lookup and result reading.
 */
package com.torlatro.sdk.feature.qrc

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.torlatro.sdk.feature.qrc.paypal.PayPalQrcAction
import com.torlatro.sdk.feature.qrc.ui.payment.CompletedFragment
import com.torlatro.sdk.feature.qrc.ui.payment.InfoFragment
import com.torlatro.sdk.feature.qrc.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.qrc.ui.payment.QrCodeFragment
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentResult
import com.torlatro.sdk.feature.qrc.venmo.VenmoQrcAction
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.ui.TorlatroResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes bitmaps hold real pixels, which decoding the shown QR code needs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrcPaymentTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = QrcTests.tearDown()

    /**
     * The QR code on the screen, read as a buyer's phone reads it.
     */
    private fun payload(activity: Activity): String = QrcTests.await {
        ((activity.findViewById<ImageView>(R.id.qrc_payment_qr_code_image)?.drawable) as? BitmapDrawable)?.bitmap
    }.let(QrcTests::decode)

    @Test
    fun theBuyerScansTheCodeAndApprovesThePayment() {
        QrcTests.initSdk()
        val activity = QrcTests.launch(ActionUtils.charge(PayPalQrcAction.Payment(1250, "ride-1"), app))

        // The payload is read once the code is drawn, and the same payload addresses the buyer's
        // session for every later step.
        val payload = payload(activity)
        // Each buyer step must answer HTTP 200: scan first, then approve.
        assertEquals(200, QrcTests.buyer(payload, "scan"))
        assertEquals(200, QrcTests.buyer(payload, "approve"))
        val completed = QrcTests.await { QrcTests.fragment<CompletedFragment>(activity) }
        val title = completed.requireView().findViewById<TextView>(R.id.qrc_payment_completed_title)
        assertEquals(app.getString(com.torlatro.sdk.feature.qrc.paypal.R.string.paypal_qrc_payment_approved), title.text.toString())
        // Robolectric doesn't play animated vectors: the approved tick ends here.
        completed.onFinishPayment()

        val (code, result) = QrcTests.result(activity)
        assertEquals(Activity.RESULT_OK, code)
        val payment = (result as QrcPaymentResult.Completed).payload
        assertEquals(listOf("PAYPAL", "SEK", "ride-1"), listOf(payment.type, payment.currency, payment.reference))
        assertEquals(1250L, payment.amount)
    }

    @Test
    fun theInfoScreenOpensAndClosesAndACancelledPaymentShowsWhyAndEndsCancelled() {
        QrcTests.initSdk()
        val activity = QrcTests.launch(ActionUtils.charge(VenmoQrcAction.Payment(800, "ride-2"), app))

        // Reading the payload first also waits until the QR code screen is up, before the toolbar
        // is touched.
        val payload = payload(activity)
        // the info screen opens from the toolbar, and back closes it while the code stays up
        val toolbar = QrcTests.fragment<PaymentFragment>(activity)!!.requireView().findViewById<Toolbar>(R.id.toolbar)
        // Performing the first menu item by its id acts as a tap on the info action.
        toolbar.menu.performIdentifierAction(toolbar.menu.getItem(0).itemId, 0)
        val info = QrcTests.await { QrcTests.fragment<InfoFragment>(activity) }
        val infoTitle = info.requireView().findViewById<TextView>(R.id.qrc_payment_info_title)
        assertEquals(app.getString(com.torlatro.sdk.feature.qrc.venmo.R.string.venmo_qrc_payment_info_lean_more_title), infoTitle.text.toString())
        activity.onBackPressedDispatcher.onBackPressed()
        // Back must return to the QR code screen rather than end the activity, so the buyer can
        // still act on the same session.
        QrcTests.await { QrcTests.fragment<QrCodeFragment>(activity) }

        assertEquals(200, QrcTests.buyer(payload, "cancel"))
        // The failure title view can exist before it is filled, so the wait is on non-empty text.
        val title = QrcTests.await { activity.findViewById<TextView>(R.id.qrc_payment_failure_title)?.takeIf { it.text.isNotEmpty() } }
        assertEquals(app.getString(com.torlatro.sdk.feature.qrc.venmo.R.string.venmo_qrc_payment_failed_cancelled_title), title.text.toString())
        activity.findViewById<Button>(R.id.qrc_payment_failure_dismiss).performClick()

        val (code, result) = QrcTests.result(activity)
        // A buyer's cancel ends as RESULT_CANCELED with TorlatroResult.Cancelled, not as a
        // completed payment result.
        assertEquals(Activity.RESULT_CANCELED, code)
        assertEquals(TorlatroResult.Cancelled, result)
    }
}
