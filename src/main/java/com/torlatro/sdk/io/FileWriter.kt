/*
 * Writes bytes into a file, which opening truncates.
 */
package com.torlatro.sdk.io

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream

/**
 * Writes bytes to [file], replacing what it held; [close] flushes them to the disk.
 */
class FileWriter(file: File) : Closeable {
    private val output = FileOutputStream(file)

    fun write(bytes: ByteArray, offset: Int, length: Int) = output.write(bytes, offset, length)

    override fun close() {
        // Syncing before close makes the bytes reach the storage device before close returns.
        output.fd.sync()
        output.close()
    }
}
