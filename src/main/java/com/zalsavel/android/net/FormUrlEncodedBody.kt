/*
 * Builds a form URL-encoded request body from fields added through the builder. build encodes
 * everything into a byte array once, so the stream and the reported length always describe the
 * same bytes.
 */
package com.zalsavel.android.net

import java.io.ByteArrayInputStream
import java.io.InputStream
import kotlin.text.Charsets.UTF_8

internal class FormUrlEncodedBody private constructor(
    override val inputStream: InputStream,
    override val contentType: ContentType,
    override val contentLength: Long
) : RequestBody {

    @RequestDsl
    class Builder : RequestBody.Builder {
        private val fields = mutableMapOf<String, Any>()

        override fun build(): FormUrlEncodedBody {
            // Fields a=1 and b="x y" become "a=1&b=x+y", a length of 9; the values were already
            // encoded by Field.
            val bodyBytes = fields.entries.joinToString("&") { (key, value) ->
                "$key=$value"
            }.toByteArray(UTF_8)

            return FormUrlEncodedBody(
                ByteArrayInputStream(bodyBytes),
                ContentType.FORM_URL_ENCODED,
                bodyBytes.size.toLong()
            )
        }

        fun field(block: Field.Builder.() -> Unit): Builder {
            val field = Field.Builder().also(block).build()
            // Reusing a name replaces its earlier value while keeping the position where it was
            // first added.
            fields[field.name] = field.value
            return this
        }
    }
}
