/*
 * Lists the two processing modes, each carrying a fixed trackName label, and is parcelable through
 * Parcelize.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.api

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
enum class ProcessingMode(
    val trackName: String
) : Parcelable {
    ONLINE("Online"),
    OFFLINE("Offline");
}
