/*
 * Gives the tests one shared sign-in server on loopback and an SDK pointed at it. Each initSdk
 * call starts with reset, which clears the auth singleton, the user config state and the static
 * fields of TorlatroSDKImpl. It then builds a Configuration whose environment routes every service
 * to the local servers. await steps the Robolectric main looper until an asynchronous result shows
 * up. The Shop classes form a feature whose screen finishes its action with the action's payload
 * as soon as its view exists.
 */
package com.torlatro.sdk

import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.torlatro.sdk.core.auth.TokenProvider
import com.torlatro.sdk.core.auth.mutableUserConfigState
import com.torlatro.sdk.core.permission.Prerequisite
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.features.Information
import com.torlatro.sdk.ui.TorlatroFragment
import com.torlatro.sdk.ui.TorlatroResult
import com.zalsavel.android.auth.BackendEnvironment
import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.net.HttpUrl
import kotlinx.parcelize.Parcelize
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import qrc.standin.QrcServiceServer
import signin.standin.SignInServer

/**
 * The SDK's backend for the tests: the sign-in server's stand-in on loopback, and the SDK initialized
 * against it. The app points its own SDK at the same server (see TestMyApp).
 */
object TestBackend {
    /**
     * This one server lives for the whole test JVM, so its state carries across tests unless reset
     * or a test changes it.
     */
    val signIn = SignInServer()
    /**
     * These delegated properties read and write the server's own fields, so setting them here
     * changes what the server answers.
     */
    var userConfigStatus by signIn::userConfigStatus
    var herdStatus by signIn::herdStatus

    /**
     * The OAuth scopes of the tokens that the backend hands out.
     */
    var tokenScope by signIn::tokenScope

    /**
     * More services of the environment than the sign-in server's, by name.
     */
    @Volatile
    var services = mapOf<String, String>()

    /**
     * The QRC service's stand-in, the merchant's QRC_SERVICE.
     */
    val qrc by lazy { QrcServiceServer() }
    /**
     * The getter reads the server's list on each access, and tests clear it to look only at the
     * requests of one flow.
     */
    val requests get() = signIn.requests

    val base: String get() = signIn.baseUrl

    /**
     * Initializes the SDK of this test's application with [features], and the host app's
     * [tokenProvider] if given.
     */
    fun initSdk(vararg features: FeatureConf, tokenProvider: TokenProvider? = null) {
        // Resetting first means no SDK, auth instance or user config from an earlier test survives
        // into this initialization.
        reset()
        TorlatroSDK.init(Configuration(RuntimeEnvironment.getApplication()).apply {
            auth {
                clientId = "client-1"
                redirectUrl = "com.altavo://oauth"
                this.tokenProvider = tokenProvider
            }
            environment = BackendEnvironment("client-1", mapOf(
                "OAUTH2_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("$base/oauth"))),
                "API" to ServiceUrls.create(listOf(HttpUrl.parse("$base/api/"))),
                "LOGGING_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("$base/herd"))),
                "TRACKING" to ServiceUrls.create(listOf(HttpUrl.parse("$base/gdp"))),
                "QRC_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse(qrc.baseUrl)))
            ) + services.mapValues { ServiceUrls.create(listOf(HttpUrl.parse(it.value))) })
            // Features are added in argument order, and Configuration keeps the last one for each
            // ID.
            features.forEach(::addFeature)
        })
    }

    /**
     * Forgets the SDK of an earlier test (the app's included), its auth library and the user config
     * state that this fed; the sign-in server takes the refresh token "R0" once.
     */
    fun reset() {
        // Each reset adds "R0" again, so any test can log in once with that refresh token.
        signIn.refreshTokens += "R0"
        mutableUserConfigState = null
        // The private _instance field of TorlatroAuth's companion is cleared by reflection, so the
        // next init builds a fresh auth instance.
        TorlatroAuth.Companion::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(TorlatroAuth, null)
        // Stopping with no delay and then idling the main looper runs anything the stop left
        // queued there before the fields below are cleared.
        TorlatroSDKImpl.stop(0)
        shadowOf(Looper.getMainLooper()).idle()
        TorlatroSDKImpl.store = null
        TorlatroSDKImpl.features = emptyMap()
        TorlatroSDKImpl.analytics = null
        TorlatroSDKImpl.authenticatorTrigger = null
    }

    /**
     * Runs the main looper until [value] gives something.
     */
    fun <T> await(value: () -> T?): T {
        // The loop allows up to 1000 rounds of a 10 ms sleep, about ten seconds, before giving up.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            // The return exits await itself, because repeat is inline.
            value()?.let { return it }
            Thread.sleep(10)
        }
        // Throwing AssertionError makes the waiting test fail.
        throw AssertionError("Nothing came")
    }
}

/**
 * An action of the test feature "Shop": it needs [needs], and its screen completes with [payload].
 */
@Parcelize
data class ShopAction(val payload: String, val needs: List<Prerequisite> = emptyList(), override val featureId: String = "Shop") : Information

/**
 * This is the completed result of a Shop screen, carrying the payload of its ShopAction.
 */
@Parcelize
class ShopResult(override val payload: String) : TorlatroResult.Completed<String>

/**
 * The feature that serves [ShopAction]s.
 */
class ShopFeature : TestFeature("Shop") {
    /**
     * The cast assumes every action reaching this feature is a ShopAction.
     */
    override fun requirements(action: Action) = (action as ShopAction).needs

    override fun screen(action: Action): Fragment = ShopFragment()
}

/**
 * The screen of a [ShopAction]: it completes the action as soon as it shows.
 */
class ShopFragment : TorlatroFragment() {
    /**
     * A bare View is enough, since the screen has nothing to show.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = View(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Finishing in onViewCreated completes the action once the view exists, with the payload
        // read back from the view model's action.
        sdkViewModel.finish(ShopResult((sdkViewModel.action as ShopAction).payload))
    }
}
