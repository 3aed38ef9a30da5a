package com.fenvevo.identity.auth.api.sso.model.response.error

/**
 * Why the browser login flow failed: the error code the authorization server gave, and its
 * description when it gave one.
 */
data class LoginFlowError(
    val error: String,
    val errorDescription: String?,
)
