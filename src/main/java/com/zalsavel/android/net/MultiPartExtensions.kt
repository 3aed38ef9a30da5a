/*
 * Part-builder shortcuts, plus helpers that render text into a UTF-8 buffer and queue its bytes on
 * an AppendableSequenceInputStream.
 */
package com.zalsavel.android.net

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter

internal fun formDataFieldPart(block: FormDataFieldPart.Builder.() -> Unit) = FormDataFieldPart.Builder().apply(block).build()

internal fun formDataFilePart(block: FormDataFilePart.Builder.() -> Unit) = FormDataFilePart.Builder().apply(block).build()

internal fun relatedPart(block: RelatedPart.Builder.() -> Unit) = RelatedPart.Builder().apply(block).build()

internal fun relatedFilePart(block: RelatedFilePart.Builder.() -> Unit) = RelatedFilePart.Builder().apply(block).build()

/**
 * Runs [block] with a UTF-8 writer over a byte buffer; the block flushes the writer and appends the buffer.
 */
internal fun useOutputStreamWithPrintWriter(block: (Pair<ByteArrayOutputStream, PrintWriter>) -> Unit) {
    val outputStream = ByteArrayOutputStream()
    // The writer is closed when the block returns, so the block must flush before appending.
    PrintWriter(OutputStreamWriter(outputStream, Charsets.UTF_8)).use { writer -> block(outputStream to writer) }
}

internal fun readAndAppendOutputStream(inputStream: AppendableSequenceInputStream, outputStream: ByteArrayOutputStream) {
    // A snapshot copy: its size is the exact length recorded, and later writes are left out.
    val bytes = outputStream.toByteArray()
    inputStream.append(ByteArrayInputStream(bytes), bytes.size.toLong())
}
