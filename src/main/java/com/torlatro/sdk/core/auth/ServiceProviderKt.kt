/*
 * Private helper that applies block to the receiver only when condition holds.
 */
package com.torlatro.sdk.core.auth

private fun <T> T.runIf(condition: Boolean, block: (T) -> T): T  {
    return if (condition) block(this) else this
}
