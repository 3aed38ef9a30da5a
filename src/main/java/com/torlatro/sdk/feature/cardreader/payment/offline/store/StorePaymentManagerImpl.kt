package com.torlatro.sdk.feature.cardreader.payment.offline.store

import com.torlatro.sdk.commons.UUIDFactory
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.network.DeferredRequest
import com.torlatro.sdk.feature.cardreader.payment.offline.forward.forwardPayments
import com.torlatro.sdk.feature.cardreader.payment.offline.receipt.createOfflineApprovedPayload

import java.security.NoSuchAlgorithmException
import java.util.UUID
import java.util.concurrent.TimeUnit

import org.json.JSONException

internal class StorePaymentManagerImpl : StorePaymentManager {

    private val logger = Log.forwardPayments

    /**
     * Adds the retention period, converted to milliseconds, to the wall-clock time. For example,
     * 1_000 ms plus 60 s gives 61_000.
     */
    fun calculateExpiryTime(localTransactionTime: Long, retentionSeconds: Long) = localTransactionTime + TimeUnit.SECONDS.toMillis(retentionSeconds)

    /**
     * Stores a [transaction] that was processed offline, and subsequently declined.
     * This will not only store the offline payment, but it will also update the payment
     * manager so it can verify if more payments can be processed.
     *
     * Stored declined payments will be forwarded to backend.
     *
     * @param transaction The transaction to be stored.
     * @return The reference for this transaction.
     * @throws Exception if a userID could not be retrieved.
     */
    override fun storeDeclinedPayment(transaction: DeclinedOfflineTransaction): UUID {
        // Throws before any id is created or anything is stored, so a missing user leaves storage
        // and counters unchanged.
        val userId = transaction.userConfig?.userInfo?.userUUID ?: throw Exception("Start offline payment failed due to userID is null")
        val localTransactionId = UUIDFactory.createUUID1()
        val localTransactionIdString = localTransactionId.toString()
        // The reference number is derived from the id string's bytes, so the same id always yields
        // the same reference.
        val referenceNumber = localTransactionIdString.toByteArray().toReferenceNumber()
        val expiryTime = calculateExpiryTime(transaction.platform.clock.currentWallTime, transaction.retentionSeconds)
        val paymentSessionId = transaction.paymentSessionId
        DeferredRequest.create()
            .localTransactionId(localTransactionIdString)
            .userId(userId)
            .references(transaction.transactionReference)
            .referenceNumber(referenceNumber)
            .event(transaction.readerEvent)
            .descriptor(transaction.descriptors)
            .merchantApproved(false)
            .merchantDeclineReason(transaction.declineReason)
            .amount(transaction.amount)
            .location(transaction.location)
            .build().let { deferredRequest ->
                StoredDeclinedPayment(
                    localTransactionId = localTransactionIdString,
                    localTransactionTime = transaction.platform.clock.currentWallTime,
                    expiryTime = expiryTime,
                    deferredRequest = deferredRequest,
                    paymentSessionId = paymentSessionId
                )
            }.also {
                // The record is stored before the limitation counters are bumped, so the logged
                // count and amount include this payment.
                transaction.declinedOfflinePaymentStorage.store(it)
                transaction.offlineLimitationsStorage.onDeclinedTransactionInserted()
                logger.d("[SAF] Store declined payment ${it.localTransactionId} (count=${transaction.offlineLimitationsStorage.totalCount}, amount=${transaction.offlineLimitationsStorage.totalAmount})")
            }
        // The UUID form is returned, while the stored record keeps the string form of the same id.
        return localTransactionId
    }

    /**
     * Stores an approved [transaction] that has been processed offline.
     * This will not only store the offline payment, but it will also update the payment
     * manager so it can verify if more payments can be processed.
     *
     * Stored payments will be forwarded to backend.
     *
     * @param transaction The transaction to be stored.
     * @return A [TransactionApprovedPayload] containing all the information
     * about this transaction.
     * @throws Exception if a userID could not be retrieved.
     */
    @Throws(NoSuchAlgorithmException::class, JSONException::class)
    override fun storePayment(transaction: ApprovedOfflineTransaction): TransactionApprovedPayload {
        val userId = transaction.userConfig?.userInfo?.userUUID ?: throw Exception("Start offline payment failed due to userID is null")
        val localTransactionId = UUIDFactory.createUUID1().toString()
        val referenceNumber = localTransactionId.toByteArray().toReferenceNumber()
        // The builder is kept unbuilt here because gratuity is added conditionally and
        // referencesString is read from it later.
        val deferredRequest = DeferredRequest.create()
            .localTransactionId(localTransactionId)
            .userId(userId)
            .references(transaction.transactionInfo.reference)
            .referenceNumber(referenceNumber)
            .event(transaction.onlineAuthEvent)
            .descriptor(transaction.txConfig.descriptors)
            .location(transaction.location)
        (transaction.transactionInfo.gratuity as? GratuityInfo.Value)?.let {
            // Only a GratuityInfo.Value sets a gratuity amount. Any other gratuity state leaves it
            // unset.
            deferredRequest.gratuityAmount(it.amount)
        }

        // The receipt data must carry the reference number before the payload below is built from
        // it.
        transaction.offlineReceiptData.referenceNumber = referenceNumber

        // One clock read is shared by the stored time, the expiry and the payload's completion
        // time, so all three agree.
        val nowWallClock: Long
        deferredRequest.build().let {
            nowWallClock = transaction.platform.clock.currentWallTime
            StoredPayment(
                localTransactionId = localTransactionId,
                userId = userId,
                paymentSessionId = transaction.paymentSessionId,
                localTransactionTime = nowWallClock,
                expiryTime = calculateExpiryTime(nowWallClock, transaction.retentionSeconds),
                amount = transaction.transactionInfo.amount,
                references = deferredRequest.referencesString,
                deferredRequest = it
            )
        }.also { storedPayment ->
            transaction.offlinePaymentStorage.store(storedPayment)
            // The approved amount is added to the totals only after the store call returns. If
            // storing throws, the totals stay unchanged.
            transaction.offlineLimitationsStorage.onTransactionInserted(transaction.transactionInfo.amount)
            logger.d("[SAF] Store approved payment ${storedPayment.localTransactionId} (count=${transaction.offlineLimitationsStorage.totalCount}, amount=${transaction.offlineLimitationsStorage.totalAmount})")
        }
        // The local id is passed as the remote UUID, because no backend id exists for an offline
        // payment yet.
        return createOfflineApprovedPayload(
            transactionInfo = transaction.transactionInfo,
            offlineReceiptData = transaction.offlineReceiptData,
            localTransactionId = localTransactionId,
            references = transaction.transactionInfo.reference,
            localTransactionTime = nowWallClock
        )
    }
}
