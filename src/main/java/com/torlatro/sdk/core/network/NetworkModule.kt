/*
 * Provides HTTP clients for backend services and tracks the device's connectivity. NetworkModule
 * builds its state from the ConnectivityManager when it is constructed. start() refreshes that
 * state and registers a default-network callback, and the callback re-reads connectivity on every
 * network change until stop() unregisters it. Clients from createNetworkClient share one in-memory
 * cookie store and add the version headers and a bearer token on each request. The OkHttp builder
 * adds the token through its own interceptor.
 */
package com.torlatro.sdk.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.torlatro.sdk.commons.network.ActiveNetworkInfo
import com.torlatro.sdk.commons.network.InMemoryCookieJar
import com.torlatro.sdk.commons.network.Network
import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.NetworkClientImpl
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.commons.network.ServiceUrl
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.asFlow
import com.torlatro.sdk.core.BaseModule
import com.torlatro.sdk.core.auth.ServiceProvider
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.HttpCookie
import com.zalsavel.android.net.Interceptor
import com.zalsavel.android.net.Request
import com.zalsavel.android.net.httpClient
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

/**
 * Default extra headers for createNetworkClient, sent with every request unless the caller passes
 * its own list.
 */
val API_VERSION_HEADERS: List<Pair<String, String>> = listOf("API-Version" to "22")

/**
 * The SDK's network: clients of the backend services, and the device's connectivity, followed
 * while the module runs.
 *
 * @param accessToken the merchant's access token for a scope, or null when there is none.
 */
