package com.fenvevo.base.common.location

import javax.inject.Inject

/**
 * Follows how well the location services serve the app.
 */
class LocationServicesHealthTracker @Inject constructor()
