/*
 * Declares the commands and statuses of a reader software update. UpdateContext bundles the
 * session, context string, finalize command and network client that the commands and statuses
 * carry along. Commands drive state changes such as in progress, failed, rebooting and
 * reconnecting. The two in-progress statuses report a percentage.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError

internal interface DatecsSoftwareUpdater {

    class UpdateContext(
        val session: Long,
        val context: String,
        val finalizeCommand: ParametrisedCommand,
        val networkClient: NetworkClient,
    )

    sealed class Command : ReaderCommand {
        class RunCommand(val command: ParametrisedCommand.Builder) : Command()
        class SetInProgress(val commands: List<ParametrisedCommand>, val context: UpdateContext) : Command()
        object Restart : Command()
        class SetFailed(val error: UpdateReaderError) : Command()
        object SetBatch : Command()
        class SetRebooting(val command: ParametrisedCommand.Builder) : Command()
        object Reconnect : Command()
        object RebootTimeout : Command()
    }

    sealed class Status : ReaderUpdateStatus {
        class Preparing(val responses: List<ByteArray>, val context: UpdateContext) : Status(),
            ReaderUpdateStatus.InProgress {
            override fun toString(): String = "Preparing"
            /**
             * Preparing always reports 0.0, whatever responses it holds.
             */
            override val progress: Double = 0.0
        }

        class InProgress(
            val results: List<ByteArray>,
            val commands: List<ParametrisedCommand>,
            val context: UpdateContext,
        ) : Status(), ReaderUpdateStatus.InProgress {
            /**
             * Shows results against commands; for example, 3 results of 12 commands prints
             * "InProgress 3/12".
             */
            override fun toString(): String = "InProgress ${results.size}/${commands.size}"
            /**
             * Percent of commands with a result: 3 of 12 gives 25.0. With no commands, Double
             * division makes 0 results give NaN.
             */
            override val progress: Double = results.size * 100.0 / commands.size
        }
    }
}
