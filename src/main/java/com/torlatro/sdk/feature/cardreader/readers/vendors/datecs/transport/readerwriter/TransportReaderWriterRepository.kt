/*
 * Gives callers access to one reader at a time, keyed by serial number: reads, writes, cn and pw
 * access, and disconnects. It also exposes live connections as a map. A synchronized factory
 * builds one shared instance. That instance is given the IO dispatcher, the shared reader mutex
 * and transaction state, and the Bluetooth and USB discovery repositories in that order.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import kotlinx.coroutines.Dispatchers

import kotlinx.coroutines.flow.StateFlow

import android.content.Context

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readersMutex
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readersTransactionState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.ReaderDiscoveryRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.bluetooth.BluetoothReaderDiscoveryRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.usb.UsbReaderDiscoveryRepository
import com.torlatro.sdk.feature.cardreader.usb.UsbFeatureManager

internal interface TransportReaderWriterRepository {
    /**
     * Each value is a ReaderConnection, whose first listed transport counts as its active one.
     */
    val connections: StateFlow<Map<String, ReaderConnection>>
    suspend fun read(serialNumber: String): ByteArray?
    suspend fun write(serialNumber: String, data: ByteArray): Boolean
    suspend fun disconnect(serialNumber: String)
    suspend fun disconnectFromDock(serialNumber: String)
    suspend fun readCn(serialNumber: String): ByteArray?
    suspend fun writeCn(serialNumber: String, data: ByteArray): Boolean
    suspend fun readPw(serialNumber: String): ByteArray?

    companion object {
        // Holds the single instance once it is built. Nothing here resets it, so a later create
        // call with another context still returns the first instance.
        private var repository: TransportReaderWriterRepository? = null

        // Discovery repositories are requested on every call; the repository itself is created only once.
        @Synchronized
        fun create(context: Context): TransportReaderWriterRepository =
            with(
                BluetoothReaderDiscoveryRepository.create(context) to
                        UsbReaderDiscoveryRepository.create(context),
            ) {
                // Inside this block, first and second are the Bluetooth and USB discovery
                // repositories from the pair.
                with(repository) {
                    // Because create is synchronized, two threads cannot both see null here and
                    // build two instances.
                    if (this == null) TransportReaderWriterRepositoryImpl(
                        Dispatchers.IO,
                        UsbFeatureManager.create(),
                        readersMutex,
                        readersTransactionState,
                        listOf<ReaderDiscoveryRepository>(
                            first, second
                        )
                    ).also {
                        // The instance is stored before it is returned, so the next call takes the
                        // else branch and gets this same object.
                        repository = it
                    } else this
                }
            }
    }
}
