/*
 * Gives a two-way link to the pinpad: writes go through CharacteristicValueWriter, and reads
 * return whole commands.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

/**
 * The open link to the on-device pinpad: commands are written to it like to a reader's
 * characteristic, and [read] blocks for the next command, null once the link is closed.
 */
internal interface PinpadSocket : CharacteristicValueWriter {
    fun read(): CroneCommand?
}
