/*
 * Logs the merchant in, raises the session's scope and logs it out, all with tokens from the host
 * app's TokenProviderSuspending. The provider records each set of scopes it is asked for and
 * numbers its access tokens H1, H2 and so on. The authentication trigger runs login, elevate and
 * logout, each with a callback. TestBackend.await steps the main looper until that callback has
 * set a result. The requests recorded by the server show that the backend was asked for user
 * config and a revoke, but never for a token.
 */
package com.torlatro.sdk.core.auth

import android.app.Activity
import com.torlatro.sdk.TestBackend
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.core.requirements.createAuthenticationTrigger
import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.core.data.result.Success
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenProviderLoginTest {
    @After
    fun tearDown() = TestBackend.reset()

    @Test
    fun theHostAppsTokensLogTheMerchantInRaiseItsScopeAndLogItOut() {
        val asked = Collections.synchronizedList(mutableListOf<List<String>>())
        TestBackend.initSdk(tokenProvider = object : TokenProviderSuspending {
            override suspend fun provideTokens(scopes: Array<String>): OAuthTokens {
                asked += scopes.toList()
                // The first call returns "H1" and the second "H2", each with refresh token "HR"
                // and 3600 as the last argument.
                return OAuthTokens("H${asked.size}", "HR", 3600)
            }
        })
        val trigger = createAuthenticationTrigger()
        // The activity is built but not created; it only serves as the trigger's host.
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val auth = TorlatroAuth.instance
        // The list is cleared so that only the requests of this flow are checked.
        TestBackend.requests.clear()

        var login: Result<Boolean>? = null
        trigger.login(activity) { login = it }
        assertEquals(true, TestBackend.await { login }.getOrNull())
        // the session holds the host app's tokens as they are, and the merchant's user config
        assertEquals(listOf(Scope.Payment.toAuthScopes().toList()), asked)
        // The access token for the payment scopes is the provider's first one, H1, unchanged.
        assertEquals("H1", auth.getAccessTokenOrNull(Scope.Payment.toAuthScopes()))
        assertEquals("user-1", (auth.getUserConfig() as Success).value.userInfo.userUUID)

        var elevate: Result<Boolean>? = null
        trigger.elevate(activity, Scope.Refund) { elevate = it }
        assertEquals(true, TestBackend.await { elevate }.getOrNull())
        // Elevation asks the provider again, this time for the refund scopes.
        assertEquals(Scope.Refund.toAuthScopes().toList(), asked.last())
        assertEquals("H2", auth.getAccessTokenOrNull(Scope.Refund.toAuthScopes()))

        var logout: Result<Boolean>? = null
        trigger.logout(true) { logout = it }
        assertEquals(true, TestBackend.await { logout }.getOrNull())
        assertFalse(auth.isLoggedIn())
        // no token was asked of the backend, and the logout revoked the host app's
        assertEquals(listOf("/api/resources/user-config", "/api/resources/user-config", "/oauth/token/revoke"), TestBackend.requests.toList())
    }
}
