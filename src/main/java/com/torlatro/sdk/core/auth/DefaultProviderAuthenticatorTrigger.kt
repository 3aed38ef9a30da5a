/*
 * Drives the merchant's browser login, refresh-token login, scope elevation and logout against an
 * AuthProvider, and reports analytics along the way. The browser login without an enforced
 * account, elevation and logout are posted to the EventsLoop, while token login and the
 * enforced-account login run on the caller's thread. Each path builds a spec for the provider and
 * turns a provider Success into a Kotlin success of true, while a Failure passes through
 * toKotlinResult unchanged. Elevation verifies directly when already logged in, and otherwise logs
 * in first with the same toolbar color.
 */
package com.torlatro.sdk.core.auth

import android.app.Activity
import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.core.content.res.use
import com.zalsavel.android.auth.OAuthBrowserLoginSpec
import com.zalsavel.android.auth.TokenLoginSpec
import com.zalsavel.android.auth.VerifySpec
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Success
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.warn
import com.torlatro.sdk.extensions.toKotlinResult
import kotlin.Result

/**
 * Logs in or out the current merchant.
 * Makes sure the calls are synchronized so that only one call is done at the time
 *
 * @property authProvider The authentication provider used to login and logout.
 * @property loop Synchronizes the calls of login and logout
 */
internal class DefaultProviderAuthenticatorTrigger(
        private val authProvider : AuthProvider,
        private val loop: EventsLoop,
        internal val reporter: AuthAnalyticsReporter
) : User, AuthenticatorTrigger, Loggable {

    override fun elevate(activity: Activity, scope: Scope, onResult: ((Result<Boolean>) -> Unit)?) {
        loop.post {
            // The color is read once, inside the posted block, so that login and verify share it.
            val toolbarColor = toToolbarColor(activity)
            if (authProvider.isLoggedIn) {
                elevate(activity, scope, toolbarColor, onResult)
            } else {
                login(activity, toolbarColor) {
                    // On a successful login, elevate's own callback reports the outcome, so the
                    // login's true result is not forwarded and onResult fires only once.
                    if (it.isSuccess) elevate(activity, scope, toolbarColor, onResult)

                    // Only a failed login is forwarded here; the verify step never runs for it.
                    if (it.exceptionOrNull() != null) {
                        onResult?.invoke(it)
                    }
                }
            }
        }
    }

    override fun login(refreshToken: String, onResult: ((Result<Boolean>) -> Unit)?) {
        loginToken(refreshToken, onResult)
    }

    /**
     * Runs on the caller's thread without posting, so the public elevate reaches it from inside
     * the loop.
     */
    internal fun elevate(activity: Activity, scope: Scope, toolbarColor: Int, onResult: ((Result<Boolean>) -> Unit)?) {
        reporter.reportVerifyStarted()
        val spec = VerifySpec
                .builder()
                .setActivity(activity)
                .setToolbarColor(toolbarColor)
                .addScopes(*authProvider.resolveScopes(scope))
                .build()

        authProvider.verify(
                spec,
                {
                    onResult?.invoke(
                            when (it) {
                                is Success -> Success(true)
                                is Failure -> it
                            }.toKotlinResult())

                    // Success is reported only after onResult has run.
                    if (it is Success) reporter.reportVerifySuccess()
                }
        )
    }

    override fun login(activity: Activity, toolbarColor: Int?, onResult: ((Result<Boolean>) -> Unit)?) {
        loop.post {
            // An explicit color wins, and null falls back to the theme background color.
            val color = toolbarColor ?: toToolbarColor(activity)
            login(activity, color, null, onResult)
        }
    }

    override fun login(activity: Activity, toolbarColor: Int?, enforcedUserAccount: String?, onResult: ((Result<Boolean>) -> Unit)?) {
        // Unlike the overload above, this one calls the private login directly instead of posting
        // to the loop.
        login(activity, toolbarColor ?: toToolbarColor(activity), enforcedUserAccount, onResult)
    }

    private fun login(activity: Activity, toolbarColor: Int, enforcedUserAccount: String?, onResult: ((Result<Boolean>) -> Unit)?) {
        reporter.reportAuthStarted()
        val spec = defaultLoginSpec(activity, toolbarColor, enforcedUserAccount)

        authProvider.login(
                spec,
                {
                    onResult?.invoke(
                            when (it) {
                                is Success -> Success(true)
                                is Failure -> it
                            }.toKotlinResult())

                    // Only browser-login failures are logged; token-login failures go to onResult
                    // alone.
                    if (it is Failure) warn("login error", it.error)

                    if (it is Success) reporter.reportAuthSuccess()
                }
        )
    }

    private fun defaultLoginSpec(activity: Activity, toolbarColor: Int, enforcedUserAccount: String?) =
            OAuthBrowserLoginSpec
                    .builder()
                    .setActivity(activity)
                    .setToolbarColor(toolbarColor)
                    .setUsername(enforcedUserAccount)
                    .addScopes(*authProvider.resolveScopes(Scope.Payment))
                    .build()

    private fun loginToken(token: String?, onResult: ((Result<Boolean>) -> Unit)?) {
        reporter.reportAuthStarted()
        val spec = tokenLoginSpec(token)
        authProvider.login(
                spec,
                {
                    onResult?.invoke(
                            when (it) {
                                is Success -> Success(true)
                                is Failure -> it
                            }.toKotlinResult())

                    if (it is Success) reporter.reportAuthSuccess()
                }
        )
    }

    /**
     * Reads android:colorBackground from the activity theme, and use recycles the TypedArray.
     * White is returned when the theme is null or the attribute has no color.
     */
    @ColorInt
    internal fun toToolbarColor(activity: Activity) =
            activity.theme?.obtainStyledAttributes(intArrayOf(android.R.attr.colorBackground))?.use { it.getColor(0, Color.WHITE) } ?: Color.WHITE

    private fun tokenLoginSpec(token: String?) = TokenLoginSpec.builder().setRefreshToken(token).build()

    override fun logout(invalidate: Boolean, onResult: ((Result<Boolean>) -> Unit)?) {
        // Logout is posted like login so that it runs on the same loop.
        loop.post {
            val result = when (val r = authProvider.logout()) {
                is Success -> Success(true)
                is Failure -> r
            }.toKotlinResult()

            onResult?.invoke(result)
        }
    }
}
