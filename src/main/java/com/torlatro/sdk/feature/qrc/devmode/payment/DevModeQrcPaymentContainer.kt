package com.torlatro.sdk.feature.qrc.devmode.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.annotation.Keep
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.QrcAction
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.model.QrcPaymentImpl
import com.torlatro.sdk.feature.qrc.model.withReference
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentResult
import com.torlatro.sdk.feature.qrc.ui.payment.toPayPalQrcPaymentFailureReason
import com.torlatro.sdk.ui.TorlatroFragment
import com.torlatro.sdk.ui.TorlatroResult

/**
 * This is used to have as much common logic here as possible, but allow the merchant to
 * override the creation of the result, the payment fragment and the form
 */
@Keep
abstract class DevModeQrcPaymentContainer : TorlatroFragment() {

    /**
     * Resolved on first access and throws if the SDK action is not a QrcPayment. checkoutId,
     * reference and checkout all go through this.
     */
    private val action: QrcAction.QrcPayment by lazy {
        sdkViewModel.action as? QrcAction.QrcPayment
            ?: throw IllegalArgumentException("The Action must be of type QrcPayment")
    }

    /**
     * Id of the checkout
     */
    val checkoutId
        get() = action.checkoutId

    /**
     * Reference of that payment, can be merchant defined
     */
    val reference
        get() = action.reference

    /**
     * The checkout to be paid for
     */
    val checkout
        get() = action.checkout

    /**
     * Activity-scoped, so the factory is only used when no instance exists yet. The checkout and
     * reference of the first creation stay in effect.
     */
    private val viewModel: DevModeQrcPaymentViewModel by activityViewModels {
        DevModeQrcPaymentViewModel.Factory(checkout, reference)
    }

    /**
     * Tag of the last attached fragment
     */
    private var lastTag: String? = null

    /**
     * Called when we navigate based on the buyers interaction
     */
    private fun navigateTo(fragment: Fragment) {
        val tag = fragment::class.java.simpleName
        // Repeated states for the same screen do not replace it again. The match is by simple
        // class name, so a new instance of the same class is dropped too.
        if (lastTag == tag) return
        childFragmentManager
            .beginTransaction()
            .replace(R.id.qrc_root_container, fragment)
            .commit()
        lastTag = tag
    }

    /**
     * Called when we need to return that the payment completed
     */
    open fun onCreateResultCompleted(payment: QrcPayment): TorlatroResult {
        // Only QrcPaymentImpl gets the reference attached, and a null reference becomes an empty
        // string. Other QrcPayment types are returned unchanged.
        val receipt = payment
            .let { if (it is QrcPaymentImpl) it.withReference(reference.orEmpty()) else it }
        return QrcPaymentResult.Completed(receipt)
    }

    /**
     * Called when we need to return that the payment failed
     */
    open fun onCreateResultFailed(reason: QrcTransactionFailureReason): TorlatroResult =
        when (reason) {
            // Both cancellation reasons end as a plain Cancelled result rather than a Failed one.
            QrcTransactionFailureReason.CancelledByBuyer -> TorlatroResult.Cancelled
            QrcTransactionFailureReason.CancelledByMerchant -> TorlatroResult.Cancelled
            else -> QrcPaymentResult.Failed(reason.toPayPalQrcPaymentFailureReason())
        }

    /**
     * Called when we need to show the transaction form
     */
    internal abstract fun onCreatePaymentFragment(): DevModeQrcPaymentFragment

    /**
     * Called when the selection state is reached
     */
    private fun onStarting() {
        navigateTo(onCreatePaymentFragment())
    }

    /**
     * Called when the dev chooser has completed successfully
     */
    private fun onCompleted(state: DevModeQrcPaymentState.Completed) {
        sdkViewModel.finish(onCreateResultCompleted(state.payment))
    }

    /**
     * Called when the dev chooser has failed
     */
    private fun onFailed(state: DevModeQrcPaymentState.Failed) {
        // The failure result is always prepared, but the flow only closes when the state asks for
        // it. Otherwise the container stays open.
        sdkViewModel.prepareResult(onCreateResultFailed(state.reason))

        if (state.finish) {
            sdkViewModel.finish()
        }
    }

    /**
     * Called when the payment state is invalid
     */
    private fun onInvalid() {
        sdkViewModel.finish()
    }

    /**
     * Called when we need to update the UI
     */
    private fun setDevModeState(state: DevModeQrcPaymentState) {
        when (state) {
            is DevModeQrcPaymentState.Initial -> {
            }
            is DevModeQrcPaymentState.Selection -> onStarting()
            is DevModeQrcPaymentState.Failed -> onFailed(state)
            is DevModeQrcPaymentState.Completed -> onCompleted(state)
            is DevModeQrcPaymentState.Invalid -> onInvalid()
            else -> Unit
        }
    }

    /**
     * Called when we need to create an empty layout where children are attached
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater
        .inflate(R.layout.qrc_payment_container, container, false)

    /**
     * Called when the layout is ready and listeners may be attached
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The observer is bound to the view lifecycle, so it is removed when the view is
        // destroyed.
        viewModel.state.observe(viewLifecycleOwner, observer)
        viewModel.onStart()

        requireActivity().onBackPressedDispatcher
            .addCallback(viewLifecycleOwner, enabled = true) {
                viewModel.onBackPressed()
            }
    }

    /**
     * The property is initialized at construction, so it is already set when onViewCreated
     * registers it.
     */
    private val observer: Observer<DevModeQrcPaymentState> = Observer(::setDevModeState)
}
