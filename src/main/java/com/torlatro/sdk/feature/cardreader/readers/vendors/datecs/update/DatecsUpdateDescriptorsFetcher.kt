/*
 * Declares the commands the fetcher sends to a reader during the update-descriptor step: start a
 * batch, run one command of it, or finish with a status or an error.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus

/**
 * Once a Datecs reader is configured, asks the backend whether a software update is due: runs the
 * commands it sends on the reader and hands the update status back.
 */
internal interface DatecsUpdateDescriptorsFetcher : ReaderStateManager {

    sealed class Command : ReaderCommand {
        /**
         * context names the batch; the implementation passes the key of the named command group.
         */
        class Batch(val context: String, val commands: List<ParametrisedCommand>) : Command() {
            override fun toString() = "UpdateDescriptors.Batch"
        }

        /**
         * Carries a builder rather than a built command, one for each step of the batch.
         */
        class RunCommand(val command: ParametrisedCommand.Builder) : Command() {
            override fun toString() = "UpdateDescriptors.RunCommand"
        }

        class Done(val status: ReaderUpdateStatus) : Command() {
            override fun toString() = "UpdateDescriptors.Done"
        }

        /**
         * The string shows the error but not the message.
         */
        class Failed(val error: ReaderConfigurator.Error, val message: String) : Command() {
            override fun toString() = "UpdateDescriptors.Failed[$error]"
        }
    }
}
