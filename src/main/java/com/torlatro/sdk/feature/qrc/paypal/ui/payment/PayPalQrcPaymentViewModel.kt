/*
 * Backs the PayPal QR-code payment screens on top of QrcPaymentViewModel, supplying the reporters,
 * transaction module, info provider and storage that the base class requires, plus the learn-more
 * text. All of them are resolved from TorlatroGlobalContext under one tag, which Factory sets to
 * the PayPal payment type's string form, so registrations must use that tag. Factory also builds a
 * PayPalCachedQrCodeGenerator from the given Context and passes the uuid, checkout and reference
 * through unchanged.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.payment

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
import com.torlatro.sdk.feature.qrc.paypal.activation.PayPalQrcInfoProvider
import com.torlatro.sdk.feature.qrc.paypal.payPalQrc
import com.torlatro.sdk.feature.qrc.paypal.payment.PayPalQrcPaymentInfoProvider
import com.torlatro.sdk.feature.qrc.storage.PaymentStorage
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionModule
import com.torlatro.sdk.feature.qrc.ui.payment.CachedQrCodeGenerator
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewModel
import java.util.UUID

/**
 * Every dependency is fetched lazily from TorlatroGlobalContext by its type and tag, so nothing is
 * looked up until first use.
 */
internal class PayPalQrcPaymentViewModel(
    tag: String,
    override val qrCodeGenerator: CachedQrCodeGenerator,
    override val uuid: UUID,
    override val checkout: QrcCheckout,
    override val reference: String?,
    override val baseLog: Log = Log.payPalQrc,
) : QrcPaymentViewModel() {

    //region Implementation
    override val transactionReporter: TransactionAnalyticsReporter by lazy {
        // The analytics reporters are requested with a lambda returning a one-element list holding
        // this payment's uuid, whereas every other lookup here passes null.
        TorlatroGlobalContext.get(KeyTag(TransactionAnalyticsReporter::class.java, tag)) { listOf(uuid) }
    }

    override val paymentInfoReporter: PaymentInfoAnalyticsReporter by lazy {
        TorlatroGlobalContext.get(KeyTag(PaymentInfoAnalyticsReporter::class.java, tag)) { listOf(uuid) }
    }

    override val module: QrcTransactionModule by lazy {
        TorlatroGlobalContext.get(KeyTag(QrcTransactionModule::class.java, tag), null)
    }

    override val infoProvider: PayPalQrcInfoProvider by lazy {
        TorlatroGlobalContext.get(KeyTag(PayPalQrcInfoProvider::class.java, tag), null)
    }

    override val storage: PaymentStorage by lazy {
        TorlatroGlobalContext.get(KeyTag(PaymentStorage::class.java, tag), null)
    }

    /**
     * Private and reached only through learnMoreBody and learnMoreFooter, so the lookup happens on
     * the first read of either.
     */
    private val paymentInfoProvider: PayPalQrcPaymentInfoProvider by lazy {
        TorlatroGlobalContext.get(KeyTag(PayPalQrcPaymentInfoProvider::class.java, tag), null)
    }
    //endregion

    //region API
    val learnMoreBody: String get() = paymentInfoProvider.learnMoreBody

    /**
     * Both learn-more properties are custom getters, so each read asks the provider again instead
     * of keeping a value.
     */
    val learnMoreFooter: String get() = paymentInfoProvider.learnMoreFooter
    //endregion API

    internal class Factory(
        private val context: Context,
        private val uuid: UUID,
        private val checkout: QrcCheckout,
        private val reference: String?,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because create ignores modelClass and builds a
         * PayPalQrcPaymentViewModel for any request.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = PayPalQrcPaymentViewModel(
            QrcPaymentType.PayPal.toString(), PayPalCachedQrCodeGenerator(context), uuid, checkout, reference
        ) as T
    }
}
