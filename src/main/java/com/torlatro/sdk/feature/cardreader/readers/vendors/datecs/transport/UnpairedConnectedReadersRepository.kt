/*
 * Exposes unpaired reader connections as a flow, plus a shared flow of direct-pair candidates and
 * a call that marks a candidate handled. A synchronized top-level factory caches one
 * implementation in a file-private variable. It wires the USB manager, USB discovery and the
 * reader-writer repository on the IO dispatcher, and reads storage through a lambda.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import kotlinx.coroutines.Dispatchers

import kotlinx.coroutines.flow.SharedFlow

import android.content.Context

import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriterRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.usb.UsbReaderDiscoveryRepository
import com.torlatro.sdk.feature.cardreader.usb.UsbFeatureManager
import com.torlatro.sdk.feature.cardreader.usb.UsbManager

import kotlinx.coroutines.flow.Flow

internal interface UnpairedConnectedReadersRepository {
    fun unpairedReaders(): Flow<List<ReaderConnection>>
    val directPairCandidates: SharedFlow<ReaderConnection>

    suspend fun markDirectPairAsHandled(connection: ReaderConnection?)
}

private var repository: UnpairedConnectedReadersRepository? = null

// Returns null when the multi-connection feature is disabled.
@Synchronized
internal fun createUnpairedConnectedReadersRepository(context: Context): UnpairedConnectedReadersRepository? {
    // The cache check runs before the flag check, so a cached repository is still returned after
    // the feature flag turns off.
    repository?.let { return it }

    // With the flag off nothing is cached, so the next call checks the flag again.
    if (!UsbFeatureManager.create().multiConnectionFeature.value) return null
    val usbApi = UsbManager.create(context)
    val readerWriterRepository = TransportReaderWriterRepository.create(context)
    val discoveryRepository = UsbReaderDiscoveryRepository.create(context)
    return UnpairedConnectedReadersRepositoryImpl(
        Dispatchers.IO,
        usbApi,
        discoveryRepository,
        readerWriterRepository,
        { Storage.storage }
    )
        .also { repository = it }
}
