/*
 * Shows the card reader models a user can choose from, along with a link to buy a reader. It
 * observes the activity-scoped CardReadersViewModel and reacts only to SelectModel states, turning
 * each AvailableModel into an adapter row. Tapping a row sends a SelectModel intent back to that
 * same view model. The enter transition is postponed when the view is created and resumed after
 * the first list update, or after one second at most. A single animated bullet drawable is created
 * for each view and stopped when the view is destroyed.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.readers.pairing.AvailableModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.Device
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.util.AnimatableRestarter
import java.util.concurrent.TimeUnit

internal class AvailableModelsFragment : Fragment() {
    private val viewModel: CardReadersViewModel by activityViewModels()
    /**
     * Other states are ignored, so the list keeps its last content.
     */
    private val observer = Observer<ReadersSettingsViewModel.State> { state ->
        if (state is ReadersSettingsViewModel.State.SelectModel) onSelectModel(state)
    }

    private lateinit var adapter: AvailableModelsAdapter
    /**
     * Nullable because create can return null; one instance is shared by every row with powered-on
     * readers, so a single animation drives all bullets.
     */
    private var detectedReadersDrawable: AnimatedVectorDrawableCompat? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var toolbar: Toolbar

    private var reportClickedBuyReader: () -> Unit = {
        InternalDependencyHolder.instance.analyticsReporter.report(InternalAnalyticsReporter.Event.ClickedBuyReader)
    }

    companion object {
        fun newInstance(): Fragment = AvailableModelsFragment()
    }

    fun onBuyReaderClick() {
        // The link text is resolved with the account locale source. If no app handles ACTION_VIEW,
        // startActivity throws and the analytics event below is not reported.
        val buyLink = InternalDependencyHolder.instance.translations
            .translate(Translations.LocaleSource.Account, R.string.url_buy_card_reader)
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(buyLink)))
        reportClickedBuyReader()
    }

    fun onReaderInfoClick(readerModel: ReaderModel) {
        viewModel.intent(ReadersSettingsViewModel.ViewIntent.SelectModel(readerModel))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.pairing_fragment_available_models, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing callbacks drops the restarter that holds the old RecyclerView before the
        // animation is stopped.
        detectedReadersDrawable?.let {
            it.clearAnimationCallbacks()
            it.stop()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The transition waits for the first SelectModel data and starts anyway after one second
        // if none arrives.
        postponeEnterTransition(1, TimeUnit.SECONDS)

        recyclerView = view.findViewById(R.id.pairing_available_models_list)
        toolbar = view.findViewById(R.id.toolbar)

        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }

        adapter = AvailableModelsAdapter(layoutInflater, ::onBuyReaderClick)

        recyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        // Created before the state is observed, so rows built in onSelectModel can refer to it.
        detectedReadersDrawable = AnimatedVectorDrawableCompat.create(view.context, R.drawable.pairing_reader_detected_bullet)
            ?.also {
                it.registerAnimationCallback(AnimatableRestarter(recyclerView, it))
            }

        recyclerView.adapter = adapter

        // Bound to viewLifecycleOwner, so updates stop at onDestroyView and resume with a
        // recreated view.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)
    }

    private fun onSelectModel(state: ReadersSettingsViewModel.State.SelectModel) {
        val availableModels = state.availableModels.map { it.toReaderInfo() }

        adapter.update(availableModels)

        // Posting lets the RecyclerView process the new items before the postponed transition
        // starts.
        recyclerView.post { startPostponedEnterTransition() }
    }

    private fun AvailableModel.toReaderInfo(): AvailableModelsAdapter.ReaderInfo {
        // Every model's image and name are looked up with ReaderColor.Unknown.
        val readerResources = readerModel.toReaderResources(ReaderColor.Unknown)

        return AvailableModelsAdapter.ReaderInfo(
            readerModel = readerModel,
            onClick = ::onReaderInfoClick,
            readerImage = readerResources.image,
            readerModelName = readerResources.textModelName,
            connectionTypeName = R.string.card_reader_connection_type_bt,
            detectedReaders = detected
                .filter(Device::isPowerOn)
                .takeIf(List<Device>::isNotEmpty)
                ?.let {
                    // For example, three detected devices with two powered on give "2 " followed
                    // by the plural form for 2. With none powered on, both the text and the
                    // drawable are null, so the row shows neither.
                    val readers = it.size
                    "$readers " + resources.getQuantityString(R.plurals.pairing_select_reader_detected, readers)
                },
            detectedReadersDrawable = detected
                .filter(Device::isPowerOn)
                .takeIf(List<Device>::isNotEmpty)
                ?.let { detectedReadersDrawable },
        )
    }
}
