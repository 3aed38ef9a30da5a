/*
 * Pairs a list of strings with the ServiceUrls value it accompanies.
 */
package com.torlatro.sdk.core.auth

import com.zalsavel.android.auth.model.ServiceUrls

data class ServiceUrlsCache(
    val list: List<String>,
    val urls: ServiceUrls
)
