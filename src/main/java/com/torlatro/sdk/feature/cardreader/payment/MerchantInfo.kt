package com.torlatro.sdk.feature.cardreader.payment

/**
 * The merchant's name shown on the signature screen.
 */
class MerchantInfo(val publicName: String)
