/*
 * Beta feature name looked for in the user's beta features.
 */
package com.torlatro.sdk.feature.cardreader.payment

internal const val BETA_FLAG_NEW_NETWORK_TIMEOUT = "payments-sdk-new-network-timeout"
