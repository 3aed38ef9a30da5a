package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

/**
 * Tags of the online authorisation event.
 */
internal object OnlineAuthTags {
    /**
     * The PIN try counter (EMV 9F17), by tag number.
     */
    val getPinAttemptCount = setOf(0x17L)
}
