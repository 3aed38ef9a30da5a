/*
 * Maps each tag to a file named tag.bin under rootDir, handing its bytes to the injected
 * serializer and deserializer.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import com.torlatro.sdk.io.FileWrapper
import com.torlatro.sdk.io.FileWriter
import java.io.File

internal class UpdateStorageImpl(
    private val rootDir: FileWrapper,
    private val writerFactory: (File) -> FileWriter,
    private val serializer: (Update) -> ByteArray,
    private val deserializer: (File) -> Update?
) : UpdateStorage {

    override fun get(tag: String): Update? {
        val file = rootDir.concat("$tag.bin")

        if (!file.exists) return null

        return deserializer(file.toFile())
    }

    override fun store(tag: String, update: Update) {
        rootDir.makeDirs()
        val file = rootDir.concat("$tag.bin")
        // The previous file is removed before serializing, so if the serializer throws, the old
        // content is already gone.
        file.delete()

        writerFactory(file.toFile()).use {
            val bytes = serializer(update)
            it.write(bytes, 0, bytes.size)
        }
    }
}
