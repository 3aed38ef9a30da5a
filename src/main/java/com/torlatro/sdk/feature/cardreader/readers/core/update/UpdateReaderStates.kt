/*
 * Groups the update states under ReaderState.Updating, so every started, failed or rebooting
 * update also counts as an updating reader.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.update

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState

/**
 * The states of a reader while its software is updated.
 */
interface UpdateReaderStates : ReaderState.Updating {
    interface Started : UpdateReaderStates

    interface Failed : UpdateReaderStates {
        val error: UpdateReaderError
    }

    interface Rebooting : UpdateReaderStates
}
