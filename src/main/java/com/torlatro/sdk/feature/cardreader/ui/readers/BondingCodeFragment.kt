/*
 * Shows the pairing code for a card reader that is being bonded, and animates that reader's image
 * while the user compares the code. The activity-scoped view model pushes states to the observer,
 * which fills the views through updateView and registers the reader image as a shared element.
 * Fragment transitions are postponed until the first state has been bound. The step that reveals
 * the description waits in postponedTransition until the enter or shared-element transition ends,
 * or runs at once if no transition is pending.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.animation.Animator
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionListenerAdapter
import androidx.vectordrawable.graphics.drawable.AnimatorInflaterCompat
import com.torlatro.sdk.commons.accessibility.announceText
import com.torlatro.sdk.commons.accessibility.getAccessibilityManager
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor.Black
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor.Ocean
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel.DatecsV3
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.R
import java.util.concurrent.TimeUnit

/**
 * Implements TransitionController so that the host can call onSetupEnterTransition or
 * onSetupExitTransition and read sharedElementTags when it swaps fragments.
 */
internal class BondingCodeFragment : Fragment(), TransitionController {

    /**
     * activityViewModels returns the activity's instance, so this fragment sees the same pairing
     * state as the activity's other fragments.
     */
    private val viewModel: CardReadersViewModel by activityViewModels()

    /**
     * Every lateinit view below is bound in onViewCreated, so reading one earlier, such as in
     * onCreate, throws UninitializedPropertyAccessException.
     */
    private lateinit var contentRoot: ViewGroup
    private lateinit var readerImage: ImageView
    private lateinit var readerOverlayImage: ImageView
    private lateinit var readerConfirmImage: ImageView
    private lateinit var v3ReaderOnScreenConfirmImage: ImageView
    private lateinit var codeText: TextView
    private lateinit var v3CodeText: TextView
    private lateinit var descriptionText: TextView
    private lateinit var confirmCodeText: TextView
    private lateinit var toolbar: Toolbar

    /**
     * DatecsV3 uses the V3 drawable set and every other model falls back to the V2 set.
     */
    @DrawableRes
    private fun getReaderPairingImageResource(color: ReaderColor, readerModel: ReaderModel) = when (readerModel) {
        DatecsV3 -> getV3ReaderPairingImageResource(color)
        else -> getV2ReaderPairingImageResource(color)
    }

    @DrawableRes
    private fun getV2ReaderPairingImageResource(color: ReaderColor) = when (color) {
        Black -> R.drawable.card_reader_pairing_datecs_v2_black
        Ocean -> R.drawable.card_reader_pairing_datecs_v2_ocean
        else -> R.drawable.card_reader_pairing_datecs_v2_white
    }

    /**
     * The V3 set has no Ocean variant, so Ocean with DatecsV3 resolves to the white V3 drawable.
     */
    @DrawableRes
    private fun getV3ReaderPairingImageResource(color: ReaderColor) = when (color) {
        Black -> R.drawable.card_reader_pairing_datecs_v3_black
        else -> R.drawable.card_reader_pairing_datecs_v3_white
    }

    /**
     * These are created anew in each onViewCreated and are cancelled in onDestroyView.
     */
    private var blinkAnimation: Animator? = null
    private var readerOverlayAnimation: Animator? = null
    /**
     * Holds one name per reader address, in the form "readerImage-<address>". Because it is a set,
     * a repeated state for the same reader adds nothing.
     */
    override val sharedElementTags: MutableSet<String> = mutableSetOf()
    /**
     * Only one deferred action is kept, so a later state received during the transition replaces
     * an earlier one.
     */
    private var postponedTransition: (() -> Unit)? = null
    private var isTransitionPostponed = false

    /**
     * Shared by the enter transition and the shared-element enter transition. Whichever ends first
     * runs the deferred action. The second one finds it null and only resets the flag.
     */
    private val postponedTransitionListener = object : TransitionListenerAdapter() {
        override fun onTransitionEnd(transition: Transition) {
            super.onTransitionEnd(transition)
            performPostponedTransition()
        }

        override fun onTransitionCancel(transition: Transition) {
            super.onTransitionCancel(transition)
            performPostponedTransition()
        }

        // Cancellation goes through here too, so the description is still shown when a transition
        // is interrupted.
        private fun performPostponedTransition() {
            postponedTransition?.invoke()
            postponedTransition = null
            isTransitionPostponed = false
        }
    }

