/*
 * Drives the present-card payment screen: it shows the amount, any instalment option, a prompt
 * that fits the reader's capabilities, and animations for tapping, inserting and reading a card.
 * Each payment state (present card, card presented, app list) refreshes the shared views and then
 * picks an animation. While the postponed enter transition is still running, that animation work
 * is stored in scheduledCardAnimation, and the transition's end listener runs it. Once the
 * transition has finished, the work runs immediately. Animations move the reader image by swapping
 * ConstraintSet connections inside a ChangeBounds transition, and follow-up drawables start only
 * if the fragment is still resumed. stopAnimations tears down every running drawable and any
 * pending deferred work.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import com.torlatro.sdk.commons.util.Log
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import androidx.transition.ChangeBounds
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.torlatro.sdk.commons.accessibility.announceText
import com.torlatro.sdk.commons.accessibility.getAccessibilityManager
import com.torlatro.sdk.commons.accessibility.requestAccessibilityFocus
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.State
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.payment.BatteryStatus
import com.torlatro.sdk.feature.cardreader.payment.CardEntryStatus
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.util.AnimatableRestarter
import com.torlatro.sdk.feature.cardreader.ui.util.formatCurrencyAsOttoAmount
import java.util.concurrent.TimeUnit

/**
 * The tagged logger is created on first use and then reused by this file.
 */
private val Log.Companion.presentCardFragment by lazy {
    Log.get("PresentCardFragment")
}

/**
 * The lateinit views are assigned in onViewCreated and are used by every state handler, so the
 * handlers assume the view exists.
 */
