/*
 * Static helpers that write five injected dependencies, including the two Bluetooth helpers and
 * the toggle use case, into a BtResetOptionFragment's fields. Each is a single assignment with no
 * checks, independent of the others, and all of them must run before the fragment reads the
 * fields.
 */
package com.fenvevo.merchant.reader.troubleshooting.ui;

import com.fenvevo.merchant.reader.helpers.BluetoothHelper;
import com.fenvevo.merchant.reader.helpers.BluetoothStateChangeHelper;
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetBtResetOptionUiModelUseCase;
import com.fenvevo.merchant.reader.usecase.GetReaderMarketingNameUseCase;
import com.fenvevo.merchant.reader.usecase.ToggleBluetoothUseCase;

/**
 * Sets the injected fields of {@link BtResetOptionFragment}, as the Dagger generator would.
 */
public final class BtResetOptionFragment_MembersInjector {

    /**
     * Private constructor, so the class is never instantiated.
     */
    private BtResetOptionFragment_MembersInjector() {
    }

    /**
     * Stores the value directly, so the field must not be private. A null value is kept.
     */
    public static void injectGetBtResetOptionUiModelUseCase(BtResetOptionFragment instance, GetBtResetOptionUiModelUseCase getBtResetOptionUiModelUseCase) {
        instance.getBtResetOptionUiModelUseCase = getBtResetOptionUiModelUseCase;
    }

    public static void injectGetReaderMarketingNameUseCase(BtResetOptionFragment instance, GetReaderMarketingNameUseCase getReaderMarketingNameUseCase) {
        instance.getReaderMarketingNameUseCase = getReaderMarketingNameUseCase;
    }

    /**
     * The toggle use case is set separately from the two helpers below, so each field needs its
     * own call.
     */
    public static void injectToggleBluetoothUseCase(BtResetOptionFragment instance, ToggleBluetoothUseCase toggleBluetoothUseCase) {
        instance.toggleBluetoothUseCase = toggleBluetoothUseCase;
    }

    public static void injectBluetoothHelper(BtResetOptionFragment instance, BluetoothHelper bluetoothHelper) {
        instance.bluetoothHelper = bluetoothHelper;
    }

    /**
     * The state change helper is set separately from bluetoothHelper; setting one leaves the other
     * untouched.
     */
    public static void injectBluetoothStateChangeHelper(BtResetOptionFragment instance, BluetoothStateChangeHelper bluetoothStateChangeHelper) {
        instance.bluetoothStateChangeHelper = bluetoothStateChangeHelper;
    }
}
