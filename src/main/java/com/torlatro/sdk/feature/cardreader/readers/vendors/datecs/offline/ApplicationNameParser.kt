/*
 * Builds a display name for a card application. The preferred name is used only when the first
 * code table index byte is 1; otherwise the label is decoded as US-ASCII. Either result is then
 * cleaned.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.offline

import com.torlatro.sdk.commons.util.Log

internal object ApplicationNameParser {
    private val log by lazy { Log.get("ApplicationNameParser") }

    /**
     * Control characters are dropped before spaces are collapsed, so spaces on both sides of a
     * removed newline merge into one: "VISA \n CREDIT " becomes "VISA CREDIT".
     */
    private fun cleanupWhitespaces(text: String): String =
            text.filter { !it.isISOControl() }.replace(" +".toRegex(), " ").trim()

    private fun getApplicationPreferredName(
            applicationPreferredName: ByteArray?,
            issuerCodeTableIndex: Int
    ): String? {
        if (issuerCodeTableIndex == ISO_LATIN_ALPHABET_NO_1 &&
                    applicationPreferredName != null &&
                    applicationPreferredName.isNotEmpty()
        ) {
            return try {
                String(applicationPreferredName, Charsets.ISO_8859_1)
            } catch (e: IllegalArgumentException) {
                log.e("No support for code table", e)
                null
            }
        }

        return null
    }

    /**
     * A null or empty index counts as 0, which selects the label.
     */
    internal fun parse(
            issuerCodeTableIndex: ByteArray?,
            applicationPreferredName: ByteArray?,
            applicationLabel: ByteArray?
    ): String {
        // ISO_LATIN_ALPHABET_NO_1 is the only supported type
        val preferredName =
                getApplicationPreferredName(
                        applicationPreferredName,
                        issuerCodeTableIndex?.let { if (it.isNotEmpty()) it[0].toInt() else 0 }
                                ?: 0
                )
        // A preferred name that cleans down to an empty string is still returned, because the
        // label is read only when no preferred name was decoded. A null label yields an empty
        // string.
        return preferredName?.let { cleanupWhitespaces(it) }
                ?: cleanupWhitespaces(String(applicationLabel ?: byteArrayOf(), Charsets.US_ASCII))
    }

    private const val ISO_LATIN_ALPHABET_NO_1 = 0x01
}
