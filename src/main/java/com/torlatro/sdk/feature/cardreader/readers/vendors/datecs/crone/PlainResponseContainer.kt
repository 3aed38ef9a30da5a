/*
 * An unencrypted reply that converts directly into a command.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

/**
 * A reply sent in the clear.
 */
interface PlainResponseContainer : ResponseContainer {
    fun toCommand(): CroneCommand
}
