/*
 * Builds a SoloPrinterController by hand from real reader-module objects under Robolectric and
 * checks the failures it reports before any printing happens. One GetIsSoloPrinterConnectedUseCase
 * instance is handed to the controller and also wrapped by PrintWithSoloPrinterUseCase, so status
 * checks and print attempts go through the same path. An SDK build must fail both calls with
 * SOLO_PRINTER_FEATURE_DISABLED. A non-SDK build first reports an incompatible reader setup. Once
 * a Solo over Bluetooth Smart is saved and the adapter is on, it reports the reader unavailable,
 * because nothing answers the wake-up.
 */
package com.fenvevo.merchant.reader.controllers

import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fenvevo.base.CoroutinesDispatcherProvider
import com.fenvevo.base.common.config.AppConfigProvider
import com.fenvevo.base.common.config.BuildConfiguration
import com.fenvevo.base.common.di.HiltBaseCommonEventBusModule
import com.fenvevo.base.common.eventbus.EventBusWrapper
import com.fenvevo.merchant.reader.cardreader.ReaderCoreManager
import com.fenvevo.merchant.reader.controllers.usecase.GetIsSoloPrinterConnectedUseCase
import com.fenvevo.merchant.reader.controllers.usecase.PrintWithSoloPrinterUseCase
import com.fenvevo.merchant.reader.controllers.usecase.WakeupCardReaderUseCase
import com.fenvevo.merchant.reader.helpers.BluetoothHelper
import com.fenvevo.merchant.reader.helpers.CardReaderHelper
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager
import com.fenvevo.merchant.reader.models.Reader
import com.fenvevo.merchant.reader.tracking.stub.RemoteConfigurationStub
import com.fenvevo.reader.core.model.ConnectionMode
import com.fenvevo.reader.core.printer.DisconnectedState
import com.fenvevo.reader.core.printer.SoloPrinterError
import com.fenvevo.reader.core.printer.SoloPrinterResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SoloPrinterControllerTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Only main is overridden to Unconfined, so anything dispatched on main runs inline on the
     * thread inside runBlocking. The other dispatchers keep whatever the provider defines.
     */
    private val dispatchers = object : CoroutinesDispatcherProvider() {
        override val main = Dispatchers.Unconfined
    }

    /**
     * Each call builds a fresh object graph. Only the isSdk argument differs between the two kinds
     * of controller, passed as the fifth BuildConfiguration value.
     */
    private fun controller(isSdk: Boolean): SoloPrinterController {
        val configProvider = AppConfigProvider(BuildConfiguration("com.altavo", false, false, "production", isSdk, false))
        val eventBusWrapper = EventBusWrapper(HiltBaseCommonEventBusModule.provideEventBus())
        val readerCoreManager = ReaderCoreManager(context, eventBusWrapper, RemoteConfigurationStub())
        val readerPreferencesManager = ReaderPreferencesManager(context)
        // This one instance serves both the controller's own status query and the print use case,
        // so for a given setup both calls are expected to report the same failure.
        val isConnected = GetIsSoloPrinterConnectedUseCase(
            readerCoreManager,
            readerPreferencesManager,
            CardReaderHelper(readerPreferencesManager),
            BluetoothHelper(context, configProvider),
            WakeupCardReaderUseCase(readerCoreManager, eventBusWrapper, dispatchers),
        )
        return SoloPrinterController(isConnected, PrintWithSoloPrinterUseCase(readerCoreManager, isConnected), configProvider)
    }

    @Test
    fun theSdkHasNoSoloPrinter() = runBlocking {
        val expected = SoloPrinterResult.Failure(error = SoloPrinterError.SOLO_PRINTER_FEATURE_DISABLED)
        // Two separate controllers serve the two calls, so neither result depends on state left
        // behind by the other.
        assertEquals(expected, controller(isSdk = true).isSoloPrinterConnected())
        assertEquals(expected, controller(isSdk = true).printWithSoloPrinter("receipt".toByteArray()))
    }

    @Test
    fun aSoloOverBluetoothThatDoesNotWakeUpCantPrint() = runBlocking {
        val controller = controller(isSdk = false)
        // Before any reader type or connection mode is saved, the expected state is
        // INCOMPATIBLE_CARD_READER_SETUP.
        assertEquals(SoloPrinterResult.Failure(state = DisconnectedState.INCOMPATIBLE_CARD_READER_SETUP), controller.isSoloPrinterConnected())

        // A second ReaderPreferencesManager over the same context writes the preferences that the
        // controller's own manager reads. The saved Solo type and BLUETOOTH_SMART mode therefore
        // take effect without rebuilding the controller.
        ReaderPreferencesManager(context).apply {
            setSavedReaderType(Reader.Type.SOLO)
            setConnectionType(ConnectionMode.BLUETOOTH_SMART.name)
        }
        // The shadowed Bluetooth adapter is switched on so that a disabled adapter is not the
        // cause of the next result. The expected state then moves to CARD_READER_UNAVAILABLE.
        shadowOf((context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)

        // No reader answers on this machine, so waking it fails.
        val unavailable = SoloPrinterResult.Failure(state = DisconnectedState.CARD_READER_UNAVAILABLE)
        assertEquals(unavailable, controller.isSoloPrinterConnected())
        // printWithSoloPrinter is expected to return exactly the failure the status query gives
        // for this setup.
        assertEquals(unavailable, controller.printWithSoloPrinter("receipt".toByteArray()))
    }
}
