/*
 * Asks Android for permission to use a given USB device and suspends until the answer arrives or
 * 30 seconds pass, returning false on timeout. invoke stores the device, the continuation and the
 * UsbManager in fields that the broadcast receiver reads later, so the fields hold the state of
 * one request at a time. If no device is connected, or if permission already exists, the
 * continuation resumes at once. Otherwise a receiver is registered and the system permission
 * request is made. The receiver's result or a cancellation then unregisters the receiver.
 */
package com.fenvevo.merchant.reader.plugandplay

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.core.content.ContextCompat
import com.fenvevo.merchant.reader.helpers.SoloUsbIdentifier
import javax.inject.Inject
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import logging.Logger

class CheckUsbPermissionsUseCase @Inject constructor(
    private val context: Context,
    private val soloUsbIdentifier: SoloUsbIdentifier,
) : CheckUsbPermissions {
    private companion object {
        const val ACTION_USB_PERMISSION = "com.fenvevo.merchant.USB_PERMISSION"
        const val REQUEST_USB_PERMISSIONS_TIMEOUT_MILLIS = 30000L
    }

    private lateinit var continuation: CancellableContinuation<Boolean>
    private lateinit var usbManager: UsbManager
    private lateinit var usbDevice: UsbDevice

    /**
     * Ignores broadcasts with any other action, and a missing granted extra counts as denied.
     */
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent,
        ) {
            val action = intent.action
            if (ACTION_USB_PERMISSION == action) {
                val permissionGranted = intent.getBooleanExtra(
                    UsbManager.EXTRA_PERMISSION_GRANTED,
                    false,
                )
                handlePermissionResult(permissionGranted)
            }
        }
    }

    private fun handlePermissionResult(permissionGranted: Boolean) {
        // Checks hasPermission as well as the extra, so permission counts as granted when either
        // says so.
        val isPermissionGranted = isPermissionGranted(usbDevice) || permissionGranted
        // Unregisters before resuming, so the receiver is released before the caller continues.
        unregister()
        continuation.resume(isPermissionGranted) {}
    }

    private fun isPermissionGranted(usbDevice: UsbDevice): Boolean {
        return usbManager.hasPermission(usbDevice)
    }

    private fun register() {
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        // Heard only from the app's own permission request, so not exported.
        ContextCompat.registerReceiver(context, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    private fun requestForUsbPermissions(usbDevice: UsbDevice?) {
        // Registers the receiver before making the request, so the result broadcast has a listener
        // when it arrives.
        register()
        val permissionIntent: PendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(ACTION_USB_PERMISSION),
            PendingIntent.FLAG_IMMUTABLE,
        )
        usbManager.requestPermission(usbDevice, permissionIntent)
    }

    internal fun unregister() {
        context.unregisterReceiver(usbReceiver)
    }

    override suspend fun invoke(device: UsbDevice): Boolean {
        usbDevice = device
        return withTimeoutOrNull(REQUEST_USB_PERMISSIONS_TIMEOUT_MILLIS) {
            suspendCancellableCoroutine { cont ->
                continuation = cont
                usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
                val isDeviceConnected = soloUsbIdentifier.isAnyUsbDeviceConnected()
                if (!isDeviceConnected) {
                    continuation.resume(false) { Logger.debug("Coroutine cancelled") }
                } else if (isPermissionGranted(device)) {
                    continuation.resume(true) { Logger.debug("Coroutine cancelled") }
                } else {
                    requestForUsbPermissions(device)
                    // Only this branch registers a receiver, so only here must a timeout or a
                    // cancellation by the caller unregister it.
                    continuation.invokeOnCancellation { unregister() }
                }
            }
        } ?: false
    }
}
