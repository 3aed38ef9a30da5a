/*
 * Defines the reader configuration contract: a chunk size, the error kinds, the commands that
 * drive configuration, and the states a reader publishes while configuring. Commands cover
 * starting with a ConfigurationContext, sending batches of ParametrisedCommand and returning their
 * raw byte results, finishing communication with the reader's capabilities, and marking the
 * outcome as done or failed. Every State here extends ReaderState.Configuring, so observers such
 * as the analytics reporter receive these states through the reader's state stream. Since the
 * configurator is also a ReaderStateManager, readers are registered with it by tag.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.StoreAndForwardSupported
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportTypesState

internal interface ReaderConfigurator : ReaderStateManager {
    /**
     * The value is nullable, and the analytics reporter omits the chunk size key when it reads
     * null.
     */
    val chunkSize: TransportTypesState<Int?>

    /**
     * Reaches the outside through SetFailed and State.Failed, where the analytics reporter records
     * the constant's name.
     */
    enum class Error {
        EmptySoftwareUpdateCommand,
        EmptyResetDeviceCommand,
        EmptyResponse,
        BackendError,
        EmptyContext,
        EmptyPayload,
        UnsupportedConversation,
        NetworkError,
        AuthRequired,
        InvalidConfiguration,
    }

    /**
     * Each command's toString gives a short label with no payload, and only SetFailed adds its
     * error.
     */
    sealed class Command : ReaderCommand {
        /**
         * Implements ReaderCommand directly instead of extending Command, so an exhaustive when
         * over Command does not cover it.
         */
        object SetNotConfigured : ReaderCommand {
            override fun toString() = "Configuration.NotConfigured"
        }

        class Start(
            val message: String,
            val context: ConfigurationContext,
        ) : Command() {
            override fun toString() = "Configuration.Start"
        }

        class Batch(
            val commands: List<ParametrisedCommand>,
            val context: String,
        ) : Command() {
            override fun toString() = "Configuration.Batch"
        }

        class BatchResult(
            val results: List<ByteArray>,
            val context: String,
        ) : Command() {
            override fun toString() = "Configuration.BatchResult"
        }

        /**
         * Carries a ParametrisedCommand.Builder, unlike Batch, which carries a list of built
         * commands.
         */
        class BatchCommand(val command: ParametrisedCommand.Builder) : Command() {
            override fun toString() = "Configuration.BatchCommand"
        }

        /**
         * The same four values appear on State.CommunicationFinished.
         */
        class FinishCommunication(
            val namedCommands: Map<String, NamedCommand>,
            val softwareUpdate: ReaderSoftwareUpdate,
            val pinByPassSupport: PinByPassSupported,
            val storeAndForwardSupport: StoreAndForwardSupported,
        ) : Command() {
            override fun toString() = "Configuration.Finish"
        }

        class SetDone(val configuration: ReaderConfiguration) : Command() {
            override fun toString() = "Configuration.Done"
        }

        class SetFailed(val error: Error, val message: String) : Command() {
            override fun toString() = "Configuration.Failed[$error]"
        }
    }

    /**
     * Started and Failed are the subtypes the analytics reporter matches to open and fail a
     * session. Any other Configuring state leaves its session unchanged.
     */
    interface State : ReaderState.Configuring {
        interface Started : State {
            val configurationContext: ConfigurationContext
        }

        interface CommunicationFinished : State {
            val namedCommands: Map<String, NamedCommand>
            val softwareUpdate: ReaderSoftwareUpdate
            val pinByPassSupport: PinByPassSupported
            val storeAndForwardSupport: StoreAndForwardSupported
        }

        /**
         * Holds the commands, the results collected so far and the configuration context at the
         * same time.
         */
        interface Batch : State {
            val commands: List<ParametrisedCommand>
            val context: String
            val results: List<ByteArray>
            val configurationContext: ConfigurationContext
        }

        interface BatchResult : State {
            val configurationContext: ConfigurationContext
            val context: String
            val results: List<ByteArray>
        }

        interface Failed : State {
            val error: Error
        }
    }

    /**
     * Pairs a session number with the NetworkClient used for that configuration, and travels with
     * Start, Started, Batch and BatchResult.
     */
    class ConfigurationContext(
        val session: Long,
        val networkClient: NetworkClient,
    )
}
