/*
 * Marker annotation for classes, functions and fields, kept only in source.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.FIELD)
internal annotation class GattThread
