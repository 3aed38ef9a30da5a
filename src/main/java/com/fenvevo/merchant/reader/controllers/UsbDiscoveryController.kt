/*
 * Finds a connected USB device, checks that it is a Solo reader, and reports the outcome as events
 * on the event bus instead of return values. discover refreshes the stored device. It then posts a
 * failure if there is no device or the device is not a Solo. Otherwise it checks USB permission on
 * a background coroutine and posts either success or a permission-denied failure.
 * isPermissionGranted answers synchronously, using the same device lookup.
 */
package com.fenvevo.merchant.reader.controllers

import kotlinx.coroutines.SupervisorJob

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

import com.fenvevo.base.CoroutinesDispatcherProvider
import com.fenvevo.base.common.eventbus.EventBusWrapper
import com.fenvevo.merchant.reader.events.UsbConnectionEvent
import com.fenvevo.merchant.reader.events.UsbConnectionFailedEvent
import com.fenvevo.merchant.reader.helpers.SoloUsbIdentifier
import com.fenvevo.merchant.reader.plugandplay.CheckUsbPermissions
import com.fenvevo.merchant.reader.util.ReaderOSUtils

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import logging.Logger

open class UsbDiscoveryController @Inject constructor(
    private val context: Context,
    private val usbManager: UsbManager,
    private val eventBusWrapper: EventBusWrapper,
    private val readerOsUtils: ReaderOSUtils,
    private val soloUsbIdentifier: SoloUsbIdentifier,
    private val checkUsbPermissionsUseCase: CheckUsbPermissions,
    dispatcherProvider: CoroutinesDispatcherProvider,
) {
    /**
     * Read once at construction and then overwritten by discover and isPermissionGranted, so it
     * holds the most recent lookup.
     */
    var device: UsbDevice? = readerOsUtils.retrieveConnectedUsbDevice(context)

    /**
     * SupervisorJob keeps one failed permission check from cancelling the scope, so later discover
     * calls can still launch.
     */
    private val coroutineScope =
        CoroutineScope(SupervisorJob() + dispatcherProvider.io)

    private fun handleUsbPermission() {
        // If the lookup returned null, nothing is launched and no event is posted for this
        // discover call.
        device?.let { usbDevice ->
            coroutineScope.launch {
                val permissionGranted =
                    checkUsbPermissionsUseCase(usbDevice)
                if (permissionGranted) {
                    eventBusWrapper.postEvent(UsbConnectionEvent())
                } else {
                    eventBusWrapper.postEvent(
                        UsbConnectionFailedEvent(
                            UsbConnectionFailedEvent.Reason.PERMISSION_DENIED
                        )
                    )
                }
            }
        }
    }

    fun discover() {
        device = readerOsUtils.retrieveConnectedUsbDevice(context)
        // The checks run in order, so a missing device reports NO_USB_DEVICE before eligibility is
        // considered.
        if (!soloUsbIdentifier.isAnyUsbDeviceConnected()) {
            eventBusWrapper.postEvent(
                UsbConnectionFailedEvent(
                    UsbConnectionFailedEvent.Reason.NO_USB_DEVICE
                )
            )
        } else if (!soloUsbIdentifier.isEligibleToConnect()) {
            Logger.log("UsbDevice plugged in is not Solo")
            eventBusWrapper.postEvent(
                UsbConnectionFailedEvent(
                    UsbConnectionFailedEvent.Reason.NO_SOLO_USB_DEVICE
                )
            )
        } else {
            handleUsbPermission()
        }
    }

    fun isPermissionGranted(): Boolean {
        // Returns false early, without refreshing device, when nothing is plugged in.
        if (!soloUsbIdentifier.isAnyUsbDeviceConnected()) {
            return false
        }
        device = readerOsUtils.retrieveConnectedUsbDevice(context)
        return usbManager.hasPermission(device)
    }
}
