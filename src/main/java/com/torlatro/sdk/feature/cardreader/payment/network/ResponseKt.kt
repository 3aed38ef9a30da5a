/*
 * Provides parsing helpers over Response. Each toXxxPayload function hands Response.payload a new
 * parser of the matching type, so the parsing rules live in the parser classes. The file also
 * holds nullable JSON getters, a date parser that logs bad input and returns null, and a copy
 * helper for TransactionApprovedPayload.
 */
@file:JvmName("ResponseKt")

package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.refundsManager
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

@Throws(IOException::class)
internal fun Response.toTransactionDeclinedPayload(): TransactionDeclinedPayload =
    payload(TransactionDeclinedPayloadParser())

@Throws(IOException::class)
internal fun Response.toTransactionPayload(): TransactionPayload =
    payload(TransactionPayloadParser())

@Throws(IOException::class)
internal fun Response.toTransactionCommandsPayload(): TransactionCommandsPayload =
    payload(TransactionCommandsPayloadParser())

@Throws(IOException::class)
fun Response.toTransactionCommandAndFinishedPayload(): TransactionCommandAndFinishedPayload =
    payload(TransactionCommandAndFinishedPayloadParser())

/**
 * originalAmount is not read from the response; it passes through to the RefundPayload unchanged.
 */
@Throws(IOException::class)
fun Response.toRefundPayload(originalAmount: Long): RefundPayload =
    payload(RefundPayloadParser(originalAmount))

@Throws(IOException::class)
internal fun Response.toTransactionApprovedPayload(): TransactionApprovedPayload =
    payload(TransactionApprovedPayloadParser())

@Throws(IOException::class)
fun Response.toSignaturePayload(): SignaturePayload =
    payload(SignaturePayloadParser())

/**
 * optJSONArray returns null when the key is missing or its value is not an array.
 */
internal fun JSONObject.getArrayOrNull(key: String): JSONArray? =
    optJSONArray(key)

internal fun JSONObject.getStringOrNull(key: String): String? =
    optString(key, null)

internal fun String.toDateRFC3339(): Date? {
    return try {
        // A new formatter is created on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared. The pattern needs a numeric offset; for example,
        // 2021-03-04T05:06:07.890+0000 parses to 05:06:07.890 UTC.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault())
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        sdf.parse(this)
    } catch (e: ParseException) {
        // Text that cannot be parsed is logged through the refunds logger and turned into null
        // instead of throwing.
        Log.refundsManager.e("Failed to parse date $this", e)
        null
    }
}

/**
 * Returns a new payload in which every field shown is copied and only cardPaymentUUID is replaced.
 * A field added to TransactionApprovedPayload must be listed here too for the copy to carry it.
 */
internal fun TransactionApprovedPayload.updateCardPaymentUUID(uuid: String?) : TransactionApprovedPayload =
    TransactionApprovedPayload(
        this.state,
        this.result,
        this.amount,
        this.signatureRequired,
        cardHolderName = this.cardHolderName,
        cardLastDigits = this.cardLastDigits,
        applicationIdentifier = this.applicationIdentifier,
        cardHash = this.cardHash,
        referenceNumber = this.referenceNumber,
        cardType = this.cardType,
        tsi = this.tsi,
        cardPaymentEntryMode = this.cardPaymentEntryMode,
        tvr = this.tvr,
        cardIssuingBank = this.cardIssuingBank,
        maskedPan = this.maskedPan,
        applicationName = this.applicationName,
        authorizationCode = this.authorizationCode,
        cardPaymentUUID = uuid,
        suggestionEmail = this.suggestionEmail,
        suggestionPhone = this.suggestionPhone,
        suggestionPhoneCountryCode = this.suggestionPhoneCountryCode,
        installmentAmount = this.installmentAmount,
        nrOfInstallments = this.nrOfInstallments,
        mxFiid = this.mxFiid,
        mxCardType = this.mxCardType,
        reference = this.reference,
    )
