/*
 * Class.forName throws when the class cannot be loaded, and runCatching turns that into false.
 */
package com.fenvevo.base.common.location

object LocationHelper {
    /** Whether the app carries Google's location API. */
    fun hasGoogleLocationServicesAPI(): Boolean =
        runCatching { Class.forName("com.google.android.gms.location.LocationServices") }.isSuccess
}
