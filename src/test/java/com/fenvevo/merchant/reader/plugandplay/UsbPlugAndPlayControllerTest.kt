/*
 * Wires a UsbPlugAndPlayController by hand from real reader-module collaborators and drives
 * startSoloUsbConnection with devices registered in Robolectric's UsbManager shadow. A device
 * built from SoloUsbIdentifier's vendor, product and interface-class constants must go through
 * ConnectUSBCardReaderUseCase. Because no reader answers, that leaves CABLE as the saved
 * connection type and a failure toast. A device with unrelated ids must produce no toast at all.
 * Every dispatcher is Unconfined, so the whole flow finishes before startSoloUsbConnection
 * returns.
 */
package com.fenvevo.merchant.reader.plugandplay

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.fenvevo.analyticskit.Analytics
import com.fenvevo.base.CoroutinesDispatcherProvider
import com.fenvevo.base.common.config.AppConfigProvider
import com.fenvevo.base.common.config.BuildConfiguration
import com.fenvevo.base.common.di.HiltBaseCommonEventBusModule
import com.fenvevo.base.common.environment.EnvironmentProvider
import com.fenvevo.base.common.environment.EnvironmentStorage
import com.fenvevo.base.common.eventbus.EventBusWrapper
import com.fenvevo.base.common.featureflag.FeatureUtils
import com.fenvevo.base.common.storage.PreferenceStorageBuilder
import com.fenvevo.merchant.reader.cardreader.ReaderCoreManager
import com.fenvevo.merchant.reader.controllers.CardReaderSetupController
import com.fenvevo.merchant.reader.controllers.UsbDiscoveryController
import com.fenvevo.merchant.reader.helpers.SoloUsbIdentifier
import com.fenvevo.merchant.reader.identitylib.models.IdentityModel
import com.fenvevo.merchant.reader.jsonRpcUtilities.JsonRpcReaderClient
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager
import com.fenvevo.merchant.reader.models.FeatureSetting
import com.fenvevo.merchant.reader.models.ReaderConfigurationModel
import com.fenvevo.merchant.reader.network.rpcReaderManager
import com.fenvevo.merchant.reader.tracking.stub.RemoteConfigurationStub
import com.fenvevo.merchant.reader.util.ReaderOSUtils
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UsbPlugAndPlayControllerTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * The shadowed device list, SoloUsbIdentifier and UsbDiscoveryController all share this one
     * UsbManager, so devices added through its shadow are visible to the code under test.
     */
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    /** Everything runs at once on the caller's thread, so the test sees the outcome on return. */
    private val dispatchers = object : CoroutinesDispatcherProvider() {
        override val main = Dispatchers.Unconfined
        override val io = Dispatchers.Unconfined
        override val default = Dispatchers.Unconfined
    }

    private fun attachSolo(): UsbDevice {
        // The single interface carries SOLO_USB_INTERFACE_CLASS and has no endpoints. Together
        // with the vendor and product ids below, it gives the device the identifiers that
        // SoloUsbIdentifier publishes for a Solo.
        val configuration = UsbConfiguration(1, "solo", 0, 0).apply {
            setInterfaces(arrayOf(UsbInterface(0, 0, "solo", SoloUsbIdentifier.SOLO_USB_INTERFACE_CLASS, 0, 0).apply { setEndpoints(arrayOf()) }))
        }
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", SoloUsbIdentifier.SOLO_VENDOR_ID, SoloUsbIdentifier.SOLO_PRODUCT_ID, 0, 0, 0,
            "maker", "Solo", "1.0", arrayOf(configuration), "S1", false, false, false, false, false,
        ).build(IUsbSerialReader.Default())
        // The second argument grants USB permission for the device up front.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
        return device
    }

    /** The controller wired as the module's component wires it, on a register build. */
    private fun controller(): UsbPlugAndPlayController {
        // This is the register package with the fifth configuration flag false, the flag the
        // printer test uses as the SDK switch.
        val configProvider = AppConfigProvider(BuildConfiguration("com.fenvevo.register", false, false, "production", false, false))
        val preferenceStorageBuilder = PreferenceStorageBuilder(context)
        // Both flags are stored by name in the "feature_flags" storage before FeatureUtils is
        // built over the same PreferenceStorageBuilder.
        preferenceStorageBuilder.build("feature_flags").apply {
            put("Solo Plug and Play", true)
            put("Solo over USB", true)
        }
        val featureUtils = FeatureUtils(preferenceStorageBuilder)
        val eventBusWrapper = EventBusWrapper(HiltBaseCommonEventBusModule.provideEventBus())
        val soloUsbIdentifier = SoloUsbIdentifier(context, usbManager, featureUtils)
        // The payment feature is preset to ON before the enable use case is given this model.
        val readerConfigurationModel = ReaderConfigurationModel().apply { readerPaymentFeatureSetting = FeatureSetting.ON }
        // Any JSON-RPC request through this client throws IllegalStateException, with a message
        // naming the expectation.
        val noBackend = object : JsonRpcReaderClient() {
            override fun doJSONRequest(postData: JSONObject, host: String, function: String, url: String, authorizationKey: String?) =
                error("no backend call expected")
        }
        // Discovery shares the manager, event bus and Unconfined dispatchers with the controller
        // built below.
        val usbDiscoveryController = UsbDiscoveryController(
            context, usbManager, eventBusWrapper, ReaderOSUtils(readerConfigurationModel), soloUsbIdentifier,
            CheckUsbPermissionsUseCase(context, soloUsbIdentifier), dispatchers,
        )
        val readerPreferencesManager = ReaderPreferencesManager(context)
        // The connection goes through CardReaderSetupController, which is backed by a real
        // ReaderCoreManager. With no reader on the machine, the attempt ends in a reader error.
        val connect = ConnectUSBCardReaderUseCase(
            CardReaderSetupController(readerPreferencesManager, ReaderCoreManager(context, eventBusWrapper, RemoteConfigurationStub()), usbDiscoveryController),
            ToggleSoloUsbModeUseCase(context),
            EnableCardReaderPaymentOptionUseCase(readerConfigurationModel, rpcReaderManager(noBackend, EnvironmentProvider(context, configProvider, EnvironmentStorage(preferenceStorageBuilder)), IdentityModel(context))),
            eventBusWrapper,
        )
        // A second CheckUsbPermissionsUseCase is built here instead of sharing the discovery
        // controller's, and both read the same SoloUsbIdentifier.
        return UsbPlugAndPlayController(
            featureUtils, configProvider, soloUsbIdentifier, UsbPlugAndPlayToastHelper(context, dispatchers), connect,
            CheckUsbPermissionsUseCase(context, soloUsbIdentifier), dispatchers,
        )
    }

    @Test
    fun aPluggedSoloIsConnectedOverTheCableAndTheMerchantToldItFailedWhenTheReaderDoesNotAnswer() {
        val device = attachSolo()
        val controller = controller()

        controller.startSoloUsbConnection(device)

        // No reader answers on this machine: both connection attempts end in a reader error.
        assertEquals("CABLE", ReaderPreferencesManager(context).getConnectionType())
        // The toast text is read from the latest toast's view, so the message must be shown as a
        // view-based toast with a TextView.
        assertEquals(
            "The card reader could not be connected over USB.",
            (ShadowToast.getLatestToast().view as TextView).text.toString(),
        )
    }

    @Test
    fun aUsbDeviceThatIsNoSoloIsLeftAlone() {
        val controller = controller()
        // The vendor and product ids differ from the Solo constants, and the device has no
        // configurations or interfaces.
        val other = UsbDevice.Builder("/dev/bus/usb/001/003", 0x1234, 0x0001, 0, 0, 0, "maker", "Keyboard", "1.0", arrayOf(), "K1", false, false, false, false, false)
            .build(IUsbSerialReader.Default())
        // The device is registered with permission granted, so a missing permission is not what
        // turns it away.
        shadowOf(usbManager).addOrUpdateUsbDevice(other, true)

        controller.startSoloUsbConnection(other)

        // Any toast at all would fail this check, so neither the failure message nor any other
        // toast may appear.
        assertNull(ShadowToast.getLatestToast())
    }
}
