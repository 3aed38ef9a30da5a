package com.zalsavel.android.serialization.annotations

/**
 * Writes the annotated property under the JSON key [value].
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class JsonSerialize(val value: String)
