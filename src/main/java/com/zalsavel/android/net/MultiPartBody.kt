/*
 * Adapts MultiPart to the RequestBody interface. Each Builder subclass creates the matching
 * MultiPart.Builder and forwards its DSL calls to it, returning itself through apply so that calls
 * can be chained. build() turns the finished MultiPart into a body that carries its stream, its
 * length and its media type wrapped as a ContentType.
 */
package com.zalsavel.android.net

import java.io.FileNotFoundException
import java.io.InputStream

class MultiPartBody private constructor(
    override val inputStream: InputStream,
    override val contentType: ContentType,
    override val contentLength: Long
) : RequestBody {

    @RequestDsl
    abstract class Builder<TBuilder : MultiPart.Builder> private constructor(
        val multiPartBuilder: TBuilder,
    ) : RequestBody.Builder {

        class FormData : Builder<MultiPart.Builder.FormData>(MultiPart.Builder.FormData()) {

            fun field(block: FormDataFieldPart.Builder.() -> Unit) = apply {
                (multiPartBuilder as MultiPart.Builder.FormData).field(block)
            }

            fun file(block: FormDataFilePart.Builder.() -> Unit) = apply {
                (multiPartBuilder as MultiPart.Builder.FormData).file(block)
            }
        }

        class Related : Builder<MultiPart.Builder.Related>(MultiPart.Builder.Related()) {

            fun part(block: RelatedPart.Builder.() -> Unit) = apply {
                (multiPartBuilder as MultiPart.Builder.Related).part(block)
            }

            @Throws(FileNotFoundException::class)
            fun file(block: RelatedFilePart.Builder.() -> Unit) = apply {
                (multiPartBuilder as MultiPart.Builder.Related).file(block)
            }
        }

        /**
         * The inner build() appends the closing delimiter to the shared stream, so call this once,
         * after every part has been added.
         */
        override fun build(): MultiPartBody {
            val multiPart = multiPartBuilder.build()
            return MultiPartBody(
                inputStream = multiPart.inputStream,
                contentType = ContentType(multiPart.mediaType),
                contentLength = multiPart.contentLength
            )
        }
    }
}
