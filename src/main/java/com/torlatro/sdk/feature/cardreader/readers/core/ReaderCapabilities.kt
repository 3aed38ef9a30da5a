/*
 * Holds a reader's five capability flags and packs them into, or out of, a Long bit mask so they
 * can be stored or passed as one number. encodeToLong and decodeFromInt use the same five bit
 * positions, so an encoded value decodes back to the same flags.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

class ReaderCapabilities(
    val hasMagstripe: Boolean,
    val hasContactless: Boolean,
    val hasGratuitySupport: Boolean,
    val isIntegratedReader: Boolean,
    val hasBarcodeScanner: Boolean
) {
    /**
     * True only for an integrated reader without gratuity support; integrated true and gratuity
     * false gives true, and any other mix gives false.
     */
    val useInAppTipping = !hasGratuitySupport && isIntegratedReader

    /**
     * Sets one bit per true flag; magstripe and contactless alone give 1 or 2 = 3.
     */
    fun encodeToLong(): Long {
        var flags: Long = 0
        if (hasMagstripe) flags = flags or FLAG_MAGSTRIPE
        if (hasContactless) flags = flags or FLAG_CONTACTLESS
        if (hasGratuitySupport) flags = flags or FLAG_HAS_GRATUITY_SUPPORT
        if (isIntegratedReader) flags = flags or FLAG_INTEGRATED_READER
        if (hasBarcodeScanner) flags = flags or FLAG_BARCODE_SCANNER
        return flags
    }
    companion object {
        private const val FLAG_MAGSTRIPE = 1L shl 0
        private const val FLAG_CONTACTLESS = 1L shl 1
        private const val FLAG_HAS_GRATUITY_SUPPORT = 1L shl 2
        private const val FLAG_INTEGRATED_READER = 1L shl 3
        private const val FLAG_BARCODE_SCANNER = 1L shl 4

        @JvmStatic
        fun decodeFromInt(flags : Long) : ReaderCapabilities {
            val hasMagstripe = (flags and FLAG_MAGSTRIPE) != 0L
            val hasContactless = (flags and FLAG_CONTACTLESS) != 0L
            val hasGratuitySupport = (flags and FLAG_HAS_GRATUITY_SUPPORT) != 0L
            val isIntegratedReader = (flags and FLAG_INTEGRATED_READER) != 0L
            val hasBarcodeScanner = (flags and FLAG_BARCODE_SCANNER) != 0L
            return ReaderCapabilities(hasMagstripe, hasContactless, hasGratuitySupport, isIntegratedReader, hasBarcodeScanner)
        }
    }
}
