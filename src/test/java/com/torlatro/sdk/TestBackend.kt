package com.torlatro.sdk

import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.sun.net.httpserver.HttpServer
import com.torlatro.sdk.core.auth.TokenProvider
import com.torlatro.sdk.core.auth.mutableUserConfigState
import com.torlatro.sdk.core.permission.Prerequisite
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.features.Information
import com.torlatro.sdk.ui.TorlatroFragment
import com.torlatro.sdk.ui.TorlatroResult
import com.zalsavel.android.auth.BackendEnvironment
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.net.HttpUrl
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import kotlinx.parcelize.Parcelize
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import qrc.standin.QrcServiceServer

/**
 * The SDK's backend for the tests, on loopback, and the SDK initialized against it. The auth
 * library keeps its first configuration for the whole process, so every test shares this server.
 */
object TestBackend {
    @Volatile
    var userConfigStatus = 200
    @Volatile
    var herdStatus = 200

    /**
     * The OAuth scopes of the tokens that the backend hands out.
     */
    @Volatile
    var tokenScope = "READ:PAYMENT WRITE:PAYMENT READ:USERINFO"

    /**
     * The QRC service's stand-in, the merchant's QRC_SERVICE.
     */
    val qrc by lazy { QrcServiceServer() }
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private val server by lazy {
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                val path = exchange.requestURI.path
                requests += path
                val (status, body) = when (path) {
                    "/oauth/token" -> 200 to """{"access_token":"A1","refresh_token":"R1","expires_in":3600,"scope":"$tokenScope"}"""
                    "/api/resources/user-config" -> userConfigStatus to USER_CONFIG
                    "/herd" -> herdStatus to ""
                    "/gdp" -> 200 to ""
                    else -> 404 to ""
                }
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                exchange.responseBody.write(bytes)
                exchange.close()
            }
            start()
        }
    }

    val base: String get() = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}"

    /**
     * Initializes the SDK of this test's application with [features], and the host app's
     * [tokenProvider] if given.
     */
    fun initSdk(vararg features: FeatureConf, tokenProvider: TokenProvider? = null) {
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
            ))
            features.forEach(::addFeature)
        })
    }

    /**
     * Forgets the SDK of an earlier test, and the user config state that its auth library fed.
     */
    fun reset() {
        mutableUserConfigState = null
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
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("Nothing came")
    }

    private const val USER_CONFIG = """{"RESPONSE_CODE":0,"PAYLOAD":{"USER_INFO":{"TIME_ZONE_ID":"Europe/Stockholm","USER_UUID":"user-1",
        "ORGANIZATION_UUID":"org-1","CURRENCY":"SEK","COUNTRY_ID":"SE","TERMINAL_LOCALE":"sv_SE",
        "FEATURES":["PAYPAL_QRC","VENMO_QRC"],"ORGANIZATION_SETTINGS":{"payPalQrcSettings":{"enabled":true,"checkoutEnabled":false},
        "venmoQrcSettings":{"enabled":true,"checkoutEnabled":true}}},
        "USER_INFO_HASH":"h1","TRANSACTION_CONFIG_HASH":"h2","TRANSACTION_CONFIG":{"PAYMENT_SESSION_MAX_IDLE_TIME_MS":3000,
        "CONFIG_BY_CURRENCY":{"SEK":{"PAYPAL":{"MIN_TRANSACTION_AMOUNT":100,"MAX_TRANSACTION_AMOUNT":1000000},
        "VENMO":{"MIN_TRANSACTION_AMOUNT":100,"MAX_TRANSACTION_AMOUNT":1000000}}}}}}"""
}

/**
 * An action of the test feature "Shop": it needs [needs], and its screen completes with [payload].
 */
@Parcelize
data class ShopAction(val payload: String, val needs: List<Prerequisite> = emptyList(), override val featureId: String = "Shop") : Information

@Parcelize
class ShopResult(override val payload: String) : TorlatroResult.Completed<String>

/**
 * The feature that serves [ShopAction]s.
 */
class ShopFeature : TestFeature("Shop") {
    override fun requirements(action: Action) = (action as ShopAction).needs

    override fun screen(action: Action): Fragment = ShopFragment()
}

/**
 * The screen of a [ShopAction]: it completes the action as soon as it shows.
 */
class ShopFragment : TorlatroFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = View(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        sdkViewModel.finish(ShopResult((sdkViewModel.action as ShopAction).payload))
    }
}
