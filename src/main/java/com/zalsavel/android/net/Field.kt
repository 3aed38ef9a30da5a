/*
 * Holds one form field whose builder URL-encodes the name and the value, after converting the
 * value with toString.
 */
package com.zalsavel.android.net

internal class Field(val name: String, val value: Any) {

    @RequestDsl
    class Builder {
        var name: String = ""
        var value: Any = ""
        fun build(): Field {
            return Field(name.urlEncode(), value.toString().urlEncode())
        }
    }
}
