package com.torlatro.sdk.feature.qrc.devmode.payment

import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.model.toQrcPayment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONObject

/**
 * The fake payments of the dev mode.
 */
internal class DevModeQrcPaymentResult {
    /**
     * A completed payment of [amount] with the payment method [paymentMethod].
     */
    fun mockSuccessQrcPaymentResult(paymentMethod: String, amount: Long): QrcPayment = JSONObject()
        .put("type", paymentMethod.uppercase(Locale.ROOT))
        .put("uuid", UUID.randomUUID().toString())
        .put("receiverOrganization", "dev-mode")
        .put("amount", amount)
        .put("currency", "USD")
        .put("country", "US")
        .put("referenceNumber", "${System.currentTimeMillis() % 1_000_000_000}")
        .put("createdAt", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()))
        .put("details", JSONObject().put("transactionId", UUID.randomUUID().toString()))
        .toQrcPayment()
}
