/*
 * Broadcast receiver for USB detach intents that mirrors the attach activity. It reads the device
 * from the intent, sends the raw wrapper to the detachment channel, and emits a Detached event on
 * the same shared flow the attach path uses. Null intents and other actions are ignored.
 */
package com.torlatro.sdk.feature.cardreader.usb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.usb.wrapper.usbDevice

class UsbDeviceDetachedReceiver : BroadcastReceiver() {

    private val logger = Log.get("UsbDeviceDetachedReceiver")

    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                intent.toDeviceWrapper()?.let {
                    logger.d("Device detached ${it.usbDevice.deviceName}")
                    deviceDetachmentChannel.trySend(it)
                    deviceAttachmentEvents.tryEmit(DeviceAttachmentEvent.Detached(usbDevice = it.toUsbDevice()))
                }
            }
        }
    }
}
