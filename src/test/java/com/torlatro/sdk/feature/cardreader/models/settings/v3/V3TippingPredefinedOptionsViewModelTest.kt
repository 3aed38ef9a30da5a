package com.torlatro.sdk.feature.cardreader.models.settings.v3

import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingPredefinedOptionsViewModel.ViewIntent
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

@RunWith(RobolectricTestRunner::class)
class V3TippingPredefinedOptionsViewModelTest {
    private val kit = PaymentTestKit()

    @After
    fun tearDown() = kit.close()

    private fun v3Percentages(): List<Int>? =
        ((kit.transactionsManager.paymentConfigurationManager.state.value as? PaymentConfigurationManager.State.HasConfiguration)
            ?.configuration?.gratuityConfigs?.firstOrNull { it?.readerModel == ReaderModel.DatecsV3 }?.settingStyle as? GratuityRequestType.Percent)?.options

    @Test
    fun confirmedPresetsBecomeTheV3ReadersPercentages() {
        val manager = kit.transactionsManager.paymentConfigurationManager
        // As the card reader feature does, for the screens' factories.
        TorlatroGlobalContext.Initializer.single(KeyTag(PaymentConfigurationManager::class.java)) { manager }
        kit.configuration()
        manager.action(PaymentConfigurationManager.Action.SelectSettingsTippingStyle(ReaderModel.DatecsV3, GratuityRequestType.Percent(listOf(5, 10, 15), "1.0")))
        await { v3Percentages() }

        val model = V3TippingPredefinedOptionsViewModel.Factory(listOf(5, 10, 15), Currency.getInstance("SEK"), 30, V3TippingPredefinedOptionsViewModel.EditMode.PERCENT)
            .create(V3TippingPredefinedOptionsViewModel::class.java)
        model.intent(ViewIntent.StartEdit)
        model.intent(ViewIntent.UpdateOptionValue(KeyPadType.BACK, 1, null))
        model.intent(ViewIntent.UpdateOptionValue(KeyPadType.RAW, 1, 2))
        model.intent(ViewIntent.UpdateOptionValue(KeyPadType.BACK, 2, null))
        model.intent(ViewIntent.UpdateOptionValue(KeyPadType.RAW, 2, 8))
        model.intent(ViewIntent.ConfirmEdit)

        assertEquals(listOf(5, 12, 18), await { v3Percentages()?.takeIf { it != listOf(5, 10, 15) } })
    }
}
