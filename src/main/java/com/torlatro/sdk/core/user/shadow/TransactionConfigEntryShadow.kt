/*
 * Holds one transaction limit entry decoded from serialized config; each field is optional and
 * stays null when its key is absent.
 */
package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class TransactionConfigEntryShadow(
    @SerialName("MIN_TRANSACTION_AMOUNT")
    val minTransactionAmount: Long? = null,

    @SerialName("MAX_TRANSACTION_AMOUNT")
    val maxTransactionAmount: Long? = null,

    @SerialName("CARD_HOLDER_ENTRY_PAN_REGEX")
    val cardHolderEntryPanRegex: String? = null,
)
