/*
 * Shows the Bluetooth reset options for one troubleshooted reader and carries out the on-device
 * Bluetooth toggle. After injection in onCreate, onViewCreated initialises the view model, wires
 * the buttons, starts observing and registers a receiver for adapter state broadcasts. The view
 * model's UI state rebuilds the option list. Its reset state drives the flow: Loading runs the
 * toggle, Error opens system Bluetooth settings and Success unregisters the receiver. The receiver
 * forwards STATE_ON and STATE_OFF back to the view model, and the connect button ends the activity
 * with the reader as its result.
 */
package com.fenvevo.merchant.reader.troubleshooting.ui

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.fenvevo.base.common.extensions.viewBinding
import com.fenvevo.base.common.util.ViewState
import com.fenvevo.merchant.reader.R as ReaderResourceIds
import com.fenvevo.merchant.reader.databinding.SumupFragmentBtResetOptionBinding
import com.fenvevo.merchant.reader.di.dagger.DaggerHandler
import com.fenvevo.merchant.reader.helpers.BluetoothHelper
import com.fenvevo.merchant.reader.helpers.BluetoothStateChangeHelper
import com.fenvevo.merchant.reader.troubleshooting.ReaderTroubleshootingActivity
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootedReader
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetBtResetOptionUiModelUseCase
import com.fenvevo.merchant.reader.usecase.GetReaderMarketingNameUseCase
import com.fenvevo.merchant.reader.usecase.ToggleBluetoothUseCase
import javax.inject.Inject

class BtResetOptionFragment : Fragment(ReaderResourceIds.layout.sumup_fragment_bt_reset_option) {

    @Inject
    lateinit var bluetoothHelper: BluetoothHelper

    @Inject
    lateinit var bluetoothStateChangeHelper: BluetoothStateChangeHelper

    @Inject
    lateinit var getBtResetOptionUiModelUseCase: GetBtResetOptionUiModelUseCase

    @Inject
    lateinit var getReaderMarketingNameUseCase: GetReaderMarketingNameUseCase

    @Inject
    lateinit var toggleBluetoothUseCase: ToggleBluetoothUseCase

