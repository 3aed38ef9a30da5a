/*
 * Implements IdentityObservabilityLogger with bodies that all do nothing, so exceptions, login
 * results, failed auths, mobile login steps and access token checks passed to it are dropped
 * without being recorded.
 */
package com.fenvevo.merchant.reader.identitylib.stub

import com.fenvevo.merchant.reader.identitylib.observability.IdentityObservabilityLogger
import javax.inject.Inject

class StubIdentityObservabilityLogger @Inject constructor() : IdentityObservabilityLogger {
    override fun logException(
        name: String,
        throwable: Throwable,
    ) {
    }

    override fun logLoginResult(isSuccessful: Boolean) {}

    override fun logFailedAuth(errorDomain: Throwable?) {}

    override fun logLoginMobileSteps(
        isAutoLogin: Boolean,
        step: String,
        country: String?,
        isSuccess: Boolean,
        isNewAuthLogin: Boolean,
        error: Throwable?,
    ) {}

    override fun logAccessTokenCheck(isSuccessful: Boolean) {}
}
