/*
 * Shows each DevModeCardRefundCases value as a selectable case view. A tap passes that case and
 * the context to the activity-scoped refund view model, which the host fragment created.
 */
package com.torlatro.sdk.feature.cardreader.ui.devmode.refund

import android.content.Context
import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.core.devmode.DevModeCardRefundCases
import com.torlatro.sdk.core.devmode.DevModeSelectionFragment

internal class DevModeCardRefundSelectionFragment : DevModeSelectionFragment() {

    private val viewModel by activityViewModels<DevModeCardRefundViewModel>()

    override fun showCases() {
        // When no context is attached, no cases are added.
        val ctx = context ?: return

        DevModeCardRefundCases.values().forEach { case ->
            addCaseView(case) {
                viewModel.onCaseClicked(case, ctx)
            }
        }
    }

}
