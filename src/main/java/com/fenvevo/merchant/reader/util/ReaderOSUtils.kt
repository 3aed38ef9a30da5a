package com.fenvevo.merchant.reader.util

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.fenvevo.merchant.reader.models.ReaderConfigurationModel
import javax.inject.Inject

/**
 * What the phone offers the reader flows.
 */
class ReaderOSUtils @Inject constructor(
    private val readerConfigurationModel: ReaderConfigurationModel,
) {
    /** The USB device attached now, or null. */
    fun retrieveConnectedUsbDevice(context: Context): UsbDevice? =
        (context.getSystemService(Context.USB_SERVICE) as UsbManager).deviceList.values.firstOrNull()
}
