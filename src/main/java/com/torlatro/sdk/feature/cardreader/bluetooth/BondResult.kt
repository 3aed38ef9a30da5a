/*
 * Outcome of a bonding attempt: bonded, timed out or failed.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

enum class BondResult {
    Bonded,
    Timeout,
    Failed
}
