/*
 * Immutable description of one card reader; the two trailing numeric fields default to zero when
 * not given.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

data class CardReaderInfo(
    val model: ReaderModel,
    val name: String,
    val color: ReaderColor,
    val serial: String,
    val capabilities: ReaderCapabilities,
    val software: ReaderSoftwareInfo,
    val dukptKsnSize: Int = 0,
    val safTag: Int = 0
)
