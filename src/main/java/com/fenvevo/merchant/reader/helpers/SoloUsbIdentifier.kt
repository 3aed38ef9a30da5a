/*
 * Decides whether a Solo reader can be reached over USB by checking a local feature flag, then
 * that any USB device is attached. Last, it checks that an attached device has the Solo vendor and
 * product IDs and exposes an interface of the expected class. Only the first device in
 * UsbManager's list that matches the IDs is inspected. The open members let subclasses replace the
 * eligibility check and the connected-device check.
 */
package com.fenvevo.merchant.reader.helpers

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

import com.fenvevo.base.common.featureflag.FeatureUtils

import java.util.Objects

import javax.inject.Inject

open class SoloUsbIdentifier @Inject constructor(
    val context: Context,
    val manager: UsbManager,
    val featureUtils: FeatureUtils
) {

    open fun isEligibleToConnect(): Boolean {
        if (!featureUtils.isFeatureEnabled("Solo over USB")) {
            return false
        }

        if (!isAnyUsbDeviceConnected()) {
            return false
        }

        return isSoloUsbInterfaceFound()
    }

    private fun isSoloUsbInterfaceFound(): Boolean {
        // If several devices match the IDs, the later ones are never checked, even when the first
        // lacks the interface.
        val soloUsbDevice =
            manager.deviceList.values.firstOrNull { device ->
                isSoloVendorAndProductId(device)
            }

        if (soloUsbDevice == null) {
            return false
        }

        for (i in 0 until soloUsbDevice.interfaceCount) {
            // Reads the interface description; the result is not used.
            Objects.toString(soloUsbDevice.getInterface(i))

            if (isSoloInterface(soloUsbDevice, i)) {
                return true
            }
        }

        return false
    }

    fun isSoloVendorAndProductId(device: UsbDevice): Boolean =
        device.productId == SOLO_PRODUCT_ID && device.vendorId == SOLO_VENDOR_ID

    fun isSoloInterface(device: UsbDevice, interfaceIndex: Int): Boolean =
        device.getInterface(interfaceIndex).interfaceClass == SOLO_USB_INTERFACE_CLASS

    open fun isAnyUsbDeviceConnected(): Boolean = manager.deviceList.isNotEmpty()

    companion object {
        const val SOLO_VENDOR_ID = 0x345B
        const val SOLO_PRODUCT_ID = 0x0002
        const val SOLO_USB_INTERFACE_CLASS = 0xFF
    }
}
