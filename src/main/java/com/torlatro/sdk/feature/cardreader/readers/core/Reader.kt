/*
 * Declares the reader's surface: callers observe its state, send it commands, and check the
 * Boolean that command returns to know whether the reader accepted the command.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import com.torlatro.sdk.commons.state.State

/**
 * A card reader: the state it reports and the commands it takes. Readers are built by the
 * Reader.create extension from their model; state managers and the readers manager only see this.
 */
interface Reader {
    val state: State<ReaderState>

    /**
     * Returns false when the reader takes no such command in its present state.
     */
    fun command(command: ReaderCommand): Boolean

    companion object
}
