/*
 * Maps an AID string to a card type name, or to null for blank or unmatched input.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.offline

internal object CardTypeParser {
    internal fun parse(aid: String?): String? {
        return if (!aid.isNullOrBlank()) {
            CardType.values()
                .filter {
                    aid.startsWith(it.rid.code)
                }
                .let { types ->
                    types.filter {
                        // The longest type name among rid-plus-pix matches wins. Failing that, the
                        // first declared entry with the RID wins, so the VISA RID followed by 9999
                        // gives VISA.
                        aid.startsWith(it.rid.code + it.pix)
                    }.maxByOrNull { it.type.length } ?: types.firstOrNull()
                }
                ?.type
        } else null
    }
}
