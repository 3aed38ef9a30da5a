package com.torlatro.sdk.feature.cardreader.payment

/**
 * The card the signature is asked for, as the approved payload tells it.
 */
class CardInfo(val cardHolderName: String?, val cardLastDigits: String?, val cardType: String?)
