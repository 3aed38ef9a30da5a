/*
 * Wraps java.io.File so storage code can build child paths, create folders, delete and check
 * existence.
 */
package com.torlatro.sdk.io

import java.io.File

/**
 * A file or folder path with the few operations the storages need.
 */
class FileWrapper(private val file: File) {
    val exists: Boolean get() = file.exists()

    fun concat(name: String): FileWrapper = FileWrapper(File(file, name))

    fun makeDirs(): Boolean = file.mkdirs()

    fun delete(): Boolean = file.delete()

    fun toFile(): File = file
}
