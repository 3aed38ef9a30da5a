/*
 * Shows the on-reader "present card" screen. It inflates the layout, looks up its views once in
 * onViewCreated, starts a repeating contactless pulse, and turns cancel and accessibility clicks
 * into view intents for the payment view model. Each PresentCard state then fills in the amount,
 * gratuity, installments, battery icon and status text, unless the accessibility mode changed
 * since the last state; in that case the fragment swaps itself for a fresh instance. Mode
 * selection runs through a bottom sheet whose callbacks this fragment receives and forwards as
 * intents. The enter transition stays postponed until the first drawn state or one second.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import formatting.CurrencyFormatter
import android.graphics.PorterDuff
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
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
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
import com.torlatro.sdk.feature.tipping.ui.utils.applyTheme
import com.torlatro.sdk.feature.tipping.ui.utils.isHighContrast
import com.torlatro.sdk.feature.tipping.ui.utils.obtainColor
import com.torlatro.sdk.feature.tipping.ui.utils.obtainResourceId
import java.util.Currency
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Registered as the bottom sheet's listener in onSelectAccessibilityMode, so the sheet's dismiss
 * and select callbacks land in onDismiss and onDialogSelectAccessibilityMode.
 */
internal class PresentCardFragment : OnReaderPaymentFragment(),
    AccessibilityBottomSheet.AccessibilityBottomSheetListener {
    private var pulseAnimation: Animatable? = null
    private lateinit var animationView: ImageView
    private lateinit var root: ViewGroup
    private lateinit var viewAmount: OttoTotalAmountComponent
    private lateinit var gratuitySubtotal: TextView
    private lateinit var gratuityTip: TextView
    private lateinit var installmentsOptionView: TextView
    private lateinit var lowBatteryIcon: ImageView
    private lateinit var statusText: TextView
    private lateinit var accessibilityButton: View
    private lateinit var cancelButton: View
    private lateinit var footerBarrier: Barrier
    private lateinit var termsFooter: TextView
    private lateinit var methodsIconHeader: ConstraintLayout
    private lateinit var methodsIconFooter: ConstraintLayout
    /**
     * Mode from the previous PresentCard state. It is null until the first state arrives, so the
     * first state never triggers a replacement.
     */
    private var currentAccessibilityMode: AccessibilityMode? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Holds the enter transition until onPresentCard calls startPostponedEnterTransition. The
        // one-second limit lets the screen appear even if no state comes.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ) = inflater.inflate(R.layout.payment_fragment_onreader_present_card, container, false)

    override fun onDestroy() {
        super.onDestroy()
        // Stops the repeating pulse started in onViewCreated.
        pulseAnimation?.stop()
    }

    @Suppress("LongMethod") override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        root = view.findViewById(R.id.payment_pulse_root_view)
        viewAmount = view.findViewById(R.id.payment_pulse_amount)

        gratuitySubtotal = view.findViewById(R.id.payment_pulse_gratuity_subtotal)
        gratuityTip = view.findViewById(R.id.payment_pulse_gratuity_tip)
        installmentsOptionView = view.findViewById(R.id.payment_pulse_installment_option)

        lowBatteryIcon = view.findViewById(R.id.payment_pulse_reader_battery_status)

        statusText = view.findViewById(R.id.payment_pulse_type_status)
        animationView = view.findViewById(R.id.payment_pulse_animation)

        cancelButton = view.findViewById(R.id.payment_pulse_back_button)
        accessibilityButton = view.findViewById(R.id.payment_pulse_accab_btn)

        termsFooter = view.findViewById(R.id.payment_terms)
        methodsIconHeader = view.findViewById(R.id.payment_pulse_methods_header)
        methodsIconFooter = view.findViewById(R.id.payment_pulse_methods_footer)

        footerBarrier = view.findViewById(R.id.payment_pulse_footer_barrier)

        // Kept as an Animatable so onDestroy can stop it.
        pulseAnimation = RepeatableAnimatedVectorDrawable(
            animationView,
            R.drawable.payment_onreader_contactless_pulse_animation,
        )

        // Animation icon apply only tint.
        context?.theme?.let {
            // Falls back to color 0 when the theme lacks the attribute. SRC_ATOP tints only the
            // drawn pixels of the icon.
            val color = it.obtainColor(R.attr.contrast_drawable_tint, 0)
            animationView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
        pulseAnimation?.start()

        val isHighContrast = requireContext().theme.isHighContrast()
        // The amount style is applied only when the theme defines the attribute; otherwise the
        // component keeps its layout style.
        requireContext().theme.obtainResourceId(R.attr.payment_total_amount_style)
            ?.let { style ->
                viewAmount.applyTheme(isHighContrast, style)
            }

        cancelButton.setOnClickListener { viewIntent(PaymentViewModel.ViewIntent.Cancel) }
        // The high-contrast layout has its own back button, and it sends the same Cancel intent.
        view.findViewById<View>(R.id.payment_pulse_back_button_contrast)
            .setOnClickListener { viewIntent(PaymentViewModel.ViewIntent.Cancel) }

        accessibilityButton.setOnClickListener {
            viewIntent(PaymentViewModel.ViewIntent.ShowAvailableAccessibilityModes)
        }

        // Posted so the buttons are laid out before their delegates are built. A view holds a
        // single touchDelegate, so the composite lets the root serve both buttons through one.
        root.post {
            root.touchDelegate = TouchDelegateComposite(
                root,
                cancelButton.accessibleTouchDelegate(),
                accessibilityButton.accessibleTouchDelegate(),
            )
        }

        // Exactly one of the two groups is visible, chosen by the theme's high-contrast flag.
        view.findViewById<View>(R.id.payment_pulse_contrast_group).visibility =
            if (isHighContrast) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.payment_pulse_non_contrast_group).visibility =
            if (isHighContrast) View.GONE else View.VISIBLE

        // -1 acts as a "no value" marker. Only a returned percent moves the bottom guideline;
        // otherwise the layout's own percent stays.
        getGuideLineStartPercentOrDefault(-1f)
            .takeIf { it != -1f }
            ?.let { percent ->
                view.findViewById<Guideline>(R.id.guide_line_outer_area_bottom)
                    .setGuidelinePercent(percent)
            }
    }

    /**
     * If the mode differs from the one last seen, this fragment is replaced in its container by a
     * new instance instead of updating its views. For example, switching into a high-contrast mode
     * rebuilds the whole screen. Otherwise the content is refreshed and the postponed enter
     * transition is released.
     */
    override fun onPresentCard(state: PaymentViewModel.State.PresentCard) {
        val accessibilityMode = state.info.accessibilityMode
        val isHighContrast = state.info.accessibilityMode.isHighContrast()
        if (currentAccessibilityMode != null && accessibilityMode != currentAccessibilityMode) {
            parentFragmentManager.beginTransaction()
                .replace(id, Factory.invoke())
                .commit()
        } else {
            showPresentCard(state.info, state.cardReaderInfo)
            // Hidden in high-contrast mode even when the reader supports accessibility.
            accessibilityButton.visibility =
                if (state.hasAccessibilitySupport && !isHighContrast) View.VISIBLE else View.GONE
            startPostponedEnterTransition()
        }
        // Recorded after both branches, so the next state compares against this one.
        currentAccessibilityMode = accessibilityMode
        adjustTermsAndPaymentMethods(state.info.currency, isHighContrast)
    }

    /**
     * Opens the bottom sheet listing the modes from the state, with this fragment as its listener.
     */
    override fun onSelectAccessibilityMode(state: PaymentViewModel.State.SelectAccessibilityMode) {
        val dialog = AccessibilityBottomSheet.newInstance(state.supportedAccessibilityModes)
        dialog.setListener(this)
        dialog.show(
            parentFragmentManager,
            AccessibilityBottomSheet.TAG,
        )
    }

    /**
     * Bottom sheet callback on dismissal; tells the view model to hide the mode list.
     */
    override fun onDismiss() {
        viewIntent(PaymentViewModel.ViewIntent.HideAvailableAccessibilityModes)
    }

    override fun onDialogSelectAccessibilityMode(mode: AccessibilityModeType) {
        viewIntent(PaymentViewModel.ViewIntent.SelectAccessibilityMode(mode))
    }

    /**
     * Only USD amounts show the terms footer, with the US privacy link filled into its text, and
     * put the method icons in the header. Other currencies put the icons in the footer. In high
     * contrast, the icons are hidden in either place.
     */
    private fun adjustTermsAndPaymentMethods(currency: Currency, isHighContrast: Boolean) {
        val isUsCurrency = currency.currencyCode == "USD"
        if (isUsCurrency) {
            termsFooter.visibility = View.VISIBLE
            termsFooter.text = getString(
                R.string.payment_reader_footer_terms,
                getString(R.string.url_privacy_terms_us),
            )
            methodsIconHeader.visibility = if (isHighContrast) View.GONE else View.VISIBLE
            methodsIconFooter.visibility = View.GONE
        } else {
            methodsIconHeader.visibility = View.GONE
            methodsIconFooter.visibility = if (isHighContrast) View.GONE else View.VISIBLE
        }
    }

    private fun showPresentCard(
        info: TransactionInfo,
        cardReaderInfo: SelectedReaderInfo,
    ) {
        // Chip and SCA challenge statuses skip every update below, so the previous content stays
        // on screen.
        when (info.cardEntryStatus) {
            CardEntryStatus.ScaChallenge, CardEntryStatus.PresentChip -> return
            else -> {
            }
        }

        lowBatteryIcon.setLowBatteryIcon(cardReaderInfo)
        gratuitySubtotal.setGratuity(gratuityTip, info)
        installmentsOptionView.setInstallments(info, ::formatInstallments)
        statusText.setCardRequestMessage(cardReaderInfo, info)
        adjustButtons(root, cancelButton, accessibilityButton, footerBarrier, info)

        // Formats the amount in the transaction currency with the device's default locale, so
        // separators follow the user's settings.
        viewAmount.setOttoAmount(
            CurrencyFormatter.Builder()
                .currency(info.currency)
                .locale(Locale.getDefault())
                .build()
                .format(info.amount),
        )
    }

    /**
     * With a positive gratuity, the cancel and accessibility buttons are re-anchored. Their top
     * constraints are cleared, and their bottoms are tied to the top of the footer barrier with a
     * grid_3x margin. A gratuity of 0, or one that is not a Value, leaves the constraints
     * unchanged. root must be a ConstraintLayout, or the cast throws ClassCastException.
     */
    private fun adjustButtons(
        root: View,
        cancelButton: View,
        accessibilityButton: View,
        barrier: Barrier,
        info: TransactionInfo,
    ) {
        val gratuity = info.gratuity
        val isGratuityPresent = gratuity is GratuityInfo.Value && gratuity.amount > 0L
        if (isGratuityPresent) {
            ConstraintSet().apply {
                val layout = root as ConstraintLayout
                // Cloning copies the current constraints, so applyTo changes only the two buttons.
                clone(layout)
                clear(cancelButton.id, ConstraintSet.TOP)
                clear(accessibilityButton.id, ConstraintSet.TOP)
                val margin = requireContext().resources.getDimensionPixelSize(R.dimen.grid_3x)
                connect(
                    cancelButton.id,
                    ConstraintSet.BOTTOM,
                    barrier.id,
                    ConstraintSet.TOP,
                    margin,
                )
                connect(
                    accessibilityButton.id,
                    ConstraintSet.BOTTOM,
                    barrier.id,
                    ConstraintSet.TOP,
                    margin,
                )
                applyTo(layout)
            }
        }
    }

    /**
     * The companion works as a no-argument factory function; onPresentCard uses it to create its
     * replacement.
     */
    internal companion object Factory : () -> PaymentFragment {
        override fun invoke() = PresentCardFragment()
    }
}
