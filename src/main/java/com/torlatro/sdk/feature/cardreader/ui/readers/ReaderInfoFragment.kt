/*
 * Shows the details of one selected card reader as a vertical list, with a toolbar for going back
 * and a confirmation dialog for forgetting the reader. onViewCreated postpones the enter
 * transition, sets up the toolbar, RecyclerView and ReaderInfoAdapter, then observes the
 * activity-scoped view model's state. Each ReaderSelected emission goes to onReaderSelected, which
 * rebuilds the whole item list, sets the toolbar title, starts the postponed transition and
 * reports analytics. The adapter's forget callback leads to onForgetReader, which sends a
 * ForgetReader intent to the same view model. onDestroyView stops the animation if it was created
 * and dismisses any open dialog.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.ReaderSoftwareUpdateState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.isP2peEligible
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

internal class ReaderInfoFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var toolbar: Toolbar

    /**
     * Scoped to the hosting activity, so this fragment shares the view model's state and intents
     * with whatever else the activity shows.
     */
    private val viewModel: CardReadersViewModel by activityViewModels()

    /**
     * Held so that onDestroyView can dismiss a dialog that is still showing when the view goes
     * away.
     */
    private var forgetDialog: AlertDialog? = null

    private lateinit var adapter: ReaderInfoAdapter

    /**
     * Lazy, so the drawable is created and started only on first access; onDestroyView checks
     * isInitialized so that stopping it never creates it.
     */
    private val updateInProgressDrawable: Lazy<AnimatedVectorDrawableCompat?> = lazy {
        AnimatedVectorDrawableCompat.create(
            requireContext(),
            R.drawable.pairing_update_in_progress_bullet
        )?.also { it.start() }
    }

    private var reportViewedReaderDetails: ((CardReaderState) -> Unit)? = { state ->
        InternalAnalyticsReporter.Event.ViewedReaderDetails(
            state
        ).also { InternalDependencyHolder.instance.analyticsReporter.report(it) }
        reportViewedReaderDetails = null
    }

    /**
     * Unlike reportViewedReaderDetails, this has no once-guard and reports every time a forget
     * dialog is shown.
     */
    private var reportViewedForgetPopup: (CardReaderState) -> Unit = { state ->
        InternalAnalyticsReporter.Event.ViewedForgetPopup(
            state
        ).also { InternalDependencyHolder.instance.analyticsReporter.report(it) }
    }

    /**
     * Reports on every confirmation, after the ForgetReader intent has been sent.
     */
    private var reportClickedForgetPopup: (CardReaderState) -> Unit = { state ->
        InternalAnalyticsReporter.Event.ClickedForgetReader(
            state
        ).also { InternalDependencyHolder.instance.analyticsReporter.report(it) }
    }

    /**
     * Picks the P2PE compliance text when isP2peEligible is true for the reader info, and the DSS
     * text otherwise.
     */
    private fun getComplianceText(info: CardReaderInfo): String {
        val complianceText = if (info.isP2peEligible())
            R.string.pairing_reader_info_compliance_p2pe
        else
            R.string.pairing_reader_info_compliance_dss

        return getString(complianceText)
    }

    /**
     * The dialog message has its "%@" placeholder replaced with the reader name. The view-popup
     * event is reported right after show(), while the click event is reported only from the OK
     * button.
     */
    internal fun onForgetReader(reader: CardReaderState) {
        forgetDialog =
            AlertDialog.Builder(
                requireActivity(),
                R.style.ZalsaVel_Theme_Dialog
            ).setTitle(getString(R.string.pairing_reader_info_forget_reader_dialog_title))
                .setMessage(
                    getString(R.string.pairing_reader_info_forget_reader_dialog_message).replace(
                        "%@",
                        reader.info.name
                    )
                )
                .setPositiveButton(
                    getString(
                        android.R.string.ok
                    )
                ) { dialog, _ ->
                    viewModel.intent(
                        ReadersSettingsViewModel.ViewIntent.ForgetReader(
                            reader.tag
                        )
                    )
                    // Only OK sends the ForgetReader intent, keyed by reader.tag; Cancel just
                    // closes the dialog.
                    dialog.dismiss()
                    reportClickedForgetPopup(reader)
                }
                .setNegativeButton(
                    getString(
                        android.R.string.cancel
                    )
                ) { dialog, _ ->
                    dialog.dismiss()
                }.create().also { it.show() }

        reportViewedForgetPopup(reader)
    }

    /**
     * Builds every row from scratch: at most one header item chosen by connection and update
     * state, then detail rows in a fixed order.
     */
    private fun onReaderSelected(state: ReadersSettingsViewModel.State.ReaderSelected) {
        val items = arrayListOf<ReaderInfoAdapter.ItemType>()
        val reader = state.reader
        // Integrated readers get no forget button, and that flag is passed into every header
        // variant.
        val showForgetReaderButton = !reader.info.capabilities.isIntegratedReader
        val readerResources = reader.info.model.toReaderResources(reader.info.color)
        // removePrefix acts only if the title itself starts with "zalsaVel "; replace then drops
        // every remaining occurrence. For example, "Title zalsaVel Reader" becomes "Title Reader".
        var readerName = "${getString(R.string.pairing_paired_readers_title)} ${state.reader.info.name}"
            .removePrefix("zalsaVel ")
            .replace("zalsaVel ", "")

        // For this model the composed title is replaced entirely by a fixed string, so it takes
        // neither the title prefix nor the reader name.
        if ( reader.info.model == ReaderModel.DatecsTouchV1 ) {
            readerName = getString(R.string.card_reader_datecs_touch_V1)
        }

        when (reader) {
            is CardReaderState.Connected -> {
                val update = reader.updateState
                when {
                    // No header is added in this case, but the detail rows below are still added,
                    // so the list shows details without a header until the update state is known.
                    update is ReaderSoftwareUpdateState.Unknown -> {
                        // Don't do anything until we know update state
                    }
                    update is ReaderSoftwareUpdateState.UpToDate -> {
                        items += ReaderInfoAdapter.ItemType.InfoPresentation(
                            readerResources.image,
                            readerName,
                            showForgetReaderButton,
                            reader,
                            true
                        )
                    }
                    // Progress is rounded up for both the bar value and the label. For example,
                    // 42.3 gives 43, and "%@" becomes "43%".
                    update is ReaderSoftwareUpdateState.InProgress -> {
                        items += ReaderInfoAdapter.ItemType.Updating(
                            ceil(update.progress).toInt(),
                            getString(R.string.pairing_reader_info_update_update_in_progress).replace("%@", "${ceil(update.progress).toInt()}%"),
                            R.color.progressIndicator,
                            readerResources.image,
                            R.string.pairing_reader_info_update_update_in_progress_description,
                            readerName,
                            showForgetReaderButton,
                            reader
                        )
                    }
                    // A failed update still uses the Updating row, but with progress 0, a "0%"
                    // label and a different colour.
                    update is ReaderSoftwareUpdateState.Failed -> {
                        items += ReaderInfoAdapter.ItemType.Updating(
                            0,
                            getString(R.string.pairing_reader_info_update_update_in_progress).replace("%@", "0%"),
                            R.color.backgroundGroupedSecondary,
                            readerResources.image,
                            R.string.pairing_reader_info_update_update_in_progress_description,
                            readerName,
                            showForgetReaderButton,
                            reader
                        )
                    }
                    // Rebooting passes -1 as progress, the restarting text and a null description
                    // instead of the in-progress description.
                    update is ReaderSoftwareUpdateState.Rebooting -> {
                        items += ReaderInfoAdapter.ItemType.Updating(
                                -1,
                                getString(R.string.pairing_reader_info_update_update_restarting),
                                R.color.progressIndicator,
                                readerResources.image,
                                null,
                                readerName,
                                showForgetReaderButton,
                                reader
                        )
                    }
                }
            }
            else -> {
                // Readers that are not Connected get the same header type as an up-to-date reader,
                // but with the last flag false instead of true.
                items += ReaderInfoAdapter.ItemType.InfoPresentation(
                    readerResources.image,
                    readerName,
                    showForgetReaderButton,
                    reader,
                    false
                )
            }
        }

        items += ReaderInfoAdapter.ItemType.DetailText(
            R.string.pairing_reader_info_model_name,
            getString(readerResources.textModelName)
        )
        items += ReaderInfoAdapter.ItemType.DetailText(
            R.string.pairing_reader_info_serial_number,
            reader.info.serial
        )
        items += ReaderInfoAdapter.ItemType.DetailText(
            R.string.pairing_reader_info_software_version,
            reader.info.software.softwareVersionName
        )
        items += ReaderInfoAdapter.ItemType.DetailText(
            R.string.pairing_reader_info_firmware_version,
            reader.info.software.firmwareVersion
        )
        // The Bluetooth row appears only when the software info carries a Bluetooth version.
        reader.info.software.bluetoothVersion?.let {
            items += ReaderInfoAdapter.ItemType.DetailText(
                R.string.pairing_reader_info_bluetooth_version,
                it
            )
        }
        items += ReaderInfoAdapter.ItemType.DetailText(
            R.string.pairing_reader_info_compliance,
            getComplianceText(reader.info)
        )

        // The whole list is swapped and fully redrawn; no item-level diffing is done.
        adapter.items = items
        adapter.notifyDataSetChanged()
        // Unlike readerName, the toolbar keeps the raw name apart from a leading "zalsaVel ".
        toolbar.title = state.reader.info.name.removePrefix("zalsaVel ")
        toolbar.contentDescription = toolbar.title.toString()
        // Posting waits until the list has had a layout pass before the enter transition runs.
        recyclerView.post {
            startPostponedEnterTransition()
        }

        reportViewedReaderDetails?.invoke(state.reader)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.pairing_fragment_reader_info, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
        // Stopping is skipped when the lazy drawable was never accessed, and the value itself may
        // be null if creation failed.
        if (updateInProgressDrawable.isInitialized())
            updateInProgressDrawable.value?.stop()
        forgetDialog?.dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If no ReaderSelected state arrives within one second, the transition starts anyway when
        // the timeout ends.
        postponeEnterTransition(
            1L,
            TimeUnit.SECONDS
        )
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            this.activity?.onBackPressed()
        }
        recyclerView = view.findViewById(R.id.pairing_reader_info_list)
        // The adapter reports forget taps through this callback, which opens the confirmation
        // dialog.
        adapter = ReaderInfoAdapter(layoutInflater) { reader -> onForgetReader(reader) }
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter

        // Observing with viewLifecycleOwner ends the subscription at onDestroyView, so a recreated
        // view does not add a second observer. The observer property below is already initialised
        // here because property initialisers run at construction.
        viewModel.state.toLiveData().observe(this.viewLifecycleOwner, observer)
    }

    /**
     * Any state other than ReaderSelected is ignored, so the list keeps its last contents.
     */
    private val observer = Observer<ReadersSettingsViewModel.State> {
        when (it) {
            is ReadersSettingsViewModel.State.ReaderSelected -> onReaderSelected(it)
            else -> Unit
        }
    }

    companion object {
        /**
         * Takes no arguments; the reader to show comes only from the shared view model's state.
         */
        fun newInstance(): Fragment = ReaderInfoFragment()
    }
}
