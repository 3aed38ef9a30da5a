/*
 * Checks that every Bluetooth permission the running Android version needs has been granted.
 */
package com.fenvevo.base.common.permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import javax.inject.Inject

class PermissionUtils @Inject constructor() {
    /** From Android 12 the runtime connect and scan permissions, before it the install-time ones. */
    fun hasBluetoothPermissions(context: Context): Boolean {
        // VERSION_CODES.S is API 31: a device on API 30 is checked for BLUETOOTH and
        // BLUETOOTH_ADMIN, and one on API 31 or later for CONNECT and SCAN.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        } else {
            listOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
        }
        // all requires both permissions of the pair, so a single missing one gives false.
        return permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }
}
