/*
 * Holds text content and its content type for a related part. The builder defaults the type to
 * TEXT_PLAIN_UTF_8, and build() throws IllegalArgumentException if content is still null.
 */
package com.zalsavel.android.net

class RelatedPart private constructor(
    val content: String,
    val contentType: ContentType,
) {

    @RequestDsl
    class Builder {
        var content: String? = null
        var contentType: ContentType = ContentType.TEXT_PLAIN_UTF_8

        fun build(): RelatedPart {
            return RelatedPart(
                content = requireNotNull(content),
                contentType = contentType,
            )
        }
    }
}
