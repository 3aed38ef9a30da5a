package com.torlatro.sdk.feature.cardreader.payment.accessibility

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.AccessibilityMode
import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit
import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit.Companion.CARD
import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit.Companion.TAG
import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit.Companion.await
import com.torlatro.sdk.feature.cardreader.payment.ReaderPaymentProperties
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class PaymentsAccessibilityManagerTest {
    /**
     * The kit's `TransactionAccessibilityFactory` returns this mode, so transactions start in
     * speech mode with white-on-blue high contrast.
     */
    private val kit = PaymentTestKit(AccessibilityMode.SpeechMode(HighContrastModeType.HighContrastWhiteOnBlue))

    @After
    fun tearDown() = kit.close()

    @Test
    fun aSpeechModePaymentIsAnnouncedStepByStep() {
        // Synchronized lists, because the delegate is called from the "accessibility" events loop
        // while the test thread reads the lists.
        val spoken = Collections.synchronizedList(mutableListOf<String>())
        val modes = Collections.synchronizedList(mutableListOf<AccessibilityModeType?>())
        val delegate = object : PaymentsAccessibilityDelegate {
            override fun setAccessibilityMode(mode: AccessibilityModeType?, config: AccessibilityModeConfig?) {
                modes += mode
            }
            // Returns numbers as plain digits, so the spoken text can be matched as plain strings.
            override fun formatNumber(number: Long) = number.toString()
            override fun say(id: Long, message: CharSequence) {
                spoken += message.toString()
            }
        }
        PaymentsAccessibilityManager.create(kit.context, delegate, EventsLoop.create("accessibility")).inject(kit.transactionsManager)
        kit.backend.openAccount(CARD, 10_000)
        kit.reader.tap(CARD)

        kit.configuration()
        kit.transactionsManager.action(TransactionsManager.Action.ScheduleTransaction(
            2_000, TransactionReference.fromJSON(JSONObject().put("apiReference", "ride-12")), null, 0L,
            ReaderPaymentProperties.default(), ProcessingMode.ONLINE,
        ))
        val transaction = await { kit.transactionsManager.activeTransactions.value.firstOrNull() }
        await { transaction.state.value as? Transaction.State.SelectReader }
        transaction.action(Transaction.Action.SelectReader(TAG))
        await { transaction.state.value as? Transaction.State.Completed }
        // The announcement of the approval is processed on its own loop and can arrive after the
        // state has become `Completed`, so the test waits for it before asserting.
        await { spoken.firstOrNull { "Payment approved." in it } }

        // The lists are passed as the failure messages, so a failing run shows what was actually
        // recorded.
        assertTrue(modes.toString(), AccessibilityModeType.Speech in modes)
        assertTrue(spoken.toString(), spoken.any { "Authorizing the payment" in it })
    }
}
