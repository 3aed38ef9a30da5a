/*
 * Static helpers, one per dependency, that write the injected collaborators straight into a
 * BluetoothResetInstructionsFragment's fields. Each helper is independent, so their order does not
 * matter, but all of them must run before the fragment reads those fields.
 */
package com.fenvevo.merchant.reader.troubleshooting.ui;

import com.fenvevo.base.common.config.ConfigProvider;
import com.fenvevo.base.common.util.WebUtil;
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetBluetoothResetInstructionsUiModelUseCase;
import com.fenvevo.merchant.reader.usecase.GetBaseSupportUrlByCountryUseCase;
import com.fenvevo.merchant.reader.usecase.GetReaderMarketingNameUseCase;

/**
 * Sets the injected fields of {@link BluetoothResetInstructionsFragment}, as the Dagger generator would.
 */
public final class BluetoothResetInstructionsFragment_MembersInjector {

    /**
     * Private, so the class only holds static methods and is never instantiated.
     */
    private BluetoothResetInstructionsFragment_MembersInjector() {
    }

    /**
     * A plain assignment with no null check. A second call overwrites the earlier value.
     */
    public static void injectWebUtil(BluetoothResetInstructionsFragment instance, WebUtil webUtil) {
        instance.webUtil = webUtil;
    }

    /**
     * The target field is named appConfigProvider and must not be private for this direct write to
     * work.
     */
    public static void injectAppConfigProvider(BluetoothResetInstructionsFragment instance, ConfigProvider appConfigProvider) {
        instance.appConfigProvider = appConfigProvider;
    }

    /**
     * Like the other helpers, this sets exactly one field and leaves the rest as they were.
     */
    public static void injectGetBluetoothResetInstructionsUiModelUseCase(BluetoothResetInstructionsFragment instance, GetBluetoothResetInstructionsUiModelUseCase getBluetoothResetInstructionsUiModelUseCase) {
        instance.getBluetoothResetInstructionsUiModelUseCase = getBluetoothResetInstructionsUiModelUseCase;
    }

    public static void injectGetBaseSupportUrlByCountryUseCase(BluetoothResetInstructionsFragment instance, GetBaseSupportUrlByCountryUseCase getBaseSupportUrlByCountryUseCase) {
        instance.getBaseSupportUrlByCountryUseCase = getBaseSupportUrlByCountryUseCase;
    }

    /**
     * The reader name use case is shared with the other troubleshooting fragments that take one.
     */
    public static void injectGetReaderMarketingNameUseCase(BluetoothResetInstructionsFragment instance, GetReaderMarketingNameUseCase getReaderMarketingNameUseCase) {
        instance.getReaderMarketingNameUseCase = getReaderMarketingNameUseCase;
    }
}
