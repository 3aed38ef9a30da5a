package com.torlatro.sdk.feature.qrc.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Where a payment or activation took place.
 */
@Parcelize
class QrcCoordinates(val latitude: Double, val longitude: Double) : Parcelable
