package com.fenvevo.reader.core.model

/**
 * Stand-in for the card-reader core library: the raw bytes of one message from the reader.
 */
class ReaderResponse(val bytes: ByteArray)
