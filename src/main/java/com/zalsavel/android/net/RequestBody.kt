/*
 * A request payload as a stream, with its content type and length.
 */
package com.zalsavel.android.net

import java.io.InputStream

interface RequestBody {
    val inputStream: InputStream
    val contentType: ContentType
    val contentLength: Long

    interface Builder {
        fun build(): RequestBody
    }
}
