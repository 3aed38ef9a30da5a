/*
 * Converts the auth library's service URL result into a kotlin.Result for callers.
 */
package com.torlatro.sdk.core.auth

import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.core.data.result.get
import com.zalsavel.android.core.data.result.onErrorResume

class ServiceProviderImpl(private val auth: TorlatroAuth) : ServiceProvider {
    override fun getServiceUrls(service: String): kotlin.Result<ServiceUrls> {
        // A Success is re-wrapped so that its value already holds kotlin.Result.success. A Failure
        // passes through unchanged.
        val serviceUrls = when (val result = auth.getServiceUrls(service)) {
            is Success -> Success(kotlin.Result.success(result.value as ServiceUrls))
            is Failure -> result
        }
        // The failure branch maps its error to kotlin.Result.failure, so get() unwraps a
        // kotlin.Result whichever branch was taken.
        return serviceUrls
            .onErrorResume { kotlin.Result.failure(it) }
            .get()
    }
}
