/*
 * Creates ReaderQualityIndicatorEventHandler objects from reader preferences, a CardReaderHelper,
 * the reader observability adapter and an EventBusWrapper. The four providers are stored at
 * construction and only read in get(), which casts each value and passes it to newInstance().
 * newInstance() calls the constructor directly, so there is no null check and each get() builds a
 * new handler.
 */
package com.fenvevo.merchant.reader.helpers;

import javax.inject.Provider;
import dagger.internal.Factory;

import com.fenvevo.base.common.eventbus.EventBusWrapper;
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager;
import com.fenvevo.merchant.reader.monitoring.reader.ReaderObservabilityAdapterApi;

public final class ReaderQualityIndicatorEventHandler_Factory implements Factory<ReaderQualityIndicatorEventHandler> {
    private final Provider cardReaderHelperProvider;
    private final Provider eventBusWrapperProvider;
    private final Provider observabilityAdapterProvider;
    private final Provider readerPreferencesManagerProvider;

    /**
     * Order is preferences manager, card reader helper, observability adapter, event bus wrapper,
     * which differs from the field order. Since all four are raw Provider, a swap compiles and
     * fails only when get() casts.
     */
    public ReaderQualityIndicatorEventHandler_Factory(Provider readerPreferencesManagerProvider, Provider cardReaderHelperProvider, Provider observabilityAdapterProvider, Provider eventBusWrapperProvider) {
        this.readerPreferencesManagerProvider = readerPreferencesManagerProvider;
        this.cardReaderHelperProvider = cardReaderHelperProvider;
        this.observabilityAdapterProvider = observabilityAdapterProvider;
        this.eventBusWrapperProvider = eventBusWrapperProvider;
    }

    public static ReaderQualityIndicatorEventHandler_Factory create(Provider readerPreferencesManagerProvider, Provider cardReaderHelperProvider, Provider observabilityAdapterProvider, Provider eventBusWrapperProvider) {
        return new ReaderQualityIndicatorEventHandler_Factory(readerPreferencesManagerProvider, cardReaderHelperProvider, observabilityAdapterProvider, eventBusWrapperProvider);
    }

    public static ReaderQualityIndicatorEventHandler newInstance(ReaderPreferencesManager readerPreferencesManager, CardReaderHelper cardReaderHelper, ReaderObservabilityAdapterApi readerObservabilityAdapterApi, EventBusWrapper eventBusWrapper) {
        return new ReaderQualityIndicatorEventHandler(readerPreferencesManager, cardReaderHelper, readerObservabilityAdapterApi, eventBusWrapper);
    }

    @Override
    public ReaderQualityIndicatorEventHandler get() {
        // Each call resolves all four providers again, and none of them is cached here.
        return newInstance((ReaderPreferencesManager) this.readerPreferencesManagerProvider.get(), (CardReaderHelper) this.cardReaderHelperProvider.get(), (ReaderObservabilityAdapterApi) this.observabilityAdapterProvider.get(), (EventBusWrapper) this.eventBusWrapperProvider.get());
    }
}
