/*
 * Implements the wrapper on the platform Bluetooth manager. scan turns the platform scan callback
 * into a flow, and getDevice wraps a remote device. Both check runtime permissions first, giving
 * an empty flow or null when one is missing. While collected, the scan restarts itself after five
 * quiet seconds and stops once the collector cancels.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper


import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.os.SystemClock

import androidx.core.content.ContextCompat

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.ScanResultType
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.DeviceWrapper
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.DeviceWrapperImpl

import java.util.UUID

import kotlin.coroutines.CoroutineContext

internal class ManagerWrapperImpl(
    private val context: Context
) : ManagerWrapper, CoroutineScope {

    /**
     * Each collection starts its own scan with its own callback. trySend drops a result instead of
     * blocking when the flow's buffer is full.
     */
    override fun scan(serviceUuids: Set<String>): Flow<ScanResultWrapper> = callbackFlow {
        if (!canScan()) {
            close()
            return@callbackFlow
        }

        // One filter per UUID. UUID.fromString throws on a malformed string, which fails the flow.
        val filters = serviceUuids.map { uuid ->
            ScanFilter.Builder().setServiceUuid(ParcelUuid(UUID.fromString(uuid))).build()
        }

        val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()

        // This is set at scan start, so the first watchdog check measures from then. The callback
        // thread writes it and the loop reads it.
        var lastScanUpdate = SystemClock.elapsedRealtime();
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                logger.d("Scan result: ${result?.device?.name} callback type: $callbackType")
                result?.let {
                    lastScanUpdate = android.os.SystemClock.elapsedRealtime()
                    // Any other callback type maps to null and is not emitted.
                    val scanType = when (callbackType) {
                        ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanSettings.CALLBACK_TYPE_FIRST_MATCH -> ScanResultType.Added
                        ScanSettings.CALLBACK_TYPE_MATCH_LOST -> ScanResultType.Deleted
                        else -> null
                    }
                    scanType?.let {
                        trySend(ScanResultWrapperImpl(context, result, scanType))
                    }
                }
            }
        }


        // The loop ends only by cancellation thrown from delay, so finally is where the scan is
        // stopped.
        try {
            logger.d("Starting scanning for $serviceUuids")
            // The scanner is null while Bluetooth is off, so nothing starts and the loop keeps
            // waiting.
            scanner?.startScan(filters, scanSettings, callback)
            val scanTimeoutMillis = 5000L
            while (true) {
                // Example: the last result arrives at 0.1 s. The check at 5 s sees 4.9 s and does
                // nothing, and the check at 10 s restarts the scan. Because the timestamp is not
                // reset, each later quiet check restarts the scan again.
                if (SystemClock.elapsedRealtime() - lastScanUpdate >= scanTimeoutMillis) {
                    logger.e("Could not get scan result for $scanTimeoutMillis millis. SDK could be throttling scans. Retrying scan again")
                    scanner?.stopScan(callback)
                    scanner?.startScan(filters, scanSettings, callback)
                }
                delay(scanTimeoutMillis)
            }
        } finally {
            logger.d("Stopped scanning")
            scanner?.stopScan(callback)
        }
    }

    /**
     * getRemoteDevice throws IllegalArgumentException for a malformed address.
     */
    override fun getDevice(address: String): DeviceWrapper? {
        if (!canConnect()) {
            return null
        }

        return DeviceWrapperImpl(context, adapter.getRemoteDevice(address))
    }

    private val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val adapter: BluetoothAdapter = manager.adapter
    /**
     * The scanner is read from the adapter on every access, so a restart uses whatever the adapter
     * has at that moment, which may be null.
     */
    private val scanner: BluetoothLeScanner?
        get() = adapter.bluetoothLeScanner

    /**
     * Requires coarse and fine location, plus BLUETOOTH_SCAN from API 31 (S) or BLUETOOTH_ADMIN
     * before that. Any missing permission returns false.
     */
    private fun canScan(): Boolean {
        if (!requiresPermissionCheck()) {
            return true
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false
        }

        val sdkInt = Build.VERSION.SDK_INT
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false
        }

        val perm = if (sdkInt >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_SCAN
        } else {
            Manifest.permission.BLUETOOTH_ADMIN
        }
        return ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED
    }

    private fun canConnect(): Boolean {
        if (!requiresPermissionCheck()) {
            return true
        }

        val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_CONNECT
        } else {
            Manifest.permission.BLUETOOTH
        }

        return ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Always true, so the permission checks always run.
     */
    private fun requiresPermissionCheck(): Boolean {
        return true
    }

    private val logger = Log.get("BluetoothLeManagerWrapper")

    /**
     * SupervisorJob keeps one failing child from cancelling its siblings.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.IO + SupervisorJob()
}
