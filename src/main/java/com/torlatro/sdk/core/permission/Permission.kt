/*
 * Checks prerequisites against the live device. System features go through their system services,
 * runtime permissions through the permission checker, and logins through the injected
 * [isAuthenticated]. checkApprovedPermissions runs every check on the IO dispatcher and returns
 * the unmet ones; it reads the device again on each call and caches nothing. The store of denied
 * permissions is built lazily on first use and then shared.
 */
package com.torlatro.sdk.core.permission

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.nfc.NfcAdapter
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.torlatro.sdk.core.Module
import com.torlatro.sdk.core.network.Connection
import com.torlatro.sdk.core.requirements.PermissionDeniedStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The module that tells which [Prerequisite]s hold on this device right now.
 *
 * @param connection the device's connection, from the network module.
 * @param isAuthenticated whether the merchant's login meets an authentication prerequisite; it may
 * ask the backend, so it runs off the main thread.
 */
class Permission internal constructor(
    private val context: Context,
    private val connection: () -> Connection,
    private val isAuthenticated: (Prerequisite.Authentication) -> Boolean,
) : Module {

    private val deniedStorage by lazy { PermissionDeniedStorage(context) }

    internal fun permissionDeniedStorage(): PermissionDeniedStorage = deniedStorage

    /**
     * The prerequisites that don't hold, in the given order.
     */
    suspend fun checkApprovedPermissions(prerequisites: List<Prerequisite>): List<Prerequisite> =
        withContext(Dispatchers.IO) { prerequisites.filterNot(::holds) }

    /**
     * A missing system service or adapter counts as unmet, so a device without NFC never meets
     * NFC.
     */
    private fun holds(prerequisite: Prerequisite): Boolean = when (prerequisite) {
        Prerequisite.SystemFeature.Network -> connection() == Connection.Connected
        Prerequisite.SystemFeature.Location ->
            context.getSystemService(LocationManager::class.java)?.let(LocationManagerCompat::isLocationEnabled) == true
        Prerequisite.SystemFeature.Bluetooth ->
            context.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true
        Prerequisite.SystemFeature.NFC -> NfcAdapter.getDefaultAdapter(context)?.isEnabled == true
        is Prerequisite.Permission -> prerequisite.identifier.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        is Prerequisite.Authentication -> isAuthenticated(prerequisite)
    }
}
