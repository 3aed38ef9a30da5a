/*
 * Lets dev-mode screens list fake outcomes, each labelled by a string resource.
 */
package com.torlatro.sdk.core.devmode

import androidx.annotation.StringRes

/**
 * One fake outcome offered on a dev-mode screen, see [DevModeSelectionFragment.addCaseView].
 */
internal interface DevModeCase {
    @get:StringRes
    val nameResId: Int
}
