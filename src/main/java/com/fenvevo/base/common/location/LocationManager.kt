package com.fenvevo.base.common.location

/**
 * The device's location source: the platform's, or Google's fused one where Play services are
 * there.
 */
interface LocationManager
