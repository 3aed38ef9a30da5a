/*
 * Keeps the readers that payments may use and refreshes them from each ReadersManager state passed
 * to map; create builds the implementation around the flag manager that gates V3 readers.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.sdk.feature.cardreader.payment.AvailableReadersProvider
import com.torlatro.sdk.feature.cardreader.readers.pairing.V3ReaderBetaFlagManager

/**
 * Offers the paired readers to payments, following the readers manager's state.
 */
internal interface AvailableReadersHolder : AvailableReadersProvider {
    fun map(state: ReadersManager.State)

    companion object {
        fun create(v3ReaderBetaFlagManager: V3ReaderBetaFlagManager): AvailableReadersHolder =
            AvailableReadersHolderImpl(v3ReaderBetaFlagManager)
    }
}
