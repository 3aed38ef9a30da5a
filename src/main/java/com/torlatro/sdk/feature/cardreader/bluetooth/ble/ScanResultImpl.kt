/*
 * Adapts a platform LE scan result and its raw advertisement to the SDK's ScanResult, and builds
 * the scan settings and filter the scanner uses. Every field is read once at construction, so
 * later changes to the device are not seen.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothClass
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid
import android.util.SparseArray
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanResult
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerSettings
import com.torlatro.sdk.meta.AndroidVersion
import com.torlatro.sdk.meta.PlatformInfo
import java.util.UUID

/**
 * An LE scan result, its names, services and manufacturer data read from the advertisement.
 */
@SuppressLint("MissingPermission")
internal class ScanResultImpl(
    result: android.bluetooth.le.ScanResult,
    advertDataFactory: AdvertDataFactory = AdvertDataFactoryImpl(),
) : ScanResult {
    /**
     * A missing scan record passes null to the advert parser.
     */
    private val advert = advertDataFactory.create(result.scanRecord?.bytes)

    override val address: String? = result.device?.address
    override val bluetoothClass: BluetoothClass? = result.device?.bluetoothClass
    override val manufacturerData: SparseArray<ByteArray> = advert.manufacturerData
    /**
     * The complete name wins over the short name, and the short name wins over the device name; an
     * advert with only a short name gives that name.
     */
    override val name: String = advert.completeName ?: advert.shortName ?: result.device?.name ?: ""
    /**
     * The platform's Int RSSI is narrowed to Short.
     */
    override val rssi: Short = result.rssi.toShort()
    override val services: List<UUID> = advert.services
}

/**
 * Low latency; from Android 6 on, matches are reported as soon as a single advertisement is seen.
 */
internal fun createScanSettings(info: PlatformInfo): ScanSettings =
    ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .apply {
            // The match mode setter exists only from Android 6 on.
            if (info.isVersionAtLeast(AndroidVersion.Marshmallow)) {
                setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            }
        }
        .build()

internal fun ScannerSettings.toScanFilter(): ScanFilter =
    ScanFilter.Builder()
        .apply {
            // Only the fields that are set narrow the filter; with both null it matches every
            // device.
            service?.let { setServiceUuid(ParcelUuid(it)) }
            address?.let { setDeviceAddress(it) }
        }
        .build()
