/*
 * Checks that EnvironmentProvider starts on the configured environment, derives its API base URL
 * from the environment's apiUrl, switches to a custom environment and keeps it for a later
 * provider, and refuses to switch when the build forbids changes. The other cases check shared
 * helpers: URL scheme checks, Moshi list parsing, the BigDecimal zero test and bitmap decoding.
 * Each provider is built fresh by provider(), but all of them share the Robolectric application
 * context, so its preferences and cache directory carry state from one provider to the next within
 * a test.
 */
package com.fenvevo.base.common.environment

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fenvevo.base.common.config.AppConfigProvider
import com.fenvevo.base.common.config.BuildConfiguration
import com.fenvevo.base.common.extensions.isHttpUrl
import com.fenvevo.base.common.extensions.isMailtoUrl
import com.fenvevo.base.common.extensions.isSmsUrl
import com.fenvevo.base.common.extensions.parseJsonListFromMoshi
import com.fenvevo.base.common.storage.PreferenceStorageBuilder
import com.fenvevo.base.common.util.BitmapUtils
import com.fenvevo.base.common.util.isNullOrZero
import com.squareup.moshi.Moshi
import java.io.File
import java.io.ObjectOutputStream
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class EnvironmentProviderTest {

    /**
     * Robolectric application context; both the preference storage and the cache directory used
     * below live under it.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Builds a new provider with its own config and storage objects on each call; only the third
     * BuildConfiguration flag varies. Because every storage wraps the same context, a second
     * provider reads what an earlier one saved, which is what the last assertion of the first test
     * relies on.
     */
    private fun provider(changesAllowed: Boolean) = EnvironmentProvider(
        context,
        AppConfigProvider(BuildConfiguration("com.altavo", false, changesAllowed, "production", false, false)),
        EnvironmentStorage(PreferenceStorageBuilder(context)),
    )

    @Test
    fun switchedEnvironmentIsUsedAndKeptForTheNextStart() {
        val provider = provider(changesAllowed = true)
        assertEquals("production", provider.environmentName)
        assertEquals("http://localhost:8080/api/0.1/", provider.apiBaseUrl)

        // The custom environment is written as a serialized HashMap keyed by name into the
        // "custom_environments" cache file before setEnvironment, so that "local" can be found
        // when switching.
        val local = provider.getEnvironment("production").copy(name = "local", apiUrl = "http://localhost:9090/")
        ObjectOutputStream(File(context.cacheDir, "custom_environments").outputStream()).use {
            it.writeObject(hashMapOf("local" to local))
        }
        provider.setEnvironment("local")

        assertEquals("http://localhost:9090/api/0.1/", provider.apiBaseUrl)
        // A new provider over the same preferences starts on "local", so the switch was stored and
        // not just held in memory.
        assertEquals("local", provider(changesAllowed = true).environmentName)
    }

    @Test
    fun switchingIsRefusedWhereTheBuildDoesNotAllowIt() {
        val provider = provider(changesAllowed = false)

        // Even switching to the current environment throws when changes are not allowed, and the
        // assertion below checks that nothing was saved before the throw.
        assertThrows(IllegalStateException::class.java) { provider.setEnvironment("production") }
        assertEquals(null, EnvironmentStorage(PreferenceStorageBuilder(context)).environmentName)
    }

    @Test
    fun webMailAndSmsLinksAreRecognisedAndAMalformedJsonListGivesNull() {
        assertTrue("http://localhost:8080/api/0.1/".isHttpUrl())
        assertTrue("https://localhost/help".isHttpUrl())
        assertFalse("ftp://localhost/".isHttpUrl())
        assertTrue("mailto:support@taxi.example".isMailtoUrl())
        assertTrue("sms:+41791234567".isSmsUrl())

        val moshi = Moshi.Builder().build()
        assertEquals(listOf("a", "b"), "[\"a\", \"b\"]".parseJsonListFromMoshi<String>(moshi))
        // A truncated array gives null instead of an exception.
        assertNull("[\"a\", ".parseJsonListFromMoshi<String>(moshi))
    }

    @Test
    fun aZeroAmountWithDecimalsIsZero() {
        // BigDecimal("0.00") has scale 2 and so is not equal to BigDecimal.ZERO under equals, yet
        // it must still count as zero here.
        assertTrue(BigDecimal("0.00").isNullOrZero())
        assertFalse(BigDecimal("0.01").isNullOrZero())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aStreamThatIsNoImageDecodesToNull() {
        assertNull(BitmapUtils().decodeStream("no image".byteInputStream()))
    }
}
