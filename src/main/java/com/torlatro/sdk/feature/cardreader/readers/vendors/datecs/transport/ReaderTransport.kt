package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import kotlinx.coroutines.channels.ReceiveChannel

import kotlinx.coroutines.flow.StateFlow

import android.content.Context

import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriterRepository
import com.torlatro.sdk.meta.Platform

import kotlin.coroutines.CoroutineContext

/**
 * Simple reader transport.
 * Sends crone commands and receives responses.
 * Responses to each command are received in an undetermined amount of time.
 * Encryption is set by reader secret and will be used to encrypt and decrypt commands
 */
internal interface ReaderTransport : CoroutineScope {

    override val coroutineContext: CoroutineContext

    /**
     * Current reader connection and reader info
     */
    val readerConnection: ReaderConnection

    /**
     * Current reader state
     */
    val poweredOn: StateFlow<Boolean?>

    /**
     * Single time events that occur during transport of commands
     */
    val events: ReceiveChannel<CroneCommand>

    /**
     * Send command and wait response
     * @param command to send
     * @param timeout to wait for response
     * @return command response
     */
    suspend fun send(
        command: CroneCommand,
        encrypt: Boolean = true,
        timeout: Long? = null,
    ): Send

    /**
     * Send command and don't wait response
     * @param command to send
     * @return sending status
     */
    suspend fun sendWithoutResponse(command: CroneCommand): SendWithoutResponse

    /**
     * Set reader transport encryption, used for crone commands
     * @param encryption
     */
    fun setEncryption(encryption: ChannelEncryption)

    /**
     * Wake up reader and setup transport state
     */
    suspend fun wakeUp(): Boolean

    /**
     * Close connection
     */
    suspend fun close()

    /**
     * Interface for [ReaderTransport] factory.
     */
    interface Factory {
        /**
         * Create new [ReaderTransport] instance from [ReaderConnection]
         * @param readerConnection that describes network connection and reader information
         */
        fun create(readerConnection: ReaderConnection): ReaderTransport
    }

    /**
     * Implementation of [Factory] that creates new instances of [ReaderTransport]
     */
    class FactoryImpl(private val context: Context) : Factory {

        /**
         * readersMutex and readersTransactionState are not built inside this call, so every
         * transport this factory creates is handed the same two instances, while the repository
         * and the command parser are made fresh for each transport. Storage is passed as a lambda,
         * so Storage.storage is read whenever the transport calls it, not once when the transport
         * is created.
         */
        override fun create(readerConnection: ReaderConnection): ReaderTransport = ReaderTransportImpl(
            ioDispatcher = Dispatchers.IO,
            readerMutex = readersMutex,
            readerConnection = readerConnection,
            readerWriterRepository = TransportReaderWriterRepository.create(context),
            croneCommandParser = CroneCommandParser.FactoryImpl().create(),
            storageProvider = { Storage.storage },
            clock = Platform.clock,
            transactionState = readersTransactionState
        )
    }
}
