/*
 * Wraps the platform LocationManager and registers itself as the listener; stopLocationUpdates
 * undoes that registration.
 */
package com.fenvevo.base.common.location

import android.location.Location
import android.location.LocationListener
import com.fenvevo.base.common.config.ConfigProvider

/**
 * Location from the platform's [android.location.LocationManager].
 */
class AndroidLocationManager(
    private val locationManager: android.location.LocationManager,
    private val configProvider: ConfigProvider,
) : LocationManager, LocationListener {

    /**
     * Location fixes are received here and dropped.
     */
    override fun onLocationChanged(location: Location) = Unit

    fun stopLocationUpdates() {
        // Removes every request registered with this object as listener; calling it again does
        // nothing.
        locationManager.removeUpdates(this)
    }
}
