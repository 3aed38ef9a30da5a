/*
 * A dev-mode failure screen that reuses FailedFragment's views, fills them once from the shared
 * view model's current state and sends dismiss clicks to that view model.
 */
package com.torlatro.sdk.feature.qrc.devmode.payment

import android.os.Bundle
import android.view.View
import androidx.annotation.Keep
import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.feature.qrc.ui.payment.FailedFragment

@Keep
internal abstract class DevModeQrcFailedFragment : FailedFragment() {

    val viewModel: DevModeQrcPaymentViewModel by activityViewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reads the state once; a null or non-Failed state leaves the inherited views unchanged.
        setDevModeState(viewModel.state.value)
    }

    override fun onDismissButtonClicked() {
        viewModel.onDismissButtonClicked()
    }

    private fun setDevModeState(state: DevModeQrcPaymentState?) {
        if (state is DevModeQrcPaymentState.Failed) {
            updateFailedViews(state.reason)
        }
    }
}
