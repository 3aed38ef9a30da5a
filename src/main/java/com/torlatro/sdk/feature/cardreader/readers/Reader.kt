/*
 * Builds the card reader object for a device, choosing the implementation from the model in its
 * CardReaderInfo. The when has no else branch, so every ReaderModel value needs its own branch
 * here or the code won't compile. Only the Bluetooth, context, touch manager, tag, info and user
 * config arguments reach a reader.
 */
package com.torlatro.sdk.feature.cardreader.readers

import coroutines.dispatcher
import android.content.Context
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV2
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1.DatecsReaderTouchV1Manager
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import com.torlatro.sdk.feature.cardreader.usb.UsbManager

/**
 * Declared on the Reader companion, so callers write Reader.create(...).
 */
internal fun Reader.Companion.create(
    context: Context,
    touchManager: DatecsReaderTouchV1Manager,
    bluetooth: Bluetooth,
    tag: String,
    info: CardReaderInfo,
    userConfig: State<UserConfig?>,
    usbManager: UsbManager,
    transactionsManager: TransactionsManager
): Reader = when (info.model) {
    // V1 is bound to the Bluetooth peripheral looked up by tag and gets only the name, with no
    // user config or transport repository.
    ReaderModel.DatecsV1 -> DatecsReaderV1(bluetooth.peripheral(tag, 1), info.name)
    ReaderModel.DatecsV2 -> {
        // V2 and V3 take the same arguments; each call here asks ReaderTransportRepository.create
        // for a repository.
        val repository = ReaderTransportRepository.create(context)
        DatecsReaderV2(dispatcher(), info.name, tag, info.color, userConfig, repository)
    }
    ReaderModel.DatecsV3 -> {
        val repository = ReaderTransportRepository.create(context)
        DatecsReaderV3(dispatcher(), info.name, tag, info.color, userConfig, repository)
    }
    // If the touch manager returns null, requireNotNull throws IllegalArgumentException instead of
    // returning a reader.
    ReaderModel.DatecsTouchV1 -> requireNotNull(touchManager.createReader())
}
