/*
 * Shows reader info for the integrated touch reader without showing a reader list. Once the view
 * exists, it observes the activity-scoped view model and starts it. A Readers state selects the
 * first integrated reader, the following ReaderSelected state adds ReaderInfoFragment as a child,
 * and Invalid finishes the SDK flow. Back presses also finish the flow instead of popping
 * fragments.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.ui.TorlatroFragment

class TouchReaderInfoSettings : TorlatroFragment() {

    private val viewModel: CardReadersViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.cardreader_payment_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observer is tied to the view lifecycle, so it is removed when the view is destroyed.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)
        viewModel.onStart()

        // The callback lives as long as the view, and while it does it replaces the default back
        // handling with finishing the flow.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            sdkViewModel.finish()
        }
    }

    private fun onInvalid() {
        sdkViewModel.finish()
    }

    private fun onReaders(state: ReadersSettingsViewModel.State.Readers) {
        // first throws NoSuchElementException when no reader reports an integrated reader
        // capability. The chosen reader's tag is the address sent with SelectReader.
        val address = state.readers.first { it.info.capabilities.isIntegratedReader }.tag
        viewModel.intent(ReadersSettingsViewModel.ViewIntent.SelectReader(address))
    }

    private fun onReaderSelected() {
        val tag = ReaderInfoFragment::class.java.canonicalName
        // The tag lookup keeps a repeated ReaderSelected emission from adding a second
        // ReaderInfoFragment.
        if (childFragmentManager.findFragmentByTag(tag) == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.cardreader_root_container, ReaderInfoFragment.newInstance(), tag)
                .commit()
        }
    }

    /**
     * States other than Readers, ReaderSelected and Invalid are ignored.
     */
    private val observer = Observer<ReadersSettingsViewModel.State> {
        when (it) {
            is ReadersSettingsViewModel.State.Readers -> onReaders(it)
            is ReadersSettingsViewModel.State.ReaderSelected -> onReaderSelected()
            is ReadersSettingsViewModel.State.Invalid -> onInvalid()
            else -> Unit
        }
    }
}
