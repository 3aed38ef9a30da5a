package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor

internal class AdvertDataImpl(data: ByteArray) : AdvertData {
	override val powerState: ReaderPowerState
	override val color: ReaderColor

	init {
		// An empty array reads as -1 (all bits set), which decodes to PowerOff and Unknown.
		val b = data.elementAtOrElse(0) { -1 }.toInt()
		// Bits 5-6 hold the power state and bits 0-4 the color; for example, 0x21 gives PowerOn
		// and Black.
		powerState = when (b shr 5 and 0x3) {
			0x01 -> ReaderPowerState.PowerOn
			0x00 -> ReaderPowerState.PowerOff
			else -> ReaderPowerState.PowerOff
		}
		color = when (b and 0x1F) {
			0x00 -> ReaderColor.White
			0x01 -> ReaderColor.Black
			0x02 -> ReaderColor.Ocean
			else -> ReaderColor.Unknown
		}
	}
}
