/*
 * Renders a card reader's update progress during a payment, driven by the shared payment view
 * model's `transactionState`. `onViewCreated` binds the views, decides from the current activity
 * action whether to offer alternate payments, and then starts observing. `onStateChanged` sends
 * the first `ReaderUpdating` to `onStartUpdate` for a full setup and accessibility focus, and
 * later ones to `onInProgress`; failure and reboot states get their own layouts. Each handler sets
 * the image, bar mode and tint, status text and alternate-payment visibility. The `setTint`
 * extension caches the applied colour in a view tag.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.commons.accessibility.announceText
import com.torlatro.sdk.commons.accessibility.getAccessibilityManager
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.State
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.CardAction
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.CardPaymentViewModel
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.ui.getAction
import java.util.concurrent.TimeUnit

internal class UpdatingReaderFragment : PaymentFragment() {
    /**
     * Scoped to the activity, so this fragment reads the same `CardPaymentViewModel` instance as
     * other fragments of that activity.
     */
    private val viewModel by activityViewModels<CardPaymentViewModel>()

    private lateinit var progressBar: ProgressBar
    private lateinit var progressText: TextView
    private lateinit var readerImage: ImageView
    private lateinit var titleText: TextView
    private lateinit var statusText: TextView

    /**
     * Last progress value that caused a full refresh and announcement in `onInProgress`; a repeat
     * of it is skipped.
     */
    private var lastPercentage: Int = 0

    /**
     * Filled in `onViewCreated` from the current action; stays false when that action is neither
     * kind of payment.
     */
    private var hasAlternatePaymentMethods: Boolean = false

    /**
     * The label and the button are always shown or hidden together by every state handler.
     */
    private lateinit var alternatePaymentsLabel: View
    private lateinit var alternatePaymentsButton: View

    // Used as an indicator to finish any initial progress initialization
    private var isUpdateProgressStarted: Boolean = true

    /**
     * A single observer instance is kept so the same object is passed to `observe` in
     * `onViewCreated`.
     */
    private val stateObserver = Observer(::onStateChanged)

    /**
     * Failure layout: an indeterminate bar tinted with the grouped background colour, a hidden
     * percentage and the network-failure subtitle in the error colour.
     */
    private fun onFailed(state: State.UpdateFailed) {
        readerImage.setImageResource(state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color).image)
        progressBar.isIndeterminate = true
        progressBar.progress = 0
        progressBar.setTint(R.color.backgroundGroupedSecondary)
        progressText.visibility = View.INVISIBLE
        statusText.setText(R.string.reader_update_fail_subtitle_network)
        statusText.setTextColor(ContextCompat.getColor(requireContext(), R.color.textError))
        if (hasAlternatePaymentMethods) {
            alternatePaymentsButton.visibility = View.VISIBLE
            alternatePaymentsLabel.visibility = View.VISIBLE
        } else {
            alternatePaymentsButton.visibility = View.GONE
            alternatePaymentsLabel.visibility = View.GONE
        }
    }

    /**
     * Bar and percentage text update on every call, but the layout refresh and announcement run
     * only on new nonzero multiples of five. With `lastPercentage` at 35: progress 37 stops at the
     * modulo check, 40 refreshes and announces, and a second 40 stops at the equality check.
     */
    private fun onInProgress(state: State.ReaderUpdating) {
        progressBar.progress = state.progress
        progressText.text = getString(R.string.percentage, state.progress)

        // This keeps redraws and screen reader announcements to one per five percent instead of
        // one per tick.
        if (state.progress % 5 != 0)
            return

        if (state.progress == lastPercentage || state.progress == 0) {
            return
        }

        lastPercentage = state.progress
        readerImage.setImageResource(state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color).image)
        progressBar.isIndeterminate = false
        progressBar.setTint(R.color.progressIndicator)
        progressText.visibility = View.VISIBLE
        statusText.setText(R.string.reader_update_payment_description)
        statusText.setTextColor(ContextCompat.getColor(requireContext(), R.color.textSecondary))
        if (hasAlternatePaymentMethods) {
            alternatePaymentsButton.visibility = View.VISIBLE
            alternatePaymentsLabel.visibility = View.VISIBLE
        } else {
            alternatePaymentsButton.visibility = View.GONE
            alternatePaymentsLabel.visibility = View.GONE
        }

        // The spoken text matches the visible percentage label.
        announceText(requireContext().getAccessibilityManager(), getString(R.string.percentage, state.progress))
    }

    /**
     * Reboot layout: an indeterminate bar in the progress colour, a hidden percentage and the
     * restarting message.
     */
    private fun onRebooting(state: State.ReaderRebooting) {
        readerImage.setImageResource(state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color).image)
        progressBar.isIndeterminate = true
        progressBar.progress = 0
        progressBar.setTint(R.color.progressIndicator)
        progressText.visibility = View.INVISIBLE
        statusText.setText(R.string.reader_update_reader_restarting)
        statusText.setTextColor(ContextCompat.getColor(requireContext(), R.color.textSecondary))
        if (hasAlternatePaymentMethods) {
            alternatePaymentsButton.visibility = View.VISIBLE
            alternatePaymentsLabel.visibility = View.VISIBLE
        } else {
            alternatePaymentsButton.visibility = View.GONE
            alternatePaymentsLabel.visibility = View.GONE
        }
    }

    /**
     * Applies the full updating layout whatever the first progress value is, and does not set
     * `lastPercentage`, so a later equal multiple of five still refreshes once.
     */
    @SuppressLint("AccessibilityFocus")
    private fun onStartUpdate(state: State.ReaderUpdating) {
        progressBar.progress = state.progress
        progressText.text = getString(R.string.percentage, state.progress)

        readerImage.setImageResource(state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color).image)
        progressBar.isIndeterminate = false
        progressBar.setTint(R.color.progressIndicator)
        progressText.visibility = View.VISIBLE
        statusText.setText(R.string.reader_update_payment_description)
        statusText.setTextColor(ContextCompat.getColor(requireContext(), R.color.textSecondary))
        if (hasAlternatePaymentMethods) {
            alternatePaymentsButton.visibility = View.VISIBLE
            alternatePaymentsLabel.visibility = View.VISIBLE
        } else {
            alternatePaymentsButton.visibility = View.GONE
            alternatePaymentsLabel.visibility = View.GONE
        }

        // Moves screen reader focus to the title so the update screen is read from its heading.
        titleText.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
        titleText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
    }

    /**
     * `isUpdateProgressStarted` flips to false only once per fragment instance, so a
     * `ReaderUpdating` after a failure or reboot goes to `onInProgress`. States not listed here
     * leave the UI unchanged.
     */
    private fun onStateChanged(state: State) {
        when (state) {
            is State.ReaderUpdating -> {
                if (isUpdateProgressStarted) {
                    isUpdateProgressStarted = false
                    onStartUpdate(state)
                } else {
                    onInProgress(state)
                }
            }
            is State.UpdateFailed -> {
                onFailed(state)
            }
            is State.ReaderRebooting -> {
                onRebooting(state)
            }
            else -> {}
        }
    }

    /**
     * The tag holds the colour resource last applied. Repeated calls with the same colour, as
     * `onInProgress` makes every five percent, return at the tag check without touching the
     * drawables. Both the progress and indeterminate drawables get the colour, so switching modes
     * keeps the tint.
     */
    private fun ProgressBar.setTint(colorRes: Int) {
        if (getTag(R.id.progress_bar_tint_color) == colorRes)
            return

        val color = ContextCompat.getColor(context, colorRes)
        val progressDrawable = DrawableCompat.wrap(progressDrawable)
        val indeterminateDrawable = DrawableCompat.wrap(indeterminateDrawable)

        DrawableCompat.setTint(progressDrawable, color)
        DrawableCompat.setTint(indeterminateDrawable, color)

        setTag(R.id.progress_bar_tint_color, colorRes)
    }

    /**
     * The enter transition waits until `onViewCreated` calls `startPostponedEnterTransition`, or
     * one second, whichever comes first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Postpone the enter transition for at most one second
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.payment_fragment_updating_reader, container, false)

    /**
     * The state handlers use the `lateinit` views and `hasAlternatePaymentMethods`, so both are
     * set before the observer is registered.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        readerImage = view.findViewById(R.id.payment_updating_reader_image)
        progressBar = view.findViewById(R.id.payment_updating_progress)
        progressText = view.findViewById(R.id.payment_updating_progress_value)
        titleText = view.findViewById(R.id.payment_updating_title)
        statusText = view.findViewById(R.id.payment_updating_status_text)

        alternatePaymentsLabel = view.findViewById(R.id.payment_updating_hint)
        alternatePaymentsButton = view.findViewById(R.id.payment_updating_alternate_payments)
        // The alternate-payments button and the back button both send `Cancel`; neither has its
        // own handling here.
        alternatePaymentsButton.setOnClickListener {
            viewIntent(ViewIntent.Cancel)
        }

        view.findViewById<View>(R.id.back_button).setOnClickListener {
            viewIntent(ViewIntent.Cancel)
        }

        // Tries an online payment action first, then an offline one; any other action gives null,
        // which makes the flag false.
        val payment: CardAction.CardPayment? = (getAction(requireActivity()) as? CardReaderAction.Payment)
            ?: (getAction(requireActivity()) as? CardReaderAction.OfflinePayment)
        hasAlternatePaymentMethods = payment?.hasAlternatives ?: false

        // Bound to the view lifecycle, so updates stop once the view is destroyed.
        viewModel.transactionState.observe(viewLifecycleOwner, stateObserver)

        startPostponedEnterTransition()
    }

    /**
     * The companion is itself a `() -> UpdatingReaderFragment`, so the class name can be passed
     * where a fragment factory is expected; each call creates a new instance.
     */
    companion object Factory : () -> UpdatingReaderFragment {
        override fun invoke() = UpdatingReaderFragment()
    }
}
