package com.fenvevo.base.common.location

import android.location.LocationListener
import android.location.LocationManager

/**
 * Location updates from the platform's [LocationManager] to [listener].
 */
class AndroidLocationManager(
    private val locationManager: LocationManager,
    private val listener: LocationListener,
) {
    fun stopLocationUpdates() {
        locationManager.removeUpdates(listener)
    }
}
