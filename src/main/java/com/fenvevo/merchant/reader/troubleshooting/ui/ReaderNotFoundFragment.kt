/*
 * Shows the screen for a card reader that could not be found, using a caller and reader passed in
 * the argument bundle by newInstance. onCreate injects the two use cases. onViewCreated hands the
 * arguments to the view model, then wires clicks and observers. Each ui state emission redraws the
 * texts, icon, header style and button visibility. The connect and new setup buttons end the host
 * activity with RESULT_OK and a flag extra, while help goes through the view model and, on its
 * one-shot event, pushes a Bluetooth instructions fragment.
 */
package com.fenvevo.merchant.reader.troubleshooting.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.fenvevo.base.common.extensions.viewBinding
import com.fenvevo.merchant.reader.R
import com.fenvevo.merchant.reader.databinding.SumupFragmentReaderNotFoundBinding
import com.fenvevo.merchant.reader.di.dagger.DaggerHandler
import com.fenvevo.merchant.reader.troubleshooting.ReaderTroubleshootingActivity
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootedReader
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootingCaller
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetReaderNotFoundUiModelUseCase
import com.fenvevo.merchant.reader.usecase.GetReaderMarketingNameUseCase
import javax.inject.Inject
import com.fenvevo.designlib.circuitui.styles.HeaderBarStyle

class ReaderNotFoundFragment : Fragment(R.layout.sumup_fragment_reader_not_found) {

    @Inject
    lateinit var getReaderNotFoundUiModelUseCase: GetReaderNotFoundUiModelUseCase

    @Inject
    lateinit var getReaderMarketingNameUseCase: GetReaderMarketingNameUseCase

    /**
     * Built on first access, which happens in onViewCreated, so the injected use cases must
     * already be set by then; the provider returns any existing instance, in which case the
     * factory is not used.
     */
    private val viewModel by lazy<ReaderNotFoundViewModel> {
        ViewModelProvider(
            this,
            ReaderNotFoundViewModel.Factory(
                getReaderNotFoundUiModelUseCase = getReaderNotFoundUiModelUseCase,
                getReaderMarketingNameUseCase = getReaderMarketingNameUseCase
            )
        )[ReaderNotFoundViewModel::class.java]
    }

    private val binding by viewBinding(SumupFragmentReaderNotFoundBinding::bind)

    private val troubleshootingCaller by lazy {
        // Throws IllegalArgumentException on first read when arguments are absent, the key is
        // missing or the value is not a TroubleshootingCaller.
        arguments?.get(ARG_CALLER) as? TroubleshootingCaller
            ?: throw IllegalArgumentException("Missing CALLER_ARG key")
    }

    private val troubleshootedReader by lazy {
        // Same rule as the caller: a missing or mistyped reader fails on first read, from
        // onViewCreated or a click listener.
        arguments?.get(ARG_TROUBLESHOOTED_READER) as? TroubleshootedReader
            ?: throw IllegalArgumentException("Missing TROUBLESHOOTED_READER_ARG key")
    }

    /**
     * Called for every ui state emission; the model supplies resource ids, and the reader name and
     * serial number fill their format arguments.
     */
    private fun handleUiState(uiState: ReaderNotFoundUiState) = with(binding) {
        tvTitle.text =
            requireContext().getString(uiState.readerNotFound.title, uiState.readerName)
        tvDescription.text = requireContext().getString(
            uiState.readerNotFound.description,
            uiState.readerName,
            uiState.readerSerialNumber
        )
        btnConnect.text = requireContext().getString(uiState.readerNotFound.primaryBtnText)
        ivIcon.setImageDrawable(
            ContextCompat.getDrawable(
                requireContext(),
                uiState.readerNotFound.readerImg
            )
        )
        // Without back navigation the header shows a close control instead; both kinds end in the
        // same back press set up in initListeners.
        headerBar.setStyle(
            if (uiState.readerNotFound.canNavigateBack) {
                HeaderBarStyle.Navigational
            } else {
                HeaderBarStyle.Closable
            }
        )

        // Wraps whatever text the view holds now, so the underline and bold cover the whole help
        // label, from index 0 to its length, with no span flags.
        tvHelp.text = SpannableString(tvHelp.text).apply {
            setSpan(
                UnderlineSpan(),
                0,
                tvHelp.text.length,
                0
            )
            setSpan(
                StyleSpan(Typeface.BOLD),
                0,
                tvHelp.text.length,
                0
            )
        }

        // INVISIBLE keeps the help link's space in the layout, while the new setup button below
        // uses GONE and frees its space.
        tvHelp.visibility = if (uiState.readerNotFound.isHelpCtaVisible) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }

