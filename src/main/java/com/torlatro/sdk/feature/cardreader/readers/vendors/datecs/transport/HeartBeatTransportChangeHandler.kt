/*
 * Reacts to a heartbeat-reported change of the reader's active link. During a transaction, any
 * change disconnects the reader by serial number and nothing else runs. Otherwise, Bluetooth and
 * USB need no action, while a dock link first awaits the heartbeat run and then disconnects from
 * the dock.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderTransportType

/**
 * Handle transport changes from HeartBeat
 */
internal class HeartBeatTransportChangeHandler(private val transportImpl: ReaderTransportImpl) {

    suspend operator fun invoke(type: ReaderTransportType) {
        if (readersTransactionState.value) {
            transportImpl.logger.e("Connection changed during transaction. Reconnecting to reader..")
            transportImpl.readerWriterRepository.disconnect(transportImpl.serialNumber)
            return
        }

        transportImpl.logger.d("Active reader connection has changed to ${type.transportType}")

        when (type) {
            is ReaderTransportType.Bluetooth -> {}
            is ReaderTransportType.Usb -> return
            is ReaderTransportType.Dock -> {
                transportImpl.runHeartBeat(2000L)
                transportImpl.readerWriterRepository.disconnectFromDock(transportImpl.serialNumber)
            }
        }
    }
}
