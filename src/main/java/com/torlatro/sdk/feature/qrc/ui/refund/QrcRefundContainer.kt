/*
 * Hosts a QR code refund flow. It takes the QrcRefund action and the HTTP client from the shared
 * SDK view model and builds an activity-scoped refund view model from them. It then swaps child
 * fragments as that model's state changes. Observation begins before the refund is started, so no
 * state emitted by onStart is missed. Terminal states pass a result, built by the subclass, to
 * sdkViewModel.finish.
 */
package com.torlatro.sdk.feature.qrc.ui.refund

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.core.error.TorlatroThrowable
import com.torlatro.sdk.feature.qrc.HttpClientFeature
import com.torlatro.sdk.feature.qrc.QrcAction
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.feature.qrc.refund.RefundType
import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefundViewModel.State
import com.torlatro.sdk.ui.TorlatroFragment
import com.torlatro.sdk.ui.TorlatroResult

abstract class QrcRefundContainer : TorlatroFragment() {

    /**
     * Scoped to the activity, so the same instance, and any refund in progress, outlives this
     * fragment's recreation. The factory lambda runs only when no instance exists yet.
     */
    private val viewModel: QrcRefundViewModel by activityViewModels {
        QrcRefundViewModel.Factory(
            this,
            action.checkoutId,
            refundType,
            action.type,
            action.paymentReference,
            action.refundReference,
            httpClient
        )
    }

    /**
     * Throws IllegalArgumentException as soon as it is first read if the SDK was launched with any
     * other action type.
     */
    private val action by lazy {
        sdkViewModel.action as? QrcAction.QrcRefund
            ?: throw IllegalArgumentException("The Action must be of type QrcRefund")
    }

    private val httpClient by lazy {
        // Looking up the feature may throw a TorlatroThrowable. That is rethrown as an
        // IllegalArgumentException, and the original cause is dropped.
        try {
            @Suppress("ThrowableNotThrown")
            (sdkViewModel.feature as HttpClientFeature).httpClient
        } catch (throwable: TorlatroThrowable) {
            throw IllegalArgumentException("The feature can't be found")
        }
    }

    /**
     * Recomputed on every read. An amount below 1, such as 0 or -5, gives a full refund, while 250
     * gives Partial(250).
     */
    private val refundType
        get() = when {
            action.amount < 1 -> RefundType.Full
            else -> RefundType.Partial(action.amount)
        }

    /**
     * Simple class name of the child fragment last committed. It is set only once the transaction
     * has run.
     */
    private var fragmentTag: String? = null

    /**
     * Kept in a field so one Observer instance is registered, bound to setState.
     */
    private val observer = Observer(::setState)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.qrc_refund_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.getState().observe(viewLifecycleOwner, observer)
        // A recreated fragment finds the refund of the activity-scoped view model already running.
        if (savedInstanceState == null) {
            viewModel.onStart(
                refundType = refundType,
                paymentReference = action.paymentReference,
                refundReference = action.refundReference
            )
        }
    }

    private fun setState(state: State) {
        when (state) {
            is State.Initial -> {
                // Nothing to do!
            }
            is State.Loading,
            is State.Refunding -> {
                // Loading followed by Refunding maps to the same fragment class, so navigateTo
                // skips the second replace and the spinner keeps running.
                navigateTo(QrcRefundLoadingFragment())
            }

            is State.Ready -> {
                navigateTo(QrcRefundFragment())
            }

            is State.Success -> onSuccess(state)
            is State.Failed -> onFailed(state)
            is State.Invalid -> sdkViewModel.finish()
        }
    }

    private fun navigateTo(fragment: Fragment) {
        // Compares class names, so a new instance of the fragment already on screen is dropped and
        // not committed.
        if (fragmentTag == fragment::class.java.simpleName) return
        childFragmentManager.beginTransaction()
            .replace(R.id.qrc_root_container, fragment)
            .runOnCommit { fragmentTag = fragment::class.java.simpleName }
            .commit()
    }

    private fun onFailed(state: State.Failed) {
        // Ends the SDK flow with the failure result that the concrete subclass builds.
        sdkViewModel.finish(failedResult(state))
    }

    internal abstract fun failedResult(state: State.Failed): TorlatroResult

    private fun onSuccess(state: State.Success) {
        // Ends the SDK flow with the success result that the concrete subclass builds.
        sdkViewModel.finish(successResult(state))
    }

    internal abstract fun successResult(state: State.Success): TorlatroResult
}
