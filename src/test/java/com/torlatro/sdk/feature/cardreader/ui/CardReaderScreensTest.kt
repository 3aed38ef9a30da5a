/*
 * Drives the card reader screens with the SDK's dev mode on. A payment or refund launched this way
 * shows a screen of scripted outcomes, and clicking one returns it as the activity's result. It
 * also checks that the tipping settings action opens a different fragment for the V2 and V3 reader
 * models. The SDK is started fresh before each test and torn down after it, with dev mode switched
 * off again.
 */
package com.torlatro.sdk.feature.cardreader.ui

import android.app.Activity
import com.torlatro.sdk.R as SdkR
import com.torlatro.sdk.commons.util.DevMode
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.ui.payment.CardPaymentResult
import com.torlatro.sdk.feature.cardreader.ui.refunds.RefundResult
import com.torlatro.sdk.feature.cardreader.ui.settings.TippingSettingsFragment
import com.torlatro.sdk.feature.cardreader.ui.settings.v3.V3TippingSettingsFragment
import com.torlatro.sdk.feature.qrc.QrcTests
import com.torlatro.sdk.features.ActionUtils
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardReaderScreensTest {
    private val app = CardReaderUiTests.app
    private val reference = TransactionReference.fromJSON(JSONObject().put("apiReference", "ride-2"))

    @Before
    fun setUp() = CardReaderUiTests.initSdk()

    @After
    fun tearDown() {
        // DevMode.isEnabled is global, so it is reset here; otherwise it would stay on for the
        // next test.
        DevMode.isEnabled = false
        CardReaderUiTests.tearDown()
    }

    @Test
    fun theDevModePaymentPlaysTheChosenApprovalAndReturnsIt() {
        DevMode.isEnabled = true
        val activity = QrcTests.launch(ActionUtils.charge(CardReaderAction.Payment(reference, 1_500), app))

        // The dev mode screen lists outcomes by their labels. This one is a paid approval, so the
        // payment completes with the amount asked, 1,500.
        CardReaderUiTests.view(activity, app.getString(SdkR.string.dev_mode_card_payment_success_paid)).performClick()

        val (code, result) = QrcTests.result(activity)
        assertEquals(Activity.RESULT_OK, code)
        assertEquals(1_500L, (result as CardPaymentResult.Completed).payload.amount)
    }

    @Test
    fun theDevModeRefundReturnsTheChosenFailure() {
        DevMode.isEnabled = true
        val activity = QrcTests.launch(ActionUtils.refund(CardReaderAction.Refund(reference, 500, "ride-0"), app))

        CardReaderUiTests.view(activity, app.getString(SdkR.string.dev_mode_card_refund_payment_not_found)).performClick()

        val (code, result) = QrcTests.result(activity)
        // A refund failure comes back as RESULT_CANCELED, unlike a completed payment's RESULT_OK.
        assertEquals(Activity.RESULT_CANCELED, code)
        assertTrue(result is RefundResult.Failed)
    }

    @Test
    fun eachReadersTippingSettingsOpenFromTheirAction() {
        val v2 = QrcTests.launch(ActionUtils.show(CardReaderAction.TippingSettings(ReaderModel.DatecsV2), app))
        // Each model's action is launched in its own activity and awaited until the expected
        // fragment is in it.
        QrcTests.await { QrcTests.fragment<TippingSettingsFragment>(v2) }

        val v3 = QrcTests.launch(ActionUtils.show(CardReaderAction.TippingSettings(ReaderModel.DatecsV3), app))
        QrcTests.await { QrcTests.fragment<V3TippingSettingsFragment>(v3) }
    }
}
