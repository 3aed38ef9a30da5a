package com.zalsavel.android.serialization

/**
 * A parsed object key and whether its value is to be deserialized.
 */
data class JsonKey(val key: String, val shouldDeserialize: Boolean)