class NetworkModule internal constructor(
    context: Context,
    private val serviceProvider: ServiceProvider,
    private val accessToken: (Scope) -> String?,
    private val httpClient: HttpClient = httpClient { },
    private val okHttpClient: OkHttpClient = OkHttpClient()
) : BaseModule(), Network {

    // Can be null, so every use goes through a safe call and a null manager is treated as
    // disconnected.
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)

    // Set from the live connectivity at construction, so it is meaningful before start() is
    // called.
    override val state: MutableState<Network.State> = MutableState.create(currentState())

    val connection: Connection
        get() = if (state.value is Network.State.Connected) Connection.Connected else Connection.Disconnected

    // Only the Connected/Disconnected distinction is emitted, so a switch from Wifi to Cellular
    // produces no new value.
    val connected: Flow<Connection> = state.asFlow()
        .map { if (it is Network.State.Connected) Connection.Connected else Connection.Disconnected }
        .distinctUntilChanged()

    /**
     * A new builder of the SDK's OkHttp client, for the features' own clients. Each request gets
     * the merchant's token for the [Scope] it is tagged with, or for [Scope.Payment].
     */
    val builder: OkHttpClient.Builder
        get() = okHttpClient.newBuilder().addInterceptor { chain ->
            val request = chain.request()
            // A request with no Scope tag is treated as Scope.Payment.
            val token = accessToken(request.tag(Scope::class.java) ?: Scope.Payment)
            // When no token exists, the request is sent unchanged, with no Authorization header.
            chain.proceed(token?.let { request.newBuilder().header("Authorization", "Bearer $it").build() } ?: request)
        }

    // One store shared by every client this module creates, so a cookie set by one service's
    // response is visible to the others for the same host.
    private val cookies = SharedCookies()

    private val callback = object : ConnectivityManager.NetworkCallback() {
        // Every callback re-reads the whole state instead of trusting its arguments, so the order
        // in which events arrive does not matter.
        override fun onAvailable(network: android.net.Network) = refresh()
        override fun onLost(network: android.net.Network) = refresh()
        override fun onCapabilitiesChanged(network: android.net.Network, capabilities: NetworkCapabilities) = refresh()
    }

    private fun refresh() {
        // When the fresh state equals the current one, the existing instance is kept rather than
        // replaced by an equal copy.
        state.update { current -> currentState().takeUnless { it == current } ?: current }
    }

    private fun currentState(): Network.State {
        // Having an active network is not enough: without the INTERNET capability the state is
        // still Disconnected.
        val network = connectivity?.activeNetwork ?: return Network.State.Disconnected
        val capabilities = connectivity.getNetworkCapabilities(network)
        if (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) != true) return Network.State.Disconnected
        // Transports are tested in this order, so a network that reports both Wifi and Cellular
        // counts as Wifi.
        val type = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> Network.Type.Wifi
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> Network.Type.Cellular
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> Network.Type.Ethernet
            else -> Network.Type.Other
        }
        // The network's hash code serves as its identifier in the published info.
        return Network.State.Connected(ActiveNetworkInfo(network.hashCode(), type))
    }

    override fun start() {
        // The state is refreshed before the callback is registered, so changes made while the
        // module was stopped are picked up immediately.
        refresh()
        connectivity?.registerDefaultNetworkCallback(callback)
    }

    override fun stop() {
        connectivity?.unregisterNetworkCallback(callback)
    }

    /**
     * A client of [service] that sends [headers] and the merchant's token for [scope] with each
     * request. Timeouts are in seconds.
     */
    fun createNetworkClient(
        service: Service,
        scope: Scope,
        headers: List<Pair<String, String>> = API_VERSION_HEADERS,
        sessionId: String = UUID.randomUUID().toString(),
        connectTimeout: Long = 15,
        readTimeout: Long = 30
    ): NetworkClient {
        // Timeouts are converted from seconds to milliseconds, so the defaults 15 and 30 become
        // 15000 and 30000.
        val client = httpClient.newBuilder()
            .connectionTimeout(connectTimeout * 1000)
            .readTimeout(readTimeout * 1000)
            .cookiesStorage(cookies)
            .addInterceptor(HeadersInterceptor { headers + listOfNotNull(accessToken(scope)?.let { "Authorization" to "Bearer $it" }) })
            .build()
        // The sessionId defaults to a new random UUID for each client created.
        return NetworkClientImpl(ServiceUrl(service.serviceName, serviceProvider), client, cookies, sessionId)
    }

    /**
     * Adds the headers to each request.
     */
    private class HeadersInterceptor(private val headers: () -> List<Pair<String, String>>) : Interceptor {
        /**
         * The request is rebuilt from its URL, method, body and headers; multi-valued headers are
         * flattened into one pair per value, and the extra headers are added after the existing
         * ones.
         */
        override fun intercept(chain: Interceptor.Chain): com.zalsavel.android.net.Response<String> {
            val request = chain.request
            return chain.proceed(Request.Builder().apply {
                setUrl(request.url)
                setMethod(request.method)
                request.body?.let { setBody(it) }
                (request.headers.flatMap { (name, values) -> values.map { name to it } } + headers()).forEach { (name, value) ->
                    header {
                        this.name = name
                        this.value = value
                    }
                }
            }.build())
        }
    }

    /**
     * The cookies of the HTTP clients, kept by host, and also readable as OkHttp cookies.
     */
    private class SharedCookies(private val storage: InMemoryCookieJar = InMemoryCookieJar()) :
        com.zalsavel.android.net.CookiesStorage by storage, CookieJar {

        /**
         * Stored cookies are looked up by host and expired ones are dropped; a leading dot is
         * trimmed from the domain, a missing domain becomes the request host and a missing path
         * becomes "/".
         */
        override fun loadForRequest(url: HttpUrl): List<Cookie> = storage.get(url.host)
            .filterNot { it.hasExpired }
            .map { cookie ->
                Cookie.Builder().name(cookie.name).value(cookie.value)
                    .domain(cookie.domain?.trimStart('.') ?: url.host)
                    .path(cookie.path ?: "/")
                    .apply {
                        if (cookie.secure) secure()
                        // Only non-negative expiry times are copied, so a cookie stored with -1
                        // becomes an OkHttp session cookie.
                        if (cookie.expires >= 0) expiresAt(cookie.expires)
                    }
                    .build()
            }

        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // Non-persistent OkHttp cookies are stored with an expiry of -1, which loadForRequest
            // maps back to a session cookie.
            storage.save(url.host, cookies.map {
                HttpCookie(it.name, it.value, if (it.persistent) it.expiresAt else -1, it.domain, it.path, it.secure)
            })
        }
    }
}
