/*
 * Checks how Configuration gathers its settings. In the Kotlin DSL, each repeated auth or logging
 * block replaces the earlier one whole rather than merging into it, and addFeature keeps one
 * feature per ID, the last one added. The Java-style build keeps the exact AuthConfig and
 * LogConfig objects it is given. The default token provider refuses to hand out tokens by throwing
 * AssertionError. Robolectric supplies the application context that Configuration needs.
 */
package com.torlatro.sdk

import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.core.auth.TokenProviderSuspending
import com.torlatro.sdk.features.FeatureConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigurationTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * TestFeature does not override equals, so the features map compares these by identity, which
     * lets the test tell two features with the same ID apart.
     */
    private class Feature(ID: String) : TestFeature(ID)

    @Test
    fun dslKeepsTheLastBlockOfEachKindAndTheLastFeatureOfEachId() {
        val first = Feature("QRC")
        val last = Feature("QRC")
        val made = Feature("Reader")
        val config = Configuration(context).apply {
            // This block sets only clientId, and the later block replaces it whole.
            auth { clientId = "first" }
            auth {
                clientId = "client"
                redirectUrl = "app://login"
            }
            logging { enabled = true }
            // An empty block resets logging to its defaults, so enabled reads false afterwards; a
            // merge of the two blocks would have kept true.
            logging { }
            addFeature(first)
            // For a FeatureConfig, the map stores what create() returns under getID(), as the
            // assertion on "Reader" to made shows.
            addFeature(object : FeatureConfig {
                override fun getID() = "Reader"
                override fun create() = made
            })
            addFeature(last)
        }

        assertEquals("client" to "app://login", config.authConfig.clientId to config.authConfig.redirectUrl)
        assertFalse(config.logging.enabled)
        assertEquals(mapOf("QRC" to last, "Reader" to made), config.features)
        // without a host token provider, refunds ask for the refund scope of the SDK's own login
        assertArrayEquals(arrayOf("READ:PAYMENT", "WRITE:REFUND2", "READ:USERINFO"), config.authConfig.scopeProvider.resolveScopes(Scope.Refund))
        // No tokenProvider was set, so the provider falls back to DefaultAuthProvider.
        assertTrue(config.authConfig.provider is DefaultAuthProvider)
    }

    @Test
    fun javaBuildTakesTheGivenAuthAndLogConfig() {
        val auth = AuthConfig().apply {
            clientId = "client"
            redirectUrl = "app://login"
            tokenProvider = CustomAuthProvider
        }
        val log = LogConfig()

        val config = Configuration.build(context, auth, log)

        assertSame(auth, config.authConfig)
        assertSame(log, config.logging)
        // The tokenProvider given to AuthConfig is the very object its provider returns.
        assertSame(CustomAuthProvider, config.authConfig.provider)
    }

    @Test(expected = AssertionError::class)
    fun theDefaultProviderNeverHandsOutTokens() {
        val provider = AuthConfig().provider as TokenProviderSuspending
        // provideTokens suspends, so runBlocking runs it. The AssertionError it throws is the
        // outcome the test expects.
        runBlocking { provider.provideTokens(arrayOf("READ:PAYMENT")) }
    }
}
