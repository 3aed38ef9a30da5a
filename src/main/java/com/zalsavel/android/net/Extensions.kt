/*
 * Percent-encodes a string as UTF-8 form data, turning spaces into plus signs.
 */
package com.zalsavel.android.net

import java.net.URLEncoder
import kotlin.text.Charsets.UTF_8

internal fun String.urlEncode(): String = URLEncoder.encode(this, UTF_8.name())
