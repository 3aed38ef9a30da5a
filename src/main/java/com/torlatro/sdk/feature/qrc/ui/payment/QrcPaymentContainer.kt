package com.torlatro.sdk.feature.qrc.ui.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.torlatro.sdk.core.requirements.RequirementsFragment
import com.torlatro.sdk.feature.qrc.QrcAction
import com.torlatro.sdk.feature.qrc.R as QrcResources
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.model.QrcPaymentImpl
import com.torlatro.sdk.feature.qrc.model.withReference
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason
import com.torlatro.sdk.ui.TorlatroFragment
import com.torlatro.sdk.ui.TorlatroResult
import java.util.UUID

/**
 * The view responsible for all the QRC payment flow.
 * This simple view own the complexity of selecting the right [PaymentFragment].
 */
public abstract class QrcPaymentContainer : TorlatroFragment() {

    public companion object {
        public const val REFERENCE_MAX_CHAR_SIZE: Int = 128
    }

    private var lastFragmentTag: String? = null

    /**
     * Cast once on first access. Throws if the action is not a QrcPayment, so checkout, checkoutId
     * and reference fail the same way.
     */
    private val action: QrcAction.QrcPayment by lazy {
        sdkViewModel.action as? QrcAction.QrcPayment
            ?: throw IllegalArgumentException("The Action must be of type QrcPayment")
    }

    /**
     * The current [QrcCheckout] for the [PaymentFragment]
     */
    public val checkout: QrcCheckout
        get() = action.checkout ?: throw IllegalArgumentException("This field is mandatory")

    /**
     * The current checkoutId for the [PaymentFragment]
     */
    public val checkoutId: UUID
        get() = action.checkoutId

    /**
     * The optional reference of the current payment
     */
    public val reference: String?
        get() = action.reference

    /**
     * Use the fabric way to configure the rendering
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(QrcResources.layout.qrc_payment_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Fabric of the current payment page, the sdk will call this method when
     * the [QrcPaymentViewState.Starting] is called.
     */
    public abstract fun onCreatePaymentFragment(): PaymentFragment

    /**
     * Navigates to the provided fragment if it is different from the current one.
     * The navigation is performed in the root container of this fragment.
     *
     * @param fragment The fragment to navigate to.
     */
    public fun navigateTo(fragment: Fragment) {
        // The tag is the class name, so a new instance of the fragment class already shown is
        // dropped rather than swapped in.
        val tag = fragment::class.java.name
        if (lastFragmentTag == tag) return
        lastFragmentTag = tag

        // Replaces whatever sits in the root container. commit() is asynchronous, so the swap
        // happens after this returns.
        childFragmentManager.beginTransaction()
            .replace(QrcResources.id.qrc_root_container, fragment).commit()
    }


    /**
     * Starting, Scanned, InProgress and Authorizing all build a payment fragment. Only the first
     * one is shown, because navigateTo skips the same class. Initial does nothing.
     */
    internal fun setState(state: QrcPaymentViewState) = when (state) {
        is QrcPaymentViewState.Starting -> onStarting()
        is QrcPaymentViewState.Scanned -> onStarting()
        is QrcPaymentViewState.InProgress -> onStarting()
        is QrcPaymentViewState.Failed -> onFailed(state)
        is QrcPaymentViewState.Completed -> onCompleted(state)
        is QrcPaymentViewState.Invalid -> onInvalid()
        is QrcPaymentViewState.Authorizing -> onStarting()
        is QrcPaymentViewState.Initial -> Unit
        is QrcPaymentViewState.Finish -> onFinish()
    }

    private fun onStarting() {
        navigateTo(onCreatePaymentFragment())
    }

    private fun onFailed(state: QrcPaymentViewState.Failed) {
        // The failed result is prepared before finishing or navigating, so finish() closes with
        // it.
        sdkViewModel.prepareResult(onCreateResultFailed(state.reason))
        if (state.finish) {
            sdkViewModel.finish()
        } else if (lastFragmentTag == RequirementsFragment::class.java.name)
            navigateTo(onCreatePaymentFragment())
    }

    private fun onInvalid() {
        sdkViewModel.finish()
    }

    private fun onCompleted(state: QrcPaymentViewState.Completed) {
        // Completion only prepares the result. Closing waits for the Finish state.
        sdkViewModel.prepareResult(onCreateResultCompleted(state.payment))
    }

    private fun onFinish() {
        sdkViewModel.finish()
    }


    /**
     * Fabric of the current payment of the [QrcPaymentResult.Completed] result
     */
    public open fun onCreateResultCompleted(payment: QrcPayment): TorlatroResult = QrcPaymentResult.Completed(
        when (payment) {
            is QrcPaymentImpl -> payment.withReference(reference ?: "")
            else -> payment
        }
    )

    /**
     * Fabric of the current payment of the [QrcPaymentResult.Failed] result
     */
    public open fun onCreateResultFailed(reason: QrcTransactionFailureReason): TorlatroResult =
        when (reason) {
            // Cancellations must be handled here. toPayPalQrcPaymentFailureReason throws
            // AssertionError for them.
            QrcTransactionFailureReason.CancelledByBuyer -> TorlatroResult.Cancelled
            QrcTransactionFailureReason.CancelledByMerchant -> TorlatroResult.Cancelled
            else -> QrcPaymentResult.Failed(reason.toPayPalQrcPaymentFailureReason())
        }
}