        btnNewSetup.visibility = if (uiState.readerNotFound.isNewSetupBtnVisible) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun initListeners() = with(binding) {
        // All three header controls go through the activity's back dispatcher, so any registered
        // back callback handles them like a system back.
        headerBar.binding.primaryNavigation.setOnClickListener {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }

        headerBar.binding.secondaryNavigationButtonBackToHome.setOnClickListener {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }

        headerBar.binding.secondaryNavigationIconBackToHome.setOnClickListener {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }

        // Returns the reader with a flag asking the caller to retry the connection, then finishes
        // the whole host activity, not just this fragment.
        btnConnect.setOnClickListener {
            Intent().apply {
                putExtra("EXTRA_TROUBLESHOOTED_READER", troubleshootedReader)
                putExtra("EXTRA_ATTEMPT_CONNECTION", true)
            }.let {
                with(requireActivity()) {
                    setResult(Activity.RESULT_OK, it)
                    finish()
                }
            }
        }

        // The view model decides whether help is shown; the screen reacts through helpRequestEvent
        // in initObservers.
        tvHelp.setOnClickListener {
            viewModel.onHelpClicked(troubleshootedReader = troubleshootedReader)
        }
        // Also ends with RESULT_OK, so the caller can tell this result from a connect retry only
        // by the extra it carries.
        btnNewSetup.setOnClickListener {
            val data = Intent().apply {
                putExtra("EXTRA_NEW_SETUP_REQUIRED", true)
            }
            with(requireActivity()) {
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        }
    }

    private fun initObservers() {
        // viewLifecycleOwner drops these observers when the view is destroyed, so a recreated view
        // registers fresh ones without duplicates.
        viewModel.uiState.observe(viewLifecycleOwner) { uiState ->
            handleUiState(uiState)
        }

        viewModel.helpRequestEvent.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandled?.let {
                showConnectionHelpScreen(event.peekContent())
            }
        }
    }

    /**
     * Assumes the host is ReaderTroubleshootingActivity; any other host makes the cast throw
     * ClassCastException.
     */
    private fun showConnectionHelpScreen(troubleshootedReader: TroubleshootedReader) {
        (requireActivity() as ReaderTroubleshootingActivity).showFragment(
            BluetoothSetupInstructionsFragment.newInstance(
                troubleshootedReader = troubleshootedReader
            ),
            true
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection has to happen before the view model's lazy block runs in onViewCreated, or
        // reading the lateinit use cases throws.
        DaggerHandler.getReaderComponent().inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on each onViewCreated, so a recreated view passes the same caller and reader to the
        // view model again.
        viewModel.init(
            troubleshootedReader = troubleshootedReader,
            troubleshootingCaller = troubleshootingCaller
        )
        initListeners()
        initObservers()
    }

    companion object {
        private const val ARG_CALLER = "CALLER_ARG"
        private const val ARG_TROUBLESHOOTED_READER = "TROUBLESHOOTED_READER_ARG"

        fun newInstance(
            caller: TroubleshootingCaller,
            troubleshootedReader: TroubleshootedReader
        ): ReaderNotFoundFragment {
            return ReaderNotFoundFragment().apply {
                arguments = Bundle().apply {
                    // Both values go in as Serializable under the keys the lazy properties read
                    // back.
                    putSerializable(ARG_CALLER, caller)
                    putSerializable(ARG_TROUBLESHOOTED_READER, troubleshootedReader)
                }
            }
        }
    }
}
