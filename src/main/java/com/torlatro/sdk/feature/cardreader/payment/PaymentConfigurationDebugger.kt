/*
 * Lets a debug setup supply a raw payment configuration answer that is used in place of the
 * backend's.
 */
package com.torlatro.sdk.feature.cardreader.payment

/**
 * A payment configuration answer to use instead of the backend's, for debugging.
 */
interface PaymentConfigurationDebugger {

    /**
     * Null means no override, so the backend's answer is used.
     */
    fun paymentConfigurationResponse(): String?

    companion object {

        /**
         * This default instance never replaces the backend's answer.
         */
        val paymentConfigurationDebugger = object : PaymentConfigurationDebugger {
            override fun paymentConfigurationResponse(): String? = null
        }
    }
}
