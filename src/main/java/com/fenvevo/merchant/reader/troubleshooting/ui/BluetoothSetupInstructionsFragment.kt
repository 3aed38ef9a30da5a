/*
 * Shows Bluetooth setup instructions for a troubleshot reader and lets the user either hand that
 * reader back to the calling activity for a new connection attempt or open a support page. Dagger
 * injection in onCreate has to run before the lazy view model is first used, because its factory
 * reads the injected use cases. onViewCreated attaches the listeners and observers and then starts
 * the view model with the reader. A Success state fills the list, title, image and update group,
 * and every other state closes the screen. Support clicks go through the view model, which emits a
 * one-shot URL event.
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
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.fenvevo.base.common.config.ConfigProvider
import com.fenvevo.base.common.extensions.viewBinding
import com.fenvevo.base.common.util.ViewState
import com.fenvevo.base.common.util.WebUtil
import com.fenvevo.merchant.reader.R as ReaderResourceIds
import com.fenvevo.merchant.reader.databinding.SumupLayoutBluetoothHelpInstructionsBinding
import com.fenvevo.merchant.reader.di.dagger.DaggerHandler
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootedReader
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetBluetoothSetupInstructionsUiModelUseCase
import com.fenvevo.merchant.reader.usecase.GetBaseSupportUrlByCountryUseCase
import com.fenvevo.merchant.reader.webview.ReaderWebViewActivity
import javax.inject.Inject

internal class BluetoothSetupInstructionsFragment :
    Fragment(ReaderResourceIds.layout.sumup_fragment_bluetooth_setup_instructions) {

    @Inject
    lateinit var appConfigProvider: ConfigProvider

    @Inject
    lateinit var getBaseSupportUrlByCountryUseCase: GetBaseSupportUrlByCountryUseCase

    @Inject
    lateinit var getBluetoothSetupInstructionsUiModelUseCase: GetBluetoothSetupInstructionsUiModelUseCase

    @Inject
    lateinit var webUtil: WebUtil

    /**
     * Created lazily so the factory only reads the use cases after injection; using it before
     * onCreate would fail on an uninitialized lateinit field.
     */
    private val viewModel by lazy {
        val factory = BluetoothSetupInstructionsViewModel.Factory(
            getBluetoothSetupInstructionsUiModelUseCase = getBluetoothSetupInstructionsUiModelUseCase,
            getBaseSupportUrlByCountryUseCase = getBaseSupportUrlByCountryUseCase
        )
        ViewModelProvider(this, factory)[BluetoothSetupInstructionsViewModel::class.java]
    }

    private val binding by viewBinding(SumupLayoutBluetoothHelpInstructionsBinding::bind)

    /**
     * Reads the Serializable stored by newInstance; the first access throws
     * IllegalArgumentException if the argument is absent or not a TroubleshootedReader.
     */
    private val troubleshootedReader: TroubleshootedReader by lazy {
        arguments?.get(TROUBLESHOOTED_READER_ARG) as? TroubleshootedReader
            ?: throw IllegalArgumentException("Missing $TROUBLESHOOTED_READER_ARG key")
    }

    private fun closeFragment() {
        // Goes through the back dispatcher, so registered back callbacks or the back stack decide
        // what closing means instead of the activity being finished here.
        requireActivity().onBackPressedDispatcher.onBackPressed()
    }

    private fun handleUiState(uiState: BluetoothSetupInstructionsUiState) {
        val model = uiState.bluetoothSetupInstructionsUiModel
        // A new adapter is built on each Success emission and replaces any earlier one.
        val adapter = InstructionsAdapter()
        adapter.submitList(model.instructions)
        binding.rvInstruction.run {
            this.adapter = adapter
            setHasFixedSize(true)
        }
        binding.tvHelpTitle.text = getString(model.title)
        binding.ivReaderIcon.setImageDrawable(
            ContextCompat.getDrawable(
                requireContext(),
                model.readerImg
            )
        )
        binding.groupSoftwareUpdate.isVisible = model.couldRequireSoftwareUpdate
        // Wraps the text set in the layout and underlines and bolds its whole length, from 0 to
        // its last character.
        binding.tvNotifyAction.text = SpannableString(binding.tvNotifyAction.text).apply {
            setSpan(
                UnderlineSpan(),
                0,
                binding.tvNotifyAction.text.length,
                0
            )
            setSpan(
                StyleSpan(Typeface.BOLD),
                0,
                binding.tvNotifyAction.text.length,
                0
            )
        }
    }

    private fun initListener() {
        binding.headerBar.binding.primaryNavigation.setOnClickListener {
            closeFragment()
        }
        binding.headerBar.binding.secondaryNavigationButtonBackToHome.setOnClickListener {
            closeFragment()
        }
        binding.headerBar.binding.secondaryNavigationIconBackToHome.setOnClickListener {
            closeFragment()
        }
        // Hands the reader back to the calling activity and asks it to retry the connection.
        binding.btnConnect.setOnClickListener {
            // The caller has to read these exact extra keys; the attempt flag is always true here.
            val resultIntent = Intent().apply {
                putExtra("EXTRA_TROUBLESHOOTED_READER", troubleshootedReader)
                putExtra("EXTRA_ATTEMPT_CONNECTION", true)
            }
            requireActivity().setResult(Activity.RESULT_OK, resultIntent)
            requireActivity().finish()
        }
        binding.tvNotifyAction.setOnClickListener {
            viewModel.onSupportClicked()
        }
    }

    private fun initObservers() {
        viewModel.uiState.observe(viewLifecycleOwner) {
            when (it) {
                is ViewState.Success -> {
                    handleUiState(uiState = it.data)
                }

                else -> {
                    // Every state other than Success closes the screen.
                    closeFragment()
                }
            }
        }

        viewModel.openSupportPageEvent.observe(viewLifecycleOwner) {
            // contentIfNotHandled gives the URL only on first handling, so a redelivered event
            // does not open the page again.
            it.contentIfNotHandled?.also { supportUrl ->
                openSupportPage(Uri.parse(supportUrl))
            }
        }
    }

    private fun openSupportPage(uri: Uri) {
        // The register app opens the page in its own web view; other apps use a Chrome custom tab.
        if (appConfigProvider.isRegisterApp) {
            val intent = ReaderWebViewActivity.getIntent(
                context = requireActivity().baseContext,
                uri = uri,
            )
            requireActivity().startActivity(intent)
        } else {
            webUtil.openChromeTab(requireActivity(), uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Fields are injected before super.onCreate so they are ready for anything the superclass
        // triggers.
        DaggerHandler.getReaderComponent().inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListener()
        initObservers()
        // Runs after the observers are attached and triggers the first ui state.
        viewModel.init(troubleshootedReader)
    }

    companion object {

        private const val TROUBLESHOOTED_READER_ARG = "TROUBLESHOOTED_READER_ARG"

        fun newInstance(troubleshootedReader: TroubleshootedReader): BluetoothSetupInstructionsFragment {
            val bundle = Bundle().apply {
                // Stored as Serializable and read back with a safe cast in troubleshootedReader.
                putSerializable(TROUBLESHOOTED_READER_ARG, troubleshootedReader)
            }
            return BluetoothSetupInstructionsFragment().apply {
                arguments = bundle
            }
        }
    }
}
