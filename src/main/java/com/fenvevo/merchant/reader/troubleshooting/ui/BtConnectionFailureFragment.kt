/*
 * Shows a Bluetooth connection-failure screen for a troubleshot reader and ends the hosting
 * activity with a result that tells the caller how the user left. Dagger injects the fragment in
 * onCreate. Then onViewCreated wires the click and back listeners, starts observing the view
 * model, and only after that calls init with the reader from the arguments and the tablet flag.
 * This order means the first state reaches an active observer. A support click goes through the
 * view model and comes back as a URL event, which opens in an in-app web view or a Chrome tab
 * depending on configuration.
 */
package com.fenvevo.merchant.reader.troubleshooting.ui

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.fenvevo.base.common.config.ConfigProvider
import com.fenvevo.base.common.extensions.viewBinding
import com.fenvevo.base.common.util.WebUtil
import com.fenvevo.merchant.reader.R
import com.fenvevo.merchant.reader.databinding.SumupFragmentBtConnectionFailureBinding
import com.fenvevo.merchant.reader.di.dagger.DaggerHandler
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootedReader
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetBtConnectionFailureUiModelUseCase
import com.fenvevo.merchant.reader.usecase.GetBaseSupportUrlByCountryUseCase
import com.fenvevo.merchant.reader.usecase.GetMobileDeviceTypeUseCase
import com.fenvevo.merchant.reader.usecase.GetReaderMarketingNameUseCase
import com.fenvevo.merchant.reader.webview.ReaderWebViewActivity
import javax.inject.Inject

internal class BtConnectionFailureFragment :
    Fragment(R.layout.sumup_fragment_bt_connection_failure) {

    @Inject
    lateinit var configProvider: ConfigProvider

    @Inject
    lateinit var getBaseSupportUrlByCountryUseCase: GetBaseSupportUrlByCountryUseCase

    @Inject
    lateinit var getBtConnectionFailureUiModelUseCase: GetBtConnectionFailureUiModelUseCase

    @Inject
    lateinit var getMobileDeviceTypeUseCase: GetMobileDeviceTypeUseCase

    @Inject
    lateinit var getReaderMarketingNameUseCase: GetReaderMarketingNameUseCase

    @Inject
    lateinit var webUtil: WebUtil

    /**
     * Lazy, so the factory is built on first use in onViewCreated, after onCreate has injected the
     * lateinit use cases it needs.
     */
    private val viewModel: BtConnectionFailureViewModel by lazy {
        val factory = BtConnectionFailureViewModel.Factory(
            configProvider = configProvider,
            getReaderMarketingNameUseCase = getReaderMarketingNameUseCase,
            getMobileDeviceTypeUseCase = getMobileDeviceTypeUseCase,
            getBaseSupportUrlByCountryUseCase = getBaseSupportUrlByCountryUseCase,
        )
        ViewModelProvider(
            this,
            factory
        )[BtConnectionFailureViewModel::class.java]
    }

    private val binding by viewBinding(SumupFragmentBtConnectionFailureBinding::bind)

    /**
     * Reads back the reader that newInstance stored. A missing or wrongly typed argument throws on
     * first access, which is the init call in onViewCreated.
     */
    private val troubleshootedReader: TroubleshootedReader by lazy {
        arguments?.get(TROUBLESHOOTED_READER_ARG) as? TroubleshootedReader
            ?: throw IllegalArgumentException("Missing $TROUBLESHOOTED_READER_ARG key")
    }

    /**
     * Enabled from the start and registered in initListener, so a back press closes the activity
     * with the completed result instead of only leaving the fragment.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            closeActivity()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so the injected fields are set before any later
        // lifecycle callback reads them.
        DaggerHandler.getReaderComponent().inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListener()
        initObservers()
        viewModel.init(
            troubleshootedReader = troubleshootedReader,
            isTablet = resources.getBoolean(R.bool.isTablet)
        )
    }

    /**
     * Every exit reports RESULT_OK with EXTRA_TROUBLESHOOTING_FLOW_COMPLETED set to true. Extras
     * from additionalExtra are merged into the same intent, which is how the new-setup button adds
     * EXTRA_NEW_SETUP_REQUIRED.
     */
    private fun closeActivity(additionalExtra: Intent? = null) {
        val resultIntent = Intent()
        resultIntent.putExtra(EXTRA_TROUBLESHOOTING_FLOW_COMPLETED, true)
        additionalExtra?.let { resultIntent.putExtras(it) }
        requireActivity().setResult(RESULT_OK, resultIntent)
        requireActivity().finish()
    }

    /**
     * The title and description are format string resources. The title takes the reader's
     * marketing name. The description takes the device-type text, which is itself looked up from a
     * resource id.
     */
    private fun handleUiState(uiState: BtConnectionFailureUiState) {
        val model = uiState.btConnectionFailureUiModel

        binding.tvTitle.text = getString(model.title, uiState.readerMarketingName)
        binding.tvDescription.text = getString(
            model.description,
            getString(uiState.deviceType)
        )
        binding.ivIcon.setImageDrawable(ContextCompat.getDrawable(requireContext(), model.readerImg))
    }

    private fun initListener() {
        // The primary navigation, the back-to-home button and the back-to-home icon all close the
        // activity with only the completed flag.
        binding.headerBar.apply {
            binding.primaryNavigation.setOnClickListener { closeActivity() }
            binding.secondaryNavigationButtonBackToHome.setOnClickListener { closeActivity() }
            binding.secondaryNavigationIconBackToHome.setOnClickListener { closeActivity() }
        }
        binding.btnNewSetup.setOnClickListener {
            val extra = Intent().apply { putExtra(EXTRA_NEW_SETUP_REQUIRED, true) }
            closeActivity(extra)
        }
        binding.btnOpenSupport.setOnClickListener {
            viewModel.onSupportClicked()
        }
        requireActivity().onBackPressedDispatcher.addCallback(onBackPressedCallback)
    }

    private fun initObservers() {
        viewModel.uiState.observe(viewLifecycleOwner) {
            handleUiState(it)
        }
        viewModel.openSupportPageEvent.observe(viewLifecycleOwner) {
            // The page opens only when contentIfNotHandled returns a URL; a null result does
            // nothing.
            it.contentIfNotHandled?.let { url ->
                val uri = Uri.parse(url)
                openSupportPage(uri)
            }
        }
    }

    private fun openSupportPage(uri: Uri) {
        // When configProvider.isRegisterApp is true, the URL opens in ReaderWebViewActivity.
        // Otherwise WebUtil opens it in a Chrome custom tab.
        if (configProvider.isRegisterApp) {
            val intent = ReaderWebViewActivity.getIntent(requireActivity().baseContext, uri)
            requireActivity().startActivity(intent)
        } else {
            webUtil.openChromeTab(requireActivity(), uri)
        }
    }

    companion object {
        private const val TROUBLESHOOTED_READER_ARG = "TROUBLESHOOTED_READER_ARG"
        private const val EXTRA_TROUBLESHOOTING_FLOW_COMPLETED =
            "EXTRA_TROUBLESHOOTING_FLOW_COMPLETED"
        private const val EXTRA_NEW_SETUP_REQUIRED = "EXTRA_NEW_SETUP_REQUIRED"

        /**
         * Stores the reader as a Serializable under TROUBLESHOOTED_READER_ARG, the key the lazy
         * troubleshootedReader reads. A fragment built without this argument throws in
         * onViewCreated.
         */
        fun newInstance(troubleshootedReader: TroubleshootedReader) =
            BtConnectionFailureFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(TROUBLESHOOTED_READER_ARG, troubleshootedReader)
                }
            }
    }
}
