package com.torlatro.sdk.feature.cardreader.ui

import android.app.Activity
import android.bluetooth.BluetoothManager
import com.torlatro.android.entities.UserConfigImpl
import com.torlatro.sdk.core.auth.mutableUserConfigState
import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit
import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit.Companion.CARD
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.standin.StandInReader
import com.torlatro.sdk.feature.cardreader.ui.payment.CardPaymentResult
import com.torlatro.sdk.feature.cardreader.ui.payment.ondevice.ConnectReaderFragment
import com.torlatro.sdk.feature.cardreader.ui.payment.ondevice.PaymentFailedFragment
import com.torlatro.sdk.feature.qrc.QrcTests
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.ui.TorlatroSDKActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CardPaymentScreenTest {
    private val app = CardReaderUiTests.app
    private val reader = StandInReader()
    /**
     * A getter, so every access reads the backend currently held by CardPaymentBackendTests.
     */
    private val backend get() = CardPaymentBackendTests.backend

    @Before
    fun setUp() {
        // The phone's Bluetooth is on (its location and network: the backend tests' set-up).
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        CardPaymentBackendTests.initSdk()
        // The merchant takes cards: once its first configuration is in, it is loaded again for them.
        val configuration = CardReaderFeature.Configuration.transactionsManager.paymentConfigurationManager
        // Returns null until a configuration is present, which makes await keep waiting.
        fun methods() = (configuration.state.value as? PaymentConfigurationManager.State.HasConfiguration)?.configuration?.configs?.map { it.method }
        // The first configuration must arrive before the user config changes, so that the change
        // triggers a reload.
        QrcTests.await { methods() }
        // A changed userInfoHash makes the configuration load again, and the reloaded
        // configuration is the one that should list CARD.
        mutableUserConfigState!!.update { (PaymentTestKit.userConfig() as UserConfigImpl).copy(userInfoHash = "cards") }
        QrcTests.await { methods()?.takeIf { "CARD" in it } }
    }

    @After
    fun tearDown() = CardReaderUiTests.tearDown()

    /**
     * Charges [amount] to a card holding [balance]: the screen asks for a reader, the stand-in is
     * paired as a reader's bonder saves it, and the card is tapped on it.
     */
    private fun pay(amount: Long, balance: Long): TorlatroSDKActivity {
        // The balance given here decides approval. An amount greater than the balance is declined.
        backend.openAccount(CARD, balance)
        val reference = TransactionReference.fromJSON(JSONObject().put("apiReference", "ride-9"))
        val activity = QrcTests.launch(ActionUtils.charge(CardReaderAction.Payment(reference, amount), app))
        QrcTests.await { QrcTests.fragment<ConnectReaderFragment>(activity) }

        reader.tap(CARD)
        // readersManager is a private field of the feature held in delegate, so it is read by
        // reflection.
        val readers = CardReaderFeatureImpl::class.java.getDeclaredField("readersManager").apply { isAccessible = true }.get(delegate)
        (readers as ReadersManager).action(ReadersManager.Action.Save("SI:01", reader.info, reader))
        return activity
    }

    @Test
    fun aTappedCardThatCoversTheAmountIsApproved() {
        val (code, result) = QrcTests.result(pay(2_500, 10_000))

        assertEquals(Activity.RESULT_OK, code)
        assertEquals(2_500L, (result as CardPaymentResult.Completed).payload.amount)
        // 10_000 - 2_500 = 7_500 is left on the card.
        assertEquals(7_500L, backend.balance(CARD))
    }

    @Test
    fun aSecondPaymentOnTheSameReaderIsApprovedToo() {
        assertEquals(Activity.RESULT_OK, QrcTests.result(pay(2_500, 10_000)).first)

        // The reader, back to ready after the first payment, takes the next card.
        reader.tap(CARD)
        val reference = TransactionReference.fromJSON(JSONObject().put("apiReference", "ride-10"))
        val (code, result) = QrcTests.result(QrcTests.launch(ActionUtils.charge(CardReaderAction.Payment(reference, 1_000), app)))

        assertEquals(Activity.RESULT_OK, code)
        assertEquals(1_000L, (result as CardPaymentResult.Completed).payload.amount)
        // 10_000 - 2_500 - 1_000 = 6_500 is left after both payments.
        assertEquals(6_500L, backend.balance(CARD))
    }

    @Test
    fun aDeclinedCardShowsTheDeclineUntilDismissed() {
        // A balance of 1_000 does not cover 2_500, so this payment is declined.
        val activity = pay(2_500, 1_000)

        QrcTests.await { QrcTests.fragment<PaymentFailedFragment>(activity) }
        CardReaderUiTests.view(activity, app.getString(R.string.payment_declined_title))
        CardReaderUiTests.view(activity, app.getString(R.string.crui_done)).performClick()

        val (code, result) = QrcTests.result(activity)
        assertEquals(Activity.RESULT_CANCELED, code)
        assertTrue(result is CardPaymentResult.Failed)
        // The balance is unchanged, because the declined payment took nothing.
        assertEquals(1_000L, backend.balance(CARD))
    }
}
