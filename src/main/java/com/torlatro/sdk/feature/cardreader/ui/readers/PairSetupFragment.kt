/*
 * Shows a two-step pairing guide for a card reader, switching one container between a power-on
 * scene and a pairing-mode scene as the shared view model emits states. onViewCreated looks up the
 * views, builds both scenes, loads the animated drawables and then starts observing state. Each
 * state handler tags the reader image for the shared-element transition, starts its own step's
 * animations while stopping and hiding the other step's, and moves the container to its scene. The
 * postponed enter transition is released once the reader image has been set, or after one second
 * at most; any model other than DatecsV1 throws.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.animation.Animator
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionManager
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.AnimatorInflaterCompat
import com.torlatro.sdk.commons.accessibility.requestAccessibilityFocus
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State.ShowPairingModeInstructions
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State.ShowPowerOnInstructions
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.R
import java.util.concurrent.TimeUnit

class PairSetupFragment : Fragment(), TransitionController {

    /**
     * Transition names given to readerImage, one per model shown; being a set, repeated states for
     * the same model add no duplicates.
     */
    override val sharedElementTags: MutableSet<String> = mutableSetOf()

    /**
     * Scoped to the activity, so this fragment reads the same state as other screens of that
     * activity.
     */
    private val viewModel by activityViewModels<CardReadersViewModel>()

    /**
     * Maps view model states to pairing steps; any other state leaves the screen as it is.
     */
    private val observer = Observer<ReadersSettingsViewModel.State> { state ->
        when (state) {
            is ShowPowerOnInstructions -> onShowPowerOnInstructions(state)
            is ShowPairingModeInstructions -> onShowPairModeInstructions(state)
            else -> Unit
        }
    }

    /**
     * Pairing-step visuals: the overlay and Bluetooth icon each wait `duration` ms and then fade
     * in over `duration` ms, so they are fully visible after twice `duration`. Returns the
     * overlay's property animator from run. Needs the views and glowAnimation set in
     * onViewCreated.
     */
    private fun onDatecsV1PairMode(duration: Long) = readerImageOverlay.run {
        setImageDrawable(glowAnimation)
        readerImageBluetoothIcon.setImageResource(R.drawable.pairing_bluetooth_datecs_v1)
        // Started only when idle, so a repeated pairing state does not restart the pulse.
        val ag = glowAnimation
        if (ag != null && !ag.isRunning) {
            ag.start()
        }

        // A property animator starts on its own on the next frame; no start() call is needed.
        readerImageBluetoothIcon
            .animate()
            .alpha(1f)
            .setStartDelay(duration)
            .setDuration(duration)

        animate()
            .alpha(1f)
            .setStartDelay(duration)
            .setDuration(duration)
    }

    /**
     * Power-on counterpart: puts the arrow animation on the top image, starts it if idle and fades
     * it in with the same delay and length; powerOnAnimSide is not touched here.
     */
    private fun onDatecsV1PowerOn(duration: Long) = powerOnAnimTop.run {
        setImageDrawable(datecsV1ArrowAnimation)

        datecsV1ArrowAnimation?.let {
            if (!it.isRunning) {
                it.start()
            }
        }

        animate()
            .alpha(1f)
            .setStartDelay(duration)
            .setDuration(duration)
    }

    /**
     * Shows the pairing-mode step. The handler must run after onViewCreated, since it uses the
     * lateinit views and scenes.
     */
    private fun onShowPairModeInstructions(state: ShowPairingModeInstructions) {
        // The name includes the model's string form, so each model gets its own shared-element
        // tag.
        val sharedElementTag = "readerImage-${state.model}".also {
            sharedElementTags.add(it)
        }
        ViewCompat.setTransitionName(readerImage, sharedElementTag)

        // Half of the enter duration, used as both delay and fade length, so the fade ends when
        // the full duration has passed.
        val animationDuration = resources.getInteger(R.integer.pairing_enter_animation_duration_half).toLong()
        // Unknown colour picks the model's resources without a colour variant.
        val readerResources = state.model.toReaderResources(ReaderColor.Unknown)

        when (state.model) {
            ReaderModel.DatecsV1 -> {
                onDatecsV1PairMode(animationDuration)

                // Stops and hides the power-on visuals so that only the pairing step is shown.
                stopPowerOnAnimations()
                powerOnAnimTop.alpha = 0F
                powerOnAnimSide.alpha = 0F
            }

            else -> throw AssertionError("Not supported model ${state.model}")
        }

        toolbar.setTitle(readerResources.textModelName)
        readerImage.setImageResource(readerResources.image)
        readerImage.contentDescription = getString(readerResources.textModelName)
        // Deferred to the view's message queue so the transition starts after the new image and
        // name are applied.
        readerImage.post { startPostponedEnterTransition() }

        // The enter action runs every time the container enters this scene, including the
        // no-animation re-entry below, so the text, focus and listener are applied again each
        // time.
        scenePairMode.setEnterAction {
            val textView = scenePowerOn.sceneRoot.findViewById<TextView>(R.id.pairing_pair_setup_scene_description)
            when (state.model) {
                ReaderModel.DatecsV1 -> {
                    setInstructionsFormatted(textView)
                    scenePowerOn.sceneRoot.findViewById<View>(R.id.paring_content_description).requestAccessibilityFocus()
                    scenePairMode.sceneRoot.findViewById<Button>(R.id.pairing_pair_setup_scene_next_button).setOnClickListener {
                        viewModel.intent(ViewIntent.Continue)
                    }
                }

                else -> throw AssertionError("Not supported model ${state.model}")
            }
        }

        // From power-on it slides with pairModeTransition. When already in pair mode it re-enters
        // without a transition, so only the enter action runs again. On the first state, with no
        // current scene, go uses the default transition.
        val sceneCurrent = Scene.getCurrentScene(sceneContainer)
        when {
            sceneCurrent == scenePowerOn -> TransitionManager.go(scenePairMode, pairModeTransition)
            sceneCurrent == scenePairMode -> TransitionManager.go(scenePairMode, null)
            else -> TransitionManager.go(scenePairMode)
        }
    }

    /**
     * Shows the power-on step; mirrors onShowPairModeInstructions with the roles of the two scenes
     * swapped.
     */
    private fun onShowPowerOnInstructions(state: ShowPowerOnInstructions) {
        val sharedElementTag = "readerImage-${state.model}".also {
            sharedElementTags.add(it)
        }
        ViewCompat.setTransitionName(readerImage, sharedElementTag)

        val animationDuration = resources.getInteger(R.integer.pairing_enter_animation_duration_half).toLong()
        val readerResources = state.model.toReaderResources(ReaderColor.Unknown)

        when (state.model) {
            ReaderModel.DatecsV1 -> {
                onDatecsV1PowerOn(animationDuration)

                // Stops and hides the pairing visuals so that only the power-on step is shown.
                stopPairModeAnimations()
                readerImageOverlay.alpha = 0F
                readerImageBluetoothIcon.alpha = 0F
            }

            else -> throw AssertionError("Not supported model ${state.model}")
        }

        toolbar.setTitle(readerResources.textModelName)
        readerImage.setImageResource(readerResources.image)
        readerImage.contentDescription = getString(readerResources.textModelName)
        readerImage.post { startPostponedEnterTransition() }

        // Makes the description visible and moves accessibility focus to it, so a screen reader
        // reads the instruction first.
        scenePowerOn.setEnterAction {
            val textView = scenePowerOn.sceneRoot.findViewById<TextView>(R.id.pairing_pair_setup_scene_description).apply {
                visibility = View.VISIBLE
            }
            textView.requestAccessibilityFocus()
            scenePowerOn.sceneRoot.findViewById<Button>(R.id.pairing_pair_setup_scene_next_button).setOnClickListener {
                viewModel.intent(ViewIntent.Continue)
            }
        }

        val sceneCurrent = Scene.getCurrentScene(sceneContainer)
        when {
            // From pair mode it slides back with powerOnTransition; a repeat state re-enters
            // without animation; the first state uses the default transition.
            sceneCurrent == scenePairMode -> TransitionManager.go(scenePowerOn, powerOnTransition)
            sceneCurrent == scenePowerOn -> TransitionManager.go(scenePowerOn, null)
            else -> TransitionManager.go(scenePowerOn)
        }
    }

    /**
     * Builds the pairing instructions. The string is formatted with a placeholder character,
     * parsed as HTML, and an icon is then drawn over the placeholder.
     */
    private fun setInstructionsFormatted(textView: TextView) {
        val text = getString(R.string.pairing_pair_mode_datecs_v1_description, "\uF041")
        val span = SpannableString(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT))

        val arrowPos = text.indexOf("\uF041")
        val icon = ContextCompat.getDrawable(requireContext(), R.drawable.otto_icon_circles_circle_tick_filled_s)?.apply {
            val desiredHeight = textView.lineHeight
            // Keeps the aspect ratio at the text's line height: a 48x24 drawable with lineHeight
            // 40 gets bounds 80x40. Integer division truncates any fraction.
            setBounds(0, 0, intrinsicWidth * desiredHeight / intrinsicHeight, desiredHeight)
        }
        // If the drawable cannot be loaded, the text is shown without an icon and the placeholder
        // stays as plain text.
        icon?.let {
            // The image covers exactly the one placeholder character, from arrowPos to arrowPos +
            // 1, and sits on the text baseline.
            span.setSpan(ImageSpan(it, ImageSpan.ALIGN_BASELINE), arrowPos, arrowPos + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        textView.text = span
    }

    /**
     * Created in onViewCreated. Being nullable, the stop methods do nothing when the animations
     * were never created.
     */
    private var blinkAnimation: Animator? = null
    private var glowAnimation: AnimatedVectorDrawableCompat? = null
    private var datecsV1ArrowAnimation: AnimatedVectorDrawableCompat? = null

    /**
     * Callbacks are cleared before stopping, so no registered callback reacts to the stop.
     */
    private fun stopPairModeAnimations() {
        blinkAnimation?.cancel()
        blinkAnimation?.removeAllListeners()
        glowAnimation?.clearAnimationCallbacks()
        glowAnimation?.stop()
    }

    private fun stopPowerOnAnimations() {
        datecsV1ArrowAnimation?.clearAnimationCallbacks()
        datecsV1ArrowAnimation?.stop()
    }

    /**
     * Transitions are assigned in onCreate and views and scenes in onViewCreated; reading them
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var sceneContainer: ViewGroup

    private lateinit var powerOnTransition: Transition
    private lateinit var pairModeTransition: Transition
    private lateinit var scenePowerOn: Scene
    private lateinit var scenePairMode: Scene

    private lateinit var readerImage: ImageView
    private lateinit var readerImageOverlay: ImageView
    private lateinit var readerImageBluetoothIcon: ImageView
    private lateinit var toolbar: Toolbar

    private lateinit var powerOnAnimTop: ImageView
    private lateinit var powerOnAnimSide: ImageView

    companion object {
        /**
         * Takes no arguments; everything shown comes from the shared view model.
         */
        fun newInstance(): Fragment = PairSetupFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        TransitionInflater.from(requireContext()).let {
            // Inflated once per fragment instance, so they outlive view recreation; the !! makes a
            // null inflation fail here.
            sharedElementEnterTransition = it.inflateTransition(R.transition.pairing_pair_setup_enter_shared_animation)
            powerOnTransition = it.inflateTransition(R.transition.pairing_pair_setup_power_on_slide_animation)!!
            pairModeTransition = it.inflateTransition(R.transition.pairing_pair_setup_pair_mode_slide_animation)!!
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.pairing_fragment_pair_setup, container, false)
    }

    /**
     * Stops the animated drawables along with the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        stopPairModeAnimations()
        stopPowerOnAnimations()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Holds the enter transition until a state handler calls startPostponedEnterTransition, or
        // for one second at most.
        postponeEnterTransition(1L, TimeUnit.SECONDS)

        readerImage = view.findViewById(R.id.pairing_pair_setup_reader_image)
        readerImageOverlay = view.findViewById(R.id.pairing_pair_setup_reader_image_overlay)
        readerImageBluetoothIcon = view.findViewById(R.id.pairing_pair_setup_reader_image_bluetooth_icon)
        toolbar = view.findViewById(R.id.toolbar)

        // The toolbar's navigation icon acts as the back button.
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        powerOnAnimTop = view.findViewById(R.id.pairing_power_on_animation_top)
        powerOnAnimSide = view.findViewById(R.id.pairing_power_on_animation_side)
        sceneContainer = view.findViewById(R.id.pairing_pair_setup_scene_container)

        val powerOnLayout = R.layout.pairing_fragment_pair_setup_power_on_scene
        val pairModeLayout = R.layout.pairing_fragment_pair_setup_pair_mode_scene
        val nextButtonId = R.id.pairing_pair_setup_scene_next_button

        val powerOnView = layoutInflater.inflate(powerOnLayout, sceneContainer, false)
        powerOnView.findViewById<Button>(nextButtonId).apply { setOnClickListener {
            viewModel.intent(ViewIntent.Continue)
        } }

        val pairModeView = layoutInflater.inflate(pairModeLayout, sceneContainer, false)
        pairModeView.findViewById<Button>(nextButtonId).apply { setOnClickListener {
            viewModel.intent(ViewIntent.Continue)
        } }

        // getSceneForLayout caches scenes per container and layout, so the same Scene objects come
        // back, which the equality checks in the handlers depend on.
        scenePowerOn = Scene.getSceneForLayout(sceneContainer, powerOnLayout, requireContext())
        scenePairMode = Scene.getSceneForLayout(sceneContainer, pairModeLayout, requireContext())

        // Loaded per view, so a recreated view gets fresh animations after onDestroyView has
        // stopped the old ones.
        blinkAnimation = AnimatorInflaterCompat.loadAnimator(requireContext(), R.animator.pairing_pair_mode_check_button_blink)
        glowAnimation = AnimatedVectorDrawableCompat.create(requireContext(), R.drawable.anim_datecs_v1_pairing_mode_pulse)
        datecsV1ArrowAnimation = AnimatedVectorDrawableCompat.create(requireContext(), R.drawable.anim_datecs_v1_power_on_arrow)

        // Every step visual starts hidden, and the state handlers fade in the ones for the current
        // step.
        powerOnAnimTop.alpha = 0F
        powerOnAnimSide.alpha = 0F
        readerImageOverlay.alpha = 0F
        readerImageBluetoothIcon.alpha = 0F

        val stateLiveData = viewModel.state.toLiveData()
        // Tied to the view lifecycle, so the observer is removed in onDestroyView and added again
        // when the view is recreated, before any handler touches the views.
        stateLiveData.observe(viewLifecycleOwner, observer)
    }
}
