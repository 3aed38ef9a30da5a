/*
 * Venmo-specific payment screen model that supplies QrcPaymentViewModel's abstract members: the QR
 * generator, the logger and collaborators looked up in TorlatroGlobalContext. Each lookup key
 * pairs the collaborator's class with the tag. Lookups are lazy, so nothing is resolved until
 * first read, and the registry must be able to supply them by then. Factory builds instances with
 * the tag fixed to the Venmo payment type.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.payment

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.feature.qrc.analytics.PaymentInfoAnalyticsReporter
import com.torlatro.sdk.feature.qrc.analytics.TransactionAnalyticsReporter
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.storage.PaymentStorage
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionModule
import com.torlatro.sdk.feature.qrc.ui.payment.CachedQrCodeGenerator
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewModel
import com.torlatro.sdk.feature.qrc.venmo.activation.VenmoQrcInfoProvider
import com.torlatro.sdk.feature.qrc.venmo.venmoQrc
import java.util.UUID

/**
 * tag is not kept as a property; only the lazy initializers below capture it, as the second half
 * of each lookup key.
 */
internal class VenmoQrcPaymentViewModel(
    tag: String,
    override val qrCodeGenerator: CachedQrCodeGenerator,
    override val uuid: UUID,
    override val checkout: QrcCheckout,
    override val reference: String?,
    override val baseLog: Log = Log.venmoQrc,
) : QrcPaymentViewModel() {
    class Factory(
        private val context: Context,
        private val uuid: UUID,
        private val checkout: QrcCheckout,
        private val reference: String?,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return VenmoQrcPaymentViewModel(QrcPaymentType.Venmo.toString(), VenmoCachedQrCodeGenerator(context), uuid, checkout, reference) as T
        }
    }

    override val transactionReporter: TransactionAnalyticsReporter by lazy {
        // Both analytics reporters pass a supplier yielding this payment's uuid, while the three
        // lookups below pass null instead.
        TorlatroGlobalContext.get(
            KeyTag(TransactionAnalyticsReporter::class.java, tag),
        ) { listOf(uuid) }
    }

    override val paymentInfoReporter: PaymentInfoAnalyticsReporter by lazy {
        TorlatroGlobalContext.get(
            KeyTag(PaymentInfoAnalyticsReporter::class.java, tag),
        ) { listOf(uuid) }
    }

    override val module: QrcTransactionModule by lazy {
        TorlatroGlobalContext.get(KeyTag(QrcTransactionModule::class.java, tag), null)
    }

    override val infoProvider: VenmoQrcInfoProvider by lazy {
        TorlatroGlobalContext.get(KeyTag(VenmoQrcInfoProvider::class.java, tag), null)
    }

    override val storage: PaymentStorage by lazy {
        TorlatroGlobalContext.get(KeyTag(PaymentStorage::class.java, tag), null)
    }
}
