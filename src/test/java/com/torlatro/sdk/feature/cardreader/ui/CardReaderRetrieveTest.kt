/*
 * Looks up a card payment by its reference through the feature's headless entry point, with no
 * screen, for one paid reference and one never paid. The call runs on the IO dispatcher while the
 * test thread keeps the main looper turning through QrcTests.await, and the completed answer is
 * then read out.
 */
package com.torlatro.sdk.feature.cardreader.ui

import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason
import com.torlatro.sdk.feature.qrc.QrcTests
import com.torlatro.sdk.ui.TorlatroResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardReaderRetrieveTest {
    @After
    fun tearDown() = CardPaymentBackendTests.tearDown()

    /**
     * The headless answer to [reference], awaited as a host app's coroutine would, while the main
     * looper runs.
     */
    private fun retrieve(reference: String): TorlatroResult {
        // Started on IO, not on the test thread, because the lookup must run while the main looper
        // turns, and that only happens while await polls below.
        val answer = CoroutineScope(Dispatchers.IO).async { CardReaderFeature.Configuration.headless(CardReaderAction.Transaction(reference)) }
        // runBlocking is reached only once the Deferred has completed, so it returns its value at
        // once and never holds up the looper.
        return QrcTests.await { answer.takeIf { it.isCompleted }?.let { runBlocking { it.await() } } }
    }

    @Test
    fun aCardPaymentIsLookedUpByItsReferenceWithoutAScreen() {
        CardPaymentBackendTests.initSdk()
        CardPaymentBackendTests.pay("4111111111111111", 2_500, "ride-9")

        val found = retrieve("ride-9")
        val missing = retrieve("ride-0")

        assertEquals(2_500L, (found as RetrieveResult.Completed).payload.amount)
        // "ride-0" was never paid, so its lookup fails with NotFound instead of completing.
        assertTrue((missing as RetrieveResult.Failed).reason is RetrieveCardPaymentFailureReason.NotFound)
    }
}
