/*
 * Decodes percent-escaped strings with Android's Uri.decode, wrapped in a class that can be
 * injected.
 */
package com.fenvevo.base.common.util

import android.net.Uri

import javax.inject.Inject

class UriUtils @Inject constructor() {

    fun decode(encodedString: String): String = Uri.decode(encodedString)
}
