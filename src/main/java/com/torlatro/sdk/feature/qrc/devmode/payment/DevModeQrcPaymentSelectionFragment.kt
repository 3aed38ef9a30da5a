/*
 * Shows every DevModeQrcPaymentCases value as a case row, and passes a click to the
 * activity-scoped view model it shares with the host screen.
 */
package com.torlatro.sdk.feature.qrc.devmode.payment

import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.core.devmode.DevModeQrcPaymentCases
import com.torlatro.sdk.core.devmode.DevModeSelectionFragment

internal class DevModeQrcPaymentSelectionFragment : DevModeSelectionFragment() {

    private val viewModel: DevModeQrcPaymentViewModel by activityViewModels()

    override fun showCases() {
        DevModeQrcPaymentCases.values().forEach { case ->
            addCaseView(case) {
                viewModel.onCaseClicked(case)
            }
        }
    }
}
