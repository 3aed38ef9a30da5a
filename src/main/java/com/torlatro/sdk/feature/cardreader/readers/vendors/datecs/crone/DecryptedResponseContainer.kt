/*
 * Exposes the sequence and session of a decrypted reply and turns the reply back into a command.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

/**
 * An encrypted reply after decryption: it carries its own sequence and session.
 */
interface DecryptedResponseContainer : ResponseContainer {
    val sequence: Int
    val session: Int
    fun toCommand(): CroneCommand
}
