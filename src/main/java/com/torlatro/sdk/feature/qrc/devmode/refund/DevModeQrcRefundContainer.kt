/*
 * Runs a dev-mode QRC refund flow inside the SDK screen. It reads the refund action from the
 * shared SDK view model and builds an activity-scoped view model from its reference and amount. It
 * then observes that view model's state and starts it. Selection and Loading states swap the child
 * fragment. Completed and Failed finish the SDK with results built by subclasses, and Invalid
 * finishes with no result argument.
 */
package com.torlatro.sdk.feature.qrc.devmode.refund

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.QrcAction
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefundLoadingFragment
import com.torlatro.sdk.ui.TorlatroFragment
import com.torlatro.sdk.ui.TorlatroResult

abstract class DevModeQrcRefundContainer : TorlatroFragment() {

    /**
     * Resolved on first use, which happens when the view model factory runs in onViewCreated, so a
     * non-refund action throws there.
     */
    private val action: QrcAction.QrcRefund by lazy {
        sdkViewModel.action as? QrcAction.QrcRefund
            ?: throw IllegalArgumentException("The Action must be of type QrcRefund")
    }
    private lateinit var toolbar: Toolbar
    /**
     * Holds the simple class name of the last committed child fragment, and it is set only once
     * the transaction commits.
     */
    private var fragmentTag: String? = null

    private val viewModel: DevModeQrcRefundViewModel by activityViewModels {
        DevModeQrcRefundViewModel.Factory(action.refundReference, action.amount)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dev_mode_qrc_refund_activity, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupToolBar(view)
        // The observer is registered before onStart is called, and each state it receives goes to
        // setDevModeState.
        viewModel.state.observe(viewLifecycleOwner, observer)
        viewModel.onStart()
    }

    private fun navigateTo(fragment: Fragment) {
        // Two Loading states in a row both give "QrcRefundLoadingFragment", so the second returns
        // early; a call made before the first commit's runOnCommit still replaces the fragment.
        if (fragmentTag == fragment.javaClass.simpleName) return
        childFragmentManager.beginTransaction()
            .replace(R.id.refund_child_container, fragment)
            .runOnCommit { fragmentTag = fragment.javaClass.simpleName }
            .commit()
    }

    private val observer = Observer<DevModeQrcRefundState> {
        setDevModeState(it)
    }

    private fun onStarting() {
        navigateTo(DevModeQrcRefundSelectionFragment())
    }

    private fun onCompleted(state: DevModeQrcRefundState.Completed) {
        sdkViewModel.finish(successResult(state))
    }
    abstract fun successResult(state: DevModeQrcRefundState.Completed): TorlatroResult

    private fun onFailed(state: DevModeQrcRefundState.Failed) {
        sdkViewModel.finish(failedResult(state))
    }

    abstract fun failedResult(state: DevModeQrcRefundState.Failed): TorlatroResult

    private fun onLoading() {
        navigateTo(QrcRefundLoadingFragment())
    }

    private fun onInvalid() {
        sdkViewModel.finish()
    }

    private fun setDevModeState(state: DevModeQrcRefundState) {
        // Initial is ignored, since the flow only reacts once onStart moves the state on.
        when (state) {
            is DevModeQrcRefundState.Initial -> Unit
            is DevModeQrcRefundState.Selection -> onStarting()
            is DevModeQrcRefundState.Loading -> onLoading()
            is DevModeQrcRefundState.Failed -> onFailed(state)
            is DevModeQrcRefundState.Completed -> onCompleted(state)
            is DevModeQrcRefundState.Invalid -> onInvalid()
        }
    }

    private fun setupToolBar(view: View) {
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.title = getString(R.string.dev_mode_qrc_refund_title)
        toolbar.setNavigationOnClickListener {
            // The toolbar's navigation icon hands back handling to the host activity.
            activity?.onBackPressed()
        }
    }
}
