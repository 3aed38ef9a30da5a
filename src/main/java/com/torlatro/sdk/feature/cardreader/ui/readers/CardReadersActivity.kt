/*
 * Runs the card reader settings and pairing flow as a fragment. It swaps child fragments in one
 * container according to the state emitted by an activity-scoped CardReadersViewModel. The state
 * is observed once the view exists, and each state maps to one child fragment class.
 * replaceIfNeeded commits a replace only when that class changes, choosing an open, close or no
 * transition from a fixed table of from/to pairs. App link pairing data from the arguments is
 * converted and passed to onStart, and back presses become a Return intent. On attach it also
 * listens for direct-pair candidates and opens a USB attach screen for each.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairData
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.createUnpairedConnectedReadersRepository
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.applink.AppLinkReaderPairData
import com.torlatro.sdk.feature.cardreader.ui.readers.usb.ReaderUsbDeviceAttachedActivity
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.ui.TorlatroFragment
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class CardReadersActivity : TorlatroFragment() {
    /**
     * Scoped to the host activity, so this fragment and its child fragments share one view model
     * instance and one state stream.
     */
    private val viewModel: CardReadersViewModel by activityViewModels()
    /**
     * Tag of the child fragment last committed, which is the class name; it is null until the
     * first state arrives and lives only as long as this instance.
     */
    private var lastFragmentTag: String? = null

    /**
     * Several states share a fragment, e.g. Bonding, AdvertisingStopNeeded and FinalizingBonding
     * all map to BondingFragment, so moving between them keeps the current child instead of
     * replacing it. States not listed fall to the else branch and leave the screen as it is.
     */
    private val observer =
        Observer<ReadersSettingsViewModel.State> { state ->
            when (state) {
                is State.BluetoothDisabled -> replaceIfNeeded(PairBluetoothEnableFragment::class.java) { PairBluetoothEnableFragment.newInstance() }
                is State.Readers -> replaceIfNeeded(PairedReadersFragment::class.java) { PairedReadersFragment.newInstance() }
                is State.ReaderSelected -> replaceIfNeeded(ReaderInfoFragment::class.java) { ReaderInfoFragment.newInstance() }
                is State.SelectModel -> replaceIfNeeded(AvailableModelsFragment::class.java) { AvailableModelsFragment.newInstance() }
                is State.ShowPowerOnInstructions -> replaceIfNeeded(PairSetupFragment::class.java) { PairSetupFragment.newInstance() }
                is State.ShowPairingModeInstructions -> replaceIfNeeded(PairSetupFragment::class.java) { PairSetupFragment.newInstance() }
                is State.Scanning -> replaceIfNeeded(ScanningFragment::class.java) { ScanningFragment.newInstance() }
                is State.DirectPairScanning -> replaceIfNeeded(DirectPairScanningFragment::class.java) { DirectPairScanningFragment.newInstance() }
                is State.DirectPairFailed -> replaceIfNeeded(DirectPairStatusFragment::class.java) { DirectPairStatusFragment.newInstance() }
                is State.Bonding -> replaceIfNeeded(BondingFragment::class.java) { BondingFragment.newInstance() }
                is State.AdvertisingStopNeeded -> replaceIfNeeded(BondingFragment::class.java) { BondingFragment.newInstance() }
                is State.ConfirmCode -> replaceIfNeeded(BondingCodeFragment::class.java) { BondingCodeFragment.newInstance() }
                is State.ConfirmCodeOnReader -> replaceIfNeeded(BondingCodeFragment::class.java) { BondingCodeFragment.newInstance() }
                is State.FinalizingBonding -> replaceIfNeeded(BondingFragment::class.java) { BondingFragment.newInstance() }
                is State.BondSuccess -> replaceIfNeeded(BondStatusFragment::class.java) { BondStatusFragment.newInstance() }
                is State.BondFailed -> replaceIfNeeded(BondStatusFragment::class.java) { BondStatusFragment.newInstance() }
                is State.Info -> replaceIfNeeded(InfoFragment::class.java) { InfoFragment.newInstance() }
                is State.ConnectWithUsb -> replaceIfNeeded(ConnectWithUsbInstructionsFragment::class.java) { ConnectWithUsbInstructionsFragment.newInstance() }
                is State.Invalid -> onInvalid()
                else -> {
                    // Do nothing
                }
            }
        }

    /**
     * The factory is a lambda so a new fragment is built only when a replace will actually happen.
     */
    private fun <T : Fragment> replaceIfNeeded(
        clazz: Class<out T>,
        factory: () -> T,
    ) {
        val fragmentTag = clazz.name
        // Same class as the current child means no transaction, e.g. ConfirmCode followed by
        // ConfirmCodeOnReader keeps the existing BondingCodeFragment.
        if (lastFragmentTag == fragmentTag) return

        val newFragment = factory()
        val targetId = R.id.cardreader_root_container
        // Looked up before the replace, because after commit the old fragment is no longer the one
        // under this tag; on the first state there is no previous tag to match.
        val oldFragment = childFragmentManager.findFragmentByTag(lastFragmentTag)

        // onGetTransition is handed over as the lookup from old and new fragment classes to a
        // transit constant.
        childFragmentManager.beginSharedElementTransaction(
            requireActivity(),
            oldFragment,
            newFragment,
            ::onGetTransition,
        ).replace(targetId, newFragment, fragmentTag)
            .commit()

        // Updated only after the commit is queued, so the next call compares against the fragment
        // just requested.
        lastFragmentTag = fragmentTag
    }

    /**
     * Each entry is (from class, to class, transit). Every pair appears once, so entry order does
     * not change the result. Moving forward into a deeper screen uses OPEN and moving back uses
     * CLOSE.
     */
    private val transitionRules =
        listOf(
            Triple(PairedReadersFragment::class.java, ReaderInfoFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_OPEN),
            Triple(ReaderInfoFragment::class.java, PairedReadersFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE),
            Triple(ReaderInfoFragment::class.java, AvailableModelsFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE),
            Triple(PairedReadersFragment::class.java, AvailableModelsFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_OPEN),
            Triple(AvailableModelsFragment::class.java, PairedReadersFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE),
            Triple(AvailableModelsFragment::class.java, PairSetupFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_OPEN),
            Triple(PairSetupFragment::class.java, AvailableModelsFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE),
            Triple(AvailableModelsFragment::class.java, ScanningFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_OPEN),
            Triple(ScanningFragment::class.java, AvailableModelsFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE),
            Triple(BondingFragment::class.java, ScanningFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE),
            Triple(BondStatusFragment::class.java, ScanningFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE),
            Triple(BondStatusFragment::class.java, AvailableModelsFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE),
            Triple(BondStatusFragment::class.java, PairedReadersFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE),
            Triple(ScanningFragment::class.java, InfoFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_OPEN),
            Triple(InfoFragment::class.java, ScanningFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE),
            Triple(ScanningFragment::class.java, ConnectWithUsbInstructionsFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_OPEN),
            Triple(ConnectWithUsbInstructionsFragment::class.java, ScanningFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE),
            Triple(PairedReadersFragment::class.java, PairBluetoothEnableFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_OPEN),
            Triple(PairBluetoothEnableFragment::class.java, PairedReadersFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE),
            Triple(ReaderInfoFragment::class.java, PairBluetoothEnableFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_OPEN),
            Triple(PairBluetoothEnableFragment::class.java, ReaderInfoFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE),
            Triple(ScanningFragment::class.java, PairBluetoothEnableFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_OPEN),
            Triple(PairBluetoothEnableFragment::class.java, ScanningFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE),
        )

    private fun requestPostNotificationPermission() {
        // Only on API 33 and above, where POST_NOTIFICATIONS is a runtime permission, and only
        // while the fragment is attached and the permission is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context != null &&
            context?.let { ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) } != PackageManager.PERMISSION_GRANTED
        ) {
            // The result callback is empty, so the flow continues the same way whether the user
            // grants or denies.
            registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
                .launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun onGetTransition(
        origin: Class<out Fragment>,
        dest: Class<out Fragment>,
    ): Int {
        // Matches exact classes, not subclasses. PairedReadersFragment to ReaderInfoFragment gives
        // TRANSIT_FRAGMENT_OPEN, while ScanningFragment to BondingFragment has no entry and gives
        // TRANSIT_NONE.
        return transitionRules.firstOrNull {
            it.first == origin && it.second == dest
        }?.third ?: FragmentTransaction.TRANSIT_NONE
    }

    private fun onInvalid() {
        // Invalid is the one handled state that shows no child fragment; it calls finish on the
        // shared sdkViewModel instead.
        sdkViewModel.finish()
    }

    /**
     * The inflated layout provides cardreader_root_container, which every child fragment replaces
     * into.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.cardreader_payment_container, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with viewLifecycleOwner stops updates when the view is destroyed and
        // re-delivers the current state when a new view is created.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)
        val appLinkData = arguments?.getParcelable<AppLinkReaderPairData>(APP_LINK_DIRECT_PAIR_DATA)
        // The notification permission is asked only on a normal start, not when the flow was
        // opened from an app link.
        if (appLinkData == null) requestPostNotificationPermission()
        // Called after observation starts, so states produced by onStart reach the observer; null
        // means no direct pair data.
        viewModel.onStart(appLinkData?.toDirectPairData())

        // Bound to the view lifecycle and always consuming the press, so the view model decides
        // what back means, e.g. returning from ReaderInfo to the reader list.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            viewModel.intent(ViewIntent.Return)
        }
    }

    /**
     * Arguments are positional, so their order must follow the DirectPairData constructor.
     */
    private fun AppLinkReaderPairData.toDirectPairData(): DirectPairData =
        DirectPairData(
            code,
            color,
            model,
            bluetoothAddress,
            directPairType,
        )

    private fun triggerDirectPair(context: Context) {
        // If the repository factory returns null, no collection starts and nothing happens.
        val service = createUnpairedConnectedReadersRepository(context)
        service?.directPairCandidates?.onEach {
            // Every emitted candidate starts a new ReaderUsbDeviceAttachedActivity; the emitted
            // value itself is not used.
            startActivity(ReaderUsbDeviceAttachedActivity.newIntent(requireContext()))
        }?.launchIn(lifecycleScope)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Started on attach rather than on view creation, so it does not depend on the view being
        // present.
        triggerDirectPair(context)
    }

    companion object {
        /**
         * Key shared by newInstance, which writes the bundle, and onViewCreated, which reads it.
         */
        internal const val APP_LINK_DIRECT_PAIR_DATA = "APP_LINK_DIRECT_PAIR_DATA"

        /**
         * Returns an Intent for the Settings card reader action through ActionUtils rather than
         * building this fragment directly.
         */
        @JvmStatic
        @Deprecated("Use Intent against ActionUtils instead fo fragment to fragment navigation.")
        fun newIntent(context: Context): Intent = ActionUtils.show(CardReaderAction.Settings, context)

        internal fun newInstance(appLinkData: AppLinkReaderPairData?): Fragment =
            CardReadersActivity().also {
                // The key is always written, with a null value when there is no app link data,
                // which onViewCreated reads back as null.
                it.arguments =
                    bundleOf(
                        APP_LINK_DIRECT_PAIR_DATA to appLinkData,
                    )
            }
    }
}
