/*
 * Stores request headers as a map from name to value lists. Lookups and header additions match
 * names case-insensitively, while each key keeps the casing first used for it.
 */
package com.zalsavel.android.net

import java.util.Locale

@RequestDsl
internal class Headers : HashMap<String, MutableList<String>>() {

    // Header names are looked up case-insensitively
    override fun containsKey(key: String): Boolean =
        mapKeys { it.key.lowercase(Locale.ENGLISH) }.containsKey(key.lowercase(Locale.ENGLISH))

    override operator fun get(key: String): MutableList<String>? =
        mapKeys { it.key.lowercase(Locale.ENGLISH) }[key.lowercase(Locale.ENGLISH)]

    fun header(block: Header.Builder.() -> Unit) {
        val header = Header.Builder().also(block).build()
        // The lowercased copy shares the same value lists, so after "Accept", adding "accept"
        // appends to the existing "Accept" entry instead of creating a second key.
        if (containsKey(header.name)) get(header.name)?.add(header.value)
        else put(header.name, mutableListOf(header.value))
    }

    override fun putAll(from: Map<out String, MutableList<String>>) =
        super.putAll(from.filterKeys { it != null })
}
