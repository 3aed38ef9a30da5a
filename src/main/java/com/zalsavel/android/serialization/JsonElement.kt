package com.zalsavel.android.serialization

/**
 * A node of a JSON tree; [toString] gives its JSON text.
 */
abstract class JsonElement
