/*
 * Shows the on-reader "insert card" screen: the animation, the formatted amount, any tip
 * breakdown, installments, reader battery and status text, plus cancel and accessibility controls.
 * onViewCreated binds the views once, starts the looping animation and picks the high-contrast or
 * normal control group from the theme. The state callbacks onPresentCard and onCardPresented then
 * fill the views through showPresentCard, and each releases the enter transition that onCreate
 * postponed. The accessibility flow is a round trip: the button sends
 * ShowAvailableAccessibilityModes, onSelectAccessibilityMode opens a bottom sheet with this
 * fragment as listener, and the choice or dismissal goes back as view intents.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import formatting.CurrencyFormatter
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import androidx.core.view.isVisible
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.State
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.payment.AccessibilityMode
import com.torlatro.sdk.feature.cardreader.payment.CardEntryStatus
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.util.RepeatableAnimatedVectorDrawable
import com.torlatro.sdk.feature.cardreader.ui.util.TouchDelegateComposite
import com.torlatro.sdk.feature.cardreader.ui.util.accessibleTouchDelegate
import com.torlatro.sdk.feature.tipping.ui.AccessibilityBottomSheet
import com.torlatro.sdk.feature.tipping.ui.AccessibilityBottomSheet.AccessibilityBottomSheetListener
import com.torlatro.sdk.feature.tipping.ui.utils.applyTheme
import com.torlatro.sdk.feature.tipping.ui.utils.isHighContrast
import com.torlatro.sdk.feature.tipping.ui.utils.obtainResourceId
import java.util.Currency
import java.util.Locale
import java.util.concurrent.TimeUnit

class InsertFragment : OnReaderPaymentFragment(), AccessibilityBottomSheetListener {

    private lateinit var animationView: ImageView
    private lateinit var viewAmount: OttoTotalAmountComponent
    private lateinit var gratuitySubtotal: TextView
    private lateinit var gratuityTip: TextView
    private lateinit var installmentsOptionView: TextView
    private lateinit var lowBatteryIcon: ImageView
    private lateinit var statusText: TextView
    private lateinit var cancelButton: View
    private lateinit var accessibilityButton: View
    private lateinit var root: ViewGroup
    private lateinit var termsFooter: TextView
    private lateinit var methodsIconHeader: ConstraintLayout
    private lateinit var methodsIconFooter: ConstraintLayout
    private lateinit var footerBarrier: Barrier
    /**
     * Null when the theme does not resolve contrast_drawable_insert_card; start and stop are then
     * skipped.
     */
    private var insertAnimation: Animatable? = null
    /**
     * Last mode rendered by onPresentCard. It stays null until the first PresentCard state, so the
     * first state is always drawn in place.
     */
    private var currentAccessibilityMode: AccessibilityMode? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.payment_fragment_onreader_insert, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        root = view.findViewById(R.id.payment_insert_root_view)
        viewAmount = view.findViewById(R.id.payment_insert_amount)
        gratuitySubtotal = view.findViewById(R.id.payment_insert_gratuity_subtotal)
        gratuityTip = view.findViewById(R.id.payment_insert_gratuity_tip)
        installmentsOptionView = view.findViewById(R.id.payment_insert_installment_option)
        lowBatteryIcon = view.findViewById(R.id.payment_insert_reader_battery_status)
        statusText = view.findViewById(R.id.payment_insert_type_status)
        animationView = view.findViewById(R.id.payment_insert_animation)
        cancelButton = view.findViewById(R.id.payment_insert_back_button)
        accessibilityButton = view.findViewById(R.id.payment_insert_accab_btn)
        termsFooter = view.findViewById(R.id.payment_terms)
        methodsIconHeader = view.findViewById(R.id.payment_insert_methods_header)
        methodsIconFooter = view.findViewById(R.id.payment_insert_methods_footer)
        footerBarrier = view.findViewById(R.id.payment_insert_footer_barrier)

        // The animation drawable comes from a theme attribute, so the contrast theme can supply
        // its own artwork.
        requireContext().theme.obtainResourceId(R.attr.contrast_drawable_insert_card)?.let {
            insertAnimation = RepeatableAnimatedVectorDrawable(
                animationView,
                it
            )
        }
        insertAnimation?.start()
        val contrastCompatible = requireContext().theme.isHighContrast()
        // The amount style is applied only if the theme defines payment_total_amount_style;
        // otherwise the component keeps its layout style.
        requireContext().theme.obtainResourceId(R.attr.payment_total_amount_style)?.apply {
            viewAmount.applyTheme(contrastCompatible, this)
        }
        // There are two back buttons, one in the contrast group and one in the normal group. Only
        // one group is visible, so both need the same handler.
        cancelButton.setOnClickListener { activity?.onBackPressed() }
        view.findViewById<View>(R.id.payment_insert_back_button_contrast).setOnClickListener {
            activity?.onBackPressed()
        }
        view.findViewById<View>(R.id.payment_insert_contrast_group).isVisible = contrastCompatible
        view.findViewById<View>(R.id.payment_insert_non_contrast_group).isVisible =
            !contrastCompatible
        accessibilityButton.setOnClickListener {
            viewIntent(ViewIntent.ShowAvailableAccessibilityModes)
        }
        // Deferred with post so the hit areas are computed after the buttons are laid out. A view
        // holds a single TouchDelegate, so both enlarged areas are combined into one composite on
        // the root.
        root.post {
            val cancelButtonDelegate = cancelButton.accessibleTouchDelegate()
            val accessibilityButtonDelegate = accessibilityButton.accessibleTouchDelegate()
            root.touchDelegate = TouchDelegateComposite(
                root,
                cancelButtonDelegate, accessibilityButtonDelegate
            )
        }

        // -1f is a sentinel for "no value". The guideline keeps its layout percent unless the base
        // class returns something else, for example 0.7f.
        getGuideLineStartPercentOrDefault(-1f).takeIf { it != -1f }?.let {
            view.findViewById<Guideline>(R.id.guide_line_outer_area_bottom)
                .setGuidelinePercent(it)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the start in onViewCreated, so the repeating animation stops when its view
        // goes away.
        insertAnimation?.stop()
    }

    override fun onCardPresented(state: State.CardPresented) {
        showPresentCard(state.info, state.cardReaderInfo)
        startPostponedEnterTransition()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The enter transition waits up to one second for the first card state; the state
        // callbacks call startPostponedEnterTransition earlier if that state arrives sooner.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onDialogSelectAccessibilityMode(accessibilityMode: AccessibilityModeType) {
        viewIntent(ViewIntent.SelectAccessibilityMode(accessibilityMode))
    }

    override fun onDismiss() {
        viewIntent(ViewIntent.HideAvailableAccessibilityModes)
    }

    override fun onPresentCard(state: State.PresentCard) {
        val currentMode = state.info.accessibilityMode
        val isContrast = state.info.accessibilityMode.isHighContrast()
        // When the accessibility mode changes after something was already drawn, this fragment
        // replaces itself in its own container with a new instance, so onViewCreated runs again
        // against the new mode. For example, switching from standard to high contrast rebuilds the
        // screen instead of patching it.
        if (currentAccessibilityMode != null && currentMode != currentAccessibilityMode) {
            parentFragmentManager.beginTransaction()
                .replace(this.id, InsertFragment())
                .commit()
        } else {
            showPresentCard(state.info, state.cardReaderInfo)
            // The accessibility button is shown only when the reader supports it and high contrast
            // is not already active.
            accessibilityButton.isVisible = state.hasAccessibilitySupport && !isContrast
            startPostponedEnterTransition()
        }
        // Runs on both branches, so the next state is compared with the mode just received.
        currentAccessibilityMode = currentMode
        // Also runs in the replace branch, where it still updates this outgoing fragment's views.
        adjustTermsAndPaymentMethods(state.info.currency, isContrast)
    }

    override fun onSelectAccessibilityMode(state: State.SelectAccessibilityMode) {
        val sheet =
            AccessibilityBottomSheet.newInstance(state.supportedAccessibilityModes)
        // This fragment is the listener, so the sheet's choice arrives in
        // onDialogSelectAccessibilityMode and a dismissal arrives in onDismiss.
        sheet.setListener(this)
        sheet.show(parentFragmentManager, AccessibilityBottomSheet.TAG)
    }

    @Suppress("MagicNumber")
    private fun showPresentCard(transactionInfo: TransactionInfo, cardReaderInfo: SelectedReaderInfo?) {
        // The views change only for PresentChip and ScaChallenge; any other status leaves the last
        // rendered content on screen.
        if (transactionInfo.cardEntryStatus == CardEntryStatus.PresentChip ||
            transactionInfo.cardEntryStatus == CardEntryStatus.ScaChallenge
        ) {
            lowBatteryIcon.setLowBatteryIcon(cardReaderInfo)
            gratuitySubtotal.setGratuity(gratuityTip, transactionInfo)
            installmentsOptionView.setInstallments(transactionInfo, ::formatInstallments)
            statusText.setCardRequestMessage(cardReaderInfo, transactionInfo)
            adjustButtons(root, cancelButton, accessibilityButton, footerBarrier, transactionInfo)
            // The amount is formatted in the transaction currency using the device's default
            // locale.
            viewAmount.setOttoAmount(
                CurrencyFormatter.Builder()
                    .currency(transactionInfo.currency)
                    .locale(Locale.getDefault())
                    .build()
                    .format(transactionInfo.amount),
            )
        }
    }

    private fun adjustButtons(
        root: View,
        cancelButton: View,
        accbButton: View,
        footerBarrier: Barrier,
        transactionInfo: TransactionInfo
    ) {
        // Moves the buttons only when there is a positive tip (a GratuityInfo.Value with amount >
        // 0). A zero, null or non-Value gratuity leaves the layout unchanged.
        if ((transactionInfo.gratuity as? GratuityInfo.Value)?.amount?.let { it > 0 } == true) {
            val cs = ConstraintSet()
            // Cloning the current constraints and clearing only the top anchors keeps each
            // button's other constraints. Repeating the call gives the same layout.
            cs.clone(root as ConstraintLayout)
            cs.clear(cancelButton.id, ConstraintSet.TOP)
            cs.clear(accbButton.id, ConstraintSet.TOP)
            // The grid_3x dimension becomes the gap between each button's bottom and the top of
            // the footer barrier.
            val dimensionPixelSize =
                requireContext().resources.getDimensionPixelSize(R.dimen.grid_3x)
            cs.connect(
                cancelButton.id,
                ConstraintSet.BOTTOM,
                footerBarrier.id,
                ConstraintSet.TOP,
                dimensionPixelSize
            )
            cs.connect(
                accbButton.id,
                ConstraintSet.BOTTOM,
                footerBarrier.id,
                ConstraintSet.TOP,
                dimensionPixelSize
            )
            cs.applyTo(root)
        }
    }

    private fun adjustTermsAndPaymentMethods(currency: Currency, isContrast: Boolean) {
        // For USD, the terms footer with the US privacy link is shown and the payment-method icons
        // go in the header. For any other currency, the icons go in the footer and the terms
        // footer keeps its layout visibility. In either case, the icons are hidden in high
        // contrast.
        val isUsd = currency.currencyCode == "USD"
        if (isUsd) {
            termsFooter.isVisible = true
            termsFooter.text = getString(
                R.string.payment_reader_footer_terms,
                getString(R.string.url_privacy_terms_us)
            )
            methodsIconHeader.isVisible = !isContrast
            methodsIconFooter.isVisible = false
        } else {
            methodsIconHeader.isVisible = false
            methodsIconFooter.isVisible = !isContrast
        }
    }

    /**
     * The companion object is itself a () -> PaymentFragment, so the class name can be passed
     * wherever a fragment factory is expected.
     */
    companion object Factory : () -> PaymentFragment {
        override fun invoke(): PaymentFragment = InsertFragment()
    }
}
