/*
 * Renders the transaction success fragment from TxResultApi inside a plain FragmentActivity. A
 * hand-built TxResultComponent is installed through TxResultDaggerHandler before each test. The
 * component hands out fields of the test, so replacing printer before an activity is built changes
 * which printing capabilities the screen sees. The tests check the amount and tip text, that Done
 * reports TxSuccessScreenDismissedEvent to the registered callback, that a fiscal printer alone
 * shows the print button, and that a print failure posted on the event bus from another thread
 * appears as a message.
 */
package com.fenvevo.txresult

import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import com.fenvevo.base.CoroutinesDispatcherProvider
import com.fenvevo.base.common.di.HiltBaseCommonEventBusModule
import com.fenvevo.base.common.eventbus.EventBusWrapper
import com.fenvevo.base.common.permission.PermissionUtils
import com.fenvevo.merchant.reader.print.PrintFailureReasonMessageMapper
import com.fenvevo.print.contract.ReceiptPrintingHelperApi
import com.fenvevo.print.contract.ReceiptPrintingHelperStub
import com.fenvevo.print.contract.event.ReceiptPrintingFailedEvent
import com.fenvevo.print.contract.model.FailureReason
import com.fenvevo.txresult.api.TxResultApi
import com.fenvevo.txresult.api.TxResultEventListener
import com.fenvevo.txresult.api.TxResultScreenEvent
import com.fenvevo.txresult.api.di.dagger.TxResultComponent
import com.fenvevo.txresult.api.di.dagger.TxResultDaggerHandler
import com.fenvevo.txresult.api.model.TipAdditionalTransactionDetails
import com.fenvevo.txresult.api.model.TransactionMetaData
import com.fenvevo.txresult.api.model.TransactionSuccessScreenData
import java.math.BigDecimal
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TransactionResultScreensTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    private val txResultApi = TxResultApi()

    private val eventBusWrapper = EventBusWrapper(HiltBaseCommonEventBusModule.provideEventBus())

    /**
     * This is a var so a test can replace the stub before building its activity, and printerApi
     * returns whatever it holds at call time.
     */
    private var printer: ReceiptPrintingHelperApi = ReceiptPrintingHelperStub()

    private val host = object : TxResultComponent {
        override fun txResultApi() = txResultApi
        override fun printerApi() = printer
        override fun failureReasonStringMapper() = PrintFailureReasonMessageMapper()
        override fun permissionUtils() = PermissionUtils()
        override fun eventBusWrapper() = eventBusWrapper
        // The provider's default dispatchers are used, not Unconfined, so work they run may finish
        // after the call that started it. idleUntil covers that.
        override fun coroutinesDispatcherProvider() = CoroutinesDispatcherProvider()
    }

    /**
     * The charge is 12.50 EUR with a 1.50 tip and one receipt URL keyed pdf.
     */
    private val data = TransactionSuccessScreenData(
        TransactionMetaData("TX1", "id-1", mapOf("pdf" to "http://localhost:8080/receipt.pdf")),
        BigDecimal("12.50"),
        "EUR",
        TipAdditionalTransactionDetails(BigDecimal("1.50")),
    )

    @Before
    fun setUp() {
        // The UK locale fixes the currency format to €12.50, so the text assertions do not depend
        // on the machine's locale.
        Locale.setDefault(Locale.UK)
        TxResultDaggerHandler.setupDaggerHandler(context, host)
    }

    private fun show(activity: FragmentActivity, fragment: androidx.fragment.app.Fragment) {
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // With a condition that is always true, this runs exactly one looper drain, which applies
        // work posted while the fragment attached.
        idleUntil { true }
    }

    private fun idleUntil(condition: () -> Boolean) {
        // It runs up to 200 rounds of a looper drain followed by a 10 ms sleep, about two seconds
        // in all. On timeout it returns silently, so the assertion that follows is what fails.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
    }

    @Test
    fun theSuccessScreenShowsTheAmountAndTipAndTellsTheHostWhenItIsDone() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val events = mutableListOf<TxResultScreenEvent>()
        txResultApi.registerEventCallback(activity, object : TxResultEventListener.TxResultEventCallback {
            override fun onTxResultScreenEvent(event: TxResultScreenEvent) {
                events += event
            }
        })

        show(activity, txResultApi.createTransactionSuccessScreen(data))
        assertEquals("€12.50", activity.findViewById<TextView>(R.id.tv_amount).text.toString())
        assertEquals("Including a tip of €1.50", activity.findViewById<TextView>(R.id.tv_details).text.toString())
        // With the plain stub printer, the print button stays hidden.
        assertEquals(false, activity.findViewById<TextView>(R.id.btn_print).isShown)

        activity.findViewById<TextView>(R.id.btn_done).performClick()
        // The callback may arrive after the click returns, so the test waits until an event has
        // been recorded.
        idleUntil { events.isNotEmpty() }

        assertEquals(listOf(TxResultScreenEvent.TxSuccessScreenDismissedEvent), events)
    }

    @Test
    fun aFiscalPrinterShowsThePrintButtonWithoutAReceiptPrinter() {
        // Delegation keeps every other stub answer and overrides only the feature switch and the
        // fiscal printer check.
        printer = object : ReceiptPrintingHelperApi by ReceiptPrintingHelperStub() {
            override fun isPrintingFeatureEnabled() = true
            override fun isFiscalPrinterInstalled() = true
        }
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        show(activity, txResultApi.createTransactionSuccessScreen(data))
        val print = activity.findViewById<TextView>(R.id.btn_print)
        // The button may become visible only after background work, so the test waits for it
        // before asserting.
        idleUntil { print.isShown }

        assertTrue(print.isShown)
    }

    @Test
    fun aReceiptThatFailsToPrintShowsWhy() {
        printer = object : ReceiptPrintingHelperApi by ReceiptPrintingHelperStub() {
            override fun isPrintingFeatureEnabled() = true
            override fun isReceiptPrintingConfigured() = true
            override fun printReceiptForTxSuccess(context: Context, receiptUrls: Map<String, String>) {
                // The failure is posted from a separate thread after 100 ms, so it reaches the
                // screen only after the click has returned.
                Thread {
                    Thread.sleep(100)
                    eventBusWrapper.postEvent(ReceiptPrintingFailedEvent(FailureReason.PaperEmpty))
                }.start()
            }
        }
        // The Bluetooth connect and scan permissions are granted up front so that the print path
        // is not stopped at a runtime permission check.
        shadowOf(context as android.app.Application).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        show(activity, txResultApi.createTransactionSuccessScreen(data))
        val print = activity.findViewById<TextView>(R.id.btn_print)
        idleUntil { print.isShown }

        print.performClick()
        val message = activity.findViewById<android.view.ViewGroup>(R.id.toast_notification)
        // toast_notification is a view group whose second child holds the message text mapped from
        // PaperEmpty.
        idleUntil { message.isShown }

        assertTrue(message.isShown)
        assertEquals("The printer is out of paper.", (message.getChildAt(1) as TextView).text.toString())
    }
}
