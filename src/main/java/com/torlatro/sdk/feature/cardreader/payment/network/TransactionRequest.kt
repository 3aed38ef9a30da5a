/*
 * Declares a chainable builder for transaction request bodies. Each setter returns a
 * TransactionRequest so calls can be chained, and build() turns the collected fields into a JSON
 * string. create() is the factory: it returns TransactionRequestImpl already holding app, platform
 * and optional last-location data, so callers add only the transaction fields.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.feature.cardreader.payment.CardType
import com.torlatro.sdk.feature.cardreader.payment.ReaderPaymentProperties
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import org.json.JSONException
import java.util.Currency
import java.util.UUID

interface TransactionRequest {

    fun build(): String

    fun amount(amount: Long): TransactionRequest

    fun context(context: String): TransactionRequest

    fun currency(currency: Currency): TransactionRequest

    /**
     * The implementation joins all byte arrays into one buffer in list order before storing it.
     */
    fun descriptors(responses: List<ByteArray>): TransactionRequest

    fun gratuityAmount(amount: Long): TransactionRequest

    fun identifier(identifier: String): TransactionRequest

    /**
     * The installment count is sent only when it is above 1; only Debit and Credit card types set
     * an account type.
     */
    fun installments(installments: Int, cardType: CardType): TransactionRequest

    fun localId(id: UUID): TransactionRequest

    /**
     * Card-reader-specific payment add-ons. A non-empty payee pricing tier id
     * on [ReaderPaymentProperties] is forwarded to the backend; otherwise
     * nothing extra is sent.
     */
    fun paymentProperties(paymentProperties: ReaderPaymentProperties): TransactionRequest

    fun protocolFeatures(features: List<String>): TransactionRequest

    fun protocolState(state: String): TransactionRequest

    fun readerConnectionType(type: String): TransactionRequest

    fun reference(reference: TransactionReference): TransactionRequest

    /**
     * Unlike descriptors, the list is handed to the buffer writer as a list rather than joined.
     */
    fun responses(responses: List<ByteArray>): TransactionRequest

    /**
     * A null argument adds nothing; otherwise the buffer write may throw JSONException.
     */
    @Throws(JSONException::class)
    fun swipeData(data: ByteArray?): TransactionRequest

    fun timeZoneOffset(offset: Long): TransactionRequest

    companion object {
        fun create(
            appInfo: AppInfo,
            platformInfo: PlatformInfo,
            lastLocation: LocationData?
        ): TransactionRequest = TransactionRequestImpl(appInfo, platformInfo, lastLocation)
    }
}
