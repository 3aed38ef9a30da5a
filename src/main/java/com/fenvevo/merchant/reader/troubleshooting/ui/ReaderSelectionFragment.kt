/*
 * Lets the user pick which reader type they are troubleshooting, then moves on to the
 * reader-not-found step. The caller type arrives as a serialized argument and sets the title. The
 * adapter lists the readers the view model returns and forwards taps to onReaderSelected. The view
 * model answers through its troubleshootedReader LiveData, and each delivered value makes the host
 * activity push a ReaderNotFoundFragment onto the back stack. Injection in onCreate must come
 * first, because the lazily built view model and the adapter both use the injected use cases.
 */
package com.fenvevo.merchant.reader.troubleshooting.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.fenvevo.base.common.extensions.viewBinding
import com.fenvevo.merchant.reader.R
import com.fenvevo.merchant.reader.databinding.SumupFragmentReaderSelectionBinding
import com.fenvevo.merchant.reader.di.dagger.DaggerHandler
import com.fenvevo.merchant.reader.troubleshooting.ReaderTroubleshootingActivity
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootedReader
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootingCaller
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetReaderSelectionIconUseCase
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetTroubleshootedReaderArrayByCountryUseCase
import com.fenvevo.merchant.reader.usecase.GetReaderMarketingNameUseCase
import javax.inject.Inject

internal class ReaderSelectionFragment :
    Fragment(R.layout.sumup_fragment_reader_selection) {

    @Inject
    lateinit var getReaderMarketingNameUseCase: GetReaderMarketingNameUseCase

    @Inject
    lateinit var getReaderSelectionIconUseCase: GetReaderSelectionIconUseCase

    @Inject
    lateinit var getTroubleshootedReaderArrayByCountryUseCase: GetTroubleshootedReaderArrayByCountryUseCase

    private val binding by viewBinding(SumupFragmentReaderSelectionBinding::bind)

    /**
     * Built on first access, which happens in initView after injection. The factory passes in the
     * country-based reader use case.
     */
    private val viewModel: ReaderSelectionViewModel by lazy {
        ViewModelProvider(
            this,
            ReaderSelectionViewModel.Factory(getTroubleshootedReaderArrayByCountryUseCase)
        )[ReaderSelectionViewModel::class.java]
    }

    private val troubleshootingCaller by lazy {
        // Throws when the argument is absent or is not a TroubleshootingCaller, so the fragment
        // has to be created through newInstance.
        arguments?.get("CALLER_ARG") as? TroubleshootingCaller
            ?: throw IllegalArgumentException("Missing CALLER_ARG key")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Fields are injected before super.onCreate, so they are set before any later lifecycle
        // callback reads them.
        DaggerHandler.getReaderComponent().inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initListeners()
        initObservers()
    }

    private fun initListeners() = with(binding.headerBar) {
        // Inside with, this.binding is the header bar's own binding, and all three navigation
        // controls simply go back.
        this.binding.primaryNavigation.setOnClickListener {
            requireActivity().onBackPressed()
        }
        this.binding.secondaryNavigationButtonBackToHome.setOnClickListener {
            requireActivity().onBackPressed()
        }
        this.binding.secondaryNavigationIconBackToHome.setOnClickListener {
            requireActivity().onBackPressed()
        }
    }

    private fun initObservers() =
        viewModel.troubleshootedReader.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandled?.let {
                showNextTroubleshootingStep(it)
            }
        }

    private fun initView() {
        val readerSelectionAdapter = ReaderSelectionAdapter(
            getReaderSelectionIconUseCase,
            getReaderMarketingNameUseCase,
        ) { viewModel.onReaderSelected(it) }.apply { submitList(viewModel.getReaderList(resources)) }
        binding.rvReaderList.apply {
            adapter = readerSelectionAdapter
            setHasFixedSize(true)
        }
        // getTitle returns a string resource chosen by the caller, which is resolved here with
        // getText.
        binding.tvTitle.text = getText(viewModel.getTitle(troubleshootingCaller))

    }

    private fun showNextTroubleshootingStep(troubleshootedReader: TroubleshootedReader) =
        (requireActivity() as ReaderTroubleshootingActivity).showFragment(
            ReaderNotFoundFragment.newInstance(troubleshootingCaller, troubleshootedReader),
            addToBackStack = true
        )

    companion object {
        fun newInstance(caller: TroubleshootingCaller): ReaderSelectionFragment =
            ReaderSelectionFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("CALLER_ARG", caller)
                }
            }
    }
}
