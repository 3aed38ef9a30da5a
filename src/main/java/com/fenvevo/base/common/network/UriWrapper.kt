/*
 * Wraps Android Uri parsing in an injectable class for parsing, query stripping and host lookup.
 */
package com.fenvevo.base.common.network

import android.net.Uri
import javax.inject.Inject

class UriWrapper @Inject constructor() {
    fun parse(uriString: String): Uri {
        return Uri.parse(uriString)
    }

    fun clearQuery(url: String): String {
        return Uri.parse(url).run {
            buildUpon().clearQuery().build().toString()
        }
    }

    /**
     * Null when the string has no host part.
     */
    fun host(url: String): String? {
        return Uri.parse(url).host
    }
}
