package com.fenvevo.reader.core.command

/**
 * Stand-in for the card-reader core library: a command that hands data through the reader to an
 * attached device. Imported in the tree as command.TransferCommand.
 */
class TransferCommand {
    /** What the transfer is for: a payment, or printing on the reader's printer. */
    sealed class Action {
        object Payment : Action()

        object Print : Action()
    }
}
