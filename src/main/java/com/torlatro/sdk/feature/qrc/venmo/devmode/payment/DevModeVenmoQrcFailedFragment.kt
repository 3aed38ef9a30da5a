/*
 * Gives the dev-mode failed screen the texts in venmoFailedFragmentResources.
 */
package com.torlatro.sdk.feature.qrc.venmo.devmode.payment

import com.torlatro.sdk.feature.qrc.devmode.payment.DevModeQrcFailedFragment
import com.torlatro.sdk.feature.qrc.venmo.ui.payment.venmoFailedFragmentResources

internal class DevModeVenmoQrcFailedFragment : DevModeQrcFailedFragment() {
    override val fragmentResources = venmoFailedFragmentResources
}
