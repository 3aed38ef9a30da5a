package com.zalsavel.android.auth

import com.zalsavel.android.auth.model.ServiceUrls

/**
 * The backend that [TorlatroAuth] talks to: the OAuth client id and the URLs of each service
 * by name (OAUTH2_SERVICE, API, ...).
 */
data class BackendEnvironment(
    val clientId: String,
    val serviceUrls: Map<String, ServiceUrls>
)
