/*
 * Declares the Datecs transaction setup contract: a companion invoke lets callers build it like a
 * constructor and returns DatecsTransactionsInitializerImpl. The nested State types are the reader
 * states that end setup, confirmed or canceled, with raw reader responses, descriptors and the
 * payment method. The sealed Command set lists what the initializer can ask for: run a reader
 * command, request authorization or validation for a transaction, or fail with a reason.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionsInitializer
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import java.util.Calendar
import java.util.UUID

internal interface DatecsTransactionsInitializer : TransactionsInitializer {

    companion object {
        internal operator fun invoke(
            networkModule: NetworkModule,
            calendarFactory: () -> Calendar,
            translations: Translations,
            eventsLoop: EventsLoop
        ): DatecsTransactionsInitializer = DatecsTransactionsInitializerImpl(
            networkModule,
            calendarFactory,
            translations,
            eventsLoop
        )
    }

    interface State : TransactionsInitializer.State {
        /**
         * Carries the reader's raw response and descriptor byte arrays, plus the chosen payment
         * method.
         */
        interface TransactionConfirmed : State {
            override val context: String
            val response: List<ByteArray>
            val descriptors: List<ByteArray>
            val method: PaymentMethod
        }

        /**
         * Same fields as TransactionConfirmed, but signals that the transaction was canceled.
         */
        interface TransactionCanceled : State {
            override val context: String
            val response: List<ByteArray>
            val descriptors: List<ByteArray>
            val method: PaymentMethod
        }
    }

    /**
     * Sealed, so a when over these commands must handle all four subclasses.
     */
    sealed class Command : ReaderCommand {
        /**
         * Runs a parametrised reader command, tagged with a context string.
         */
        class RunCommand(val command: ParametrisedCommand.Builder, val context: String) :
            Command()

        /**
         * Asks for authorization of the transaction with this id, passing the reader's raw
         * response bytes along.
         */
        class RequestAuth(
            val transactionId: UUID,
            val config: TransactionConfig,
            val response: List<ByteArray>,
        ) : Command()

        class RequestValidation(
            val transactionId: UUID,
            val config: TransactionConfig,
            val response: List<ByteArray>,
        ) : Command()

        /**
         * Ends setup with the given failure reason.
         */
        class Failed(val reason: TransactionFailureReason) : Command()
    }
}
