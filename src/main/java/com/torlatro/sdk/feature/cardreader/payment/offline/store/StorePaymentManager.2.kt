package com.torlatro.sdk.feature.cardreader.payment.offline.store

import com.torlatro.sdk.commons.util.Log

/**
 * Created on first use, then shared by every caller.
 */
private val storePaymentManagerLog by lazy { Log["StorePaymentManager"] }

internal val Log.Companion.storePaymentManager get() = storePaymentManagerLog
