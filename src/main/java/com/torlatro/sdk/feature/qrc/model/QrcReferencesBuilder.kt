/*
 * Collects string key/value pairs for a references object, rejecting reserved or repeated keys and
 * capping the combined byte size at 4096 before building.
 */
package com.torlatro.sdk.feature.qrc.model

public class QrcReferencesBuilder {
    /**
     * Running total of key bytes plus value bytes for the accepted entries.
     */
    private var size: Int = 0
    private val references = mutableMapOf<String, String>()

    public fun build(): QrcReferences = QrcReferencesImpl(references)

    public fun put(key: String, value: String): QrcReferencesBuilder {
        if (key in RESERVED_KEYS) {
            throw IllegalArgumentException("Key '$key' is reserved for internal use")
        }

        if (references.containsKey(key)) {
            throw IllegalArgumentException("Key '$key' already exists")
        }

        // Sizes are UTF-8 byte counts, not character counts, so a key "é" counts 2.
        val keyLength = key.toByteArray().size
        val valueLength = value.toByteArray().size
        val entrySize = keyLength + valueLength
        // Checked before insertion, so a failing put leaves both the map and the total untouched;
        // a total of exactly 4096 is still accepted.
        if (size + entrySize > 4096) {
            throw IllegalArgumentException(
                "Reference object can't contain more than 4096 bytes. " +
                    "Requested size is ${size + entrySize}"
            )
        }

        references[key] = value
        size += entrySize
        return this
    }
}
