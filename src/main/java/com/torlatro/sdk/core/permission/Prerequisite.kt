/*
 * Models each prerequisite as a parcelable object with a fixed priority, so the set can be sorted
 * and passed between screens. From 0 to 7 the order is: network, granted login, elevated login,
 * location permission, location setting, Bluetooth permission, Bluetooth setting, NFC. Permission
 * subclasses carry the runtime permission names to check, and authentication subclasses carry the
 * scope to log in with.
 */
package com.torlatro.sdk.core.permission

import android.Manifest
import android.os.Build
import android.os.Parcelable
import com.torlatro.sdk.commons.network.Scope
import kotlinx.parcelize.Parcelize

/**
 * What must hold before a feature's screen is shown. The requirements screen asks for the unmet
 * ones one at a time, lowest [prio] first: the network before the login, the login before the
 * permissions, each permission before its system setting.
 */
sealed class Prerequisite(val prio: Int) : Parcelable {

    /**
     * A setting of the device, switched on in the system settings.
     */
    sealed class SystemFeature(prio: Int) : Prerequisite(prio) {
        @Parcelize
        object Network : SystemFeature(0)

        @Parcelize
        object Location : SystemFeature(4)

        @Parcelize
        object Bluetooth : SystemFeature(6)

        @Parcelize
        object NFC : SystemFeature(7)
    }

    /**
     * Runtime permissions, by their [identifier]s.
     */
    sealed class Permission(prio: Int, val identifier: Array<String>) : Prerequisite(prio) {
        @Parcelize
        object Location : Permission(
            3,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        )

        @Parcelize
        object Bluetooth : Permission(
            5,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            } else {
                emptyArray()
            }
        )
    }

    /**
     * The merchant's login with the OAuth scopes of [scope].
     */
    sealed class Authentication(prio: Int) : Prerequisite(prio) {
        abstract val scope: Scope

        /**
         * With [ignoreExpiry], a login whose token has expired still counts.
         */
        @Parcelize
        data class Granted(override val scope: Scope, val ignoreExpiry: Boolean = false) : Authentication(1)

        /**
         * The merchant confirms the login again to get [scope].
         */
        @Parcelize
        data class Elevated(override val scope: Scope) : Authentication(2)
    }
}
