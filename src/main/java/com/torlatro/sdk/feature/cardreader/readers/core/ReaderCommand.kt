/*
 * Declares an open marker type for commands; WakeUp is the only command declared at this level.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * A command given to a [Reader]. Each part that drives readers declares its own commands.
 */
interface ReaderCommand {
    /**
     * Wakes a sleeping reader.
     */
    object WakeUp : ReaderCommand {
        override fun toString() = "WakeUp"
    }
}
