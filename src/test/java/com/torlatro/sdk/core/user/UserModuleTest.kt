/*
 * Checks that user modules built on a real auth instance follow a merchant through login and
 * logout against TestBackend. newAuth points the OAuth and API services at the test backend's base
 * URL. That one auth object is shared by MerchantConfigImpl, both UserModuleImpl instances and the
 * trigger that logs in and out. After login the test reads the merchant, ids, currency, country
 * and transaction config from the module, checks the auth state provider and the analytics events,
 * then logs out and waits for the logged-out merchant and state.
 */
package com.torlatro.sdk.core.user

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.torlatro.android.entities.CountryId
import com.torlatro.android.entities.CurrencyId
import com.torlatro.sdk.TestBackend
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.ExternalConfig
import com.torlatro.sdk.core.auth.AuthAnalyticsReporterImpl
import com.torlatro.sdk.core.auth.AuthStateProviderImpl
import com.torlatro.sdk.core.auth.DefaultProviderAuthenticatorTrigger
import com.torlatro.sdk.core.auth.Merchant
import com.torlatro.sdk.core.auth.MerchantConfigImpl
import com.torlatro.sdk.core.auth.TorlatroAuthProvider
import com.torlatro.sdk.core.auth.User
import com.torlatro.sdk.core.auth.defaultScopeProvider
import com.zalsavel.android.auth.BackendEnvironment
import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.auth.TorlatroAuthImpl
import com.zalsavel.android.auth.TorlatroAuthServices
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.net.HttpUrl
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UserModuleTest {
    private fun newAuth(): TorlatroAuth {
        val base = TestBackend.base
        val environment = BackendEnvironment("client-1", mapOf(
            "OAUTH2_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("$base/oauth"))),
            "API" to ServiceUrls.create(listOf(HttpUrl.parse("$base/api/")))
        ))
        // Builds the auth instance directly, so each call gives a new object bound to the
        // environment above.
        return TorlatroAuthImpl(TorlatroAuthServices(TorlatroAuth.Configuration.builder()
            .setContext(ApplicationProvider.getApplicationContext())
            .setAppName("test")
            .setRedirectUrl("com.altavo://oauth")
            .setBackendEnvironment(environment)
            .setAutoInitSync(false)
            .build()))
    }

    /**
     * Makes up to 1000 rounds, each idling the main looper, checking the value and sleeping 10 ms,
     * so a result has about 10 seconds plus looper time before the AssertionError. Idling first
     * lets callbacks posted to the main looper run before each check.
     */
    private fun <T> await(value: () -> T?): T {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("No result")
    }

    @Test
    fun theModulesFollowTheMerchantThroughLoginAndLogout() {
        TestBackend.reset()
        val auth = newAuth()
        // A synchronized list, so additions from whatever thread dispatches the events and the
        // test's reads do not race.
        val reported = Collections.synchronizedList(mutableListOf<String>())
        val analytics = object : Analytics {
            // Every event is cast to Gdp.Event and reduced to "feature action", the form compared
            // after login; any other event type would throw ClassCastException here.
            override fun dispatch(event: Analytics.Event) { reported += (event as Gdp.Event).let { "${it.feature} ${it.action}" } }
        }
        val merchantConfig = MerchantConfigImpl(auth)
        val authState = AuthStateProviderImpl()
        // Built with no external config; the second module differs from it only in the config it
        // is given.
        val userModule = UserModuleImpl(merchantConfig, null)
        val simulatingUs = UserModuleImpl(merchantConfig, object : ExternalConfig {
            // Answers true only for the SIMULATE_UI_FOR_US_USER key and false for every other key
            // whatever its default, which makes this module report CountryId.US while the first
            // reports SE.
            override fun getBoolean(key: String, default: Boolean) = key == "SIMULATE_UI_FOR_US_USER"
        })
        // Both modules start before the login below, the order the test relies on to see the
        // logged-in merchant.
        userModule.start()
        simulatingUs.start()
        val trigger = DefaultProviderAuthenticatorTrigger(TorlatroAuthProvider(auth, defaultScopeProvider), EventsLoop.create("auth-test"), AuthAnalyticsReporterImpl(analytics))

        var login: Result<Boolean>? = null
        trigger.login("R0") { login = it }
        // login stays null until the callback runs; getOrNull turns a failed Result into null, so
        // the assertion reports it instead of throwing.
        assertEquals(true, await { login }.getOrNull())
        val merchant = await { userModule.currentLoggedInMerchant }

        assertEquals(Merchant.LoggedIn("user-1", "org-1"), merchant)
        assertEquals(listOf("user-1", "org-1"), listOf(userModule.userID, userModule.organizationUUID))
        assertEquals(CurrencyId.SEK to CountryId.SE, userModule.currency to userModule.countryId)
        assertEquals(CountryId.US, simulatingUs.countryId)
        // 3_000 ms is the payment session idle limit the test expects from the backend's
        // transaction config.
        assertEquals(3_000L, userModule.transactionConfig!!.paymentSessionMaxIdleTimeMs)
        assertEquals("user-1", runBlocking { userModule.awaitUserId() })
        assertEquals("user-1", (await { authState.authState.value as? User.AuthState.LoggedIn }).info.userId)
        // Exactly these two events in this order; a duplicate or a failure event would break the
        // equality.
        assertEquals(listOf("Login Started", "Login Succeeded"), reported)

        var logout: Result<Boolean>? = null
        trigger.logout(false) { logout = it }
        assertEquals(true, await { logout }.getOrNull())
        // The module can still hold the old merchant just after the logout callback, so the wait
        // holds out for LoggedOut itself.
        assertEquals(Merchant.LoggedOut, await { userModule.currentMerchant.takeIf { it == Merchant.LoggedOut } })
        assertNull(userModule.userInfo)
        assertEquals(User.AuthState.LoggedOut, await { authState.authState.value as? User.AuthState.LoggedOut })
    }
}
