/*
 * Checks which prerequisites the Permission module reports as unmet for a given device and login.
 * The device has an internet-capable network and Bluetooth switched off, and the SDK is
 * initialized with ShopFeature. Logged out, everything but the network is unmet. After a login
 * with the refresh token that TestBackend.reset gave the server, and with Bluetooth on, only the
 * elevated refund scope remains unmet.
 */
package com.torlatro.sdk.core.permission

import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.torlatro.sdk.ShopFeature
import com.torlatro.sdk.TestBackend
import com.torlatro.sdk.TorlatroSDKImpl
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.core.require
import com.zalsavel.android.auth.TokenLoginSpec
import com.zalsavel.android.auth.TorlatroAuth
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    @After
    fun tearDown() = TestBackend.reset()

    @Test
    fun unmetPrerequisitesFollowTheDeviceTheLoginAndTheScopesOfItsToken() {
        val context = RuntimeEnvironment.getApplication()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // The internet capability is what makes the Network prerequisite count as met.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        val bluetooth = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        shadowOf(bluetooth.adapter).setEnabled(false)
        TestBackend.initSdk(ShopFeature())
        // init has filled the store, and Permission is taken from it.
        val permission = TorlatroSDKImpl.store!!.require<Permission>()
        val payment = Prerequisite.Authentication.Granted(Scope.Payment)
        // This differs from payment only by ignoreExpiry = true.
        val offline = Prerequisite.Authentication.Granted(Scope.Payment, ignoreExpiry = true)
        val refund = Prerequisite.Authentication.Elevated(Scope.Refund)
        val all = listOf(Prerequisite.SystemFeature.Network, Prerequisite.SystemFeature.Bluetooth, payment, offline, refund)
        val auth = TorlatroAuth.instance
        // Logging out leaves no session from setup behind.
        auth.logout()

        // Only Network is met, while Bluetooth is off and there is no login.
        assertEquals(listOf(Prerequisite.SystemFeature.Bluetooth, payment, offline, refund), runBlocking { permission.checkApprovedPermissions(all) })

        // a login with the payment scopes: refunds still need the merchant to confirm it again
        var login: Any? = null
        // "R0" is the refresh token that TestBackend.reset gave the server to accept once.
        auth.login(TokenLoginSpec.builder().setRefreshToken("R0").build()) { login = it }
        TestBackend.await { login }
        shadowOf(bluetooth.adapter).setEnabled(true)
        assertEquals(listOf(refund), runBlocking { permission.checkApprovedPermissions(all) })
    }
}
