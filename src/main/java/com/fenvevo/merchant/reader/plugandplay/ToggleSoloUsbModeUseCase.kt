/*
 * Sends the card reader a toggle command that carries the device locale, over a USB cable
 * transport, and suspends until the send succeeds or fails. invoke hangs an anonymous callback on
 * a UsbTransportListenerStub and then builds a UsbCableTransport around that stub. The stub's
 * callback field is the shared state: it is set before the transport exists, and it is cleared
 * after either outcome or on cancellation.
 */
package com.fenvevo.merchant.reader.plugandplay

import android.content.Context
import com.fenvevo.reader.core.pinplus.transport.UsbCableTransport
import javax.inject.Inject
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.Locale
import util.ByteArrayWiper
import logging.Logger

class ToggleSoloUsbModeUseCase
    @Inject
    constructor(
        private val context: Context,
    ) {
        // Formats the locale as "language-COUNTRY" and maps a country of "UK" to "GB". For
        // example, English with US gives the UTF-8 bytes of "TOGGLE_USB:lang=en-US", and English
        // with UK gives "TOGGLE_USB:lang=en-GB".
        fun getToggleUSbCommand(): ByteArray {
            val defaultLocale = Locale.getDefault()
            val country =
                if (defaultLocale.country == "UK") {
                    "GB"
                } else {
                    defaultLocale.country
                }
            val localeString = "${defaultLocale.language}-$country"
            return "TOGGLE_USB:lang=$localeString".toByteArray()
        }

        // Returns true when the send is reported complete and false on a transport error. Either
        // outcome clears the stub's callback, so the stub no longer points at this object.
        suspend operator fun invoke(): Boolean =
            suspendCancellableCoroutine { continuation ->
                val usbTransportListenerStub = UsbTransportListenerStub()
                var usbCableTransport: UsbCableTransport? = null

                fun removeCallback() {
                    usbTransportListenerStub.callback = null
                }

                val callback =
                    object : UsbTransportListenerStub.UsbTransportCallback {
                        val onCancelLogMsg =
                            "Failed to resume with result because coroutine was cancelled"

                        override fun onTransportReady() {
                            val command = getToggleUSbCommand()
                            usbCableTransport?.send(command)
                            // Wiped once handed to the transport, not before.
                            ByteArrayWiper.wipe(command)
                        }

                        override fun onMessageSent() {
                            // The lambda only logs, and it runs if the coroutine was already
                            // cancelled when this resume is tried.
                            continuation.resume(true) { Logger.log(onCancelLogMsg) }
                            removeCallback()
                        }

                        override fun onError() {
                            continuation.resume(false) { Logger.log(onCancelLogMsg) }
                            removeCallback()
                        }
                    }

                // Registered before the transport is constructed, so the stub already holds the
                // callback when it is handed to the transport.
                usbTransportListenerStub.callback = callback
                usbCableTransport =
                    UsbCableTransport(
                        context,
                        usbTransportListenerStub,
                    )
                // Clears the callback if the caller cancels before either outcome arrives.
                continuation.invokeOnCancellation { removeCallback() }
            }
    }
