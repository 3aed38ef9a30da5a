/*
 * Holds one file and its content type for a related part. The builder defaults the type to
 * APPLICATION_OCTET_STREAM, and build() throws IllegalArgumentException through requireNotNull if
 * file was never set.
 */
package com.zalsavel.android.net

import java.io.File

class RelatedFilePart private constructor(
    val file: File,
    val contentType: ContentType,
) {

    @RequestDsl
    class Builder {
        var file: File? = null
        var contentType: ContentType = ContentType.APPLICATION_OCTET_STREAM

        fun build(): RelatedFilePart {
            return RelatedFilePart(
                file = requireNotNull(file),
                contentType = contentType
            )
        }
    }
}
