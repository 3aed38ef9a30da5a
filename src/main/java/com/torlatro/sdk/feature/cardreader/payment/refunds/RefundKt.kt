/*
 * Adds a lazily created Log named "Refund" to Log.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.commons.util.Log

private const val URL_PLANET_REFUND = "refund"

internal val Log.Companion.refund: Log by lazy { Log["Refund"] }
