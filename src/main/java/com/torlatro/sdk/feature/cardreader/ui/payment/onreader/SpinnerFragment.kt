/*
 * Drives the on-reader payment screen, which shows two status lines and a dialog listing payment
 * apps to pick from, and switches views as each payment state arrives through the On… callbacks.
 * The fragment postpones its enter transition for up to one second, and the state handlers release
 * it. The enter-transition listener and enterTransitionPostponed together decide whether the app
 * dialog appears at once or when that transition ends. On the connecting state the root stays
 * hidden, and a main-looper message reveals it with an inflated transition two seconds later, only
 * once. Tapping an app reports its list position back as a view intent.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Fade
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.payment.AccessibilityMode
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.transition.SlideIn
import java.util.concurrent.TimeUnit

internal class SpinnerFragment : OnReaderPaymentFragment() {
    /**
     * One-shot reveal action, run by handler and then set to null; while it is non-null,
     * prepareConnectingToReader still arms the delayed reveal.
     */
    private var postponedTransition: (() -> Unit)? = {
        showConnectingToReader()
    }
    /**
     * Stays true until the enter transition ends; onPaymentAppsList reads it to choose between
     * showing the app dialog now or leaving that to the transition listener.
     */
    private var enterTransitionPostponed = true

    private lateinit var root: ConstraintLayout
    private lateinit var statusText: TextView
    private lateinit var statusSubtitleText: TextView

    private lateinit var appListDialog: View
    private lateinit var appListOverlayBackground: View
    private lateinit var appListOverlaySpeech: View
    private lateinit var appListAdapter: AppTypesAdapter
    private lateinit var appListDialogCancel: View

    private lateinit var accessibilityHelper: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.payment_fragment_onreader_spinner, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        root = view.findViewById(R.id.payment_spinner_card_root_view)
        statusText = view.findViewById(R.id.payment_spinner_type_status)
        statusSubtitleText = view.findViewById(R.id.payment_spinner_type_status_subtitle)
        statusText.setText(R.string.please_wait)
        // Kept hidden until a state handler or the delayed connecting reveal makes it visible.
        root.visibility = View.INVISIBLE

        appListDialog = view.findViewById(R.id.apps_list_dialog)
        appListOverlayBackground = view.findViewById(R.id.apps_list_dialog_overlay_background)
        appListOverlaySpeech = view.findViewById(R.id.apps_list_dialog_overlay_speech)
        appListDialogCancel = view.findViewById(R.id.apps_list_cancel)
        accessibilityHelper = view.findViewById(R.id.apps_list_accessibility_layer)
        appListAdapter = AppTypesAdapter(layoutInflater)

        // Hands cancellation to the activity's back handling; nothing happens once the fragment is
        // detached.
        appListDialogCancel.setOnClickListener { activity?.onBackPressed() }
        view.findViewById<RecyclerView>(R.id.card_types_list)
            .apply {
                layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
                adapter = appListAdapter
            }
        

        // -1 serves as the "no value" sentinel, so the guideline keeps its layout position unless
        // another percentage comes back; for example, 0.7 moves it to 70% of the parent.
        getGuideLineStartPercentOrDefault(-1.0f)
            .takeIf { it != -1f }
            ?.also { percentage ->
                view.findViewById<Guideline>(R.id.guide_line_outer_area_bottom)
                    .setGuidelinePercent(percentage)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The listener is added here, before the view exists, but it only reaches the lateinit
        // views when the transition ends, after onViewCreated has set them.
        super.onCreate(savedInstanceState)
        (enterTransition as? Transition)?.addListener(
            object : TransitionListenerAdapter() {
                override fun onTransitionEnd(transition: Transition) {
                    // Shows the dialog only if apps were delivered while the transition ran and
                    // the fragment is not being removed; an empty list leaves it hidden.
                    if (appListAdapter.apps.isNotEmpty() && !isRemoving) {
                        appListDialog.visibility = View.VISIBLE
                        appListOverlayBackground.visibility = View.VISIBLE
                        appListOverlaySpeech.visibility = View.VISIBLE
                    }
                    enterTransitionPostponed = false
                }
            }
        )
        
        // The entrance waits until a state handler calls startPostponedEnterTransition or one
        // second passes, whichever comes first.
        postponeEnterTransition(1L, TimeUnit.SECONDS)
    }

    override fun onConnectingToReader(state: PaymentViewModel.State.ConnectingToReader) {
        prepareConnectingToReader()
    }

    override fun onPinEntrance(state: PaymentViewModel.State.PinEntrance) {
        root.visibility = View.VISIBLE
        statusText.visibility = View.INVISIBLE
        statusSubtitleText.visibility = View.INVISIBLE

        appListDialog.visibility = View.GONE
        appListOverlayBackground.visibility = View.GONE
        appListOverlaySpeech.visibility = View.GONE
        accessibilityHelper.visibility = View.GONE
        // Clearing the list also keeps the transition listener from reopening the dialog later.
        appListAdapter.update(listOf())

        startPostponedEnterTransition()
    }

    override fun onPaymentAppsList(state: PaymentViewModel.State.PaymentAppsList) {
        root.visibility = View.VISIBLE

        statusText.visibility = View.INVISIBLE
        statusSubtitleText.visibility = View.INVISIBLE
        statusText.setText(R.string.please_wait_no_dots)
        statusSubtitleText.setText(R.string.processing_payment)

        appListAdapter.update(state.apps)

        // The accessibility layer is shown only when the accessibility mode is a SpeechMode; null
        // or any other mode hides it.
        accessibilityHelper.visibility = if ((state.info.accessibilityMode as? AccessibilityMode.SpeechMode) == null) {
            View.GONE
        } else {
            View.VISIBLE
        }

        startPostponedEnterTransition()

        // If the transition has already ended, its listener will not fire again, so the dialog is
        // shown here; otherwise the listener shows it when the transition finishes.
        if (!enterTransitionPostponed) {
            appListDialog.visibility = View.VISIBLE
            appListOverlayBackground.visibility = View.VISIBLE
            appListOverlaySpeech.visibility = View.VISIBLE
        }
    }

    override fun onCardPresented(state: PaymentViewModel.State.CardPresented) {
        root.visibility = View.VISIBLE

        statusText.visibility = View.INVISIBLE
        statusSubtitleText.visibility = View.INVISIBLE
        statusText.setText(R.string.please_wait_no_dots)
        statusSubtitleText.setText(R.string.processing_payment)

        appListDialog.visibility = View.GONE
        appListOverlayBackground.visibility = View.GONE
        appListOverlaySpeech.visibility = View.GONE

        accessibilityHelper.visibility = View.GONE
        appListAdapter.update(listOf())

        startPostponedEnterTransition()
    }

    override fun onAuthorizing(state: PaymentViewModel.State.Authorizing) {
        root.visibility = View.VISIBLE

        statusText.setText(R.string.please_wait_no_dots)
        statusSubtitleText.setText(R.string.processing_payment)
        // The lines animate in only when an earlier state hid them, such as card presented or the
        // app list; after the connecting state they are already visible and just change text.
        if (statusText.visibility == View.INVISIBLE) {
            val transitionSet = createStatusSubtitleTransition()

            // Starting the delayed transition before the visibility changes lets it capture both
            // states and play the slide and fade.
            TransitionManager.beginDelayedTransition(root, transitionSet)

            statusText.visibility = View.VISIBLE
            statusSubtitleText.visibility = View.VISIBLE
        }
        

        appListDialog.visibility = View.GONE
        appListOverlayBackground.visibility = View.GONE
        appListOverlaySpeech.visibility = View.GONE

        appListAdapter.update(listOf())
        accessibilityHelper.visibility = View.GONE

        startPostponedEnterTransition()
    }

    /**
     * The set plays the slide and the fade on both status lines at once, which is TransitionSet's
     * default ordering; the slide distance comes from a dimension resource.
     */
    private fun createStatusSubtitleTransition() = TransitionSet().apply {
        addTransition(
            SlideIn().apply {
                addTarget(statusSubtitleText)
                addTarget(statusText)
                setDelta(resources.getDimension(R.dimen.payment_onreader_transition_translate_offset))
            }
        )

        addTransition(
            Fade().apply {
                mode = Fade.MODE_IN
                addTarget(statusText)
                addTarget(statusSubtitleText)
            }
        )
    }

    private fun prepareConnectingToReader() {
        // After the reveal has run once, repeated connecting states do nothing here.
        if (postponedTransition != null) {
            root.visibility = View.INVISIBLE
            statusText.visibility = View.VISIBLE
            statusSubtitleText.visibility = View.VISIBLE

            statusText.setText(R.string.please_wait_no_dots)
            statusSubtitleText.setText(R.string.payment_configuring_reader)

            startPostponedEnterTransition()

            // Only one reveal message is queued, so a second connecting state inside the two
            // seconds does not push the reveal back.
            if (!handler.hasMessages(0)) {
                handler.sendEmptyMessageDelayed(0, 2000)
            }
        }
    }

    /**
     * Every message runs the pending reveal at most once, because the action is cleared right
     * after it is invoked; returning true marks the message as handled.
     */
    private val handler = Handler(Looper.getMainLooper()) {
        postponedTransition?.invoke()
        postponedTransition = null
        true
    }

    /**
     * Skipped when the fragment has no context or is being removed, so a reveal that fires late
     * cannot touch a screen that is going away.
     */
    @Suppress("UNUSED") 
    internal fun showConnectingToReader() {
        context
            ?.takeUnless { isRemoving }
            ?.apply {
                // The transition is inflated from resources for the first appearance of the root.
                val transition = TransitionInflater.from(this).inflateTransition(R.transition.payment_onreader_spinner_enter_default)
                root.visibility = View.VISIBLE
                TransitionManager.beginDelayedTransition(root, transition)
            }
    }

    /**
     * Holds the app names in display order; a list position is what gets reported when an app is
     * tapped.
     */
    private inner class AppTypesAdapter(val layoutInflater: LayoutInflater) : RecyclerView.Adapter<AppTypeViewHolder>() {
        var apps: List<String> = listOf()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppTypeViewHolder {
            val view = layoutInflater.inflate(R.layout.payment_dialog_item_app, parent, false)
            return AppTypeViewHolder(view)
        }

        override fun getItemCount(): Int = apps.size

        override fun onBindViewHolder(holder: AppTypeViewHolder, position: Int) = holder.bind(apps[position])

        fun isEmpty() = apps.isEmpty()

        /**
         * Replaces the whole list and rebinds every row; an empty list clears the dialog's
         * contents.
         */
        fun update(apps: List<String>) {
            this.apps = apps
            notifyDataSetChanged()
        }
    }

    private inner class AppTypeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textView: TextView = view.findViewById(R.id.app_name)
        

        init {
            // Sends the row's current adapter position, which is the index into apps as last
            // bound, rather than the name.
            view.setOnClickListener { viewIntent(PaymentViewModel.ViewIntent.SelectApp(adapterPosition)) }
        }

        fun bind(name: String) {
            textView.text = name
            // The name doubles as the row's content description so screen readers announce it.
            itemView.contentDescription = name
        }
    }

    /**
     * Because the companion implements () -> PaymentFragment, it can be passed wherever a fragment
     * factory function is expected; each call creates a new instance.
     */
    companion object Factory : () -> PaymentFragment {
        override fun invoke(): PaymentFragment = SpinnerFragment()
    }
}