    /**
     * Kept as one instance for the fragment's whole life so that unregisterReceiver is given the
     * same object that registerReceiver was given.
     */
    private val bluetoothStateChangeReceiver = BluetoothStateChangeReceiver()
    /**
     * Lazy because the factory needs the injected fields, which exist only after onCreate; reading
     * viewModel earlier would hit an uninitialised lateinit.
     */
    private val viewModel: BtResetOptionViewModel by lazy {
        ViewModelProvider(
            this,
            BtResetOptionViewModel.Factory(getBtResetOptionUiModelUseCase, bluetoothHelper)
        )[BtResetOptionViewModel::class.java]
    }
    private val binding by viewBinding(SumupFragmentBtResetOptionBinding::bind)
    /**
     * Reads the Serializable stored by newInstance; a missing argument or one of another type
     * throws on first access.
     */
    private val troubleshootedReader: TroubleshootedReader by lazy {
        val ret = arguments?.get(ARGS_TROUBLESHOOTED_READER) as? TroubleshootedReader

        return@lazy ret
            ?: throw IllegalArgumentException("Missing $ARGS_TROUBLESHOOTED_READER key")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so the lateinit fields are already set when later
        // lifecycle callbacks use them.
        DaggerHandler.getReaderComponent().inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroyView() {
        // The receiver calls into viewModel and resources, so it is dropped together with the
        // view; unregistering it a second time is tolerated by the catch in unregisterReceiver.
        unregisterReceiver()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The tablet flag comes from a boolean resource and is passed along on every view model
        // call that builds the UI model.
        viewModel.init(troubleshootedReader, resources.getBoolean(ReaderResourceIds.bool.isTablet))

        initListeners()
        initObservers()
        registerReceiver()
    }

    /**
     * On error the user is redirected to the Bluetooth settings for manual intervention.
     */
    private fun handleErrorState() {
        val intent = Intent()
        intent.action = Settings.ACTION_BLUETOOTH_SETTINGS
        // The settings screen is started as a new task rather than inside the fragment's own task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    private fun handleResetBluetoothOnDevice() {
        // Registers again because an earlier Success may have unregistered it; without this, the
        // STATE_OFF and STATE_ON caused by the toggle would not be heard.
        registerReceiver()

        // The use case returns its outcome synchronously, and that result goes straight to the
        // view model together with the reader and the tablet flag.
        val isToggleBluetoothSuccess = toggleBluetoothUseCase()
        viewModel.onToggleBluetoothResult(
            isToggleBluetoothSuccess,
            troubleshootedReader,
            resources.getBoolean(ReaderResourceIds.bool.isTablet)
        )
    }

    private fun handleUiState(uiState: BtResetOptionUiState) {
        with(binding) {
            // A fresh adapter is built on every UI state, so the reset flag captured here always
            // matches the emitted model; clicks go to onBtResetOptionClicked.
            val adapter = BtResetOptionAdapter(
                getReaderMarketingNameUseCase,
                troubleshootedReader.readerType,
                uiState.btResetOptionUiModel.hasBluetoothOnDeviceBeenReset,
                viewModel::onBtResetOptionClicked
            )
            adapter.submitList(uiState.btResetOptionUiModel.resetOptions)
            rvResetOption.apply {
                this.adapter = adapter
                setHasFixedSize(true)
            }
            tvTitle.text = requireContext().getString(uiState.btResetOptionUiModel.title)
            tvDescription.text = requireContext().getString(uiState.btResetOptionUiModel.description)
        }
    }

    private fun initListeners() {
        with(binding) {
            // All three header navigation controls close the activity without setting a result.
            headerBar.binding.primaryNavigation.setOnClickListener { requireActivity().finish() }
            headerBar.binding.secondaryNavigationButtonBackToHome.setOnClickListener { requireActivity().finish() }
            headerBar.binding.secondaryNavigationIconBackToHome.setOnClickListener { requireActivity().finish() }
            // Returns RESULT_OK with the reader and a connection-attempt flag so that the caller
            // can try connecting to that reader.
            btnConnect.setOnClickListener {
                Intent().apply {
                    putExtra("EXTRA_TROUBLESHOOTED_READER", troubleshootedReader)
                    putExtra("EXTRA_ATTEMPT_CONNECTION", true)
                }.also { intent ->
                    requireActivity().apply {
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Observes the UI state, the Bluetooth reset state and the navigation event to the
     * reader reset instructions.
     */
    private fun initObservers() {
        with(viewModel) {
            uiState.observe(viewLifecycleOwner) { uiState ->
                handleUiState(uiState)
            }

            // Loading starts the toggle, Error sends the user to manual settings, and Success
            // stops listening because the adapter state is no longer needed.
            // A value already held when the view is created was handled by an earlier view.
            var isReplay = resetBluetoothOnDeviceState.value != null
            resetBluetoothOnDeviceState.observe(viewLifecycleOwner) { state ->
                if (isReplay) {
                    isReplay = false
                    // On a replay only Success is acted on. For example, a view recreated after
                    // Error does not reopen settings, and one recreated during Loading does not
                    // toggle again, but a replayed Success still unregisters the receiver
                    // registered in onViewCreated.
                    if (state !is ViewState.Success) return@observe
                }
                if (state is ViewState.Error) {
                    handleErrorState()
                } else if (state is ViewState.Loading) {
                    handleResetBluetoothOnDevice()
                } else if (state is ViewState.Success) {
                    unregisterReceiver()
                }
            }

            // The cast requires the host to be ReaderTroubleshootingActivity; any other host
            // throws ClassCastException.
            navigateToReaderResetInstruction.observe(viewLifecycleOwner) {
                (requireActivity() as ReaderTroubleshootingActivity).showFragment(
                    BluetoothResetInstructionsFragment.newInstance(troubleshootedReader),
                    true
                )
            }
        }
    }

    private fun registerReceiver() {
        // An IllegalArgumentException from registration is swallowed, leaving the receiver
        // unregistered.
        try {
            val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            requireContext().registerReceiver(bluetoothStateChangeReceiver, filter)
        } catch (e: IllegalArgumentException) {
        }
    }

    private fun unregisterReceiver() {
        try {
            requireContext().unregisterReceiver(bluetoothStateChangeReceiver)
        } catch (e: IllegalArgumentException) {
            // receiver was not registered
        }
    }

    /**
     * Inner so that it can reach the fragment's viewModel, troubleshootedReader and resources.
     */
    inner class BluetoothStateChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                // A missing extra yields ERROR, which matches neither branch, as do the TURNING_ON
                // and TURNING_OFF states.
                when (
                    intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR
                    )
                ) {
                    BluetoothAdapter.STATE_ON -> viewModel.onBluetoothAdapterStateOn(
                        troubleshootedReader,
                        resources.getBoolean(ReaderResourceIds.bool.isTablet)
                    )
                    BluetoothAdapter.STATE_OFF -> viewModel.onBluetoothAdapterStateOff()
                }
            }
        }
    }

    companion object {

        /**
         * Stores the reader as a Serializable under the private key that troubleshootedReader
         * reads back.
         */
        fun newInstance(troubleshootedReader: TroubleshootedReader): BtResetOptionFragment {
            return BtResetOptionFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARGS_TROUBLESHOOTED_READER, troubleshootedReader)
                }
            }
        }

        private const val ARGS_TROUBLESHOOTED_READER = "TROUBLESHOOTED_READER_ARG"
    }
}
