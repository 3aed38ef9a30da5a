package com.fenvevo.identity.auth.implementation.sso.data.migration

import A7.s_2

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

internal interface LoginMigrationHintApi {
    /**
     * The token goes in the Authorization header and the credentials in the body.
     */
    @POST(value = "/api/v1/compat/preauth")
    suspend fun requestAuthenticationHint(
        @Header(value = "Authorization") token: String,
        @Body preAuthRequest: PreAuthRequest,
    ): s_2
}
