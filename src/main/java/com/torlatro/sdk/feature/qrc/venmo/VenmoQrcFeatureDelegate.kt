/*
 * Holds the constant ID "VenmoQRC" in its companion and nothing else.
 */
package com.torlatro.sdk.feature.qrc.venmo

class VenmoQrcFeatureDelegate {
    companion object {
        const val ID = "VenmoQRC"
    }
}
