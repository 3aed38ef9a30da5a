/*
 * Handles USB attach and detach events for the solo card reader, behind two feature flags and a
 * terminal-type config flag. On attach it checks reader eligibility, then in a background
 * coroutine confirms USB permission, runs the connect use case and shows a success or failure
 * toast. On detach it shows a disconnected toast. All coroutine work runs in one long-lived scope
 * that this controller owns.
 */
package com.fenvevo.merchant.reader.plugandplay

import android.hardware.usb.UsbDevice
import com.fenvevo.base.CoroutinesDispatcherProvider
import com.fenvevo.base.common.config.ConfigProvider
import com.fenvevo.base.common.featureflag.FeatureUtils
import com.fenvevo.merchant.reader.helpers.SoloUsbIdentifier
import java.util.Objects
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class UsbPlugAndPlayController
    @Inject
    constructor(
        private val featureUtils: FeatureUtils,
        private val configProvider: ConfigProvider,
        private val soloUsbIdentifier: SoloUsbIdentifier,
        private val toastHelper: UsbPlugAndPlayToastHelper,
        private val connectUSBCardReaderUseCase: ConnectUSBCardReaderUseCase,
        private val checkUsbPermissionsUseCase: CheckUsbPermissionsUseCase,
        private val dispatcherProvider: CoroutinesDispatcherProvider,
    ) : UsbPlugAndPlay {
        // SupervisorJob stops one failed launch from cancelling the scope, so later attach or
        // detach events can still launch. Work starts on the io dispatcher, and the toast helper
        // moves to main itself.
        private val coroutineScope = CoroutineScope(SupervisorJob().plus(dispatcherProvider.io))

        private fun isSoloPlugAndPlayEnabled(): Boolean {
            val plugAndPlayEnabled =
                featureUtils.isFeatureEnabled("Solo Plug and Play")
            val soloOverUsbEnabled =
                featureUtils.isFeatureEnabled("Solo over USB")
            val isAndroidTerminal = configProvider.isRegisterApp
            // All three must hold, so a single false flag turns off both attach and detach
            // handling.
            return plugAndPlayEnabled && soloOverUsbEnabled && isAndroidTerminal
        }

        private suspend fun showUserNotification(result: Result<Boolean>) {
            // Only Result.isSuccess picks the toast; the Boolean carried inside a success is never
            // read.
            val toast =
                if (result.isSuccess) {
                    UsbPlugAndPlayToastHelper.ConnectionState.USB_CONNECTION_SUCCESSFUL
                } else {
                    UsbPlugAndPlayToastHelper.ConnectionState.USB_CONNECTION_FAILED
                }
            toastHelper.showToast(toast)
        }

        override fun startSoloUsbConnection(usbDevice: UsbDevice) {
            Objects.toString(usbDevice)

            if (!isSoloPlugAndPlayEnabled()) {
                return
            }
            if (!(soloUsbIdentifier.isEligibleToConnect())) {
                return
            }
            coroutineScope.launch {
                // A false result ends the attach quietly, with no connection attempt and no toast.
                val persisted = checkUsbPermissionsUseCase(usbDevice)
                if (!persisted) {
                    return@launch
                }
                val result = connectUSBCardReaderUseCase()
                showUserNotification(result)
            }
        }

        override fun handleSoloUsbDisconnection(usbDevice: UsbDevice) {
            // Unlike attach, detach checks only the flags and not reader eligibility.
            if (!isSoloPlugAndPlayEnabled()) {
                return
            }
            coroutineScope.launch {
                toastHelper.showToast(UsbPlugAndPlayToastHelper.ConnectionState.USB_DISCONNECTED)
            }
        }

        override fun isSolo(usbDevice: UsbDevice): Boolean = soloUsbIdentifier.isSoloVendorAndProductId(usbDevice)
    }
