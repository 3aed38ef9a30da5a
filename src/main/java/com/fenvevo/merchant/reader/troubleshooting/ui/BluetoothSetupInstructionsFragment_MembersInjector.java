/*
 * Static helpers that write each injected dependency into its own field of a
 * BluetoothSetupInstructionsFragment. They have no return value and no checks, and the fragment
 * depends on all four having run before it uses them.
 */
package com.fenvevo.merchant.reader.troubleshooting.ui;

import com.fenvevo.base.common.config.ConfigProvider;
import com.fenvevo.base.common.util.WebUtil;
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetBluetoothSetupInstructionsUiModelUseCase;
import com.fenvevo.merchant.reader.usecase.GetBaseSupportUrlByCountryUseCase;

/**
 * Sets the injected fields of {@link BluetoothSetupInstructionsFragment}, as the Dagger generator would.
 */
public final class BluetoothSetupInstructionsFragment_MembersInjector {

    /**
     * Private constructor, so the class is never instantiated and only its static methods are
     * used.
     */
    private BluetoothSetupInstructionsFragment_MembersInjector() {
    }

    /**
     * Direct field write, so the field must not be private. A null value is stored as is.
     */
    public static void injectWebUtil(BluetoothSetupInstructionsFragment instance, WebUtil webUtil) {
        instance.webUtil = webUtil;
    }

    public static void injectAppConfigProvider(BluetoothSetupInstructionsFragment instance, ConfigProvider appConfigProvider) {
        instance.appConfigProvider = appConfigProvider;
    }

    /**
     * Unlike the reset-instructions fragment, this one takes no reader name use case.
     */
    public static void injectGetBluetoothSetupInstructionsUiModelUseCase(BluetoothSetupInstructionsFragment instance, GetBluetoothSetupInstructionsUiModelUseCase getBluetoothSetupInstructionsUiModelUseCase) {
        instance.getBluetoothSetupInstructionsUiModelUseCase = getBluetoothSetupInstructionsUiModelUseCase;
    }

    public static void injectGetBaseSupportUrlByCountryUseCase(BluetoothSetupInstructionsFragment instance, GetBaseSupportUrlByCountryUseCase getBaseSupportUrlByCountryUseCase) {
        instance.getBaseSupportUrlByCountryUseCase = getBaseSupportUrlByCountryUseCase;
    }
}
