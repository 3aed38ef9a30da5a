/*
 * Stores one Update per tag as a binary file: serialize writes the hash, the context, a command
 * count and each command, and deserialize reads them back in that order. create wires both into
 * UpdateStorageImpl rooted in the app's files directory.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.Context
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.io.FileWrapper
import com.torlatro.sdk.io.FileWriter
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream

internal interface UpdateStorage {
    fun get(tag: String): Update?
    fun store(tag: String, update: Update)

    companion object Factory {

        private fun serialize(update: Update): ByteArray {
            val bos = ByteArrayOutputStream()
            // DataOutputStream writes straight through to bos, so toByteArray needs no flush.
            with(DataOutputStream(bos)) {
                writeUTF(update.hash)
                writeUTF(update.context)
                writeInt(update.commands.size)
                update.commands.forEach { it.serialize(this) }
            }

            return bos.toByteArray()
        }

        private fun deserialize(file: File): Update? =
            DataInputStream(FileInputStream(file)).use {
                // An empty hash, empty context or zero commands makes the whole file read as null;
                // a truncated file throws EOFException instead.
                val hash = it.readUTF().takeUnless(String?::isNullOrEmpty) ?: return null
                val context = it.readUTF().takeUnless(String?::isNullOrEmpty) ?: return null
                val commands = (0 until it.readInt()).map { _ ->
                    ParametrisedCommand.deserialize(it)
                }.takeUnless(List<ParametrisedCommand>::isEmpty) ?: return null

                // Constructor order is context, commands, hash, unlike the written order.
                Update(context, commands, hash)
            }

        fun create(context: Context): UpdateStorage {
            return UpdateStorageImpl(
                FileWrapper(File(context.filesDir, "/zalsavel-update-storage")),
                { FileWriter(it) },
                this::serialize,
                this::deserialize
            )
        }
    }
}
