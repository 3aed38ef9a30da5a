/*
 * Builds the Venmo QR code activation view model through a ViewModelProvider factory. Each create
 * call makes a new UUID, then looks up the analytics reporter, the Venmo info provider and the
 * activation module in TorlatroGlobalContext. Every lookup uses a KeyTag that pairs the class with
 * the Venmo payment type, and the resulting dependencies go to QrcActivationViewModelBase.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.activation

import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.torlatro.sdk.commons.UUIDFactory
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.feature.qrc.activation.QrcActivationModule
import com.torlatro.sdk.feature.qrc.analytics.ActivationAnalyticsReporter
import com.torlatro.sdk.feature.qrc.ui.activation.QrcActivationViewModelBase
import com.torlatro.sdk.feature.qrc.venmo.activation.VenmoQrcInfoProvider
import java.util.UUID

internal class VenmoQrcActivationViewModel(
    id: UUID,
    reporter: ActivationAnalyticsReporter,
    infoProvider: VenmoQrcInfoProvider,
    module: QrcActivationModule,
) : QrcActivationViewModelBase(id, reporter, infoProvider, module) {

    class Factory : ViewModelProvider.Factory {
        /**
         * Every KeyTag lookup below uses this tag, so each dependency is keyed as its Venmo
         * variant.
         */
        private val tag = QrcPaymentType.Venmo.toString()

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The same id goes to the view model and to the reporter lookup's lambda, so both use
            // one value.
            val id = UUIDFactory.createUUID1()

            val context = TorlatroGlobalContext

            // The cast is unchecked and modelClass is never read, so this type is returned
            // whatever class is requested.
            return VenmoQrcActivationViewModel(
                id,
                context.get(KeyTag(ActivationAnalyticsReporter::class.java, tag)) { listOf(id) },
                context.get(KeyTag(VenmoQrcInfoProvider::class.java, tag)),
                context.get(KeyTag(QrcActivationModule::class.java, tag)),
            ) as T
        }
    }
}
