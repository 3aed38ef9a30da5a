/*
 * Builds a multipart request body as one growing InputStream. Each part call writes the part's
 * delimiter and headers through a writer, then hands that text to the shared stream; for files it
 * also queues an opened FileInputStream and a trailing CRLF. FormData and Related differ only in
 * the headers they write, and both use the boundary and stream that Builder holds. All part calls
 * must come before build(), which appends the closing delimiter and reads the stream's length once
 * as contentLength. MultiPart then carries the stream, that length and a media type made from the
 * type and the boundary.
 */
package com.zalsavel.android.net

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.UUID

class MultiPart private constructor(
    val inputStream: InputStream,
    val contentLength: Long,
    type: MultiPartType,
    boundary: String,
) {
    /**
     * The boundary is quoted, for example multipart/related; boundary="===<32 hex digits>===", and
     * MultiPartBody wraps this string in a ContentType.
     */
    val mediaType: String = "multipart/${type.value}; boundary=\"$boundary\""

    @RequestDsl
    abstract class Builder private constructor(private val type: MultiPartType) {
        /**
         * A random UUID string is 36 characters with four hyphens; removing them leaves 32 hex
         * digits, so the boundary is 38 characters. Each Builder instance draws a fresh one.
         */
        protected val boundary: String = "===${UUID.randomUUID().toString().replace("-", "")}==="
        /**
         * Every part is appended here in call order, so parts appear in the body in the order they
         * were added.
         */
        internal val inputStream = AppendableSequenceInputStream()

        class FormData : Builder(MultiPartType.FORM_DATA) {

            // Resolves the DSL block into a FormDataFieldPart, then delegates to the explicit
            // overload so both paths write the same layout.
            fun field(block: FormDataFieldPart.Builder.() -> Unit): FormData {
                val formDataPart = formDataFieldPart(block)
                field(formDataPart.name, formDataPart.value, formDataPart.contentType)
                return this
            }

            fun field(
                name: String,
                value: String,
                contentType: ContentType = ContentType.TEXT_PLAIN_UTF_8,
            ): FormData {
                // Layout: delimiter line, Content-Disposition with the field name, Content-Type, a
                // blank line, the value, then CRLF. The name and value are inserted exactly as
                // given.
                useOutputStreamWithPrintWriter { (outputStream, writer) ->
                    writer.append("--$boundary")
                        .append("\r\n")
                        .append("Content-Disposition: form-data; name=\"$name\"")
                        .append("\r\n")
                        .append("Content-Type: ${contentType.displayName}")
                        .append("\r\n")
                        .append("\r\n")
                        .append(value)
                        .append("\r\n")
                        .flush()

                    // The flush above comes first so everything written has reached outputStream
                    // before it is passed with the shared stream to readAndAppendOutputStream.
                    readAndAppendOutputStream(inputStream, outputStream)
                }
                return this
            }

            fun file(block: FormDataFilePart.Builder.() -> Unit): FormData {
                val formDataPart = formDataFilePart(block)
                file(formDataPart.name, formDataPart.file, formDataPart.fileName, formDataPart.contentType)
                return this
            }

            fun file(
                name: String,
                file: File,
                fileName: String? = null,
                contentType: ContentType = ContentType.APPLICATION_OCTET_STREAM,
            ): FormData {
                // The filename falls back to file.name when fileName is null; for example, name
                // "avatar" with /tmp/pic.png gives filename="pic.png". The headers end at the
                // blank line, and the file bytes are added separately below.
                useOutputStreamWithPrintWriter { (outputStream, writer) ->
                    writer.append("--$boundary")
                        .append("\r\n")
                        .append("Content-Disposition: form-data; name=\"$name\"; filename=\"${fileName ?: file.name}\"")
                        .append("\r\n")
                        .append("Content-Type: ${contentType.displayName}")
                        .append("\r\n")
                        .append("Content-Transfer-Encoding: binary")
                        .append("\r\n")
                        .append("\r\n")
                        .flush()

                    readAndAppendOutputStream(inputStream, outputStream)
                }
                // The file is not read here. An open FileInputStream and the size the file has now
                // are queued, so the bytes are read only when the body stream is consumed. Opening
                // the stream throws FileNotFoundException if the file cannot be opened.
                inputStream.append(FileInputStream(file), file.length())
                // A CRLF after the file bytes ends the part, so the next delimiter, or the closing
                // one from build(), starts on its own line.
                useOutputStreamWithPrintWriter { (outputStream, writer) ->
                    writer.append("\r\n").flush()
                    readAndAppendOutputStream(inputStream, outputStream)
                }
                return this
            }
        }

        class Related : Builder(MultiPartType.RELATED) {

            fun part(block: RelatedPart.Builder.() -> Unit): Related {
                val relatedPart = relatedPart(block)

                part(relatedPart.content, relatedPart.contentType)
                return this
            }

            /**
             * Unlike a form field, no Content-Disposition or name is written; only Content-Type
             * comes before the content.
             */
            fun part(content: String, contentType: ContentType): Related {
                useOutputStreamWithPrintWriter { (outputStream, writer) ->
                    writer.append("--$boundary")
                        .append("\r\n")
                        .append("Content-Type: ${contentType.displayName}")
                        .append("\r\n")
                        .append("\r\n")
                        .append(content)
                        .append("\r\n")
                        .flush()

                    readAndAppendOutputStream(inputStream, outputStream)
                }
                return this
            }

            @Throws(FileNotFoundException::class)
            fun file(block: RelatedFilePart.Builder.() -> Unit): Related {
                val relatedPart = relatedFilePart(block)

                file(relatedPart.file, relatedPart.contentType)
                return this
            }

            @Throws(FileNotFoundException::class)
            fun file(
                file: File,
                contentType: ContentType,
            ): Related {
                // Same layout as FormData.file except that there is no Content-Disposition, so no
                // field name or filename is sent.
                useOutputStreamWithPrintWriter { (outputStream, writer) ->
                    writer.append("--$boundary")
                        .append("\r\n")
                        .append("Content-Type: ${contentType.displayName}")
                        .append("\r\n")
                        .append("Content-Transfer-Encoding: binary")
                        .append("\r\n")
                        .append("\r\n")
                        .flush()

                    readAndAppendOutputStream(inputStream, outputStream)
                }
                // The file is queued as an open stream with its current size, and it is read only
                // when the body is consumed.
                inputStream.append(FileInputStream(file), file.length())
                useOutputStreamWithPrintWriter { (outputStream, writer) ->
                    writer.append("\r\n").flush()
                    readAndAppendOutputStream(inputStream, outputStream)
                }
                return this
            }
        }

        fun build(): MultiPart {
            // With no parts, the stream stays empty, contentLength is 0 and no closing delimiter
            // is written. Otherwise "--boundary--" is appended with no trailing CRLF. Each call
            // appends it again, so build once, after the last part.
            if (inputStream.length > 0) {
                useOutputStreamWithPrintWriter { (outputStream, writer) ->
                    writer.append("--$boundary--")
                        .flush()

                    readAndAppendOutputStream(inputStream, outputStream)
                }
            }
            // The length is read after the closing delimiter is appended, so it includes those
            // bytes.
            return MultiPart(
                inputStream = inputStream,
                contentLength = inputStream.length,
                type = type,
                boundary = boundary
            )
        }
    }
}
