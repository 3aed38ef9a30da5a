/*
 * Shows Bluetooth reset steps for a troubleshot card reader and lets the merchant either retry the
 * connection or open a support page. The reader arrives as a serialized argument and is handed to
 * the view model when the view is created. The view model's LiveData then drives the screen: a
 * success state fills the title, image, step list and optional software-update block, while any
 * other state closes the fragment. Support taps go through the view model, which emits a one-shot
 * URL event that the fragment opens in an in-app web view or in a Chrome tab, depending on
 * configuration.
 */
package com.fenvevo.merchant.reader.troubleshooting.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.fenvevo.base.common.config.ConfigProvider
import com.fenvevo.base.common.extensions.viewBinding
import com.fenvevo.base.common.util.ViewState
import com.fenvevo.base.common.util.WebUtil
import com.fenvevo.merchant.reader.R
import com.fenvevo.merchant.reader.databinding.SumupLayoutBluetoothHelpInstructionsBinding
import com.fenvevo.merchant.reader.di.dagger.DaggerHandler
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootedReader
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetBluetoothResetInstructionsUiModelUseCase
import com.fenvevo.merchant.reader.usecase.GetBaseSupportUrlByCountryUseCase
import com.fenvevo.merchant.reader.usecase.GetReaderMarketingNameUseCase
import com.fenvevo.merchant.reader.webview.ReaderWebViewActivity
import javax.inject.Inject

class BluetoothResetInstructionsFragment : Fragment(R.layout.sumup_fragment_bluetooth_reset_instructions) {

    @Inject
    lateinit var appConfigProvider: ConfigProvider

    @Inject
    lateinit var getBaseSupportUrlByCountryUseCase: GetBaseSupportUrlByCountryUseCase

    @Inject
    lateinit var getBluetoothResetInstructionsUiModelUseCase: GetBluetoothResetInstructionsUiModelUseCase

    @Inject
    lateinit var getReaderMarketingNameUseCase: GetReaderMarketingNameUseCase

    @Inject
    lateinit var webUtil: WebUtil

    /**
     * Built on first access, which can only happen after onCreate has injected the use cases;
     * ViewModelProvider keeps the same instance for this fragment across configuration changes.
     */
    private val viewModel: BluetoothResetInstructionsViewModel by lazy {
        val factory = BluetoothResetInstructionsViewModel.Factory(
            getBluetoothResetInstructionsUiModelUseCase,
            getReaderMarketingNameUseCase,
            getBaseSupportUrlByCountryUseCase
        )
        ViewModelProvider(this, factory)
            .get(BluetoothResetInstructionsViewModel::class.java)
    }

    private val binding by viewBinding(SumupLayoutBluetoothHelpInstructionsBinding::bind)

    /**
     * Read once from the arguments set by newInstance; if the key is absent or holds another type,
     * the first access throws IllegalArgumentException.
     */
    private val troubleshootedReader: TroubleshootedReader by lazy {
        val reader = arguments?.get(TROUBLESHOOTED_READER_ARG) as? TroubleshootedReader
        requireNotNull(reader) { "Missing $TROUBLESHOOTED_READER_ARG key" }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so the lateinit fields are set before anything
        // reads them, including the lazy view model factory.
        DaggerHandler.getReaderComponent().inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListener()
        initObservers()
        // Called last, once the listeners and observers are attached to this view's lifecycle.
        viewModel.init(troubleshootedReader)
    }

    private fun closeFragment() {
        requireActivity().onBackPressedDispatcher.onBackPressed()
    }

    private fun handleUiState(uiState: BluetoothResetInstructionsUiState) {
        val uiModel = uiState.bluetoothResetInstructionsUiModel
        // A fresh adapter is built and attached on each success state, replacing the previous
        // list.
        val instructionsAdapter = InstructionsAdapter()
        instructionsAdapter.submitList(uiModel.instructions)

        binding.rvInstruction.adapter = instructionsAdapter
        binding.rvInstruction.setHasFixedSize(true)

        // The title resource takes the reader's marketing name as its format argument.
        binding.tvHelpTitle.text = getString(uiModel.title, uiState.readerMarketingName)
        binding.ivReaderIcon.setImageDrawable(
            ContextCompat.getDrawable(
                requireContext(),
                uiModel.readerImg
            )
        )

        binding.groupSoftwareUpdate.visibility =
            if (uiModel.couldRequireSoftwareUpdate) View.VISIBLE else View.GONE
        // Underline and bold are applied over the whole existing text, from 0 to its length; a
        // 14-character label gets both spans over indices 0 to 14.
        val content = SpannableString(binding.tvNotifyAction.text)
        content.setSpan(UnderlineSpan(), 0, binding.tvNotifyAction.text.length, 0)
        content.setSpan(StyleSpan(Typeface.BOLD), 0, binding.tvNotifyAction.text.length, 0)
        binding.tvNotifyAction.text = content
    }

    private fun initListener() {
        binding.headerBar.run {
            this.binding.primaryNavigation.setOnClickListener {
                closeFragment()
            }
            this.binding.secondaryNavigationButtonBackToHome.setOnClickListener {
                closeFragment()
            }
            this.binding.secondaryNavigationIconBackToHome.setOnClickListener {
                closeFragment()
            }
        }

        binding.btnConnect.setOnClickListener {
            // The caller receives RESULT_OK with the reader and a true attempt-connection flag,
            // and then the hosting activity finishes.
            Intent().apply {
                putExtra("EXTRA_TROUBLESHOOTED_READER", troubleshootedReader)
                putExtra("EXTRA_ATTEMPT_CONNECTION", true)
                requireActivity().setResult(Activity.RESULT_OK, this)
            }
            requireActivity().finish()
        }

        binding.tvNotifyAction.setOnClickListener {
            viewModel.onSupportClicked()
        }
    }

    private fun initObservers() {
        viewModel.uiState.observe(viewLifecycleOwner) { state ->
            if (state is ViewState.Success) {
                handleUiState(state.data)
            } else {
                // Any state other than Success closes the screen through back navigation.
                closeFragment()
            }
        }
        viewModel.openSupportPageEvent.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandled?.let {
                openSupportPage(it.toUri())
            }
        }
    }

    private fun openSupportPage(uri: Uri) {
        // When isRegisterApp is true the URL opens in the in-app web view activity; otherwise it
        // opens in a Chrome custom tab.
        if (appConfigProvider.isRegisterApp) {
            val context = requireActivity().baseContext
            val intent = ReaderWebViewActivity.getIntent(context, uri)
            requireActivity().startActivity(intent)
        } else {
            webUtil.openChromeTab(requireActivity(), uri)
        }
    }

    companion object {

        private const val TROUBLESHOOTED_READER_ARG = "TROUBLESHOOTED_READER_ARG"

        /**
         * Stores the reader as a Serializable under the same key that troubleshootedReader reads
         * back.
         */
        fun newInstance(troubleshootedReader: TroubleshootedReader) =
            BluetoothResetInstructionsFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(TROUBLESHOOTED_READER_ARG, troubleshootedReader)
                }
            }
    }
}
