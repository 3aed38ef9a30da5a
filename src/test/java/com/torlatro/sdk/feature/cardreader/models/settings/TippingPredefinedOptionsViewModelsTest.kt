/*
 * Drives the V3 and terminal tip preset view models through the steps a merchant takes: start
 * editing, change option digits on the keypad, then confirm. It then checks the percentages that
 * the payment configuration holds for the reader model. Each test first gives the model a percent
 * style of 5, 10 and 15 and registers the configuration manager globally, so that the view model's
 * factory can find it. The checks poll through `await`, because the manager applies actions
 * asynchronously.
 */
package com.torlatro.sdk.feature.cardreader.models.settings

import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingPredefinedOptionsViewModel
import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit
import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit.Companion.await
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.core.KeyPadType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Currency

/**
 * The tip presets screens: options edited on the keypad and confirmed become the reader model's
 * tip percentages in the payment configuration.
 */
@RunWith(RobolectricTestRunner::class)
class TippingPredefinedOptionsViewModelsTest {
    private val kit = PaymentTestKit()
    private val sek = Currency.getInstance("SEK")

    @After
    fun tearDown() = kit.close()

    /**
     * Looks up the configuration's gratuity entry for `model` and returns its options. It returns
     * null when there is no configuration yet, when no entry matches the model, or when the style
     * is not `Percent`. `await` treats that null as not ready yet.
     */
    private fun percentages(model: ReaderModel): List<Int>? =
        ((kit.transactionsManager.paymentConfigurationManager.state.value as? PaymentConfigurationManager.State.HasConfiguration)
            ?.configuration?.gratuityConfigs?.firstOrNull { it?.readerModel == model }?.settingStyle as? GratuityRequestType.Percent)?.options

    /** The merchant has chosen percentages 5, 10 and 15 for [model]. */
    private fun percentStyleOn(model: ReaderModel) {
        // The configuration manager is registered before `configuration()` runs, so the factory
        // created later in the test resolves the same manager the kit uses.
        val manager = kit.transactionsManager.paymentConfigurationManager
        // As the card reader feature does, for the screens' factories.
        TorlatroGlobalContext.Initializer.single(KeyTag(PaymentConfigurationManager::class.java)) { manager }
        kit.configuration()
        // A non-default percent style is selected so that the presets screen has percentages to
        // edit and save back. The trailing string is passed as the manager expects and is left as
        // it stands.
        manager.action(PaymentConfigurationManager.Action.SelectSettingsTippingStyle(model, GratuityRequestType.Percent(listOf(5, 10, 15), "1.0")))
        // Returns only once the selection is visible in the configuration state. Without this
        // wait, the test could read percentages before the style was applied.
        await { percentages(model) }
    }

    @Test
    fun v3PresetsConfirmedBecomeTheReadersPercentages() {
        percentStyleOn(ReaderModel.DatecsV3)
        // The 5, 10 and 15 here match what `percentStyleOn` stored, so the screen starts from the
        // saved presets.
        val model = V3TippingPredefinedOptionsViewModel.Factory(listOf(5, 10, 15), sek, 30, V3TippingPredefinedOptionsViewModel.EditMode.PERCENT)
            .create(V3TippingPredefinedOptionsViewModel::class.java)
        model.intent(V3TippingPredefinedOptionsViewModel.ViewIntent.StartEdit)
        // Editing option 1 (10): the test expects BACK to drop its last digit, leaving 1, and the
        // following RAW 2 to make it 12. Option 2 goes from 15 to 1 to 18 the same way.
        model.intent(V3TippingPredefinedOptionsViewModel.ViewIntent.UpdateOptionValue(KeyPadType.BACK, 1, null))
        model.intent(V3TippingPredefinedOptionsViewModel.ViewIntent.UpdateOptionValue(KeyPadType.RAW, 1, 2))
        model.intent(V3TippingPredefinedOptionsViewModel.ViewIntent.UpdateOptionValue(KeyPadType.BACK, 2, null))
        model.intent(V3TippingPredefinedOptionsViewModel.ViewIntent.UpdateOptionValue(KeyPadType.RAW, 2, 8))
        model.intent(V3TippingPredefinedOptionsViewModel.ViewIntent.ConfirmEdit)

        // The `takeIf` ignores the starting 5, 10 and 15, which are already in the state. This
        // keeps `await` polling until the confirmed edit has been written, instead of returning at
        // once with the old list.
        assertEquals(listOf(5, 12, 18), await { percentages(ReaderModel.DatecsV3)?.takeIf { it != listOf(5, 10, 15) } })
    }

    @Test
    fun terminalPresetsConfirmedBecomeTheTouchReadersPercentages() {
        percentStyleOn(ReaderModel.DatecsTouchV1)
        val model = TerminalTippingPredefinedOptionsViewModel.Factory(listOf(5, 10, 15), sek, 30, TerminalTippingPredefinedOptionsViewModel.EditMode.PERCENT)
            .create(TerminalTippingPredefinedOptionsViewModel::class.java)
        model.intent(TerminalTippingPredefinedOptionsViewModel.ViewIntent.StartEdit)
        // Option 0 (5) is cleared with two BACK presses before 7 is keyed. The test expects 7, 10
        // and 15, with the other presets untouched.
        model.intent(TerminalTippingPredefinedOptionsViewModel.ViewIntent.UpdateOptionValue(KeyPadType.BACK, 0, null))
        model.intent(TerminalTippingPredefinedOptionsViewModel.ViewIntent.UpdateOptionValue(KeyPadType.BACK, 0, null))
        model.intent(TerminalTippingPredefinedOptionsViewModel.ViewIntent.UpdateOptionValue(KeyPadType.RAW, 0, 7))
        model.intent(TerminalTippingPredefinedOptionsViewModel.ViewIntent.ConfirmEdit)

        assertEquals(listOf(7, 10, 15), await { percentages(ReaderModel.DatecsTouchV1)?.takeIf { it != listOf(5, 10, 15) } })
    }
}
