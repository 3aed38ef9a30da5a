package com.zalsavel.android.net

import java.io.File

class FormDataFilePart private constructor(
    val name: String,
    val file: File,
    val fileName: String,
    val contentType: ContentType
) {
    @RequestDsl
    class Builder {
        var name: String? = null
        var file: File? = null
        var fileName: String? = null
        /**
         * name and file must be set, or build throws IllegalArgumentException.
         */
        var contentType: ContentType = ContentType.APPLICATION_OCTET_STREAM

        // Falls back to the file's own name when no file name is set
        fun build() = FormDataFilePart(
            requireNotNull(name),
            requireNotNull(file),
            fileName ?: requireNotNull(file).name,
            contentType
        )
    }
}
