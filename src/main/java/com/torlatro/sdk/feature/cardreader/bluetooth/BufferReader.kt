package com.torlatro.sdk.feature.cardreader.bluetooth

/**
 * A handle to one reader of a [DataBuffer].
 */
internal interface BufferReader

/**
 * A reader of a [RoundBuffer], with the index of the chunk it reads next.
 */
internal class BufferReaderData(var awaiting: Int) : BufferReader
