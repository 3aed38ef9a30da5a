package com.fenvevo.base.common.location

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.SettingsClient

/**
 * Location from Google's fused location provider, with the platform's manager beside it.
 */
class GoogleLocationServicesManager(
    private val settingsClient: SettingsClient,
    private val fusedLocationProviderClient: FusedLocationProviderClient,
    private val locationManager: android.location.LocationManager,
    private val locationServicesHealthTracker: LocationServicesHealthTracker,
) : LocationManager
