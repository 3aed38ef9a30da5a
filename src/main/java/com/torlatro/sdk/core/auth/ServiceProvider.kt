/*
 * Looks up one named backend service's URLs, with failure as kotlin.Result.
 */
package com.torlatro.sdk.core.auth

import com.zalsavel.android.auth.model.ServiceUrls

/**
 * The URLs of the backend services, by service name.
 */
interface ServiceProvider {
    fun getServiceUrls(service: String): Result<ServiceUrls>
}
