/*
 * Shows the payment-failed screen. The subclass supplies the string resources and the dismiss
 * action, and setState maps a failure reason to a title and an optional subtitle. Views are looked
 * up in onViewCreated, so setState and updateFailedViews must only be called after the view
 * exists, or the lateinit fields throw. After the text is updated, accessibility focus moves to
 * the title once per activity, tracked through a flag in the shared A11yPaymentViewModel.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.commons.accessibility.requestAccessibilityFocus
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason

internal abstract class FailedFragment : Fragment() {
    private lateinit var titleText: TextView

    private lateinit var subTitleText: TextView

    private lateinit var dismissBtn: Button

    abstract val fragmentResources: FailedFragmentResources

    /**
     * Scoped to the activity, so the focus flag outlives this fragment's recreation and is shared
     * with any fragment of the same activity that requests it.
     */
    private val a11yViewModel: A11yPaymentViewModel by activityViewModels()

    abstract fun onDismissButtonClicked()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.qrc_payment_failed_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        titleText = view.findViewById(R.id.qrc_payment_failure_title)
        subTitleText = view.findViewById(R.id.qrc_payment_failure_sub_title)
        dismissBtn = view.findViewById(R.id.qrc_payment_failure_dismiss)
        // The visible label and the spoken description both come from the same string resource.
        dismissBtn.setText(fragmentResources.dismissButton)
        dismissBtn.contentDescription = getString(fragmentResources.dismissButton)
    }

    /**
     * Runs 100 ms later on the title's message queue and returns early if the flag is already set.
     * For example, a second failure shown in the same activity updates the text but does not move
     * focus.
     */
    private fun requestInitialFocus() =
        titleText.postDelayed(
            {
                if (a11yViewModel.isFailedMessageFocused) return@postDelayed
                a11yViewModel.isFailedMessageFocused = true
                titleText.requestAccessibilityFocus()
            },
            100
        )

    /**
     * Only Failed states are handled; any other state leaves the views as they are.
     */
    fun setState(state: QrcPaymentViewState) {
        when (state) {
            is QrcPaymentViewState.Failed -> {
                updateFailedViews(state.reason)
            }
            else -> Unit
        }
    }

    fun updateFailedViews(reason: QrcTransactionFailureReason) {
        // The listener is set here rather than in onViewCreated, so the button does nothing until
        // a failure has been shown.
        dismissBtn.setOnClickListener { onDismissButtonClicked() }
        val isCancelledByMerchant = reason is QrcTransactionFailureReason.CancelledByMerchant
        // Buyer and merchant cancellation share a title, and any reason not listed falls back to
        // the technical error texts.
        val titleRes = when {
            isCancelledByMerchant -> fragmentResources.cancelledTitle
            reason is QrcTransactionFailureReason.CancelledByBuyer -> fragmentResources.cancelledTitle
            reason is QrcTransactionFailureReason.NetworkError -> fragmentResources.noInternetConnectionTitle
            reason is QrcTransactionFailureReason.ProductWithoutDescription -> fragmentResources.productWithoutDescriptionTitle
            reason is QrcTransactionFailureReason.Timeout -> fragmentResources.previouslyTimeoutTitle
            reason is QrcTransactionFailureReason.LocationFetchFailed -> fragmentResources.locationFetchingTitle
            reason is QrcTransactionFailureReason.ActivationNotCompleted -> fragmentResources.onboardingNotCompletedTitle
            else -> fragmentResources.technicalErrorTitle
        }
        // Null means no subtitle: merchant cancellation and location fetch failure show the title
        // alone.
        val subTitleRes = when {
            isCancelledByMerchant -> null
            reason is QrcTransactionFailureReason.CancelledByBuyer -> fragmentResources.cancelledByCustomerBody
            reason is QrcTransactionFailureReason.NetworkError -> fragmentResources.noInternetConnectionSubTitle
            reason is QrcTransactionFailureReason.ProductWithoutDescription -> fragmentResources.productWithoutDescriptionBody
            reason is QrcTransactionFailureReason.Timeout -> fragmentResources.previouslyTimeoutBody
            reason is QrcTransactionFailureReason.LocationFetchFailed -> null
            reason is QrcTransactionFailureReason.ActivationNotCompleted -> fragmentResources.onboardingNotCompletedBody
            else -> fragmentResources.technicalErrorBody
        }

        titleText.visibility = View.VISIBLE
        titleText.setText(titleRes)

        if (subTitleRes != null) {
            subTitleText.setText(subTitleRes)
            subTitleText.visibility = View.VISIBLE
            subTitleText.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        } else {
            // INVISIBLE rather than GONE keeps the subtitle's space in the layout, and marking it
            // unimportant makes accessibility services skip it.
            subTitleText.visibility = View.INVISIBLE
            subTitleText.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        requestInitialFocus()
    }
}