internal class PresentCardFragment :
    PaymentFragment() {
    /**
     * True from onCreate until the enter transition ends; while it is set, state handlers defer
     * their animations into scheduledCardAnimation.
     */
    private var isAnimationScheduled = false
    /**
     * Deferred animation work, invoked once when the enter transition ends. A newer state
     * overwrites it, and stopAnimations clears it.
     */
    private var scheduledCardAnimation: (() -> Unit)? = null

    /**
     * Card animation in the front view (contactless tap). Its view is later reused for the
     * spinning progress drawable.
     */
    private var frontAnimation: AnimatedVectorDrawableCompat? = null
    /**
     * Looping background animation: the contactless pulse or the chip-insert card. It is stopped
     * before the reading progress or a new insert animation begins.
     */
    private var backgroundAnimation: AnimatedVectorDrawableCompat? = null
    private lateinit var viewAmount: OttoTotalAmountComponent
    private lateinit var installmentsOptionView: TextView
    private lateinit var cardPresentType: TextView
    private lateinit var frontAnimationView: ImageView
    private lateinit var backgroundAnimationView: ImageView
    private lateinit var readerImage: ImageView
    private lateinit var groupdConaclessProviders: View
    private lateinit var batteryIcon: ImageView
    private lateinit var accessibilityGroup: View
    private lateinit var readerBackground: ImageView
    private lateinit var readerPreviousBackground: ImageView
    private lateinit var footerContentDescriptionView: View
    private lateinit var readerDeprecationBanner: View
    private lateinit var paymentRoot: ConstraintLayout
    private lateinit var appListDialog: View
    private lateinit var appListOverlay: View
    private lateinit var appListAdapter: AppTypesAdapter
    /**
     * Spinner built by showCardReadingProgress and shown in the front view once the card-presented
     * fade-out completes.
     */
    private var progressDrawable: CircularProgressDrawable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(
            R.layout.payment_fragment_present_card,
            container,
            false
        )
    }

    /**
     * Stops the drawables and drops the deferred work after the view is destroyed, so no callback
     * keeps touching the old views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        stopAnimations()
    }

    /**
     * Background code for this screen, handed to the next screen through the shared base-class
     * mechanism.
     */
    override fun currentReaderBackground(): Int = 4

    @SuppressLint("SwitchIntDef")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        announceText(requireContext().getAccessibilityManager(), getString(R.string.payment_flow_screen_title))
        paymentRoot = view.findViewById(R.id.payment_present_card_root_view)
        readerImage = view.findViewById(R.id.payment_present_card_reader_image)
        viewAmount = view.findViewById(R.id.payment_amount)
        frontAnimationView = view.findViewById(R.id.payment_front_animation)
        backgroundAnimationView = view.findViewById(R.id.payment_background_animation)
        installmentsOptionView = view.findViewById(R.id.payment_installment_option)
        cardPresentType = view.findViewById(R.id.payment_card_present_type_status)
        groupdConaclessProviders = view.findViewById(R.id.payment_group_contacless_payment_providers)
        batteryIcon = view.findViewById(R.id.payment_reader_battery_status)
        accessibilityGroup = view.findViewById(R.id.accessibility_group)
        readerBackground = view.findViewById(R.id.payment_present_card_background)
        readerPreviousBackground = view.findViewById(R.id.payment_reader_previous_background)
        readerDeprecationBanner = view.findViewById(R.id.deprecationBanner)
        readerDeprecationBanner.isVisible = false
        readerDeprecationBanner.setOnClickListener { onReaderDeprecationBannerClick() }
        // Codes without an explicit entry, including 4 (this screen's own code), fall back to the
        // reconnecting circle.
        footerContentDescriptionView = view.findViewById(R.id.payment_footer_content_description_view)
        // Maps the previous screen's background code to its circle drawable
        readerPreviousBackground.setImageDrawable(
            VectorDrawableCompat.create(
                resources,
                when (previousReaderBackground()) {
                    1 -> R.drawable.payment_circle_reconnecting
                    2 -> R.drawable.payment_circle_power_on
                    3 -> R.drawable.payment_circle_tipping
                    5 -> R.drawable.payment_circle_processing
                    else -> R.drawable.payment_circle_reconnecting
                },
                null
            )
        )
        // The back button sends Cancel to the view model rather than popping the fragment
        // directly.
        view.findViewById<View>(R.id.back_button).setOnClickListener { viewIntent(ViewIntent.Cancel) }
        appListDialog = view.findViewById(R.id.apps_list_dialog)
        appListOverlay = view.findViewById(R.id.apps_list_dialog_overlay)
        // The adapter is inner, so its view holders can send SelectApp intents through this
        // fragment.
        appListAdapter = AppTypesAdapter(layoutInflater)
        view.findViewById<RecyclerView>(R.id.card_types_list).run {
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            adapter = appListAdapter
        }
    }

    /**
     * The URL comes from the account-locale translation of R.string.url_reader_deprecated. If no
     * activity can open it, the error is logged instead of crashing.
     */
    private fun onReaderDeprecationBannerClick() {
        val url = InternalDependencyHolder.instance.translations.translate(
            Translations.LocaleSource.Account, R.string.url_reader_deprecated
        )
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Log.presentCardFragment.e("Error, no activity found to handle $url", e)
        }
    }

    /**
     * Registers the end-of-transition hook before postponing, so deferred card animations run once
     * the screen is in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val transition = enterTransition
        if (transition is Transition) {
            transition.addListener(object : TransitionListenerAdapter() {
                override fun onTransitionEnd(transition: Transition) {
                    isAnimationScheduled = false
                    scheduledCardAnimation?.invoke()
                }
            })
        }
        // Marks that state handlers must defer animations until the transition listener clears
        // this flag.
        isAnimationScheduled = true
        // The enter transition waits for a state handler to call startPostponedEnterTransition, or
        // for one second at most.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    /**
     * The card is being read: the app list is hidden, the providers row is hidden, and the reading
     * progress animation is shown.
     */
    override fun onCardPresented(state: State.CardPresented) {

        appListOverlay.isVisible = false
        appListDialog.isVisible = false

        readerImage.setImageResource(state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color).image)
        readerPreviousBackground.isVisible = true
        viewAmount.setOttoAmount(formatCurrencyAsOttoAmount(state.info.currency, state.info.amount))
        setInstallments(state.info)
        setCardRequestMessage(state.cardReaderInfo, state.info)
        groupdConaclessProviders.isInvisible = true

        // During the enter transition only the deferred work is stored, and the transition is
        // released. After it, the previous-background circle is swapped at once to the SCA or
        // present-card circle, and the progress runs immediately.
        if (isAnimationScheduled) {
            readerBackground.setImageDrawable(null)
            scheduledCardAnimation = {
                showBatteryIconIfNeeded(state.cardReaderInfo)
                showCardReadingProgress()
            }
            startPostponedEnterTransition()
        } else {
            scheduledCardAnimation = null
            val animation = if (state.info.cardEntryStatus == CardEntryStatus.ScaChallenge) {
                R.drawable.payment_circle_additional_check_card
            } else {
                R.drawable.payment_circle_present_card
            }
            readerPreviousBackground.setImageDrawable(VectorDrawableCompat.create(resources, animation, null))
            showCardReadingProgress()
            showBatteryIconIfNeeded(state.cardReaderInfo)
        }
    }

    /**
     * The reader asked the cardholder to choose an application. This replaces the front animation
     * and spinner with a list of app names, where each row sends SelectApp with its index.
     */
    override fun onPaymentAppsList(state: State.PaymentAppsList) {
        readerImage.setImageResource(state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color).image)
        readerPreviousBackground.isVisible = true
        frontAnimationView.setImageDrawable(null)
        progressDrawable?.stop()
        viewAmount.setOttoAmount(formatCurrencyAsOttoAmount(state.info.currency, state.info.amount))
        setInstallments(state.info)
        setCardRequestMessage(state.cardReaderInfo, state.info)

        appListOverlay.isVisible = true
        appListDialog.isVisible = true
        // The whole list is replaced, so a full data-set refresh is used.
        appListAdapter.apps = state.apps
        appListAdapter.notifyDataSetChanged()
    }

    /**
     * Waiting for a card: this resets the banner and app list, updates the texts, and shows either
     * the tap or the insert animation.
     */
    override fun onPresentCard(state: State.PresentCard) {
        readerDeprecationBanner.isVisible = false
        appListOverlay.isVisible = false
        appListDialog.isVisible = false

        readerImage.setImageResource(state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color).image)
        readerPreviousBackground.isVisible = true
        viewAmount.setOttoAmount(formatCurrencyAsOttoAmount(state.info.currency, state.info.amount))
        setInstallments(state.info)
        setCardRequestMessage(state.cardReaderInfo, state.info)

        // Contactless is offered only when the reader supports it and the entry status is neither
        // an SCA challenge nor a forced chip read. For example, a contactless reader with
        // PresentChip gives false, so the insert animation plays and the provider logos are
        // hidden.
        val contactless = state.cardReaderInfo.capabilities.hasContactless &&
            state.info.cardEntryStatus != CardEntryStatus.ScaChallenge &&
            state.info.cardEntryStatus != CardEntryStatus.PresentChip

        groupdConaclessProviders.isInvisible = !contactless

        val backgroundRes = if (state.info.cardEntryStatus == CardEntryStatus.ScaChallenge) {
            R.drawable.payment_circle_additional_check_card
        } else {
            R.drawable.payment_circle_present_card
        }

        // An SCA challenge uses the additional-check circle; every other status uses the standard
        // present-card circle.
        readerBackground.setImageDrawable(VectorDrawableCompat.create(resources, backgroundRes, null))
        progressDrawable?.stop()

        // This is the same defer-or-run-now split as onCardPresented. The lambda captures this
        // state's reader info and contactless decision, so the state stored last wins.
        if (isAnimationScheduled) {
            scheduledCardAnimation = {
                showBatteryIconIfNeeded(state.cardReaderInfo)
                if (contactless) {
                    showContactlessAimation(state.cardReaderInfo)
                } else {
                    showInsertCardAnimation(state.cardReaderInfo)
                }
            }
            startPostponedEnterTransition()
        } else {
            showBatteryIconIfNeeded(state.cardReaderInfo)
            if (contactless) {
                showContactlessAimation(state.cardReaderInfo)
            } else {
                showInsertCardAnimation(state.cardReaderInfo)
            }
        }
    }

    /**
     * Chooses the prompt in priority order. SCA comes first, then forced chip, then reader
     * capabilities. For example, a reader with contactless and magstripe and no special status
     * shows payment_tap_or_insert_or_swipe_card.
     */
    private fun setCardRequestMessage(
        readerInfo: SelectedReaderInfo,
        transactionInfo: TransactionInfo
    ) {
        val contactless = readerInfo.capabilities.hasContactless
        val magstripe = readerInfo.capabilities.hasMagstripe

        val message = when {
            transactionInfo.cardEntryStatus == CardEntryStatus.ScaChallenge -> R.string.payment_declined_sca_subtitle
            transactionInfo.cardEntryStatus == CardEntryStatus.PresentChip -> R.string.payment_reader_display_insert_card
            contactless && magstripe -> R.string.payment_tap_or_insert_or_swipe_card
            contactless && !magstripe -> R.string.payment_swipe_or_insert_card_text
            else -> R.string.payment_reader_display_insert_card
        }

        cardPresentType.setText(message)
        // The content description mirrors the visible text, and focus moves to the accessibility
        // group so screen readers read the new prompt.
        cardPresentType.contentDescription = getString(message)
        // An SCA challenge uses the error text style, and all other cases use the regular bold
        // style.
        val textStyle = if (transactionInfo.cardEntryStatus == CardEntryStatus.ScaChallenge) {
            R.style.TextAppearance_Otto_LargeBoldError
        } else {
            R.style.TextAppearance_Otto_LargeBold
        }
        TextViewCompat.setTextAppearance(cardPresentType, textStyle)
        accessibilityGroup.requestAccessibilityFocus()
    }

    /**
     * A null result from formatInstallments hides the option row entirely; any text shows it.
     */
    private fun setInstallments(info: TransactionInfo) {
        val installments = formatInstallments(info)
        if (installments == null) {
            installmentsOptionView.isVisible = false
        } else {
            installmentsOptionView.isVisible = true
            installmentsOptionView.text = installments
        }
    }

    /**
     * Only a low battery shows the icon. It fades in from transparent over
     * payment_enter_animation_duration, and any other status hides it.
     */
    private fun showBatteryIconIfNeeded(info: SelectedReaderInfo) {
        if (info.batteryStatus == BatteryStatus.LowLevel) {
            batteryIcon.alpha = 0f
            batteryIcon.isVisible = true
            val animator = ObjectAnimator.ofFloat(batteryIcon, "alpha", 0f, 1f).apply {
                duration = resources.getInteger(R.integer.payment_enter_animation_duration).toLong()
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Pins the final alpha at fully opaque when the fade ends.
                        batteryIcon.alpha = 1f
                    }
                })
            }
            animator.start()
        } else {
            batteryIcon.isVisible = false
        }
    }

    /**
     * Moves the reader image into the inner area with a ChangeBounds transition. When that ends, a
     * pulse starts behind the reader, the front card animation fades out, and the spinner replaces
     * it.
     */
    private fun showCardReadingProgress() {
        val progressDrawable = CircularProgressDrawable(requireContext())
        progressDrawable.setStrokeWidth(resources.getDimension(R.dimen.card_reading_progress_stroke))
        val color = ResourcesCompat.getColor(resources, R.color.progressIndicator, null)
        progressDrawable.setColorSchemeColors(color)
        // Stored in the field so the fade-out callback and later handlers can start or stop the
        // same spinner.
        this.progressDrawable = progressDrawable
        // Removes the contactless or insert background so it does not loop while the reader moves
        // into place.
        backgroundAnimation?.clearAnimationCallbacks()
        backgroundAnimation?.stop()
        backgroundAnimationView.setImageDrawable(null)
        val set = ConstraintSet()
        set.clone(paymentRoot)
        set.connect(
            R.id.payment_present_card_reader_image,
            ConstraintSet.BOTTOM,
            R.id.payment_image_inner_area_bottom,
            ConstraintSet.TOP,
            0
        )
        set.connect(
            R.id.payment_present_card_reader_image,
            ConstraintSet.TOP,
            R.id.payment_image_inner_area_top,
            ConstraintSet.BOTTOM,
            0
        )
        set.applyTo(paymentRoot)
        val enterTransition = TransitionSet().apply {
            addTransition(ChangeBounds().apply { addTarget(readerImage) })
            duration = resources.getInteger(R.integer.payment_enter_animation_duration).toLong()
            addListener(object : TransitionListenerAdapter() {

                override fun onTransitionEnd(transition: Transition) {
                    // The transition ends asynchronously, so follow-up animations start only if
                    // the fragment is still resumed.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        val pulseAnimation = AnimatedVectorDrawableCompat.create(
                            requireContext(),
                            R.drawable.payment_circle_card_presented_animation
                        )
                        readerBackground.setImageDrawable(pulseAnimation)
                        ObjectAnimator.ofFloat(frontAnimationView, "alpha", 1f, 0f).apply {
                            duration =
                                resources.getInteger(R.integer.payment_enter_animation_duration).toLong()
                            addListener(object : AnimatorListenerAdapter() {

                                override fun onAnimationEnd(animation: Animator) {
                                    // stopAnimations clears both animation views and the deferred
                                    // work before the spinner goes in. The front view's alpha is
                                    // then restored, because the fade left it at 0.
                                    stopAnimations()
                                    frontAnimationView.alpha = 1f
                                    frontAnimationView.setImageDrawable(this@PresentCardFragment.progressDrawable)
                                    this@PresentCardFragment.progressDrawable?.start()
                                }
                            })
                        }.start()
                        pulseAnimation?.start()
                    }
                }
            })
        }
        TransitionManager.beginDelayedTransition(paymentRoot, enterTransition)
    }

    /**
     * Plays the tap card in front and a pulse behind, each with AnimatableRestarter registered on
     * its own view. Unknown colour falls back to the white artwork.
     */
    private fun showContactlessAimation(
        readerInfo: SelectedReaderInfo
    ) {
        val frontResource = when (readerInfo.color) {
            ReaderColor.White -> R.drawable.payment_contactless_card_white_animation

            ReaderColor.Unknown -> R.drawable.payment_contactless_card_white_animation

            ReaderColor.Black -> R.drawable.payment_contactless_card_black_animation

            ReaderColor.Ocean -> R.drawable.payment_contactless_card_ocean_animation
        }

        frontAnimation = AnimatedVectorDrawableCompat.create(requireContext(), frontResource)
        frontAnimationView.setImageDrawable(frontAnimation)
        frontAnimation?.let {
            it.start()
            it.registerAnimationCallback(AnimatableRestarter(frontAnimationView, it))
        }

        backgroundAnimation = AnimatedVectorDrawableCompat
            .create(requireContext(), R.drawable.payment_contactless_pulse_animation)
        backgroundAnimationView.setImageDrawable(backgroundAnimation)
        backgroundAnimation?.let {
            it.registerAnimationCallback(AnimatableRestarter(backgroundAnimationView, it))
            it.start()
        }
    }

    /**
     * Moves the reader image to the outer area, stops the front and background animations, and
     * then shows the colour-matched chip-card animation once the move completes and the fragment
     * is still resumed.
     */
    private fun showInsertCardAnimation(
        readerInfo: SelectedReaderInfo
    ) {
        val animation = when (readerInfo.color) {
            ReaderColor.White -> R.drawable.payment_chip_card_white_animation
            ReaderColor.Unknown -> R.drawable.payment_chip_card_white_animation
            ReaderColor.Black -> R.drawable.payment_chip_card_black_animation
            ReaderColor.Ocean -> R.drawable.payment_chip_card_ocean_animation
        }

        val set = ConstraintSet()
        set.clone(paymentRoot)
        set.connect(
            R.id.payment_present_card_reader_image,
            ConstraintSet.BOTTOM,
            R.id.payment_image_outer_area_center,
            ConstraintSet.TOP,
            0
        )
        set.connect(
            R.id.payment_present_card_reader_image,
            ConstraintSet.TOP,
            R.id.payment_image_outer_area_above_top,
            ConstraintSet.BOTTOM,
            0
        )
        set.applyTo(paymentRoot)
        backgroundAnimation?.clearAnimationCallbacks()
        backgroundAnimation?.stop()
        frontAnimation?.clearAnimationCallbacks()
        frontAnimation?.stop()
        val enterTransition = TransitionSet().apply {
            addTransition(ChangeBounds())

            duration = resources.getInteger(R.integer.payment_enter_animation_duration).toLong()
            addTarget(readerImage)
            addListener(object : TransitionListenerAdapter() {

                override fun onTransitionEnd(transition: Transition) {
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        // The drawable is created only after the transition ends, so the card
                        // animation starts from the reader's final position.
                        backgroundAnimation = AnimatedVectorDrawableCompat.create(requireContext(), animation)
                        backgroundAnimationView.setImageDrawable(backgroundAnimation)
                        backgroundAnimation?.let {
                            it.registerAnimationCallback(AnimatableRestarter(backgroundAnimationView, it))
                            it.start()
                        }
                    }
                }
            })
        }
        TransitionManager.beginDelayedTransition(paymentRoot, enterTransition)
    }

    /**
     * Callbacks are cleared before stopping, so no registered callback reacts to the stop calls.
     * Pending deferred work is also dropped, so a transition that ends later runs nothing.
     */
    private fun stopAnimations() {
        frontAnimation?.clearAnimationCallbacks()
        backgroundAnimation?.clearAnimationCallbacks()
        frontAnimation?.stop()
        backgroundAnimation?.stop()
        progressDrawable?.stop()
        backgroundAnimationView.setImageDrawable(null)
        frontAnimationView.setImageDrawable(null)
        scheduledCardAnimation = null
    }

    /**
     * Also tears down every animation when the base class reports that the fragment is detaching.
     */
    override fun onDetaching() {
        super.onDetaching()
        stopAnimations()
    }

    inner class AppTypesAdapter(private val layoutInflater: LayoutInflater) :
        RecyclerView.Adapter<AppTypeViewHolder>() {

        /**
         * Application names as sent by the view model; the row index is what SelectApp reports
         * back.
         */
        var apps: List<String> = emptyList()

        override fun onBindViewHolder(holder: AppTypeViewHolder, position: Int) {
            val app = apps[position]
            holder.textView.text = app
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppTypeViewHolder {
            val view = layoutInflater.inflate(
                R.layout.payment_item_app, parent, false
            )
            return AppTypeViewHolder(view)
        }

        override fun getItemCount(): Int {
            return apps.count()
        }

        @SuppressLint("NotifyDataSetChanged")
        fun update(apps: List<String>) {
            this.apps = apps
            notifyDataSetChanged()
        }
    }

    /**
     * Each row reports its adapter position at click time as the selected application index.
     */
    inner class AppTypeViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        init {
            view.setOnClickListener { viewIntent(ViewIntent.SelectApp(adapterPosition)) }
        }

        val textView: TextView = view.findViewById(R.id.app_name)

        fun bind(name: String) {
            textView.text = name
        }
    }

    companion object Factory : (() -> PresentCardFragment) {
        override fun invoke(): PresentCardFragment = PresentCardFragment()
    }
}
