/*
 * Drives QrcTransactionInternal directly, without screens, against a QrcServiceServer made for
 * each test. The transaction is built with fixed collaborators. An observer on its events loop
 * pushes each state into a blocking queue, and the test thread pulls states from that queue with a
 * timeout. One test cancels a subscribed transaction and checks that its service session turns
 * CANCELLED. The other has the validator refuse the amount and checks the failure reason.
 */
package com.torlatro.sdk.feature.qrc

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.stateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.auth.ServiceProvider
import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.core.payment.PaymentTypeValidator
import com.torlatro.sdk.feature.qrc.analytics.HerdAnalyticsReporter
import com.torlatro.sdk.feature.qrc.analytics.TransactionAnalyticsAdapter
import com.torlatro.sdk.feature.qrc.analytics.TransactionAnalyticsReporter
import com.torlatro.sdk.feature.qrc.analytics.create
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionInfoInternalImpl
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionInternal
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionInternal.State
import com.torlatro.sdk.feature.qrc.transaction.create
import com.torlatro.sdk.interceptors.UserServiceInterceptor
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.create
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.net.HttpUrl
import java.util.Currency
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import qrc.standin.QrcServiceServer

/**
 * The payment state machine against the QRC service stand-in: the rules and branches that the
 * screens don't show.
 */
@RunWith(RobolectricTestRunner::class)
class QrcTransactionTest {
    /**
     * Each test instance gets a fresh server, which tearDown closes.
     */
    private val server = QrcServiceServer()
    private val services = object : ServiceProvider {
        // Every service name resolves to this test's server.
        override fun getServiceUrls(service: String) =
            Result.success(ServiceUrls.create(listOf(HttpUrl.parse(server.baseUrl))))
    }
    /**
     * The transaction and status share this client, which carries UserServiceInterceptor built on
     * the provider above.
     */
    private val http = OkHttpClient.Builder().addInterceptor(UserServiceInterceptor(services)).build()
    /**
     * The state observer fills this queue on loop, and next and takeFailed drain it on the test
     * thread.
     */
    private val states = LinkedBlockingQueue<State>()
    private val loop = EventsLoop.create("QrcTransactionTest")

    @After
    fun tearDown() = server.close()

    /**
     * The validator answers the given result for any amount, so a test can force a refusal without
     * knowing the real limits.
     */
    private fun transaction(amount: Long, validator: PaymentTypeValidator.Result = PaymentTypeValidator.Result.Ok): QrcTransactionInternal {
        val id = UUID.randomUUID()
        val analytics = object : Analytics {
            override fun dispatch(event: Analytics.Event) = Unit
        }
        val appInfo = AppInfo.create(RuntimeEnvironment.getApplication(), "device-1")
        val location = object : LocationInfo {
            override val state = MutableState.create<LocationInfo.State>(LocationInfo.State.Enabled)
            override val lastKnown = LocationData(13.4, 52.5, 5.0)
        }
        // The reference is ref- plus the amount, for example ref-700. Currency USD and
        // organization org-1 are fixed.
        return QrcTransactionInternal.create(
            qrcPaymentType = QrcPaymentType.PayPal,
            info = QrcTransactionInfoInternalImpl(id, Currency.getInstance("USD"), "org-1", checkout(amount), "ref-$amount"),
            validator = object : PaymentTypeValidator {
                override fun validate(amount: Long) = validator
            },
            okHttpClient = http,
            locationInfo = location,
            reporterAdapter = TransactionAnalyticsAdapter.create(
                TransactionAnalyticsReporter.create(id, QrcPaymentType.PayPal, appInfo, analytics),
                HerdAnalyticsReporter.create(QrcPaymentType.PayPal, analytics),
            ),
            eventsLoop = loop,
            log = Log["QrcTransactionTest"],
        ).apply {
            // The observer is added before Start, so the states that Start leads to reach the
            // queue.
            state.addObserver(stateObserver { states += it }, loop)
            action(QrcTransactionInternal.Action.Start)
        }
    }

    private fun checkout(amount: Long) = QrcCheckout.builder().amount(amount)
        .addProduct(QrcCheckout.Product.builder().name("Ride").unitPrice(amount).build())
        .build()

    /**
     * Skips states of other types and fails at once on a Failed state unless Failed is the type
     * asked for. Gives up after 10 s without a new state.
     */
    private inline fun <reified T : State> next(): T {
        while (true) {
            val state = states.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("No state came")
            if (state is T) return state
            if (state is State.Failed) throw AssertionError("Failed: ${state.reason}")
        }
    }

    /**
     * GETs the session at url and reads the status field of its JSON body.
     */
    private fun status(url: String) =
        http.newCall(Request.Builder().url(url).build()).execute().use { JSONObject(it.body.string()).getString("status") }

    @Test
    fun aTransactionCancelledByTheMerchantCancelsItsSession() {
        val transaction = transaction(700)
        // Subscribed carries the session, whose payload is also its address on the service.
        val payload = next<State.HasSocket.Subscribed>().session.payload
        transaction.cancel()
        assertEquals(QrcTransactionFailureReason.CancelledByMerchant, states.takeFailed().reason)
        // The service may update the session after the Failed state arrives, so the status is
        // polled up to 100 times, 50 ms apart.
        repeat(100) { if (status(payload) != "CANCELLED") Thread.sleep(50) }
        assertEquals("CANCELLED", status(payload))
    }

    @Test
    fun anAmountOverTheLimitFailsBeforeASession() {
        transaction(90_000, PaymentTypeValidator.Result.AboveMaximum(50_000))
        val reason = states.takeFailed().reason
        // The failure reason carries the maximum, 50000, not the 90000 that was requested.
        assertEquals(50_000L, (reason as QrcTransactionFailureReason.AboveMaximum).amount)
    }

    /**
     * Unlike next, this waits past any number of other states for a Failed one, 10 s at a time.
     */
    private fun LinkedBlockingQueue<State>.takeFailed(): State.Failed {
        while (true) {
            val state = poll(10, TimeUnit.SECONDS) ?: throw AssertionError("No failure came")
            if (state is State.Failed) return state
        }
    }
}
