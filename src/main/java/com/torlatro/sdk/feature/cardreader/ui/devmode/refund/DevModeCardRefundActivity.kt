/*
 * Runs the dev-mode card refund screen by watching a shared view model's state and reacting to
 * each one, either by swapping a child fragment or by handing a result to the SDK view model and
 * finishing. onViewCreated sets up the toolbar, subscribes to state and only then calls onStart.
 * The view model is scoped to the activity and built from the CardRefund action, so the selection
 * fragment gets the same instance. lastTag keeps the same screen from being replaced with itself.
 */
package com.torlatro.sdk.feature.cardreader.ui.devmode.refund

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.core.devmode.DevModeLoadingFragment
import com.torlatro.sdk.feature.cardreader.ui.CardAction
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.refunds.RefundResult
import com.torlatro.sdk.ui.TorlatroFragment

class DevModeCardRefundActivity : TorlatroFragment() {

    /**
     * Simple class name of the child fragment last committed. It is set only after the transaction
     * commits.
     */
    private var lastTag: String? = null

    /**
     * Lazy, so sdkViewModel is read only on first use. It throws IllegalArgumentException when the
     * current action is not a CardRefund.
     */
    private val action: CardAction.CardRefund by lazy {
        requireNotNull(sdkViewModel.action as? CardAction.CardRefund) { "The Action must be of type CardRefund" }
    }

    /**
     * Because it is activity-scoped, the selection fragment's activityViewModels lookup gets this
     * same instance. The factory reads action, so the first access needs sdkViewModel to already
     * hold a CardRefund.
     */
    private val viewModel: DevModeCardRefundViewModel by activityViewModels { DevModeCardRefundViewModel.Factory(action) }

    private fun navigateTo(fragment: Fragment) {
        // Example: two Loading emissions in a row build a second DevModeLoadingFragment, but its
        // class name matches lastTag, so no replace happens.
        if (lastTag == fragment::class.java.simpleName) {
            return
        }
        childFragmentManager.beginTransaction()
                .disallowAddToBackStack()
                .setReorderingAllowed(true)
                .replace(R.id.dev_mode_container, fragment)
                .runOnCommit { lastTag = fragment::class.java.simpleName }
                .commit()
    }

    private fun onCompleted(state: DevModeCardRefundState.Completed) {
        // The Completed result is prepared before finish is called.
        sdkViewModel.prepareResult(
            RefundResult.Completed(state.payload)
        )
        sdkViewModel.finish()
    }

    private fun onFailed(state: DevModeCardRefundState.Failed) {
        sdkViewModel.finish(
            RefundResult.Failed(state.reason)
        )
        sdkViewModel.finish()
    }

    private fun onInvalid() {
        sdkViewModel.finish()
    }

    private fun onLoading() {
        navigateTo(DevModeLoadingFragment())
    }

    private fun onStarting() {
        navigateTo(DevModeCardRefundSelectionFragment())
    }

    private fun setDevModeState(state: DevModeCardRefundState) {
        when (state) {
            // Initial needs no change to the UI.
            DevModeCardRefundState.Initial -> Unit
            DevModeCardRefundState.Invalid -> onInvalid()
            DevModeCardRefundState.Loading -> onLoading()
            DevModeCardRefundState.Selection -> onStarting()
            is DevModeCardRefundState.Completed -> onCompleted(state)
            is DevModeCardRefundState.Failed -> onFailed(state)
        }
    }

    private fun setupToolBar(view: View) {
        view.findViewById<Toolbar>(R.id.dev_mode_toolbar).apply {
            title = getString(R.string.dev_mode_card_refund_title)
            setNavigationOnClickListener {
                activity?.onBackPressed()
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dev_mode_card_payment_activity, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupToolBar(view)
        // Observing through viewLifecycleOwner stops delivery once the view is destroyed.
        viewModel.state.observe(viewLifecycleOwner) { setDevModeState(it) }
        viewModel.onStart()
    }
}
