/*
 * Wraps the platform Bluetooth adapter: it reports whether Bluetooth is on and asks the platform
 * to switch it on or off. The adapter is looked up on every call. A device without one reads as
 * off and refuses every switch.
 */
package com.fenvevo.merchant.reader.helpers;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.fenvevo.base.common.config.ConfigProvider;

import javax.inject.Inject;

/**
 * The phone's Bluetooth: whether it is on, and switching it on or off. Switching returns whether
 * the request was taken (Android 13 and later refuse it to apps).
 */
public class BluetoothHelper {

    private final Context context;

    @Inject
    public BluetoothHelper(Context context, ConfigProvider configProvider) {
        this.context = context;
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing Bluetooth service gives no manager and so a null adapter, which every public
        // method turns into false.
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Lint's Bluetooth permission check is silenced here, so the caller must already hold the
     * permission the platform demands for switching.
     */
    @SuppressLint("MissingPermission")
    public boolean enableBluetooth() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.enable();
    }

    @SuppressLint("MissingPermission")
    public boolean disableBluetooth() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.disable();
    }
}
