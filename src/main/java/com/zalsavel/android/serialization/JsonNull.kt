/*
 * JSON null; every instance equals every other.
 */
package com.zalsavel.android.serialization

class JsonNull : JsonElement() {
    override fun equals(other: Any?) = other is JsonNull
    override fun hashCode() = 0
    override fun toString() = "null"
}
