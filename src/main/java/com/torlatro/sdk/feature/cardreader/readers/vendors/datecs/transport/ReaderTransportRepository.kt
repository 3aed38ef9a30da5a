/*
 * Sets the contract for the transport layer. It covers per-reader power and transport-type flows,
 * sending commands with or without a response, event channels, connect, disconnect and wake-up
 * calls, and channel encryption. Calls are keyed by reader name, serial number or Bluetooth
 * address. A synchronized companion factory builds one shared implementation on the IO dispatcher.
 * It wires in the reader-writer repository, a transport factory and the Bluetooth
 * connection-requests repository, then hands back that same instance on every later call.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import kotlinx.coroutines.Dispatchers

import kotlinx.coroutines.channels.ReceiveChannel

import android.content.Context

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriterRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.bluetooth.BluetoothConnectionRequestsRepository

import kotlinx.coroutines.flow.Flow

internal interface ReaderTransportRepository : ConnectedReaderInfoProvider {
    fun readerPowerOnState(readerName: String): Flow<Boolean?>

    fun readerTransportTypeState(readerName: String): Flow<TransportType?>

    suspend fun sendCommand(
        serialNumber: String,
        command: CroneCommand
    ): Send?

    suspend fun sendCommandWithoutResponse(
        serialNumber: String,
        command: CroneCommand
    ): SendWithoutResponse?

    fun events(serialNumber: String): ReceiveChannel<CroneCommand>?

    suspend fun disconnect(
        serialNumber: String,
        bluetoothAddress: String? = null
    )

    suspend fun wakeUpReader(serialNumber: String): Boolean

    suspend fun waitUntilConnection(
        bluetoothAddress: String,
        readerName: String,
        readerModel: ReaderModel
    ): ReaderInfo

    suspend fun waitUntilDisconnection(serialNumber: String)

    fun setEncryption(
        serialNumber: String,
        encryption: ChannelEncryption
    )

    companion object {
        private var instance: ReaderTransportRepository? = null

        // @Synchronized locks on the companion object, so concurrent first calls cannot each build
        // their own implementation.
        @Synchronized
        fun create(
            context: Context
        ): ReaderTransportRepository {
            // Once cached, the instance is returned whatever context is passed, so only the first
            // caller's context is ever used.
            if (instance != null) {
                return instance!!
            } else {
                // Each dependency comes from its own factory and is built only when no instance
                // exists yet.
                val readerWriterRepository = TransportReaderWriterRepository.create(context)
                val readerTransportFactory = ReaderTransport.FactoryImpl(context)
                val connectionRequestsRepository = BluetoothConnectionRequestsRepository.create()
                return ReaderTransportRepositoryImpl(
                    Dispatchers.IO,
                    readerWriterRepository,
                    readerTransportFactory,
                    connectionRequestsRepository
                )
                    .also { instance = it }
            }
        }
    }
}
