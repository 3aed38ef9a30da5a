/*
 * Shows the card-reader scanning screen: a header that depends on the reader model, and a list of
 * found devices that the user taps to bond. The screen follows the shared activity view model and
 * redraws only on Scanning states, turning each device into a list row with its own transition
 * tags. On a fresh view, the list stays hidden until the enter animation ends; after a restore it
 * shows at once. The screen also sets up shared-element and exit transitions, using the tags it
 * collects.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.graphics.drawable.Animatable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionInflater
import com.google.android.material.appbar.AppBarLayout
import com.zalsavel.ui.components.presentationarea.OttoPresentationAreaComponent
import com.torlatro.sdk.commons.accessibility.isFontScaleEnabled
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.readers.pairing.Device
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.util.RepeatableAnimatedVectorDrawable
import java.util.concurrent.TimeUnit

internal class ScanningFragment : Fragment(), TransitionController {

    private val viewModel: CardReadersViewModel by activityViewModels()
    /**
     * States other than Scanning are ignored on purpose, so the header and list keep whatever the
     * last Scanning state set.
     */
    private val observer = Observer<ReadersSettingsViewModel.State> { state ->
        when (state) {
            is ReadersSettingsViewModel.State.Scanning -> onScanning(state)
            else -> Unit
        }
    }
    private lateinit var scanningHeader: OttoPresentationAreaComponent
    private lateinit var adapter: ScanningReadersAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var toolbar: Toolbar
    private lateinit var readerImage: ImageView
    private lateinit var readerImageOverlay: ImageView
    private lateinit var readerV3ImageOverlay: ImageView
    private lateinit var readerInfoView: View
    private lateinit var connectWithUsbButton: Button

    private lateinit var scanningHeaderOverlay: ImageView
    private lateinit var scanningHeaderBackground: ImageView
    private lateinit var scanningHeaderTitle: TextView
    private lateinit var scanningHeaderDescription: TextView
    private lateinit var headerContainer: ConstraintLayout

    /**
     * Gates adapter updates: while false, onScanning only stores the new list in the adapter, and
     * the enter animation's end action shows it.
     */
    private var canShowReaders: Boolean = false
    private var densityScalingMetric = 1f
    private var datecsCodeAnimation: Animatable? = null

    /**
     * Grows with every model tag and device tag ever produced. Because it is a set, a device seen
     * again in a later scan adds nothing new.
     */
    override val sharedElementTags = mutableSetOf<String>()
    private lateinit var transitionInflater: TransitionInflater

    /**
     * Posted from onViewCreated, so the fragment may already be detached when this runs, which the
     * first check guards against.
     */
    private fun onEnterAnimation() {
        if (isDetached) {
            return
        }
        // The header fades in over the full duration after a half-duration delay. The list slides
        // up using the half value as its duration. With half = 150 and full = 300, the header
        // fades from 150 to 450 ms and the list moves from 150 to 300 ms.
        val delay = resources.getInteger(R.integer.pairing_enter_animation_duration_half).toLong()
        val contentDelay =
            resources.getInteger(R.integer.pairing_enter_animation_duration_half).toLong()
        val duration =
            resources.getInteger(R.integer.pairing_enter_animation_duration_full).toLong()

        scanningHeaderBackground.alpha = 0f
        scanningHeaderTitle.alpha = 0f
        scanningHeaderDescription.alpha = 0f
        // Starts the list one full list height below its final place, so it slides up from below.
        recyclerView.translationY = recyclerView.height.toFloat()

        scanningHeaderBackground.animate()
            .alpha(1f)
            .setDuration(duration)
            .setStartDelay(delay)
            .setInterpolator(LinearInterpolator())

        scanningHeaderTitle.animate()
            .alpha(1f)
            .setDuration(duration)
            .setStartDelay(delay)
            .setInterpolator(LinearInterpolator())

        scanningHeaderDescription.animate()
            .alpha(1f)
            .setDuration(duration)
            .setStartDelay(delay)
            .setInterpolator(LinearInterpolator())

        recyclerView.animate()
            .translationY(0f)
            .setDuration(contentDelay)
            .setStartDelay(delay)
            .setInterpolator(LinearOutSlowInInterpolator())
            .withEndAction {
                // Only now are readers allowed to appear; any list stored by earlier Scanning
                // states is shown here.
                canShowReaders = true
                adapter.postUpdate()

                // True only when the adapter holds at least one reader (for example, 1 + 2 > 2).
                // Focus and the accessibility event then move to the header first.
                if (adapter.readers.size + 2 > 2) {
                    headerContainer.requestFocus()
                    headerContainer.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
                }
            }
    }

    /**
     * Passed as the click callback to each ReaderInfo; the tag is the device address.
     */
    internal fun onReaderClick(tag: String) {
        viewModel.intent(ReadersSettingsViewModel.ViewIntent.BondDevice(tag))
    }

    private fun onScanning(state: ReadersSettingsViewModel.State.Scanning) {
        // The V3 model uses its own overlay view; every other model uses the default overlay.
        // prepareHeaderContainer later makes the chosen one visible.
        scanningHeaderOverlay = if (state.model == ReaderModel.DatecsV3) {
            readerV3ImageOverlay
        } else {
            readerImageOverlay
        }

        // An auto-selected model shows the info link instead of USB. A manual DatecsV3 shows the
        // USB button instead. Any other case leaves both views as they were.
        if (state.isModelAutoSelected) {
            readerInfoView.visibility = View.VISIBLE
            connectWithUsbButton.visibility = View.GONE
        } else if (state.model == ReaderModel.DatecsV3) {
            readerInfoView.visibility = View.GONE
            connectWithUsbButton.visibility = View.VISIBLE
        }

        scanningHeader.visibility = when (state.model) {
            ReaderModel.DatecsV3, ReaderModel.DatecsV2 -> View.VISIBLE
            else -> View.GONE
        }

        // Replaced on every Scanning state. It is null for models without a scanning-code arrow,
        // so start and stop do nothing for them.
        datecsCodeAnimation = when (state.model) {
            ReaderModel.DatecsV3 -> RepeatableAnimatedVectorDrawable(
                readerV3ImageOverlay,
                R.drawable.anim_datecs_v3_scanning_code_arrow
            )
            ReaderModel.DatecsV2 -> RepeatableAnimatedVectorDrawable(
                readerImageOverlay,
                R.drawable.anim_datecs_v2_scanning_code_arrow
            )
            else -> null
        }

        "readerImage-${state.model}".let { tags ->
            sharedElementTags.add(tags)
            ViewCompat.setTransitionName(readerImage, tags)
        }

        prepareHeaderContainer()

        val readers = state.devices.map { device ->
            device.toReaderInfo(state.model)
        }

        // ReaderColor.Unknown is used because the header shows the model in general, not one
        // device.
        val readerResources = state.model.toReaderResources(ReaderColor.Unknown)
        // With large font scale, the header image is not set and the V3 overlay is hidden to save
        // space.
        if (!requireContext().isFontScaleEnabled) {
            readerImage.visibility = View.VISIBLE
            readerImage.setImageResource(readerResources.image)
        } else {
            readerV3ImageOverlay.visibility = View.GONE
        }
        toolbar.setTitle(readerResources.textModelName)
        // The list is always stored first; it is posted right away only after the enter animation
        // has finished or on restore.
        adapter.scheduledUpdate = readers
        if (canShowReaders) adapter.postUpdate()
    }

    /**
     * Forces the header to its fixed height, with the background image twice as tall (a 200 px
     * header gets a 400 px background). It does nothing if the height already matches, which
     * avoids a layout pass on repeated states.
     */
    private fun setHeaderContainerHeight() {
        val height = resources.getDimension(R.dimen.pairing_scanning_header_height).toInt()
        val layoutParams = headerContainer.layoutParams

        if (layoutParams.height != height) {
            layoutParams.height = height
            headerContainer.layoutParams = layoutParams

            val backgroundParams = scanningHeaderBackground.layoutParams
            backgroundParams.height = height * 2
            scanningHeaderBackground.layoutParams = backgroundParams

            headerContainer.requestLayout()
        }
    }

    /**
     * Depends on onScanning having already picked scanningHeaderOverlay and datecsCodeAnimation
     * for this state.
     */
    private fun prepareHeaderContainer() {
        datecsCodeAnimation?.start()

        scanningHeaderTitle.setText(R.string.pairing_scanning_start_and_select_header_title)
        scanningHeaderDescription.text = HtmlCompat.fromHtml(
            getString(R.string.pairing_scanning_start_and_select_header_description),
            HtmlCompat.FROM_HTML_MODE_COMPACT or HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM
        )

        scanningHeaderTitle.visibility = View.VISIBLE
        scanningHeaderDescription.visibility = View.VISIBLE
        scanningHeaderOverlay.visibility = View.VISIBLE

        // Under large font scale the header keeps its layout height so the scaled text is not
        // clipped.
        if (!requireContext().isFontScaleEnabled)
            setHeaderContainerHeight()
    }

    /**
     * Uses the device's own color for its image. It builds two address-based tags, one for the
     * image and one for the row container, and adds both to sharedElementTags.
     */
    private fun Device.toReaderInfo(
        readerModel: ReaderModel
    ): ScanningReadersAdapter.ReaderInfo {
        val readerResources =
            readerModel.toReaderResources(color)
        val readerImageBindTag = "readerImage-$address"
        val readerItemContainerBindTag = "readerItemContainer-$address"
        sharedElementTags.addAll(setOf(readerImageBindTag, readerItemContainerBindTag))
        return ScanningReadersAdapter.ReaderInfo(
            ::onReaderClick,
            address,
            name,
            readerImageBindTag,
            readerItemContainerBindTag,
            readerResources.image,
            readerResources.textModelName
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        transitionInflater = TransitionInflater.from(requireContext())
        // Set in onCreate so the transition exists before this fragment's views enter.
        sharedElementEnterTransition =
            transitionInflater.inflateTransition(R.transition.pairing_scanning_enter_shared_animation)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.pairing_fragment_scanning, container, false)

    /**
     * Stops view animations still running so their end actions, which touch the adapter and views,
     * do not fire after the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        recyclerView.animate().cancel()
        scanningHeaderTitle.animate().cancel()
        scanningHeaderDescription.animate().cancel()
        datecsCodeAnimation?.stop()
    }

    /**
     * Only calls the default implementation; no enter transition is set up here.
     */
    override fun onSetupEnterTransition(c: Class<out Fragment>) {
        super.onSetupEnterTransition(c)
    }

    /**
     * Sets an exit animation only when moving to bonding; other destinations keep the current
     * exitTransition.
     */
    override fun onSetupExitTransition(destination: Class<out Fragment>) {
        if (destination == BondingFragment::class.java) {
            exitTransition =
                transitionInflater.inflateTransition(R.transition.pairing_scanning_exit_animation)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Holds the shared-element enter until the views are bound, with a one-second cap;
        // startPostponedEnterTransition at the end releases it.
        postponeEnterTransition(1, TimeUnit.SECONDS)

        densityScalingMetric = resources.displayMetrics.scaledDensity
        scanningHeader = view.findViewById(R.id.pairing_scanning_header_container)
        recyclerView = view.findViewById(R.id.pairing_scanning_list)
        toolbar = view.findViewById(R.id.toolbar)
        // Navigation goes back only when the host is a ComponentActivity; otherwise the click does
        // nothing.
        toolbar.setNavigationOnClickListener {
            (activity as? ComponentActivity)?.apply {
                onBackPressed()
            }
        }
        readerImage = view.findViewById(R.id.pairing_scanning_header_reader_image)
        readerImageOverlay = view.findViewById(R.id.pairing_scanning_header_reader_image_overlay)
        readerV3ImageOverlay = view.findViewById(R.id.pairing_scanning_header_reader_image_overlay_v3)
        scanningHeaderBackground = view.findViewById(R.id.pairing_scanning_header_container_background)
        scanningHeaderTitle = view.findViewById(R.id.pairing_scanning_header_title)
        scanningHeaderDescription = view.findViewById(R.id.pairing_scanning_readers_header_description)
        headerContainer = view.findViewById(R.id.pairing_scanning_reader_image_container)
        // Default overlay until the first Scanning state picks one for the model.
        scanningHeaderOverlay = readerImageOverlay
        readerInfoView = view.findViewById(R.id.pairing_scanning_reader_info)
        readerInfoView.setOnClickListener {
            viewModel.intent(ReadersSettingsViewModel.ViewIntent.Info)
        }
        connectWithUsbButton = view.findViewById(R.id.pairing_connect_with_usb)
        connectWithUsbButton.setOnClickListener {
            viewModel.intent(ReadersSettingsViewModel.ViewIntent.ConnectWithUsb)
        }

        adapter =
            ScanningReadersAdapter(
                layoutInflater
            )
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        // With no item animator, list updates replace rows without change animations, which would
        // otherwise fight the slide-in.
        recyclerView.itemAnimator = null

        // Attaches a ScrollBehavior tied to the list to the app bar through its coordinator
        // params, then assigns the params back so the change is applied.
        view.findViewById<AppBarLayout>(R.id.pairing_app_bar_layout).apply {
            (layoutParams as CoordinatorLayout.LayoutParams).apply {
                behavior = ScrollBehavior(recyclerView)
                layoutParams = this
            }
        }

        // A new adapter is created with each view, so readers stay hidden until that view's enter
        // animation finishes. On restore that animation does not run, so readers show at once.
        canShowReaders = savedInstanceState != null
        // Observes for the view's lifetime only, so the observer stops before the views it writes
        // to are destroyed.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)

        if (savedInstanceState == null) {
            view.post { onEnterAnimation() }
        }

        startPostponedEnterTransition()
    }

    companion object {
        fun newInstance(): Fragment = ScanningFragment()
    }
}
