/*
 * Holds a prepared text together with its line count.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

data class PrepareTextResult(
    val text: String,
    val lineCount: Int
)
