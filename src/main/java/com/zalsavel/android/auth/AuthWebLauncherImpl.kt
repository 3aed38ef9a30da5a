package com.zalsavel.android.auth

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle

import androidx.annotation.ColorInt
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsServiceConnection

import com.zalsavel.android.auth.log.Loggable
import com.zalsavel.android.auth.log.Logger
import com.zalsavel.android.auth.log.withStackTrace
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.asFailure
import com.zalsavel.android.core.data.result.asSuccess

import java.lang.ref.WeakReference

/**
 * Default implementation for [AuthWebLauncher].
 *
 * This class provides default implementations for both 'intent' and 'custom tabs' launching.
 *
 * It also exposes a couple optimization mechanisms in order to 'warm-up' the launch process.
 * Important: This only applies for custom tabs, since there's no warm-up needed for 'intents'.
 */
class AuthWebLauncherImpl(
    override val logger: Logger,
    private val context: Context,
    private val isCustomTabsSupported: () -> Boolean = {
        Intent(CUSTOM_TABS_SERVICE_ACTION).apply {
            // Restricted to Chrome, so other browsers offering a custom tabs service count as
            // unsupported.
            setPackage(CHROME_PACKAGE_NAME)
        }.let { action ->
            try {
                // Empty when Chrome or its service is absent; any lookup exception also counts as
                // unsupported.
                context.packageManager.queryIntentServices(action, 0).isNotEmpty()
            } catch (e: Exception) {
                false
            }
        }
    }
) : AuthWebLauncher, Loggable {

    companion object {
        private const val CUSTOM_TABS_SERVICE_ACTION = "android.support.customtabs.action.CustomTabsService"
        private const val CHROME_PACKAGE_NAME = "com.android.chrome"
    }

    override val logTag: String = "AuthWebLauncherImpl"

    // Only one connection is kept, and only weakly; each warmUp call and each established
    // connection replaces it.
    internal var connection: WeakReference<CustomTabsServiceConnection>? = null

    // The warmed-up client is ignored here; the connection is released as soon as it is
    // established.
    init {
        // Warms up the service and unbinds the connection once it is established
        warmUp { connection?.get()?.let(::unbindService) }
    }

    /**
     * Warms up the custom tabs service and hints the given [uris] as likely to be launched.
     */
    override fun prepare(vararg uris: Uri) =
        warmUp {
            // With no uris, no session is created, but the connection is still unbound.
            if (uris.isNotEmpty()) {
                // The first uri is the main hint and the rest are extra candidates: prepare(a, b,
                // c) hints a, with bundles for b and c.
                val likelyBundles = if (uris.size > 1) {
                    listOf(
                        *uris.asList()
                            .subList(1, uris.size)
                            .map { uri ->
                                Bundle().apply {
                                    putParcelable(CustomTabsService.KEY_URL, uri)
                                }
                            }
                            .toTypedArray()
                    )
                } else {
                    null
                }
                // The session has no callback.
                it?.newSession(null)?.mayLaunchUrl(uris.first(), null, likelyBundles)
            }
            // Unbinds whatever connection is tracked at callback time.
            connection?.get()?.let(::unbindService)
        }

    /**
     * Unbinds the service connection and ignore exceptions if there are any.
     */
    private fun unbindService(connection: ServiceConnection) {
        try {
            // Unbinding a connection that is not bound throws, so repeated unbinds are harmless.
            context.unbindService(connection)
        } catch (e: Exception) {
        }
    }

    /**
     * Sets up a connection optimization for a given [CustomTabsService].
     * The optimizations are loaded by the given [onWarmedUp] and in order to get
     * the warmed-up [CustomTabsClient] connection.
     */
    internal fun warmUp(onWarmedUp: (CustomTabsClient?) -> Unit) {

        // Without support nothing is bound and onWarmedUp never runs.
        if (!isCustomTabsSupported()) return

        connection = WeakReference(object : CustomTabsServiceConnection() {

            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                client.warmup(0)
                connection = WeakReference(this)
                onWarmedUp(client)
            }

            override fun onServiceDisconnected(name: ComponentName) {
                // Dropping the reference makes later unbind attempts skip it.
                connection?.clear()
                connection = null
            }
        })

        // Binds to the same package the support check queried.
        connection?.get()?.let { CustomTabsClient.bindCustomTabsService(context, CHROME_PACKAGE_NAME, it) }
    }

    /**
     * Launches the given [uri] in a custom tab when supported, otherwise in a standard browser.
     */
    internal fun launchCustomTab(activity: Activity, uri: Uri, color: Int): Result<Boolean, Throwable> {
        return when {
            // Support is re-queried on every launch, not cached.
            isCustomTabsSupported() -> {
                val customTabsIntent = CustomTabsIntent.Builder()
                    .setDefaultColorSchemeParams(
                        CustomTabColorSchemeParams.Builder()
                            .setToolbarColor(color)
                            .setSecondaryToolbarColor(color)
                            .build()
                    )
                    .build().intent.apply {
                        data = uri
                        // Pinning the package keeps another custom tabs provider from handling the
                        // intent.
                        setPackage(CHROME_PACKAGE_NAME)
                    }
                // The result comes back to the activity's onActivityResult with request code 0x01.
                activity.startActivityForResult(customTabsIntent, 0x01)
                // Returns a success wrapping the result of opening a custom tab
                true
            }
            else -> {
                // false tells the caller that a plain browser was used.
                this.launchStandardBrowser(activity, uri)
                // Returns a success wrapping the result of opening a standard browser
                false
            }
        }.asSuccess()
    }

    /**
     * Launches the given [uri] in a standard browser.
     */
    private fun launchStandardBrowser(activity: Activity, uri: Uri) {
        // With no package set the system picks the handler and throws if none exists.
        activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
            data = uri
        })
    }

    /**
     * First try to open the given URL on a custom tab, in case custom tab are not supported
     * the user is asked for a web browser client it should use.
     *
     * @param uri The uri to open
     */
    override fun launchInBrowser(activity: Activity, uri: Uri, toolbarColor: Int): Result<Boolean, Throwable> =
        try {
            info(withStackTrace("Launching browser with URI $uri"))
            // Any exception from the custom tab path falls back to a plain browser; failure is
            // returned only if that also throws.
            launchCustomTab(activity, uri, toolbarColor)
        } catch (e: Exception) {
            try {
                launchStandardBrowser(activity, uri)
                // launched by standard browser fallback
                false.asSuccess()
            } catch (e: Exception) {
                // Error when launching the browser
                e.asFailure()
            }
        }

    override fun launchContainerActivity(activity: Activity, uri: Uri, taskId: String, @ColorInt toolbarColor: Int) {
        activity.startActivity(OAuthActivity.intent(activity, uri, toolbarColor, taskId))
    }
}
