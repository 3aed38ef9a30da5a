/*
 * Retrofit contract that posts a PreAuthRequest with an Authorization header and returns the raw
 * HTTP response wrapping a PreAuthResponse.
 */
package com.fenvevo.identity.auth.implementation.sso.data.migration

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

internal interface LoginMigrationHintApi {
    @POST(value = "/api/v1/compat/preauth")
    suspend fun requestAuthenticationHint(
        @Header(value = "Authorization") token: String,
        @Body preAuthRequest: PreAuthRequest,
    ): Response<PreAuthResponse>
}
