package com.torlatro.sdk.core.os

/**
 * A position fix; accuracy is in meters.
 */
data class LocationData(val longitude: Double, val latitude: Double, val accuracy: Double?)
