/*
 * The reader module's injection surface: one inject method for each class whose fields are filled
 * from the graph, plus every getter of the three parent interfaces. The app and SDK component
 * interfaces both extend it, so a screen listed here can be injected in either setup. A class with
 * @Inject fields that has no method here cannot be injected through this component.
 */
package com.fenvevo.merchant.reader.di.dagger

import com.fenvevo.base.common.config.UserDetailsProvider
import com.fenvevo.base.common.di.dagger.BaseCommonComponent
import com.fenvevo.merchant.reader.ReaderModuleCoreState
import com.fenvevo.merchant.reader.helpers.SoloUsbIdentifier
import com.fenvevo.merchant.reader.receiver.ShareReceiptReceiver
import com.fenvevo.merchant.reader.troubleshooting.ReaderTroubleshootingActivity
import com.fenvevo.merchant.reader.troubleshooting.ui.BluetoothResetInstructionsFragment
import com.fenvevo.merchant.reader.troubleshooting.ui.BluetoothSetupInstructionsFragment
import com.fenvevo.merchant.reader.troubleshooting.ui.BtConnectionFailureFragment
import com.fenvevo.merchant.reader.troubleshooting.ui.BtResetOptionFragment
import com.fenvevo.merchant.reader.troubleshooting.ui.ReaderNotFoundFragment
import com.fenvevo.merchant.reader.troubleshooting.ui.ReaderSelectionFragment
import com.fenvevo.merchant.reader.webview.ReaderWebViewFragment
import com.fenvevo.txresult.api.di.dagger.TxResultComponent

/**
 * The reader module's component, in either flavour: it injects the module's screens and hands the
 * base library and the transaction result screens what they need.
 */
internal interface ReaderComponent : SumUpHelperComponent, BaseCommonComponent, TxResultComponent {
    fun inject(readerModuleCoreState: ReaderModuleCoreState)

    fun inject(soloUsbIdentifier: SoloUsbIdentifier)

    fun inject(userProvider: UserDetailsProvider)

    /**
     * The platform creates activities, fragments and broadcast receivers, not the graph, so they
     * take their dependencies through these calls instead of through constructors.
     */
    fun inject(readerTroubleshootingActivity: ReaderTroubleshootingActivity)

    fun inject(bluetoothResetInstructionsFragment: BluetoothResetInstructionsFragment)

    fun inject(bluetoothSetupInstructionsFragment: BluetoothSetupInstructionsFragment)

    fun inject(btConnectionFailureFragment: BtConnectionFailureFragment)

    fun inject(btResetOptionFragment: BtResetOptionFragment)

    fun inject(readerNotFoundFragment: ReaderNotFoundFragment)

    fun inject(readerSelectionFragment: ReaderSelectionFragment)

    fun inject(shareReceiptReceiver: ShareReceiptReceiver)

    fun inject(readerWebViewFragment: ReaderWebViewFragment)
}
