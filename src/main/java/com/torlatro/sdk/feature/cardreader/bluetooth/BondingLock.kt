/*
 * Makes bond wait until the state passed in through onBondStateChanged settles it or the timeout
 * passes.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import java.io.IOException
import java.util.concurrent.TimeUnit

internal interface BondingLock {
    /**
     * Returns false on timeout and throws when bonding could not start.
     */
    @Throws(IOException::class)
    fun bond(timeout: Long, timeUnit: TimeUnit): Boolean

    fun onBondStateChanged(state: Int)
}
