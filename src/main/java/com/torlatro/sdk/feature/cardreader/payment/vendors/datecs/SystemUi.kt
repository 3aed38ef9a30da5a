/*
 * lockUi and unlockUi are the whole contract; what locking does is left to the implementation.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

/**
 * The device's system UI (status and navigation bars), which a touch reader locks while it takes a
 * payment.
 */
internal interface SystemUi {
    fun lockUi()

    fun unlockUi()
}
