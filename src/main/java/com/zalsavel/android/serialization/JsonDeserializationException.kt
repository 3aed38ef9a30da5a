/*
 * Unchecked exception for deserialization failures, with a message and optional cause.
 */
package com.zalsavel.android.serialization

class JsonDeserializationException constructor(message: String,
                                                      throwable: Throwable? = null) : RuntimeException(message, throwable)
