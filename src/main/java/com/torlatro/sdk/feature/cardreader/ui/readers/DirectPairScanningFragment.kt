/*
 * Shows the direct-pair scanning screen for a card reader and moves the pairing flow on from it.
 * It observes the activity-scoped view model's state for the view's lifetime. Each
 * DirectPairScanning state fills the toolbar, image and code. It then either asks the view model
 * to bond with the matching powered-on device or shows a power-on hint. A 30-second timer started
 * with the view sends DirectPairFailed to the same view model.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

internal class DirectPairScanningFragment : Fragment(), TransitionController {

    companion object {
        fun newInstance(): Fragment {
            return DirectPairScanningFragment()
        }
    }

    /**
     * Scoped to the activity, so DirectPairStatusFragment in the same activity sees the state that
     * this screen's intents produce.
     */
    private val viewModel: CardReadersViewModel by activityViewModels()

    private lateinit var toolbar: Toolbar
    private lateinit var readerImage: ImageView
    private lateinit var subTitle: TextView
    private lateinit var powerOnText: TextView

    override val sharedElementTags: Set<String> = mutableSetOf()

    /**
     * Every state other than DirectPairScanning is ignored, so the views keep their last content
     * while the view model is elsewhere.
     */
    private val observer = Observer<ReadersSettingsViewModel.State> { state ->
        if (state is ReadersSettingsViewModel.State.DirectPairScanning) {
            onScanning(state)
        }
    }

    private fun onScanning(state: ReadersSettingsViewModel.State.DirectPairScanning) {
        val readerResources = state.model.toReaderResources(state.directPair.readerColor)
        toolbar.setTitle(readerResources.textModelName)
        readerImage.setImageResource(readerResources.image)
        subTitle.text = state.directPair.code

        // Matching is by exact equality of the device name and the direct-pair code shown as
        // subtitle. With no match, only the header views change and the power hint keeps its
        // previous visibility.
        val device = state.devices.find { it.name == state.directPair.code }
        if (device != null) {
            // A powered-on match hides the hint and requests bonding by address. This runs for
            // each scanning state that still lists that device, so BondDevice can be sent more
            // than once.
            if (device.isPowerOn) {
                powerOnText.visibility = View.INVISIBLE
                viewModel.intent(ReadersSettingsViewModel.ViewIntent.BondDevice(device.address))
            } else {
                powerOnText.visibility = View.VISIBLE
                // The analytics event is likewise reported on each emission while the matched
                // device is off.
                report(InternalAnalyticsReporter.Event.ViewedDirectPairPoweredOff(directPair = state.directPair))
            }
        }
    }

    private fun report(event: InternalAnalyticsReporter.Event) {
        InternalDependencyHolder.instance.analyticsReporter.report(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.pairing_fragment_direct_pair_scanning, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSetupEnterTransition(previous: Class<out Fragment>) {
        super.onSetupEnterTransition(previous)
    }

    override fun onSetupExitTransition(previous: Class<out Fragment>) {
        super.onSetupExitTransition(previous)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        readerImage = view.findViewById(R.id.direct_pair_reader_image)
        subTitle = view.findViewById(R.id.direct_pair_scanning_sub_title)
        powerOnText = view.findViewById(R.id.direct_pair_not_power_on)

        // Observing with viewLifecycleOwner drops the observer in onDestroyView, so the lateinit
        // views are not touched after the view is gone.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)

        // Give up on direct pairing if no powered-on device was found in time
        viewLifecycleOwner.lifecycleScope.launch {
            // Runs in the view's lifecycle scope: leaving the view within 30 s (30000 ms) cancels
            // it, otherwise DirectPairFailed is sent.
            delay(TimeUnit.SECONDS.toMillis(30))
            viewModel.intent(ReadersSettingsViewModel.ViewIntent.DirectPairFailed)
        }
    }
}
