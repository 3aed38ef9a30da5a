/*
 * Where the troubleshooting flow began, passed to the Navigation step methods.
 */
package com.fenvevo.merchant.reader.troubleshooting.model

/**
 * Where the troubleshooting flow was opened from: the reader setup, or a checkout.
 */
enum class TroubleshootingCaller {
    ONBOARDING,
    CHECKOUT,
}