    /**
     * States other than the two confirm-code states are ignored.
     */
    private val observer = Observer<ReadersSettingsViewModel.State> { state ->
        when (state) {
            is ReadersSettingsViewModel.State.ConfirmCode -> onConfirmCode(state)
            is ReadersSettingsViewModel.State.ConfirmCodeOnReader -> onConfirmCodeOnReader(
                state
            )
            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The !! throws if the transition resource cannot be inflated.
        TransitionInflater.from(requireContext()).let { transitionInflater ->
            enterTransition = transitionInflater.inflateTransition(R.transition.pairing_bonding_code_enter_animation)!!.addListener(postponedTransitionListener)
            exitTransition = transitionInflater.inflateTransition(R.transition.pairing_bonding_code_exit_animation)
        }

        // Armed here because the enter transition has not run yet. Any confirm state that arrives
        // before it ends is deferred.
        isTransitionPostponed = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.pairing_fragment_bonding_code, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Listeners are removed before cancel, so no callback reaches the views that are being
        // destroyed.
        blinkAnimation?.removeAllListeners()
        blinkAnimation?.cancel()
        readerOverlayAnimation?.removeAllListeners()
        readerOverlayAnimation?.cancel()
    }

    override fun onSetupEnterTransition(origin: Class<out Fragment>) {
        super.onSetupEnterTransition(origin)

        // Re-arms the flag because a new transition will now run, and it reports its end through
        // the same listener.
        sharedElementEnterTransition = TransitionInflater.from(requireContext()).inflateTransition(R.transition.pairing_bonding_code_enter_shared_animation)!!.addListener(postponedTransitionListener)
        isTransitionPostponed = true
    }

    override fun onSetupExitTransition(destination: Class<out Fragment>) {
        super.onSetupExitTransition(destination)
        // Hides the overlay, confirm graphics and both code texts before the exit transition runs.
        // readerImage stays visible.
        readerConfirmImage.visibility = View.INVISIBLE
        readerOverlayImage.visibility = View.INVISIBLE
        codeText.visibility = View.INVISIBLE
        v3CodeText.visibility = View.INVISIBLE
        v3ReaderOnScreenConfirmImage.visibility = View.INVISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With the one-second timeout the enter transition starts anyway if no state arrives to
        // call startPostponedEnterTransition.
        postponeEnterTransition(1L, TimeUnit.SECONDS)

        view.findViewById<ViewGroup>(R.id.pairing_bonding_code_content).let { content ->
            contentRoot = content
        }

        view.findViewById<ImageView>(R.id.pairing_bonding_code_reader_image).let { image ->
            readerImage = image
        }

        view.findViewById<ImageView>(R.id.pairing_bonding_code_reader_image_overlay).let { overlay ->
            readerOverlayImage = overlay
            // Starts fully transparent until readerOverlayAnimation runs on it.
            overlay.alpha = 0f
        }

        view.findViewById<TextView>(R.id.pairing_bonding_code_title).let { title ->
            codeText = title
        }

        view.findViewById<TextView>(R.id.pairing_v3_bonding_code_title).let { title ->
            v3CodeText = title
        }

        view.findViewById<TextView>(R.id.pairing_bonding_code_description).let { description ->
            descriptionText = description
        }

        view.findViewById<TextView>(R.id.pairing_bonding_code_subject).let { subject ->
            confirmCodeText = subject
        }

        view.findViewById<ImageView>(R.id.pairing_bonding_code_reader_image_confirm).let { button ->
            readerConfirmImage = button
            // Starts fully transparent until blinkAnimation runs on it.
            button.alpha = 0f
        }

        blinkAnimation = AnimatorInflaterCompat.loadAnimator(requireContext(), R.animator.pairing_pair_mode_check_button_blink)

        readerOverlayAnimation = AnimatorInflaterCompat.loadAnimator(requireContext(), R.animator.pairing_pair_mode_reader_overlap_alpha)

        view.findViewById<ImageView>(R.id.pairing_v3_bonding_code_reader_button_on_screen_confirm).let { screenConfirmButton ->
            v3ReaderOnScreenConfirmImage = screenConfirmButton
        }

        view.findViewById<Toolbar>(R.id.toolbar).let { t ->
            toolbar = t
            // Routes the toolbar's up arrow to the activity's back handling.
            t.setNavigationOnClickListener { activity?.onBackPressed() }
        }

        // Tied to viewLifecycleOwner, so observation stops in onDestroyView and restarts with the
        // next view.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)
    }

    private fun onConfirmCode(state: ReadersSettingsViewModel.State.ConfirmCode) {
        if (isTransitionPostponed) postponedTransition = { performConfirmCode() }
        else performConfirmCode()
        // Only the ConfirmCode path sends the ConfirmCode intent back to the view model. The
        // on-reader variant does not.
        viewModel.intent(ReadersSettingsViewModel.ViewIntent.ConfirmCode)
        updateView(state.model, state.code, state.device.color)
        prepareSharedElementTransition(state.device.address, state.model, state.device.color)
    }

    private fun onConfirmCodeOnReader(state: ReadersSettingsViewModel.State.ConfirmCodeOnReader) {
        if (isTransitionPostponed) postponedTransition = { performConfirmCodeOnReader() }
        else performConfirmCodeOnReader()

        updateView(state.model, state.code, state.device.color)
        prepareSharedElementTransition(state.device.address, state.model, state.device.color)
    }

    private fun performConfirmCode() {
        descriptionText.visibility = View.VISIBLE
    }

    private fun performConfirmCodeOnReader() {
        descriptionText.visibility = View.VISIBLE
    }

    /**
     * readerModel and readerColor are not used. Only the address shapes the transition name.
     */
    private fun prepareSharedElementTransition(address: String, readerModel: ReaderModel, readerColor: ReaderColor) {
        val name = "readerImage-$address"
        ViewCompat.setTransitionName(readerImage, name)
        sharedElementTags.add(name)
    }

    /**
     * Called on every matching state, so it restarts both animators and overwrites all texts and
     * images each time.
     */
    private fun updateView(readerModel: ReaderModel, code: String, readerColor: ReaderColor) {
        val readerConfirmImageResId = when (readerModel) {
            DatecsV3 -> R.drawable.card_reader_datecs_v3_pulse_confirm
            else -> R.drawable.card_reader_datecs_v2_pulse_confirm
        }

        readerConfirmImage.setImageResource(readerConfirmImageResId)
        blinkAnimation?.setTarget(readerConfirmImage)
        blinkAnimation?.start()

        val resources = readerModel.toReaderResources(readerColor)
        toolbar.setTitle(resources.textModelName)

        // 18 dp is converted to pixels with the display density, so the size does not follow the
        // user's font scale. On a density of 2.0 it becomes 36 px.
        val textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, this.resources.displayMetrics)
        codeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        codeText.text = code
        v3CodeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        v3CodeText.text = code

        // Posting defers the start until this call has finished setting images and visibilities,
        // so the transition captures the updated views.
        contentRoot.post {
            startPostponedEnterTransition()
        }

        readerImage.setImageResource(resources.image)

        val readerOverlayImageResourceId = getReaderPairingImageResource(readerColor, readerModel)

        readerOverlayImage.setImageResource(readerOverlayImageResourceId)
        readerOverlayImage.contentDescription = getString(resources.textModelName)

        readerOverlayAnimation?.setTarget(readerOverlayImage)
        readerOverlayAnimation?.start()

        // Only one code view is shown. DatecsV3 uses the V3 text and the on-screen confirm image,
        // and every other model uses codeText.
        if (readerModel == DatecsV3) {
            codeText.visibility = View.GONE
            v3CodeText.visibility = View.VISIBLE
            v3ReaderOnScreenConfirmImage.visibility = View.VISIBLE
        } else {
            codeText.visibility = View.VISIBLE
            v3CodeText.visibility = View.GONE
            v3ReaderOnScreenConfirmImage.visibility = View.GONE
        }

        // The regex "." matches each character, and "$0 " appends a space after it, so "1234"
        // becomes "1 2 3 4 ". Screen readers then read the digits one by one.
        val spacedCode = code.replace(".".toRegex(), "$0 ")
        val contentDescriptionSubject = String.format(getString(R.string.paring_confirm_code_card_reader_v2), spacedCode)

        confirmCodeText.contentDescription = contentDescriptionSubject
        announceText(requireContext().getAccessibilityManager(), contentDescriptionSubject)

        // Other models keep the description text from the layout.
        if (readerModel == DatecsV3) {
            descriptionText.setText(R.string.v3_pairing_bonding_compare_and_confirm_subtitle)
        }
    }

    companion object {

        /**
         * Takes no arguments. All content comes from the shared view model's state.
         */
        fun newInstance(): Fragment = BondingCodeFragment()
    }
}
