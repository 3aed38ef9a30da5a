/*
 * Holds one text part of a multipart form. Its builder throws IllegalArgumentException when name
 * or value is null and defaults the content type to plain UTF-8 text.
 */
package com.zalsavel.android.net

class FormDataFieldPart private constructor(
    val name: String,
    val value: String,
    val contentType: ContentType
) {
    @RequestDsl
    class Builder {
        var name: String? = null
        var value: String? = null
        var contentType: ContentType = ContentType.TEXT_PLAIN_UTF_8
        fun build() = FormDataFieldPart(requireNotNull(name), requireNotNull(value), contentType)
    }
}
