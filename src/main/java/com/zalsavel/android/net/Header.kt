/*
 * Holds a single request header name and value, with constants for Accept and Content-Type and a
 * builder defaulting both to empty.
 */
package com.zalsavel.android.net

internal class Header(val name: String, val value: String) {

    companion object {
        internal const val NAME_ACCEPT = "Accept"
        internal const val NAME_CONTENT_TYPE = "Content-Type"
    }

    @RequestDsl
    class Builder {
        var name: String = ""
        var value: String = ""
        fun build() = Header(name, value)
    }
}
