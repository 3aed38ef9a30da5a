/*
 * Closed set of login-attempt outcomes: success carrying a token, cancellation, missing result
 * data, or an error wrapping a LoginFlowError.
 */
package com.fenvevo.merchant.reader.identitylib.authlogin

import com.fenvevo.identity.auth.api.sso.model.response.error.LoginFlowError

sealed interface OnAuthLoginAction {
    data class Succeeded(val token: String) : OnAuthLoginAction
    object AuthCancelled : OnAuthLoginAction
    object NullDataFailure : OnAuthLoginAction
    data class AuthRequestError(val loginFlowError: LoginFlowError) : OnAuthLoginAction
}
