/*
 * Lets callers force attestation; the default companion instance always returns false.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline

interface OfflineDebugger {

    fun forceAttestation(): Boolean

    companion object {

        val offlineDebugger = object : OfflineDebugger {
            override fun forceAttestation(): Boolean = false
        }
    }
}
