/*
 * Implements AuthenticatorTrigger by launching each login, elevation and logout as a coroutine on
 * AuthModule.scope, handing the work to authModule and reporting start and success to
 * authAnalyticsReporter. Both activity-based login overloads ignore their activity, color and
 * account arguments and forward to the string login with an empty token. Every method returns
 * before its coroutine finishes, so onResult arrives later.
 */
package com.torlatro.sdk.core.auth

import android.app.Activity
import androidx.annotation.ColorInt
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.debug
import kotlinx.coroutines.launch

internal class TokenProviderAuthenticatorTrigger(
    private val authModule: AuthModule,
    private val authAnalyticsReporter: AuthAnalyticsReporter
) : AuthenticatorTrigger, Loggable {

    override fun login(
        refreshToken: String,
        onResult: ((Result<Boolean>) -> Unit)?
    ) {

        AuthModule.scope.launch {
            authAnalyticsReporter.reportAuthStarted()

            // Scope is left at its default value for a plain login
            val result = authModule.verify(isLogin = true)
            onResult?.invoke(result)
            // Success is reported only when the Result holds true. A failed Result or false skips
            // it, and onResult has already run.
            if (result.getOrDefault(false)) {
                authAnalyticsReporter.reportAuthSuccess()
            }
        }
    }


    override fun login(
        activity: Activity,
        @ColorInt toolbarColor: Int?,
        onResult: ((Result<Boolean>) -> Unit)?
    ) = login("", onResult)


    override fun login(
        activity: Activity,
        @ColorInt toolbarColor: Int?,
        enforcedUserAccount: String?,
        onResult: ((Result<Boolean>) -> Unit)?
    ) = login("", onResult)

    override fun elevate(activity: Activity, scope: Scope, onResult: ((Result<Boolean>) -> Unit)?) {
        AuthModule.scope.launch {
            authAnalyticsReporter.reportVerifyStarted()
            val result = authModule.verify(scope)
            debug("Got result from elevate -> $result")
            onResult?.invoke(result)
            if (result.getOrDefault(false)) {
                authAnalyticsReporter.reportVerifySuccess()
            }
        }
    }

    override fun logout(invalidate: Boolean, onResult: ((Result<Boolean>) -> Unit)?) {

        AuthModule.scope.launch {
            authModule.clean(invalidate)
            // This always reports success once clean returns. If clean throws, the exception ends
            // the coroutine and onResult is never called.
            onResult?.invoke(Result.success(true))
        }
    }

}
