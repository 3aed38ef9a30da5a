/*
 * Packs a four-part dotted version string into one Long for numeric comparison.
 */
@file:JvmName("GratuityRequestTypeKt")

package com.torlatro.sdk.feature.tipping.core

import java.nio.ByteBuffer

/**
 * Returns the version as Long
 * (4 components => 1 component = 1 byte)
 */
internal fun String.toVersion(): Long {
    val versionArray = this.split(".")
        .also { require(it.size == 4) { "Version should have exactly 4 components" } }
        .map { it.toInt().toByte() }
        .toByteArray()

    return ByteBuffer.wrap(versionArray).int.toLong()
}
