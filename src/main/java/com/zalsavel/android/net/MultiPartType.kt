/*
 * Maps each multipart subtype to the token written after "multipart/" in the media type.
 */
package com.zalsavel.android.net

enum class MultiPartType(val value: String) {
    FORM_DATA("form-data"),
    RELATED("related"),
}
