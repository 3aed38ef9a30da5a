/*
 * Groups the display model with the reader name and optional serial.
 */
package com.fenvevo.merchant.reader.troubleshooting.ui

data class ReaderNotFoundUiState(
    val readerNotFound: ReaderNotFoundUiModel,
    val readerName: String,
    val readerSerialNumber: String?,
)
