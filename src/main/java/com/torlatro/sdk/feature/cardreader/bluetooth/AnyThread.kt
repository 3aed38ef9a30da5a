package com.torlatro.sdk.feature.cardreader.bluetooth

/**
 * Source-only marker. It is dropped at compile time and has no runtime effect.
 */
@Target(AnnotationTarget.CLASS, AnnotationTarget.FIELD, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.SOURCE)
internal annotation class AnyThread
