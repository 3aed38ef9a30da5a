/*
 * Defines the commands the manager sends to a paired reader: connect, disconnect, info and stop,
 * plus three screen commands that each carry a message and a prompt. The commands without data are
 * singletons compared by identity, while the screen commands are classes built fresh for each
 * message.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt

/**
 * The commands the readers manager and its observers give a paired reader.
 */
sealed class ManagerReaderCommand : ReaderCommand {
    object Connect : ManagerReaderCommand() {
        override fun toString() = "Connect"
    }

    object Disconnect : ManagerReaderCommand() {
        override fun toString() = "Disconnect"
    }

    /**
     * Asks the reader what it is: model, serial, software, battery.
     */
    object GetInfo : ManagerReaderCommand() {
        override fun toString() = "GetInfo"
    }

    object StopTransaction : ManagerReaderCommand() {
        override fun toString() = "StopTransaction"
    }

    /**
     * Shows the message while the reader's software is updated.
     */
    class SetUpdating(val message: String, val readerPrompt: ReaderPrompt) : ManagerReaderCommand() {
        /**
         * The screen commands' toString leaves out the message and prompt, so logs name only the
         * command.
         */
        override fun toString() = "SetUpdating"
    }

    /**
     * A card is in: the reader waits for the amount.
     */
    class SetWaitingAmount(val message: String, val readerPrompt: ReaderPrompt) : ManagerReaderCommand() {
        override fun toString() = "SetWaitingAmount"
    }

    /**
     * Back to the idle screen; [showIdle] is false when the reader's own idle screen must stay hidden.
     */
    class SetReadyState(shouldShowIdle: Boolean, val message: String, prompt: ReaderPrompt) : ManagerReaderCommand() {
        /**
         * showIdle and readerPrompt copy plain constructor parameters under new names;
         * shouldShowIdle and prompt are not properties themselves.
         */
        val showIdle = shouldShowIdle
        val readerPrompt = prompt

        override fun toString() = "SetReadyState"
    }
}
