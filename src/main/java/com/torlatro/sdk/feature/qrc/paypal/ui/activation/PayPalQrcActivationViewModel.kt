/*
 * Builds the PayPal QR-code activation screen's view model and gives it its carousel pages and
 * details text. Its Factory makes a fresh UUID and fetches the analytics reporter, info provider
 * and activation module from TorlatroGlobalContext. Each lookup is keyed by a class paired with
 * the PayPal tag, and all of them go with the UUID to QrcActivationViewModelBase.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.activation

import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.torlatro.sdk.commons.UUIDFactory
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.feature.qrc.activation.QrcActivationModule
import com.torlatro.sdk.feature.qrc.analytics.ActivationAnalyticsReporter
import com.torlatro.sdk.feature.qrc.paypal.R as PayPalQrcResources
import com.torlatro.sdk.feature.qrc.paypal.activation.PayPalQrcInfoProvider
import com.torlatro.sdk.feature.qrc.ui.activation.ActivationPagerContent
import com.torlatro.sdk.feature.qrc.ui.activation.ActivationPagerItem
import com.torlatro.sdk.feature.qrc.ui.activation.QrcActivationViewModelBase
import illustration.Illustration
import java.util.UUID
import kotlin.Lazy

internal class PayPalQrcActivationViewModel(
    private val id: UUID,
    private val activationReporter: ActivationAnalyticsReporter,
    private val infoProvider: PayPalQrcInfoProvider,
    private val module: QrcActivationModule,
) : QrcActivationViewModelBase(id, activationReporter, infoProvider, module) {

    internal class Factory : ViewModelProvider.Factory {
        /**
         * The same tag string goes into all three KeyTags, so every dependency is looked up under
         * the PayPal payment type.
         */
        private val tag = QrcPaymentType.PayPal.toString()

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val sharedId = UUIDFactory.createUUID1()
            val infoProviderHolder = lazy {
                TorlatroGlobalContext.get(KeyTag(PayPalQrcInfoProvider::class.java, tag), null)
            }
            val moduleHolder = lazy {
                TorlatroGlobalContext.get(KeyTag(QrcActivationModule::class.java, tag), null)
            }
            // The reporter is created with the same id as the view model
            val reporterHolder = lazy {
                // Only this lookup passes a lambda instead of null, and the list it returns
                // carries sharedId.
                TorlatroGlobalContext.get(KeyTag(ActivationAnalyticsReporter::class.java, tag)) { listOf(sharedId) }
            }
            // modelClass is never checked: whatever T is asked for, a PayPalQrcActivationViewModel
            // comes back through an unchecked cast. Arguments run top to bottom, so the reporter,
            // then the info provider, then the module are resolved, all inside create.
            @Suppress("UNCHECKED_CAST")
            return PayPalQrcActivationViewModel(
                id = sharedId,
                activationReporter = reporterHolder.reporterOf(),
                infoProvider = infoProviderHolder.infoProviderOf(),
                module = moduleHolder.moduleOf(),
            ) as T
        }

        /**
         * Reads the lazy value at once, so none of the lazies defers its lookup past create.
         */
        private fun Lazy<PayPalQrcInfoProvider>.infoProviderOf() = this.value

        private fun Lazy<QrcActivationModule>.moduleOf() = this.value

        private fun Lazy<ActivationAnalyticsReporter>.reporterOf() = this.value
    }

    /**
     * Rebuilt on every read with four pages. The first and fourth texts come from infoProvider,
     * the second and third are fixed PayPal string resources, and each text is paired with its
     * illustration.
     */
    val activationPagerContent
        get() =
            ActivationPagerContent(
                listOf(
                    ActivationPagerItem(
                        infoProvider.activationCarouselText1,
                        Illustration.KLARNA_TORLATRO_1,
                    ),
                    ActivationPagerItem(
                        PayPalQrcResources.string.paypal_qrc_activation_carousel_text2,
                        Illustration.KLARNA_TORLATRO_2,
                    ),
                    ActivationPagerItem(
                        PayPalQrcResources.string.paypal_qrc_activation_carousel_text3,
                        Illustration.KLARNA_TORLATRO_3,
                    ),
                    ActivationPagerItem(
                        infoProvider.activationCarouselText4,
                        Illustration.MONEY_HAND,
                    ),
                ),
            )

    val detailsBody
        get() = infoProvider.detailsBody
}
