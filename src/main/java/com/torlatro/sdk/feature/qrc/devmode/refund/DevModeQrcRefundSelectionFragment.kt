/*
 * Adds one case view for each DevModeQrcRefundCases value, and a click passes that case to the
 * refund view model, which is shared at activity scope with the container.
 */
package com.torlatro.sdk.feature.qrc.devmode.refund

import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.core.devmode.DevModeQrcRefundCases
import com.torlatro.sdk.core.devmode.DevModeSelectionFragment

internal class DevModeQrcRefundSelectionFragment : DevModeSelectionFragment() {
    private val viewModel by activityViewModels<DevModeQrcRefundViewModel>()

    override fun showCases() {
        for (case in DevModeQrcRefundCases.values()) {
            addCaseView(case) { viewModel.onCaseClicked(case) }
        }
    }
}
