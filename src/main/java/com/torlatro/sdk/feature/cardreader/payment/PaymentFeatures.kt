package com.torlatro.sdk.feature.cardreader.payment

/**
 * A combination of the TransactionsManager.FEATURE_* flags.
 */
typealias PaymentFeatures = Long
