package com.torlatro.sdk.feature.cardreader.payment.offline.store

import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import org.json.JSONException
import java.security.NoSuchAlgorithmException
import java.util.UUID
import com.torlatro.sdk.commons.util.Log

/**
 * Both store operations may return null instead of a result.
 */
internal interface StorePaymentManager {

    /**
     * Stores the given approved offline payment and returns its payload.
     */
    @Throws(NoSuchAlgorithmException::class, JSONException::class)
    fun storePayment(transaction: ApprovedOfflineTransaction): TransactionApprovedPayload

    /**
     * Stores the given declined offline payment and returns the UUID associated with it.
     */
    fun storeDeclinedPayment(transaction: DeclinedOfflineTransaction): UUID

    companion object {

        // Returns a new StorePaymentManagerImpl on every call.
        fun create(): StorePaymentManager =
            StorePaymentManagerImpl()
    }
}

/**
 * Created on first use, then shared by every caller.
 */
private val storePaymentManagerLog by lazy { Log["StorePaymentManager"] }

internal val Log.Companion.storePaymentManager get() = storePaymentManagerLog
