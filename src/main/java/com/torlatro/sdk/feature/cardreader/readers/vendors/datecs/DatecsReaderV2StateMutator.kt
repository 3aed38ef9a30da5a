package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState

/**
 * Turns the reader into a state-change callback by passing both states to its mutate.
 */
internal class DatecsReaderV2StateMutator(private val receiver: DatecsReaderV2): (ReaderState, ReaderState) -> Unit {
	override fun invoke(previous: ReaderState, current: ReaderState) = receiver.mutate(previous, current)
}
