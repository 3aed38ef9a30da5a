/*
 * On a device whose model is set to the terminal's, opening the tipping settings for the touch
 * reader shows the terminal's selection screen. Accepting there turns tipping on for that reader
 * in the payment configuration. touchTippingEnabled reads that flag from the configuration
 * manager's state. It gives null until a configuration is loaded, or when no entry is for the
 * touch reader. The test waits for the flag to be false before clicking and for it to turn true
 * after.
 */
package com.torlatro.sdk.feature.cardreader.ui

import android.view.View
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.ui.settings.TerminalTippingSelectionFragment
import com.torlatro.sdk.feature.qrc.QrcTests
import com.torlatro.sdk.features.ActionUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class TerminalTippingSettingsTest {
    private val app = CardReaderUiTests.app

    @After
    fun tearDown() = CardPaymentBackendTests.tearDown()

    private fun touchTippingEnabled(): Boolean? =
        (CardReaderFeature.Configuration.transactionsManager.paymentConfigurationManager.state.value as? PaymentConfigurationManager.State.HasConfiguration)
            ?.configuration?.gratuityConfigs?.firstOrNull { it?.readerModel == ReaderModel.DatecsTouchV1 }?.isEnabled

    @Test
    fun onTheTerminalTheTouchReadersTippingIsTurnedOnFromItsSettings() {
        // Build.MODEL is set before the SDK starts and the screen opens.
        ShadowBuild.setModel("Torlatro Terminal")
        CardPaymentBackendTests.initSdk()
        val activity = QrcTests.launch(ActionUtils.show(CardReaderAction.TippingSettings(ReaderModel.DatecsTouchV1, "tipping.example/se"), app))
        val selection = QrcTests.await { QrcTests.fragment<TerminalTippingSelectionFragment>(activity) }
        // Waits until the configuration is loaded with tipping off, so the click below is what
        // turns it on.
        QrcTests.await { touchTippingEnabled()?.takeIf { !it } }

        selection.requireView().findViewById<View>(R.id.tipping_accept_text).performClick()

        // The change may land later, so it is awaited rather than read once.
        assertEquals(true, QrcTests.await { touchTippingEnabled()?.takeIf { it } })
    }
}
