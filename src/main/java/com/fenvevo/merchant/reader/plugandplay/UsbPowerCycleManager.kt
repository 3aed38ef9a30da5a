/*
 * Power-cycles USB by writing "1" to a fixed sysfs file, but only on a register-app terminal that
 * lists no USB devices at that moment. runUsbPowerCycle checks eligibility, writes through
 * getFileWriter, and reports whether the write and flush completed.
 */
package com.fenvevo.merchant.reader.plugandplay

import android.content.Context
import android.hardware.usb.UsbManager
import com.fenvevo.base.common.config.ConfigProvider
import java.io.File
import java.io.FileWriter
import java.io.IOException
import javax.inject.Inject
import com.fenvevo.reader.core.power.UsbPowerCycleHandler

class UsbPowerCycleManager
    @Inject
    constructor(
        private val context: Context,
        private val configProvider: ConfigProvider,
    ) : UsbPowerCycleHandler {
        private companion object {
            private const val POWER_CYCLE_PD_FILE_PATH =
                "/sys/devices/platform/soc@0/30800000.bus/30a30000.i2c/i2c-1/1-0008/power_cycle_pd"
            private const val CONTENT_TO_WRITE = "1"
        }

        private fun isPowerCycleEligible(): Boolean {
            if (!configProvider.isRegisterApp) return false
            // Any device in UsbManager's device list, of any kind, blocks the power cycle.
            return !isUsbDeviceConnected()
        }

        private fun isUsbDeviceConnected(): Boolean {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            val deviceList = usbManager.deviceList
            return !deviceList.isEmpty()
        }

        // Declared to throw IOException, for example when the file cannot be opened for writing;
        // runUsbPowerCycle catches it.
        @Throws(IOException::class)
        fun getFileWriter(file: File): FileWriter = FileWriter(file)

        override fun runUsbPowerCycle(): Boolean {
            if (!isPowerCycleEligible()) {
                return false
            }
            // Stays true once written and flushed, even if closing the writer fails afterwards
            var written = false
            try {
                // use closes the writer whether or not the write succeeds. An IOException from
                // opening, writing, flushing or closing is printed and not rethrown.
                getFileWriter(File(POWER_CYCLE_PD_FILE_PATH)).use { writer ->
                    writer.write(CONTENT_TO_WRITE)
                    writer.flush()
                    written = true
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return written
        }
    }
