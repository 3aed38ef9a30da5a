/*
 * Shows the paired card readers as a list, turns each reader state into row data, reads row states
 * aloud through accessibility announcements, and handles a pending direct-pair request.
 * listenReaders collects the shared view model's state, keeps only the Readers state, and re-emits
 * it whenever a connected multi-transport reader changes transport. onReaders then sorts and maps
 * the readers with toReaderInfo, rebinds the adapter only when the row list changes, and compares
 * the direct-pair code with the first row to either finish the activity or show the forget-reader
 * dialog. The dialog's choice comes back through a fragment result listener and becomes a view
 * model intent. onViewCreated must set up the list, adapter and accessibility manager before
 * calling listenReaders, because onReaders uses all of them.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.zalsavel.ui.components.modal.OttoDialogComponent
import com.torlatro.sdk.commons.state.asFlow
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.ReaderSoftwareUpdateState
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairData
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairType
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.readers.PairedReadersAdapter.ReaderInfo
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import java.util.concurrent.TimeUnit

internal class PairedReadersFragment : Fragment() {

    /**
     * Reset to false in each onViewCreated; announceText uses it to drop the first announcement
     * made while accessibility is enabled.
     */
    private var shouldSpeech = false
    /**
     * Null until onViewCreated runs, or if the system service is not an AccessibilityManager;
     * announcements are then skipped.
     */
    private var accessibilityManager: AccessibilityManager? = null
    private lateinit var adapter: PairedReadersAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var toolbar: Toolbar
    private val viewModel: CardReadersViewModel by activityViewModels()
    /**
     * Rows last given to the adapter; onReaders compares new rows against it so that repeated
     * emissions of equal data do not rebind the list.
     */
    private var readerInfos: List<ReaderInfo> = emptyList()

    /**
     * One animated drawable, created on first use and shared by every row that shows an update or
     * configuring state; onDestroyView stops it.
     */
    private val updateInProgressDrawable = lazy {
        AnimatedVectorDrawableCompat.create(
            requireContext(),
            R.drawable.pairing_update_in_progress_bullet
        )
    }

    /**
     * Announces the model, name, connection state and battery state of the reader.
     */
    private fun ReaderInfo.announceState() {
        // Joins the parts with ", " and strips a fixed prefix from the reader name; a null battery
        // description (reader not connected or battery unknown) is joined as the text "null".
        announceText(
            listOf(
                getString(readerModelName),
                readerName.removePrefix("zalsaVel "),
                getString(connectionStateDescription),
                batteryStateContentDescription
            ).joinToString(", ")
        )
    }

    private fun announceText(announceText: String?) {
        // Ignore if announceText is null or accessibility manager is not enabled.
        announceText ?: return
        // If accessibility is disabled the method returns before touching shouldSpeech, so the
        // skipped first announcement is the first one made while it is enabled.
        accessibilityManager?.takeIf { it.isEnabled } ?: return

        // The first announcement after the view is created is skipped
        if (!shouldSpeech) {
            // Because onReaders announces each row in turn, this drops only the first row's
            // announcement from the first bound list; later rows are still spoken.
            shouldSpeech = true
            return
        }

        // Send the text as an accessibility announcement
        val event = AccessibilityEvent.obtain()
        event.eventType = AccessibilityEvent.TYPE_ANNOUNCEMENT
        event.text.add(announceText)

        accessibilityManager?.sendAccessibilityEvent(event)
    }

    private fun getBatteryLevelContentDescription(state: ReaderBatteryState.NotCharging): String {
        // Fills the "%@" placeholder with the level; for example, level 42 gives the percentage
        // text with "42", followed by ", " and the not-charging text.
        val percentageText = getString(R.string.speech_battery_status_percentage)
            .replace("%@", state.level.toString())
        return "$percentageText, ${getString(R.string.speech_battery_status_not_charging)}"
    }

    /**
     * Returns null when no icon should be shown; sleeping readers get the Bluetooth icon.
     */
    private fun getConnectionTypeIcon(state: CardReaderState): Int? = when (state) {
        is CardReaderState.Disconnected -> null
        is CardReaderState.Sleeping -> R.drawable.pairing_connection_type_bluetooth
        is CardReaderState.Connected -> {
            val reader = state.reader
            if (reader is MultiTransportReader) {
                // USB and Dock share the USB icon; Bluetooth, or no active transport yet, falls
                // back to the Bluetooth icon.
                when (reader.activeTransportType.value) {
                    TransportType.Usb -> R.drawable.pairing_connection_type_usb
                    TransportType.Dock -> R.drawable.pairing_connection_type_usb
                    TransportType.Bluetooth, null -> R.drawable.pairing_connection_type_bluetooth
                }
            } else R.drawable.pairing_connection_type_bluetooth
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
    private fun listenReaders() {
        // The collection runs in the view lifecycle scope, so it stops in onDestroyView and starts
        // again on the next onViewCreated.
        viewModel.state
            .asFlow()
            .filterIsInstance<ReadersSettingsViewModel.State.Readers>()
            .flatMapLatest { readersState ->
                // Re-emit the readers state whenever a connected reader changes its transport
                readersState.readers.asFlow().flatMapMerge { state ->
                    val connectedReader =
                        (state as? CardReaderState.Connected)?.reader as? MultiTransportReader
                    // Readers that are not connected multi-transport readers emit the state once.
                    // A connected one re-emits it on each transport value, so a single Readers
                    // state can produce several onReaders calls. flatMapLatest cancels these inner
                    // flows when a newer Readers state arrives.
                    connectedReader?.activeTransportType?.map { readersState } ?: flowOf(readersState)
                }
            }
            .onEach { state -> onReaders(state) }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * Runs on every emission. The direct-pair check below is not gated by the change test, so the
     * dialog tag check in showForgetReaderDialog keeps it from opening twice.
     */
    private fun onReaders(state: ReadersSettingsViewModel.State.Readers) {
        val readers = state.readers
            .asSequence()
            .sortedBy {
                // Orders by model; DatecsTouchV1 throws if it appears in the list.
                when (it.info.model) {
                    ReaderModel.DatecsV3 -> 0
                    ReaderModel.DatecsV2 -> 1
                    ReaderModel.DatecsV1 -> 2
                    ReaderModel.DatecsTouchV1 -> error("Should not appear in paired list")
                }
            }
            .sortedBy { it.info.name }
            .map(::toReaderInfo)
            .toList()

        if (readerInfos != readers) {
            readerInfos = readers
            adapter.readersInfo = this.readerInfos
            adapter.notifyDataSetChanged()

            // Posted so the enter transition postponed in onViewCreated starts only after the list
            // has a chance to lay out the new rows.
            recyclerView.post { startPostponedEnterTransition() }

            // The lambda clears itself on its first call, so the viewed-list event is reported
            // once per fragment instance.
            reportViewedReaderList?.invoke(state.readers)

            this.readerInfos.forEach { it.announceState() }
        }

        // Only the first row of the sorted list is compared; nothing happens when the list is
        // empty or there is no direct-pair request.
        state.directPair?.also { directPair ->
            readers.firstOrNull()?.also { readerInfo ->
                when (directPair.type) {
                    DirectPairType.USB -> {
                        // USB: a code equal to the reader name finishes the activity; any other
                        // code offers to replace the reader.
                        directPair.code.takeIf { it == readerInfo.readerName }
                            ?.also { activity?.finish() }
                            ?: showForgetReaderDialog(readerInfo.tag, directPair.code, directPair)
                    }
                    DirectPairType.NFC, DirectPairType.QRC -> {
                        // NFC/QRC: a matching code does nothing, and a different code offers to
                        // replace the reader.
                        directPair.code.takeIf { it != readerInfo.readerName }
                            ?.also { showForgetReaderDialog(readerInfo.tag, directPair.code, directPair) }
                    }
                }
            }
        }
    }

    /**
     * A nullable function field so that it can clear itself after it runs once.
     */
    private var reportViewedReaderList: ((readers: List<CardReaderState>) -> Unit)? = { readers: List<CardReaderState> ->
        InternalDependencyHolder.instance.analyticsReporter
            .report(InternalAnalyticsReporter.Event.ViewedReaderList(readers))
        reportViewedReaderList = null
    }

    private fun report(event: InternalAnalyticsReporter.Event) {
        InternalDependencyHolder.instance.analyticsReporter.report(event)
    }

    private fun setFragmentResultListener(forgetReaderTag: String, directPairData: DirectPairData) {
        // The listener is tied to this fragment's lifecycle. Setting it again for the same key
        // replaces the previous one, so the tag and direct-pair data are always those of the
        // latest dialog.
        childFragmentManager.setFragmentResultListener(
            FORGET_READER_DIALOG_REQUEST_KEY,
            this
        ) { _, bundle ->
            when (bundle.getString("BUNDLE_KEY_CTA_CLICKED")) {
                "BUNDLE_KEY_RESULT_PRIMARY_CTA_CLICKED" -> {
                    report(InternalAnalyticsReporter.Event.ClickedConnectNewReader(directPairData))
                    viewModel.intent(ReadersSettingsViewModel.ViewIntent.ForgetReader(forgetReaderTag))
                }
                "BUNDLE_KEY_RESULT_SECONDARY_CTA_CLICKED" -> {
                    report(InternalAnalyticsReporter.Event.ClickedKeepCurrentReader(directPairData))
                    viewModel.intent(ReadersSettingsViewModel.ViewIntent.ResetDirectPair)
                }
            }

            // Clears the stored result so that the choice is handled only once.
            childFragmentManager.clearFragmentResult(FORGET_READER_DIALOG_REQUEST_KEY)
        }
    }

    private fun showForgetReaderDialog(
        forgetReaderTag: String,
        newReaderCode: String,
        directPairData: DirectPairData
    ) {

        // A dialog is already showing, so neither the listener nor the analytics event is
        // registered again.
        if (childFragmentManager.findFragmentByTag(FORGET_READER_DIALOG_TAG) != null) return

        setFragmentResultListener(forgetReaderTag, directPairData)

        // Not cancelable, so the dialog closes only through one of its two buttons and the
        // listener always receives a choice.
        OttoDialogComponent.Builder(requireContext())
            .setRequestKey(FORGET_READER_DIALOG_REQUEST_KEY)
            .setTitle(R.string.qr_pairing_forget_old_reader_title)
            .setDescription(R.string.qr_pairing_forget_old_reader_desc)
            .setPrimaryButton(getString(R.string.qr_pairing_connect_new_reader_button, newReaderCode))
            .setSecondaryButton(R.string.qr_pairing_keep_current_reader_button)
            .setCancelable(false)
            .build()
            .show(childFragmentManager, FORGET_READER_DIALOG_TAG)

        // Reported only when a new dialog is actually shown, never for calls that return early
        // above.
        report(InternalAnalyticsReporter.Event.ViewedReaderAlreadyConnected(directPairData))
    }

    private fun toReaderInfo(readerState: CardReaderState): ReaderInfo {
        // Image and model name come from the model and color resources; the other fields derive
        // from the connection and battery state.
        val readerImage = readerState.info.model.toReaderResources(readerState.info.color)

        val readerTag = readerState.tag
        val image = readerImage.image
        val readerName = readerState.info.name
        val readerModelName = readerImage.textModelName
        val connectionStateDescription = when (readerState) {
            is CardReaderState.Disconnected -> R.string.pairing_reader_status_disconnected
            is CardReaderState.Sleeping -> R.string.pairing_reader_status_sleeping
            is CardReaderState.Connected -> R.string.pairing_reader_status_connected
        }
        val connectionStateColor = when (readerState) {
            is CardReaderState.Disconnected -> ContextCompat.getColor(requireContext(), R.color.textSecondary)
            is CardReaderState.Sleeping -> ContextCompat.getColor(requireContext(), R.color.textSecondary)
            is CardReaderState.Connected -> ContextCompat.getColor(requireContext(), R.color.textDefault)
        }
        val softwareUpdateIcon = when (readerState) {
            is CardReaderState.Connected -> {
                // A reader that is configuring shows the update drawable whatever its update state
                // is.
                if (readerState.configuring) {
                    updateInProgressDrawable.value
                } else {
                    // Failed and Rebooting use the same in-progress drawable as InProgress; only
                    // Unknown and UpToDate show no icon.
                    when (readerState.updateState) {
                        is ReaderSoftwareUpdateState.Unknown, is ReaderSoftwareUpdateState.UpToDate -> null
                        is ReaderSoftwareUpdateState.InProgress, is ReaderSoftwareUpdateState.Failed, is ReaderSoftwareUpdateState.Rebooting -> updateInProgressDrawable.value
                    }
                }
            }
            is CardReaderState.Disconnected, is CardReaderState.Sleeping -> null
        }
        val connectionTypeIcon = getConnectionTypeIcon(readerState)
        val batteryStateIcon = when (readerState) {
            is CardReaderState.Disconnected -> null
            is CardReaderState.Sleeping -> null
            is CardReaderState.Connected -> when (val state = readerState.batteryState) {
                is ReaderBatteryState.Unknown -> null
                is ReaderBatteryState.Charging -> R.drawable.pairing_battery_charging
                is ReaderBatteryState.NotCharging -> when {
                    // Thresholds use strict greater-than: 86 gives three bars, 85 and 26 give two,
                    // 25 and 11 give one, 10 down to 1 give critical, and 0 or below gives empty.
                    state.level > 85 -> R.drawable.pairing_battery_three_bars
                    state.level > 25 -> R.drawable.pairing_battery_two_bars
                    state.level > 10 -> R.drawable.pairing_battery_one_bar
                    state.level > 0 -> R.drawable.pairing_battery_critical
                    else -> R.drawable.pairing_battery_empty
                }
            }
        }
        // Same branches as the battery icon; this text is the last part of the spoken
        // announcement.
        val batteryStateContentDescription = when (readerState) {
            is CardReaderState.Disconnected -> null
            is CardReaderState.Sleeping -> null
            is CardReaderState.Connected -> when (val state = readerState.batteryState) {
                is ReaderBatteryState.Unknown -> null
                is ReaderBatteryState.Charging -> requireContext().getString(R.string.speech_battery_status_charging)
                is ReaderBatteryState.NotCharging -> getBatteryLevelContentDescription(state = state)
            }
        }
        // Arguments are positional, so their order must match the ReaderInfo constructor.
        return ReaderInfo(
            readerTag,
            readerName,
            image,
            readerModelName,
            connectionStateColor,
            connectionStateDescription,
            connectionTypeIcon,
            batteryStateIcon,
            softwareUpdateIcon,
            batteryStateContentDescription
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.pairing_fragment_paired_readers, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the animation only if the lazy drawable was created, so a view that never showed
        // it does not build one just to stop it. The drawable itself lives on across view
        // recreations.
        updateInProgressDrawable.takeIf { it.isInitialized() }?.value?.stop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Waits up to one second for onReaders to start the transition, so the screen still
        // appears if no Readers state arrives.
        postponeEnterTransition(1, TimeUnit.SECONDS)

        recyclerView = view.findViewById(R.id.pairing_paired_reader_list)

        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }

        accessibilityManager = requireContext().getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        // Reset for every new view, so the first announcement after a view recreation is skipped
        // again.
        shouldSpeech = false

        // A row click sends SelectReader with the value the adapter passes to the callback.
        adapter = PairedReadersAdapter(layoutInflater) {
            viewModel.intent(ReadersSettingsViewModel.ViewIntent.SelectReader(it))
        }
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        // Must run last, because onReaders uses the adapter, recyclerView and accessibilityManager
        // set above.
        listenReaders()
    }

    companion object {
        /**
         * Request key shared by the dialog builder, the result listener and clearFragmentResult.
         */
        private const val FORGET_READER_DIALOG_REQUEST_KEY = "ForgetReaderDialog:REQUEST_KEY"
        /**
         * Used both to show the dialog and to detect that one is already on screen.
         */
        private const val FORGET_READER_DIALOG_TAG = "ForgetReaderDialog:TAG"

        fun newInstance(): Fragment = PairedReadersFragment()
    }
}
