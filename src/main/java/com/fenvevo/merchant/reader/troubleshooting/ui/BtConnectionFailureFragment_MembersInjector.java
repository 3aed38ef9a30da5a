/*
 * Static helpers that set the six injected fields of a BtConnectionFailureFragment, one field per
 * method. Each call is a bare assignment with no null check. The fields must be set before the
 * fragment reads them, and because the helpers don't depend on each other, they can run in any
 * order.
 */
package com.fenvevo.merchant.reader.troubleshooting.ui;

import com.fenvevo.base.common.config.ConfigProvider;
import com.fenvevo.base.common.util.WebUtil;
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetBtConnectionFailureUiModelUseCase;
import com.fenvevo.merchant.reader.usecase.GetBaseSupportUrlByCountryUseCase;
import com.fenvevo.merchant.reader.usecase.GetMobileDeviceTypeUseCase;
import com.fenvevo.merchant.reader.usecase.GetReaderMarketingNameUseCase;

/**
 * Sets the injected fields of {@link BtConnectionFailureFragment}, as the Dagger generator would.
 */
public final class BtConnectionFailureFragment_MembersInjector {

    /**
     * Private constructor, so nothing creates an instance and the static methods are the only
     * entry points.
     */
    private BtConnectionFailureFragment_MembersInjector() {
    }

    /**
     * Stores the argument as given; a second call replaces the earlier value.
     */
    public static void injectWebUtil(BtConnectionFailureFragment instance, WebUtil webUtil) {
        instance.webUtil = webUtil;
    }

    /**
     * Writes the field named configProvider, whereas the instructions fragments name their
     * ConfigProvider field appConfigProvider.
     */
    public static void injectConfigProvider(BtConnectionFailureFragment instance, ConfigProvider configProvider) {
        instance.configProvider = configProvider;
    }

    public static void injectGetBtConnectionFailureUiModelUseCase(BtConnectionFailureFragment instance, GetBtConnectionFailureUiModelUseCase getBtConnectionFailureUiModelUseCase) {
        instance.getBtConnectionFailureUiModelUseCase = getBtConnectionFailureUiModelUseCase;
    }

    public static void injectGetBaseSupportUrlByCountryUseCase(BtConnectionFailureFragment instance, GetBaseSupportUrlByCountryUseCase getBaseSupportUrlByCountryUseCase) {
        instance.getBaseSupportUrlByCountryUseCase = getBaseSupportUrlByCountryUseCase;
    }

    /**
     * Also supplies the reader name use case, which the other troubleshooting fragments take as
     * well.
     */
    public static void injectGetReaderMarketingNameUseCase(BtConnectionFailureFragment instance, GetReaderMarketingNameUseCase getReaderMarketingNameUseCase) {
        instance.getReaderMarketingNameUseCase = getReaderMarketingNameUseCase;
    }

    /**
     * This fragment alone also gets a mobile device type use case.
     */
    public static void injectGetMobileDeviceTypeUseCase(BtConnectionFailureFragment instance, GetMobileDeviceTypeUseCase getMobileDeviceTypeUseCase) {
        instance.getMobileDeviceTypeUseCase = getMobileDeviceTypeUseCase;
    }
}
