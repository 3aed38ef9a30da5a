/*
 * Connects Datecs card readers to the transaction flow. `register` keeps one `ReaderStateObserver`
 * per tag, and `forget` removes it. Each observer watches the reader's state on the events loop
 * and responds by sending a command back to the same reader. When descriptors arrive, it builds
 * the init-transaction command with date, time, timeout, amount, gratuity and type. A cancel leads
 * to a validation request, a confirmation leads to an auth request, and an initialization failure
 * leads to a `Failed` command. The observer map is shared across threads and only touched under
 * `synchronized(this)`.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.network.API_VERSION_HEADERS
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.cardreader.payment.CardEntryStatus
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.HHMMSS
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.YYMMDD
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.NumericSequence
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import java.util.Calendar
import java.util.UUID

internal class DatecsTransactionsInitializerImpl(
    private val networkModule: NetworkModule,
    private val calendarFactory: () -> Calendar,
    private val translations: Translations,
    private val eventsLoop: EventsLoop
) : DatecsTransactionsInitializer {

    /**
     * Keyed by the caller's tag. Holds at most one observer per tag, because `register` rejects
     * duplicates.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun forget(tag: String) {
        // Only the map removal holds the lock. `unregister` runs outside it. An unknown tag gives
        // null, and nothing else happens.
        val observer = synchronized(this) {
            observers.remove(tag)
        }

        observer?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // Models other than the four Datecs ones get no observer, so a later `forget` with that
        // tag finds nothing.
        if (model != ReaderModel.DatecsV3 && model != ReaderModel.DatecsV1 && model != ReaderModel.DatecsV2 && model != ReaderModel.DatecsTouchV1) return

        val observer = synchronized(this) {
            // A duplicate tag throws instead of replacing the entry, because replacing would leave
            // the first observer still attached to its reader.
            if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")

            // The timeout passed here becomes the `TIMEOUT` parameter of every init command this
            // observer builds.
            ReaderStateObserver(networkModule, calendarFactory, reader, translations, 60).also {
                observers[tag] = it
            }
        }

        // Subscription starts only after the observer is stored, so `forget` can find and detach
        // it.
        observer.register(eventsLoop)
    }

    class ReaderStateObserver(
        private val networkModule: NetworkModule,
        private val calendarFactory: () -> Calendar,
        private val reader: Reader,
        private val translations: Translations,
        private val timeoutSec: Int
    ) {
        /**
         * States other than these four are ignored.
         */
        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                when (state) {
                    is TransactionReaderStates.HasDescriptors -> onHasDescriptors(state)
                    is DatecsTransactionsInitializer.State.TransactionConfirmed -> onTransactionConfirmed(state)
                    is DatecsTransactionsInitializer.State.TransactionCanceled -> onTransactionCanceled(state)
                    is TransactionsInitializer.State.InitializationFailed -> onInitializationFailed()
                }
            }
        }

        /**
         * Three checks run in order: no usable command, then no context, then an oversized amount.
         * The first one that fails sends `Failed` with its own reason and stops.
         */
        private fun onHasDescriptors(state: TransactionReaderStates.HasDescriptors) {
            val initTransactionCommand = initTransactionCommand(state.transaction, state.configuration.namedCommands, state.info)

            val context = initTransactionCommand?.context

            // `isNullOrEmpty` covers both no matching `NamedCommand` and a command with an empty
            // list.
            if (initTransactionCommand?.commands.isNullOrEmpty()) {
                reader.command(DatecsTransactionsInitializer.Command.Failed(TransactionFailureReason.NoInitTransactionCommand(translations)))
                return
            }

            if (context == null) {
                reader.command(DatecsTransactionsInitializer.Command.Failed(TransactionFailureReason.EmptyContext(translations)))
                return
            }

            // An amount of 3_000_000_000, for example, exceeds `Int.MAX_VALUE` (2_147_483_647) and
            // is rejected with `InvalidArguments`.
            if (state.transaction.amount > Int.MAX_VALUE) {
                reader.command(DatecsTransactionsInitializer.Command.Failed(TransactionFailureReason.InvalidArguments(translations)))
                return
            }

            // A fresh calendar from the injected factory supplies the current date and time for
            // the command.
            val calendar = calendarFactory()

            // Only the first command in the list is built and sent.
            val command = initTransactionCommand.commands[0].builder()

            command.param("YYMMDD", calendar.YYMMDD)
            command.param("HHMMSS", calendar.HHMMSS)
            command.param("TIMEOUT", timeoutSec)
            command.param("AMOUNT", NumericSequence.of(state.transaction.amount))

            // Any gratuity that is not a `GratuityInfo.Value` counts as 0.
            val gratuityValue = (state.transaction.gratuity as? GratuityInfo.Value)?.amount ?: 0L

            command.param("GRATUITY_AMOUNT", NumericSequence.of(gratuityValue))
            // `TYPE` is 1 only when card entry status is `ScaChallenge`, and 0 otherwise.
            command.param(
                "TYPE", if (state.transaction.cardEntryStatus == CardEntryStatus.ScaChallenge) {
                    1
                } else {
                    0
                }
            )

            reader.command(DatecsTransactionsInitializer.Command.RunCommand(command, context))
        }

        private fun onInitializationFailed() {
            reader.command(DatecsTransactionsInitializer.Command.Failed(TransactionFailureReason.InitializationFailed(translations)))
        }

        private fun onTransactionCanceled(state: DatecsTransactionsInitializer.State.TransactionCanceled) {
            val config = state.run {
                // The cancel path builds its network client with no extra headers or session id.
                val networkClient = networkModule.createNetworkClient(Service.CardPayment, Scope.Payment)

                TransactionConfig(context, descriptors, method, networkClient)
            }

            reader.command(DatecsTransactionsInitializer.Command.RequestValidation(state.transaction.id, config, state.response))
        }

        private fun onTransactionConfirmed(state: DatecsTransactionsInitializer.State.TransactionConfirmed) {
            val config = state.run {
                // Each confirmation gets a new session id. It is sent both as the
                // `Client-Session-Id` header and as a separate argument.
                val sessionId = UUID.randomUUID().toString()

                // `getOrThrow` rethrows any failure from client creation, so it escapes `onNext`
                // and no auth command is sent.
                val networkClient = networkModule.runCatching {
                    val headers = API_VERSION_HEADERS + listOf("Client-Session-Id" to sessionId)

                    createNetworkClient(Service.CardPayment, Scope.Payment, headers, sessionId, 15, 30)
                }.getOrThrow()

                TransactionConfig(context, descriptors, method, networkClient)
            }

            reader.command(DatecsTransactionsInitializer.Command.RequestAuth(state.transaction.id, config, state.response))
        }

        /**
         * Picks the named command for the transaction. Readers without gratuity support always get
         * `INIT_TRANSACTION`. `DatecsV3` asks for `INIT_TRANSACTION_GRATUITY` whenever the
         * gratuity is nonzero. Other models ask for it only when their configured style is
         * `Percent` and the gratuity is nonzero. If the gratuity command is missing, it falls back
         * to `INIT_TRANSACTION`. Example: `DatecsV1` with a `Percent` style and a gratuity of 500
         * gives `INIT_TRANSACTION_GRATUITY` when the map holds it. If the result is null, the
         * caller reports `NoInitTransactionCommand`.
         */
        internal fun initTransactionCommand(transaction: TransactionInfo, namedCommands: Map<String, NamedCommand>, cardReaderInfo: CardReaderInfo): NamedCommand? {
            if (!cardReaderInfo.capabilities.hasGratuitySupport) return namedCommands["INIT_TRANSACTION"]

            // The first config whose reader model matches is used, and null entries are skipped.
            // With no match, `apiStyle` is null and non-V3 models fall to plain
            // `INIT_TRANSACTION`.
            val apiStyle = transaction.paymentConfiguration.gratuityConfigs.find { it?.readerModel == cardReaderInfo.model }?.apiStyle
            val gratuityValue = (transaction.gratuity as? GratuityInfo.Value)?.amount ?: 0L

            return when (cardReaderInfo.model) {
                ReaderModel.DatecsV3 -> {
                    if (gratuityValue == 0L) {
                        namedCommands["INIT_TRANSACTION"]
                    } else {
                        namedCommands["INIT_TRANSACTION_GRATUITY"]
                            ?: namedCommands["INIT_TRANSACTION"]
                    }
                }
                else -> {
                    when (apiStyle) {
                        is GratuityRequestType.Percent -> {
                            if (gratuityValue == 0L) {
                                namedCommands["INIT_TRANSACTION"]
                            } else {
                                namedCommands["INIT_TRANSACTION_GRATUITY"] ?: namedCommands["INIT_TRANSACTION"]
                            }
                        }
                        else -> {
                            namedCommands["INIT_TRANSACTION"]
                        }
                    }
                }
            }
        }

        /**
         * Observer callbacks are delivered on the given events loop.
         */
        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }
    }
}
