/*
 * Base activity that the system launches with a USB attach intent. On creation it reads the device
 * from the intent and publishes it twice: the raw wrapper goes to the attachment channel, and an
 * Attached event goes to the shared event flow. Intents with other actions, or without a device
 * extra, are ignored.
 */
package com.torlatro.sdk.feature.cardreader.usb

import android.hardware.usb.UsbManager
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.usb.wrapper.usbDevice

abstract class UsbDeviceAttachedActivity : AppCompatActivity() {

    private val logger = Log.get("UsbDeviceAttachedActivity")

    val attachedUsbDevice: UsbDevice?
        get() = intent.toDeviceWrapper()?.toUsbDevice()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when (intent.action) {
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                intent.toDeviceWrapper()?.let {
                    logger.d("Device attached ${it.usbDevice.deviceName}")
                    deviceAttachmentChannel.trySend(it)
                    deviceAttachmentEvents.tryEmit(DeviceAttachmentEvent.Attached(usbDevice = it.toUsbDevice()))
                }
            }
        }
    }
}
