package com.torlatro.sdk.feature.cardreader.bluetooth

/**
 * Source-only marker, dropped at compile time. Nothing checks the thread at runtime.
 */
@Target(AnnotationTarget.CLASS, AnnotationTarget.FIELD, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.SOURCE)
internal annotation class BluetoothThread
