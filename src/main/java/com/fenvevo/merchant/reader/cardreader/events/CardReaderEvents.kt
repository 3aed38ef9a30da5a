package com.fenvevo.merchant.reader.cardreader.events

import com.fenvevo.reader.core.Devices.CardReader

/*
 * What the reader core manager posts on the event bus about the card reader.
 */

/** The reader is connected and answers. */
data class CardReaderReadyEvent(val device: CardReader)

/** The reader was asked to connect while connected already. */
class ReaderAlreadyConnectedEvent

/** The reader answered the device info request. */
data class CardReaderDeviceInfoEvent(val deviceInfo: ByteArray)

/** The link to the reader failed or was lost. */
class CardReaderErrorEvent
