package com.torlatro.sdk.feature.cardreader.payment.offline

import com.torlatro.sdk.commons.util.Log
import java.util.concurrent.TimeUnit

/**
 * Built on first access and then shared, so the tag lookup runs once.
 */
internal val Log.Companion.OfflinePayments: Log by lazy { Log["OfflinePayments"] }

/**
 * Default retention period for a stored transaction.
 */
public val DEFAULT_RETENTION_SECONDS: Long = TimeUnit.DAYS.toSeconds(5)

/**
 * The beta flag to enable the use of Store-and-Forward payments.
 */
public const val BETA_FLAG_SAF: String = "android-sdk-store-and-forward"
