/*
 * Checks that a reader already in storage is restored when the card-reader feature restarts, that
 * the settings screen shows it and its details, and that forgetting it empties both the readers
 * manager and the storage. The order matters: enable the adapter, start the SDK, wait for a user
 * config, replace it with one that supports two reader models, and wait until the manager is Empty
 * for that config. Only then does the test write the stored reader and restart the feature. Each
 * asynchronous step is awaited through QrcTests.await instead of being assumed.
 */
package com.torlatro.sdk.feature.cardreader.ui

import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.torlatro.sdk.core.auth.mutableUserConfigState
import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.ui.readers.AvailableModelsFragment
import com.torlatro.sdk.feature.cardreader.ui.readers.PairedReadersFragment
import com.torlatro.sdk.feature.cardreader.ui.readers.ReaderInfoFragment
import com.torlatro.sdk.feature.qrc.QrcTests
import com.torlatro.sdk.features.ActionUtils
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SavedReaderTest {
    private val app = CardReaderUiTests.app

    @After
    fun tearDown() = CardReaderUiTests.tearDown()

    @Test
    fun aSavedReaderIsInspectedAndForgotten() {
        // The adapter is enabled before the SDK starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        CardReaderUiTests.initSdk()
        // The state holder is null until the SDK has set it, and the !! on the next line relies on
        // this wait.
        QrcTests.await { mutableUserConfigState?.value }
        // Replaces the user config with one listing two supported reader ids.
        mutableUserConfigState!!.update {
            PaymentTestKit.userConfig(supportedReaders = listOf("com.zalsavel.reader.datecs.1", "com.zalsavel.reader.datecs.2"))
        }
        // The new profile's restore is done before the feature stops, so no restore stays queued behind the stop.
        QrcTests.await {
            (CardReaderFeature.Configuration.readersManagerState.value as? ReadersManager.State.Empty)
                ?.takeIf { it.user == mutableUserConfigState!!.value }
        }
        // A reader paired before is in the storage: the feature, started again, restores it.
        val info = CardReaderInfo(
            ReaderModel.DatecsV2, "Reader 7", ReaderColor.Black, "0000123456",
            ReaderCapabilities(true, true, true, false, false), ReaderSoftwareInfo(0x01020304L, "1.2.3.4", "1.0.0.0"),
        )
        // The stored reader is keyed by its Bluetooth address.
        Storage.storage!!.readers.replace("00:11:22:33:44:66", info)
        // Stopping and then starting the feature is what makes it read storage again; HasReaders
        // below confirms the restore.
        delegate!!.stop()
        delegate!!.start()
        QrcTests.await { CardReaderFeature.Configuration.readersManagerState.value as? ReadersManager.State.HasReaders }

        val activity = QrcTests.launch(ActionUtils.show(CardReaderAction.Settings, app))
        QrcTests.await { QrcTests.fragment<PairedReadersFragment>(activity) }
        // The row is found by the reader's name and clicked to open its details.
        CardReaderUiTests.view(activity, "Reader 7").clickRow()

        QrcTests.await { QrcTests.fragment<ReaderInfoFragment>(activity) }
        // The serial number and software version from the stored info must both be shown.
        CardReaderUiTests.view(activity, "0000123456")
        CardReaderUiTests.view(activity, "1.2.3.4")
        activity.findViewById<View>(R.id.pairing_reader_info_forget_button).performClick()
        // Forgetting asks for confirmation first; the test waits for the dialog and presses its
        // positive button.
        QrcTests.await { ShadowDialog.getLatestDialog() as? AlertDialog }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        QrcTests.await { CardReaderFeature.Configuration.readersManagerState.value as? ReadersManager.State.Empty }
        // Forgetting removes the reader from storage as well, not only from the manager.
        assertTrue(Storage.storage!!.readers.query().isEmpty())
        // With no reader left, the screen goes on to pairing a new one.
        QrcTests.await { QrcTests.fragment<AvailableModelsFragment>(activity) }
    }
}
